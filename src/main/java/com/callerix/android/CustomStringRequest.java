package com.callerix.android;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * StringRequest for the app's API. Cookies travel through the process-wide CookieManager.
 */
public class CustomStringRequest extends StringRequest {

    public CustomStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
