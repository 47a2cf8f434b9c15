/*
 * Runs off the main thread to fetch a URL taken from a JSON text, then posts the response body
 * back. The body is read whole and decoded as UTF-8 only on HTTP 200. Any other status, malformed
 * JSON or I/O error leaves it null. In every case the handler receives exactly one message
 * carrying the given what code.
 */
package app.update.comm;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * RequestTask class - fetches the "url" of a JSON request and sends the body to the handler as
 * message "what" (null when the fetch fails)
 */
public class RequestTask
        implements Runnable {

    public final Handler handler;
    public final int what;
    public final String json;

    public RequestTask(Handler handler, int what, String json) {
        this.handler = handler;
        this.what = what;
        this.json = json;
    }

    @Override
    public void run() {
        String body = null;
        try {
            String url = new JSONObject(json).getString("url");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 16 seconds (16 * 1000 ms); the timeout
            // exception lands in the catch and the body stays null.
            conn.setConnectTimeout(16 * 1000);
            conn.setReadTimeout(16 * 1000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    body = out.toString("UTF-8");
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = handler.obtainMessage(what, body);
        handler.sendMessage(msg);
    }
}
