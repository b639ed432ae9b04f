// Stand-in for the older Facebook SDK's DialogError (sign-in service): an error a sign-in dialog
// reports to its listener.
package com.facebook.android;

public class DialogError extends Throwable {
}
