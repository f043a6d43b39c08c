package com.melvelix.libs;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class HttpUtils {
    private final String userAgent;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Timeouts in milliseconds; -1 keeps the default of 15 s.
     */
    public HttpUtils(String userAgent, int connectTimeout, int readTimeout) {
        this.userAgent = userAgent;
        this.connectTimeout = connectTimeout < 0 ? 15000 : connectTimeout;
        this.readTimeout = readTimeout < 0 ? 15000 : readTimeout;
    }

    /**
     * POSTs the entity (none when null) with the headers. The body is read when readBody is set.
     * Returns null when the network fails.
     */
    public HttpResponseData doHttpPost(String url, List<Header> headers, HttpEntity entity, boolean readBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", userAgent);
            for (int i = 0; headers != null && i < headers.size(); i++) {
                conn.setRequestProperty(headers.get(i).getName(), headers.get(i).getValue());
            }
            conn.setDoOutput(true);
            if (entity != null && entity.getContentType() != null) {
                conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            OutputStream out = conn.getOutputStream();
            if (entity != null) entity.writeTo(out);
            out.close();

            int code = conn.getResponseCode();
            byte[] data = null;
            if (readBody) {
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; in != null && (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                if (in != null) in.close();
                data = buf.toByteArray();
            }
            return new HttpResponseData(code, data);
        } catch (Exception e) {
            Log.e("HttpUtils", "POST " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static class HttpResponseData {
        private final int code;
        private final byte[] data;
        private String dataString;

        public HttpResponseData(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * The body as UTF-8 text, decoded once.
         */
        public synchronized String getDataString() {
            if (dataString == null && data != null) dataString = new String(data, StandardCharsets.UTF_8);
            return dataString;
        }
    }
}
