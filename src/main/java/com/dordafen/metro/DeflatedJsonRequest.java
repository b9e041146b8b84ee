/*
 * Fetches a URL through Volley and turns a zlib-deflated response body into a JSONObject. Volley
 * calls parseNetworkResponse on a network thread with the raw bytes. That method inflates them,
 * decodes them as UTF-8 and parses the JSON, then returns either success with cache headers or a
 * ParseError. Volley then passes the result to deliverResponse or deliverError, which forward it
 * to the two listeners given to the constructor.
 */
package com.dordafen.metro;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A request whose deflate-compressed response body is inflated and parsed as a {@link JSONObject}.
 */
class DeflatedJsonRequest extends Request<JSONObject> {

    /** Charset for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /** Content type for request. */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private final Response.Listener<JSONObject> listener;
    /**
     * Kept here as well as passed to super, because the overridden deliverError calls it directly.
     */
    private final Response.ErrorListener errorListener;
    private final Map<String, String> headers = null;

    /**
     * @param method HTTP method
     * @param url URL to fetch the JSON at.
     * @param listener Listener to receive the JSON response
     * @param errorListener Listener to receive errors
     */
    public DeflatedJsonRequest(int method, String url, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        // A 55 s initial timeout with up to 5 retries. Volley adds timeout × multiplier on each
        // retry, so with 1.0 the timeout doubles each time: 55 s, 110 s, 220 s, and so on.
        this.setRetryPolicy(new DefaultRetryPolicy(55000, 5, 1.0f));
    }


    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        return super.parseNetworkError(error);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject jsonreturn = null;
        try {
            ByteArrayInputStream my_stream = new ByteArrayInputStream(response.data);
            // The default Inflater expects a zlib-wrapped stream. A gzip or raw deflate body fails
            // during read with an IOException, which is returned as a ParseError.
            InflaterInputStream inflater = new InflaterInputStream(my_stream);
            int count;
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] bs = new byte[8192];
            try {
                // read returns -1 at the end of the stream and may return fewer than 8192 bytes,
                // so only count bytes are copied each time.
                while ((count = inflater.read(bs)) != -1) {
                    out.write(bs, 0, count);
                }
            } catch (IOException e) {
                System.out.println(e.toString());
                e.printStackTrace();
                return Response.error(new ParseError(e));
            } finally {
                // Runs on the early error return as well as on success.
                inflater.close();
            }
            // decode once so multi-byte characters split across reads stay intact
            String jsonString = out.toString(PROTOCOL_CHARSET);
            try {
                // The body must be a top-level JSON object. An array or any invalid text throws
                // JSONException, which becomes a ParseError.
                jsonreturn = new JSONObject(jsonString);
            }  catch (JSONException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
            // Cache headers come from the original response, so Volley can cache the parsed
            // object.
            return Response.success(jsonreturn, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }
}
