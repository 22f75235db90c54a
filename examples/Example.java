/*
 * Registers the provider, lists each service type and algorithm it announces, and prints the hex
 * MD5 of the first argument's UTF-8 bytes as computed by that provider.
 */
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import com.ibm.crypto.provider.IBMJCE;

/**
 * Starts the provider: adds it to the JDK, prints its services and digests the given text with MD5.
 * Run after the build: java -cp target/classes examples/Example.java [text]
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Provider provider = new IBMJCE();
		Security.addProvider(provider);
		for (Provider.Service service : provider.getServices())
		{
			System.out.println(service.getType() + " " + service.getAlgorithm());
		}
		String text = args.length > 0 ? args[0] : "";
		// Naming the provider object keeps the lookup off any other installed MD5 implementation.
		byte[] digest = MessageDigest.getInstance("MD5", provider).digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
		{
			// A negative byte prints in its unsigned two-digit form, for example -1 as ff.
			hex.append(String.format("%02x", b));
		}
		System.out.println("MD5(" + text + ") = " + hex);
	}
}
