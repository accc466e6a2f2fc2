package com.belrato.filapp;

/**
 * Single-method callback for a string result.
 */
public interface OnStringCallback {
    void onStringResponse(String res);
}
