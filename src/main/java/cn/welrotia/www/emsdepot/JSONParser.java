/*
 * Sends a JSON text by HTTP POST as UTF-8 and reads the whole reply into a JSONObject. Every
 * failure on the way, from connecting to parsing, is printed and turned into null. The connection
 * is released on each path.
 */
package cn.welrotia.www.emsdepot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a request body to the depot server and parses its reply.
 */
public class JSONParser {
    /**
     * Serves as both the connect limit and the limit of each read, so a silent server ends the
     * call in the catch with null.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * null when the connection or the parse fails; the callers show that as "no data available".
     */
    public JSONObject getJSONFromPost(String url,String body) {
        HttpURLConnection conn=null;
        try {
            conn=(HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
            try (OutputStream out=conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply=new ByteArrayOutputStream();
            // A status of 400 or more makes getInputStream throw, so error replies also come back
            // as null.
            try (InputStream in=conn.getInputStream()) {
                byte[] buf=new byte[8192];
                for(int n; (n=in.read(buf))>0; ) reply.write(buf,0,n);
            }
            // A reply that is empty or is not a JSON object makes the constructor throw, which
            // also ends in null.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(conn!=null) conn.disconnect();
        }
    }
}
