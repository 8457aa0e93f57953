/*
 * Wraps one Socket.IO connection to the signaling server. The send methods emit named events with
 * JSON payloads, and each incoming event is unpacked and passed to a single Listener. Every
 * callback is posted to the main looper. It is delivered only if the socket that raised it is
 * still the current one, so events already queued from a socket dropped by disconnectQuietly are
 * discarded.
 */
package com.elmerio.meeting;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * 信令客户端：一条 Socket.IO 连接到信令服务器。
 * 所有 Listener 回调都投递到主线程；disconnectQuietly 之后旧连接的事件一律丢弃。
 */
public class SignalingClient {

    public interface Listener {
        void onConnected();
        /** serverSide：连接是被服务端断开的（Socket.IO 此时不会自动重连）。 */
        void onDisconnected(String reason, boolean serverSide);
        void onConnectError(String msg);
        void onJoined(JSONObject data);
        void onJoinError(String reason);
        void onPeerJoined(String peerId, String name);
        void onPeerLeft(String peerId);
        void onParticipants(JSONArray participants);
        void onChat(String from, String text, String ts);
        void onOffer(String fromId, JSONObject sdp);
        void onAnswer(String fromId, JSONObject sdp);
        void onIceCandidate(String fromId, JSONObject cand);
        void onShareGranted();
        void onShareDenied(String reason);
        void onShareStarted(String who, String name);
        void onShareStopped(String who);
        void onMeetingClosed();
    }

    private static final String TAG = "MimiSignal";
    /**
     * Matching this reason sets serverSide in onDisconnected.
     */
    private static final String SERVER_DROP = "io server disconnect";

