// Stand-in: the code's org.apache.commons.codec.android name, handed on to commons-codec's Base64.
package org.apache.commons.codec.android.binary;

public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
