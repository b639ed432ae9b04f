// Stand-in: the code's org.apache.commons.codec.android name, handed on to commons-codec's Base64InputStream.
package org.apache.commons.codec.android.binary;

import java.io.InputStream;

public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {
    public Base64InputStream(InputStream in) {
        super(in);
    }
}
