/*
 * Callback contract for a JS message given as a sender and a message string.
 */
package com.elravo.fzmobile.fzview.observer;

public interface JsMessageListener {
	void onJsMessage2(final String sender, final String message);
}
