package com.ibm.crypto.provider;

/**
 * The block core of DESede.
 */
final class CipherCore2 extends CipherCore
{
	CipherCore2()
	{
		super("DESede", 8);
	}
}
