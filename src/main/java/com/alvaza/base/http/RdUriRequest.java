package com.alvaza.base.http;

/**
 * A POST for RdRequstHttp: the url and either form parameters or a JSON body.
 */
public class RdUriRequest {
    private final String url;
    private final NameValuePair[] params;
    private final String json;

    public RdUriRequest(String url, NameValuePair... params) {
        this.url = url;
        this.params = params;
        this.json = null;
    }

    public RdUriRequest(String url, String json) {
        this.url = url;
        this.params = null;
        this.json = json;
    }

    public String getUrl() {
        return url;
    }

    public NameValuePair[] getParams() {
        return params;
    }

    public String getJson() {
        return json;
    }
}
