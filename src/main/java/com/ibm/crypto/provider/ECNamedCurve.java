/*
 * Asks the SunEC provider's EC parameters for a curve name and converts them to an
 * ECParameterSpec.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The parameters of the named curves, as the JDK knows them.
 */
final class ECNamedCurve
{
	private ECNamedCurve()
	{
	}

	/**
	 * The parameters of the named curve, or null if the name is unknown.
	 */
	static ECParameterSpec getECParameterSpec(String name)
	{
		try
		{
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
			parameters.init(new ECGenParameterSpec(name));
			return parameters.getParameterSpec(ECParameterSpec.class);
		}
		catch (GeneralSecurityException e)
		{
			// An unknown name and a missing SunEC both land here, so callers must handle null.
			return null;
		}
	}
}
