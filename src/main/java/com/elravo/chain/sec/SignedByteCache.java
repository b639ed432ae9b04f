/*
 * Holds 256 ByteValue objects for -128 to 127, where index i holds i - 128. So index 0 holds -128
 * and index 255 holds 127.
 */
package com.elravo.chain.sec;

class SignedByteCache
{
    final static ByteValue[] CACHE = new ByteValue[256];

    static
    {
        for (int i = 0; i < SignedByteCache.CACHE.length; ++i)
        {
            SignedByteCache.CACHE[i] = new ByteValue(i - 128);
        }
    }

    private SignedByteCache() {}
}
