/*
 * Object exposed to the page's JavaScript as "Android" by WebView. Each annotated method logs its
 * string argument and shows it in a short toast with an "INICIO" prefix.
 */
package com.belrato.filapp;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {

     /**
      * Set to the WebView activity, which is used to show the toasts.
      */
     Context mContext;

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void toast(String toast) {
        Log.i("TOKEN", ""+toast);

        Toast.makeText(mContext, "INICIO "+toast, Toast.LENGTH_SHORT).show();
    }
    @JavascriptInterface
    public void inicio(String inicio) {
        Log.i("INICIO", ""+inicio);

        Toast.makeText(mContext, "INICIO: "+inicio, Toast.LENGTH_SHORT).show();
    }






}
