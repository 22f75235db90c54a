/*
 * An 8-byte-block core that runs the JDK's Blowfish cipher through the shared CipherCore code.
 */
package com.ibm.crypto.provider;

/**
 * The block core of Blowfish.
 */
final class BlowfishBlockCipher extends CipherCore
{
	BlowfishBlockCipher()
	{
		super("Blowfish", 8);
	}
}
