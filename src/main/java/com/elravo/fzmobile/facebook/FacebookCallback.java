/*
 * Reports whether a Facebook authorization attempt succeeded or failed.
 */
package com.elravo.fzmobile.facebook;

public interface FacebookCallback {
    public void onSuccess();
    public void onError();
}
