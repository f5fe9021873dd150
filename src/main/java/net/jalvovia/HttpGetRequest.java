/*
 * Performs one HTTPS GET. The constructor's parameters are appended to the URL as a query string,
 * headers collected through addHeader are sent, and the response body is read as UTF-8 text.
 * execute returns the status code and body as an HttpResponse. It closes the stream and
 * disconnects in a finally block whether or not the request succeeds. Headers must be added before
 * execute to be sent.
 */
package net.jalvovia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class HttpGetRequest {

    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    public HttpGetRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Joins entries as key=value with & between them, in the map's iteration order, and a null
     * value yields "key=". Keys and values are inserted as given, with no URL encoding. For
     * example, {a=1, b=null} gives "a=1&b=" when iterated in that order.
     */
    private String buildQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            StringBuilder nextParam = new StringBuilder();

            if (query.length() == 0) {
                nextParam.append(entry.getKey()).append("=");
            } else {
                nextParam.append("&").append(entry.getKey()).append("=");
            }
            if (entry.getValue() == null) {
                nextParam.append("");
            } else {
                nextParam.append(entry.getValue());
            }
            query.append(nextParam.toString());
        }
        return query.toString();
    }

    private String appendParams(String s, Map<String, String> params) {
        String query = buildQuery(params);
        if (query.isEmpty()) {
            return s;
        }
        if (s.contains("?")) {
            if (!s.endsWith("&")) {
                return s + "&" + query;
            }
            return s + query;
        }
        return s + "?" + query;
    }

    private String readBody(InputStream in) throws IOException {
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buf = new char[1024 * 8];
        while (true) {
            int count = reader.read(buf);
            if (count == -1) {
                return out.toString();
            } else {
                out.append(buf, 0, count);
            }
        }
    }

    public HttpResponse execute() throws IOException {
        int status = 0;
        String body = null;
        InputStream input = null;
        HttpsURLConnection https = null;
        try {
            String urlString = appendParams(url, params);
            Logger.getInstance().info("GET Request URL: " + urlString);
            // The cast requires an https URL; a plain http URL opens a connection of another type
            // and fails here with ClassCastException.
            https = (HttpsURLConnection) (new URL(urlString)).openConnection();
            https.setReadTimeout(10000);
            https.setConnectTimeout(10000);
            https.setRequestMethod("GET");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                https.addRequestProperty(header.getKey(), header.getValue());
            }
            https.connect();
            status = https.getResponseCode();
            // For error statuses HttpURLConnection throws IOException from getInputStream, so
            // execute propagates it instead of returning the status already read.
            input = https.getInputStream();
            if (input != null) {
                body = readBody(input);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (https != null) {
                https.disconnect();
            }
        }
        return new HttpResponse(status, body);
    }

    public HttpGetRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }
}
