/*
 * Hosts the portal page in a WebView and passes it the push token and device ID. Both values are
 * read from the preferences that MainActivity and MyFirebaseMessagingService write. A callback
 * registered in GlobalState updates tokenID and pushes a refreshed token to the page at once.
 * After each portal page finishes loading, the page's tokenNotification(token, device) function is
 * called. Location access for web content is granted only to origins whose scheme and host match
 * PORTAL_URL.
 */
package com.belrato.filapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnStringCallback;

public class WebView extends Activity {

    private static final String PORTAL_URL = "https://queue-portal.example/portals/app";

    String tokenID;
    SharedPreferences token,device;
    String deviceId;
    OnStringCallback stringCallback;
    GlobalState globalState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        android.webkit.WebView web_view = findViewById(R.id.webView);
        globalState = ((GlobalState)getApplication());
        // MyFirebaseMessagingService invokes this on the main thread. With token "abc" and device
        // "d1" it runs javascript:tokenNotification('abc','d1').
        stringCallback = new OnStringCallback() {
            @Override
            public void onStringResponse(String res) {
                tokenID = res;
                // The token is only sent while the current page is on the portal host, so another
                // site's script never receives it.
                if (isPortalUrl(web_view.getUrl())) {
                    web_view.loadUrl("javascript:tokenNotification('"+tokenID+"','"+deviceId+"')");
                }

            }
        };
        globalState.setStringCallback(stringCallback);
        token = getSharedPreferences("com.belrato.dyd.qanty", Context.MODE_PRIVATE);
        // Both values default to an empty string when nothing was stored; the page then receives
        // ''.
        tokenID  = token.getString("token","");
        device = getSharedPreferences("com.belrato.dyd.qanty", Context.MODE_PRIVATE);
        deviceId = device.getString("device","");
        //WebView Android
        web_view.addJavascriptInterface(new WebAppInterface(this), "Android");
        web_view.getSettings().setDomStorageEnabled(true);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setGeolocationEnabled(true);
        web_view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //GEO
        web_view.getSettings().setDatabaseEnabled(true);
        web_view.getSettings().setDomStorageEnabled(true);
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The second argument allows only portal origins. The third argument, false, means
                // the answer is not retained, so this decision is made again on each request.
                callback.invoke(origin, isPortalUrl(origin), false);


            }
        });
        Log.i("WebToken",""+tokenID);
        web_view.loadUrl(PORTAL_URL);

        // Remote debugging of page content is turned on only in debuggable builds.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Every navigation is loaded in this same view, and returning true tells the
                // WebView the app handled it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                Log.i("WebToken",""+tokenID);
                Log.i("deviceId",""+deviceId);
                if (isPortalUrl(url)) {
                    web_view.loadUrl("javascript:tokenNotification('"+tokenID+"','"+deviceId+"')");
                }
                super.onPageFinished(view, url);

            }

        });

    }

    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri portal = Uri.parse(PORTAL_URL);
        return portal.getScheme().equalsIgnoreCase(uri.getScheme())
                && portal.getHost().equalsIgnoreCase(uri.getHost());
    }
}
