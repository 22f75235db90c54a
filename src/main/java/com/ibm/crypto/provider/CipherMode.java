package com.ibm.crypto.provider;

/**
 * Marks a service class of this package.
 */
interface CipherMode
{
}
