package com.cyratia.share.network;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

//------------------------------------------------------------------------------------------------
// HTTP(S) requests to one host and port. With SSL any certificate is accepted: the servers are
// the user's own box and services, which use self-signed certificates.
public class HttpsClient {

    public interface OnProgressListener {
        void onProgress(int kb);
    }

    public static class HttpsResult {
        String text;
        String error;

        public boolean hasError() {
            return error != null;
        }
        public String getString() {
            return text;
        }
        public String getErrorText() {
            return error;
        }
    }

    String  host = "", port = "80", auth = null;
    boolean ssl = false;
    int     connect_timeout = 10000, read_timeout = 10000;
    volatile int limit = -1;   // KB; -1: no limit
    OnProgressListener progress_listener;

    public HttpsClient() {
    }

    public HttpsClient(String host, String port, boolean ssl) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
    }

    public void setHost(String host)            { this.host = host; }
    public void setPort(String port)            { this.port = port; }
    public void setSSL(boolean ssl)             { this.ssl = ssl; }
    public int  getConnectTimeout()             { return connect_timeout; }
    public int  getReadTimeout()                { return read_timeout; }
    public void set_limit(int kb)               { limit = kb; }
    public void show_toast(String message)      { }

    public void setOnProgressListener(OnProgressListener listener) {
        progress_listener = listener;
    }

    public void setCredentials(String user, String password) {
        auth = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    public void setTimeout(int ms) {
        connect_timeout = ms;
        read_timeout = ms;
    }

    //--------------------------------------------------------------------------------------------
    static SSLSocketFactory trust_all;

    static synchronized SSLSocketFactory trustAll() throws Exception {
        if (trust_all != null) return trust_all;
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, new TrustManager[] { tm }, null);
        trust_all = sc.getSocketFactory();
        return trust_all;
    }

    // Opens the request; an HTTP error status is thrown as "HTTP 404 Not Found".
    HttpURLConnection open(String path) throws Exception {
        if (!path.startsWith("/")) path = "/" + path;
        URL url = new URL((ssl ? "https://" : "http://") + host + ":" + port + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(trustAll());
            ((HttpsURLConnection) c).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String name, SSLSession session) { return true; }
            });
        }
        c.setConnectTimeout(connect_timeout);
        c.setReadTimeout(read_timeout);
        if (auth != null) c.setRequestProperty("Authorization", "Basic " + auth);
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            throw new IOException("HTTP " + code + " " + c.getResponseMessage());
        }
        return c;
    }

    static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public HttpsResult loadString(String path) {
        HttpsResult result = new HttpsResult();
        try {
            HttpURLConnection c = open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(c.getInputStream(), out, null);
            c.disconnect();
            result.text = out.toString("UTF-8");
        } catch (Exception e) {
            result.error = message(e);
        }
        return result;
    }

    // Writes the response to dest, reporting KB read; set_limit(0) from another thread stops it.
    public HttpsResult loadFile(String path, File dest) {
        HttpsResult result = new HttpsResult();
        try {
            HttpURLConnection c = open(path);
            OutputStream out = new FileOutputStream(dest);
            boolean complete = copy(c.getInputStream(), out, progress_listener);
            out.close();
            c.disconnect();
            if (!complete) {
                dest.delete();
                result.error = "Download stopped";
                show_toast(result.error);
            }
        } catch (Exception e) {
            result.error = message(e);
        }
        limit = -1;
        return result;
    }

    // Returns false when the limit stopped the copy.
    boolean copy(InputStream in, OutputStream out, OnProgressListener listener) throws IOException {
        byte[] buf = new byte[8192];
        long bytes = 0;
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                int kb_before = (int) (bytes / 1024);
                bytes += n;
                int kb = (int) (bytes / 1024);
                if (limit >= 0 && kb >= limit) return false;
                if (listener != null && kb != kb_before) listener.onProgress(kb);
            }
        } finally {
            in.close();
        }
        return true;
    }
}