    /** 信令服务器地址（系统属性 mimi.server），IceConfig 也从这里取；默认本机。 */
    public static String serverUrl() {
        // The property is read on every call, so setting mimi.server before connect redirects both
        // this client and IceConfig.
        return System.getProperty("mimi.server", "http://127.0.0.1:3000");
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Socket socket;
    private Listener listener;

    /** 建立连接；服务端断开后再调用则用同一个 socket 重新连接。 */
    public void connect(Listener l) {
        // The listener is replaced on every call. The socket is built only once, so a later
        // connect keeps the handlers already subscribed.
        listener = l;
        if (socket == null) {
            try {
                IO.Options opts = new IO.Options();
                // forceNew gives this client its own manager instead of one cached for the same
                // URL.
                opts.forceNew = true;
                socket = IO.socket(serverUrl(), opts);
            } catch (Exception e) {
                Log.e(TAG, "信令地址无效", e);
                // The error is posted rather than called directly, so it reaches the listener on
                // the main thread after connect returns, like every other callback.
                main.post(() -> l.onConnectError(String.valueOf(e.getMessage())));
                return;
            }
            subscribe(socket);
        }
        // Skipped when already connected, so a repeated call does not disturb a live connection.
        if (!socket.connected()) socket.connect();
    }

    private void subscribe(Socket s) {
        // Each handler captures s, so deliver can tell this socket's events from a later socket's.
        s.on(Socket.EVENT_CONNECT, a -> deliver(s, Listener::onConnected));
        s.on(Socket.EVENT_DISCONNECT, a -> {
            String reason = String.valueOf(arg(a));
            deliver(s, l -> l.onDisconnected(reason, SERVER_DROP.equals(reason)));
        });
        s.on(Socket.EVENT_CONNECT_ERROR, a -> {
            Object e = arg(a);
            String msg = e instanceof Throwable ? ((Throwable) e).getMessage() : String.valueOf(e);
            deliver(s, l -> l.onConnectError(msg));
        });
        s.on("joined", a -> deliver(s, l -> l.onJoined(obj(a))));
        s.on("join-error", a -> deliver(s, l -> l.onJoinError(obj(a).optString("reason"))));
        s.on("peer-joined", a -> deliver(s, l -> l.onPeerJoined(obj(a).optString("id"), obj(a).optString("name"))));
        s.on("peer-left", a -> deliver(s, l -> l.onPeerLeft(obj(a).optString("id"))));
        // Anything other than a JSONArray reaches the listener as null.
        s.on("participants", a -> deliver(s, l -> l.onParticipants(arg(a) instanceof JSONArray ? (JSONArray) arg(a) : null)));
        s.on("chat", a -> {
            // obj never returns null: a missing or non-object payload becomes an empty JSONObject,
            // so optString yields "" instead of throwing.
            JSONObject m = obj(a);
            deliver(s, l -> l.onChat(m.optString("from"), m.optString("text"), m.optString("ts")));
        });
        s.on("offer", a -> deliver(s, l -> l.onOffer(obj(a).optString("from"), obj(a).optJSONObject("sdp"))));
        s.on("answer", a -> deliver(s, l -> l.onAnswer(obj(a).optString("from"), obj(a).optJSONObject("sdp"))));
        s.on("ice", a -> deliver(s, l -> l.onIceCandidate(obj(a).optString("from"), obj(a).optJSONObject("candidate"))));
        s.on("share-granted", a -> deliver(s, Listener::onShareGranted));
        s.on("share-denied", a -> deliver(s, l -> l.onShareDenied(obj(a).optString("reason"))));
        s.on("share-started", a -> deliver(s, l -> l.onShareStarted(obj(a).optString("id"), obj(a).optString("name"))));
        s.on("share-stopped", a -> deliver(s, l -> l.onShareStopped(obj(a).optString("id"))));
        s.on("meeting-closed", a -> deliver(s, Listener::onMeetingClosed));
    }

    /** 事件线程 → 主线程；只交付当前 socket 的事件。 */
    private void deliver(Socket from, Consumer<Listener> call) {
        main.post(() -> {
            // The check runs at delivery time on the main thread, so an event posted just before
            // disconnectQuietly is still dropped.
            if (from == socket && listener != null) call.accept(listener);
        });
    }

    private static Object arg(Object[] args) {
        return args != null && args.length > 0 ? args[0] : null;
    }

    private static JSONObject obj(Object[] args) {
        Object o = arg(args);
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            // Arguments alternate key and value: json("text", "hi") gives {"text":"hi"}, and
            // nested calls build the sdp and candidate objects.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            Log.w(TAG, "组装消息失败", e);
        }
        return o;
    }

    private void emit(String event, Object... args) {
        // Before connect, or after disconnectQuietly, socket is null and the event is silently
        // dropped.
        if (socket != null) socket.emit(event, args);
    }

    public void join(String room, String name, String password, String clientId) {
        emit("join", json("room", room, "name", name, "password", password, "clientId", clientId));
    }

    public void leave() { emit("leave"); }

    public void requestShare() { emit("share-request"); }

    public void releaseShare() { emit("share-release"); }

    public void sendOffer(String peerId, String sdp) {
        // The SDP is wrapped as {type, sdp}, the same shape that onOffer and onAnswer receive.
        emit("offer", json("to", peerId, "sdp", json("type", "offer", "sdp", sdp)));
    }

    public void sendAnswer(String peerId, String sdp) {
        emit("answer", json("to", peerId, "sdp", json("type", "answer", "sdp", sdp)));
    }

    public void sendIce(String peerId, String sdpMid, int mline, String candidate) {
        emit("ice", json("to", peerId, "candidate",
                json("candidate", candidate, "sdpMid", sdpMid, "sdpMLineIndex", mline)));
    }

    public void sendChat(String text) { emit("chat", json("text", text)); }

    /** 主动断开：之后不再回调 onDisconnected 等任何事件。 */
    public void disconnectQuietly() {
        Socket s = socket;
        // The field is cleared first so that any pending deliver sees a mismatch. off then removes
        // every handler, so the disconnect raises no event.
        socket = null;
        if (s != null) {
            s.off();
            s.disconnect();
        }
    }
}
