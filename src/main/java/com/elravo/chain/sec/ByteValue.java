package com.elravo.chain.sec;

/**
 * One signed byte value, as SignedByteCache holds them.
 */
class ByteValue
{
    final byte value;

    ByteValue(int value)
    {
        this.value = (byte) value;
    }
}
