/*
 * Reads one system property, keyed by the fully qualified class name of Krb5Debug, as a
 * PrivilegedAction so that callers can run it under doPrivileged.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug configuration: the system property named after Krb5Debug, or null when it is not
 * set.
 */
class ConfigPropertyAction implements PrivilegedAction<String>
{
	public String run()
	{
		return System.getProperty(Krb5Debug.class.getName());
	}
}
