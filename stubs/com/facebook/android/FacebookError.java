// Stand-in for the older Facebook SDK's FacebookError (sign-in service): an error the service
// reports to a sign-in dialog's listener.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
