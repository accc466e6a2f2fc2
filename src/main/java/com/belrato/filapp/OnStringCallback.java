package com.belrato.filapp;

/**
 * Single-method callback for a string result; the WebView implementation ignores the argument.
 */
public interface OnStringCallback {
    void onStringResponse(String res);
}
