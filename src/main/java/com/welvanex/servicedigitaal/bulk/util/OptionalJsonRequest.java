/*
 * JSON request whose result may be null. The response body is decoded with the charset named in
 * the response headers, and a blank body is delivered as a null JSONObject instead of failing. A
 * request body, when given, is sent as the JSONObject's string form. Encoding and JSON errors
 * still become a ParseError for the error listener.
 */
package com.welvanex.servicedigitaal.bulk.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON request waarvan het antwoord leeg mag zijn: een leeg antwoord komt als null bij de listener,
 * in plaats van als ParseError zoals bij JsonObjectRequest.
 */
public class OptionalJsonRequest extends JsonRequest<JSONObject> {

    public OptionalJsonRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest sends the request without a body.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // A body of only spaces or newlines also gives null, while a body of {} gives an empty
            // JSONObject.
            JSONObject result = json.trim().isEmpty() ? null : new JSONObject(json);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
