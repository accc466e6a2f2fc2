/*
 * Single-method callback that delivers a String result, storable in GlobalState.
 */
package com.belrato.filapp.GlobalState;

public interface OnStringCallback { void onStringResponse(String result); }
