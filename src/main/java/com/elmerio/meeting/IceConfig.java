/*
 * Fetches the ICE server list from the signaling server's /ice endpoint and turns each JSON entry
 * into a WebRTC IceServer. fetch sends a blocking HTTP GET with 3-second connect and read timeouts
 * and reads the whole body. It then maps each element of "iceServers" to a server; a non-200
 * status or any thrown error gives an empty list.
 */
package com.elmerio.meeting;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/** 从信令服务器取 ICE 服务器列表（GET /ice）。 */
public final class IceConfig {
    private static final String TAG = "MimiIce";

    private IceConfig() {}

    /** 阻塞调用；任何失败都返回空列表，MediaEngine 则保留默认配置。 */
    public static List<PeerConnection.IceServer> fetch() {
        List<PeerConnection.IceServer> list = new ArrayList<>();
        HttpURLConnection c = null;
        try {
            // The base address comes from SignalingClient.serverUrl, so this request and the
            // signaling socket reach the same server.
            c = (HttpURLConnection) new URL(SignalingClient.serverUrl() + "/ice").openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return new ArrayList<>();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; the chunks pile up in
                // body.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            JSONArray servers = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject s = servers.getJSONObject(i);
                List<String> urls = new ArrayList<>();
                JSONArray arr = s.optJSONArray("urls");
                // "urls" may be an array or a single string. optJSONArray gives null for a string,
                // so the else branch treats it as one URL: {"urls":"turn:h"} gives a one-element
                // list.
                if (arr != null) for (int j = 0; j < arr.length(); j++) urls.add(arr.getString(j));
                else urls.add(s.getString("urls"));
                list.add(PeerConnection.IceServer.builder(urls)
                        .setUsername(s.optString("username", ""))
                        .setPassword(s.optString("credential", ""))
                        .createIceServer());
            }
            return list;
        } catch (Throwable t) {
            Log.w(TAG, "获取 ICE 配置失败，使用默认", t);
            return new ArrayList<>();
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
