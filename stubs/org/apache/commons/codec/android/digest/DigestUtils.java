// Stand-in: the code's org.apache.commons.codec.android name, handed on to commons-codec's DigestUtils.
package org.apache.commons.codec.android.digest;

public class DigestUtils extends org.apache.commons.codec.digest.DigestUtils {
}
