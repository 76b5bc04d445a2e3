/** Stand-in for the host app's network task library (outside code; see README). */
package com.lantalio.libtask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A POST to the gateway: url?qrt=service with the form field "b" holding the JSON body, as a
 * multipart request when form parts are given. The result is the answer's body bytes.
 */
public class HotdogConductor extends AbsConductor {
    private String url;
    private String service;
    private String body;
    private Map<String, String> httpHeaders;
    private List<FormPart> formParts;
    private volatile HttpURLConnection connection;

    public HotdogConductor(TaskCallback... callbacks) {
        super(callbacks);
    }

    /**
     * url, service, JSON body[, gateway header map, cache key, HTTP header map, List&lt;FormPart&gt;].
     * The gateway header and the cache key are not used by this stand-in (it keeps no cache).
     */
    @SuppressWarnings("unchecked")
    public void setParams(Object... params) {
        url = (String) params[0];
        service = (String) params[1];
        body = (String) params[2];
        httpHeaders = params.length > 5 ? (Map<String, String>) params[5] : null;
        formParts = params.length > 6 ? (List<FormPart>) params[6] : null;
    }

    @Override
    protected Object request() throws Exception {
        String target = url + (url.contains("?") ? "&" : "?") + "qrt=" + URLEncoder.encode(service, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        connection = conn;
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            if (httpHeaders != null) {
                for (Map.Entry<String, String> h : httpHeaders.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (formParts == null || formParts.isEmpty()) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(("b=" + URLEncoder.encode(body == null ? "" : body, "UTF-8"))
                            .getBytes(StandardCharsets.UTF_8));
                }
            } else {
                String boundary = UUID.randomUUID().toString();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = conn.getOutputStream()) {
                    writeMultipart(out, boundary);
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new ServerException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    private void writeMultipart(OutputStream out, String boundary) throws Exception {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"b\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + (body == null ? "" : body) + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        for (FormPart part : formParts) {
            File file = new File(part.path);
            String type = part.contentType != null ? part.contentType : "application/octet-stream";
            String partHead = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n";
            out.write(partHead.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = new FileInputStream(file)) {
                out.write(in.readAllBytes());
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void abort() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    protected boolean sameRequest(AbsConductor other) {
        if (!(other instanceof HotdogConductor)) {
            return false;
        }
        HotdogConductor o = (HotdogConductor) other;
        return Objects.equals(url, o.url) && Objects.equals(service, o.service);
    }
}
