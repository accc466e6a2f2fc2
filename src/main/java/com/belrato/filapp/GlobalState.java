package com.belrato.filapp;

import android.app.Application;

/**
 * Application-wide holder, so a callback set by one component can be read from another.
 */
public class GlobalState extends Application {

    /**
     * Null until some component calls setStringCallback; each later call replaces it.
     */
    private OnStringCallback stringCallback;

    public OnStringCallback getStringCallback() {
        return stringCallback;
    }

    public void setStringCallback(OnStringCallback stringCallback){
        this.stringCallback = stringCallback;
    }

}
