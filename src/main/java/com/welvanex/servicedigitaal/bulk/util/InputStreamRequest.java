/*
 * Volley request that hands the raw response bytes to its listener without parsing them. The
 * constructor stores the listener and the form parameters. Volley calls getParams when it encodes
 * the request body, then parseNetworkResponse on its network thread, then deliverResponse with the
 * byte array that parse returned.
 */
package com.welvanex.servicedigitaal.bulk.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request die de ruwe bytes van het antwoord teruggeeft, bijvoorbeeld van een pdf.
 */
public class InputStreamRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public InputStreamRequest(int method, String url, Response.Listener<byte[]> listener,
                              Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is passed on unchanged. The cache headers are still parsed, so Volley's cache
        // can store and reuse these bytes like any other response.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
