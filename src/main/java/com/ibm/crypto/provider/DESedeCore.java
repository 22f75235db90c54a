/*
 * An 8-byte-block core that runs the JDK's DESede cipher through the shared CipherCore code.
 */
package com.ibm.crypto.provider;

/**
 * The block core of DESede.
 */
final class DESedeCore extends CipherCore
{
	DESedeCore()
	{
		super("DESede", 8);
	}
}
