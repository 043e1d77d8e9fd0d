package com.cyratia.share.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//------------------------------------------------------------------------------------------------
// One plain GET of a full URL. Spaces are escaped, since callers pass time stamps like
// "YYYYMMDD HHMM" in the query.
public class HttpClient {

    String url;
    String error;

    public HttpClient(String url) {
        this.url = url.replace(" ", "%20");
    }

    public String getError() {
        return error;
    }

    // null on failure; getError() then tells why (an HTTP error status counts as failure).
    public String getString() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            int code = c.getResponseCode();
            if (code >= 400) {
                error = "HTTP " + code + " " + c.getResponseMessage();
                c.disconnect();
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            c.disconnect();
            return out.toString("UTF-8");
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }
}
