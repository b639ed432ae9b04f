// Stand-in for the Facebook SDK's NonCachingTokenCachingStrategy (sign-in service): a session built
// with it keeps its access token in memory only.
package com.facebook;

public class NonCachingTokenCachingStrategy {
}
