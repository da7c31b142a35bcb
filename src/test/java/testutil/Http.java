package testutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A browser-like HTTP client for the integration tests: keeps the session cookie, follows no
 * redirects, and talks to the webapp that Jetty runs on the port failsafe is given (it.port).
 */
public class Http {

    public static final String BASE = "http://localhost:" + System.getProperty("it.port", "18080");

    public String cookie;
    public int status;
    public String location;
    public String contentType;
    public byte[] bytes;

    public String get(String path) throws IOException {
        return send("GET", path, null);
    }

    public String post(String path, String form) throws IOException {
        return send("POST", path, form);
    }

    public String send(String method, String path, String form) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        con.setRequestMethod(method);
        con.setInstanceFollowRedirects(false);
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        } else if ("POST".equals(method)) {
            con.setDoOutput(true);
            con.getOutputStream().close();
        }
        status = con.getResponseCode();
        location = con.getHeaderField("Location");
        contentType = con.getContentType();
        String setCookie = con.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";", 2)[0];
        }
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            in.close();
        }
        bytes = buf.toByteArray();
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
