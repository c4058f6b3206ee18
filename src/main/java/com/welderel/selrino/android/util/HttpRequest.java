package com.welderel.selrino.android.util;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * A request whose HTTP method is set by the caller and which may carry a body, so that a DELETE
 * can send JSON.
 */
public class HttpRequest extends HttpEntityEnclosingRequestBase {

    /**
     * Sent exactly as set, e.g. "DELETE" carrying a JSON body. Defaults to GET.
     */
    private String mMethod = "GET";

    public HttpRequest(String url) {
        // A malformed url makes URI.create throw IllegalArgumentException.
        setURI(URI.create(url));
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }
}
