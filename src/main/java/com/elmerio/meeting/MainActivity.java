/*
 * Runs a small video meeting in two panels: a lobby form that checks a six-digit room number and a
 * password, and a room view with video tiles, chat and controls. Joining opens local media and
 * fetches ICE servers on a worker thread, then connects signaling and sends join once connected.
 * Signaling events (peer lists, offers, answers, candidates, the share lock) are passed to
 * MediaEngine, and its callbacks (local offers, answers, candidates, tracks, stats) are sent back
 * out or shown on tiles. The flags joined, joining, sharing and sharePending tie these flows
 * together. A one-second tick polls stats and watches the camera for stalls.
 */
package com.elmerio.meeting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * 主界面。两个页面切换：大厅(输名字/房号/密码) → 会议(视频网格+聊天+控制) 。
 * 编排 SignalingClient ↔ MediaEngine：信令事件驱动媒体建连，媒体回调回传信令。
 */
public class MainActivity extends Activity implements SignalingClient.Listener, MediaEngine.Listener {

    private static final String TAG = "MimiMain";
    /**
     * REQ_MEDIA, REQ_CAMERA and REQ_MIC results come back through onRequestPermissionsResult;
     * REQ_PROJECTION comes back through onActivityResult after the screen-capture consent screen.
     */
    private static final int REQ_MEDIA = 1001;
    private static final int REQ_PROJECTION = 1002;
    private static final int REQ_CAMERA = 1003;
    private static final int REQ_MIC = 1004;
    /**
     * Map key of the local tile; every other key in tiles is a remote peer id, and loops that
     * handle remotes skip this key.
     */
    private static final String SELF_TILE = "self";

    // 业务
    private final SignalingClient signal = new SignalingClient();
    /**
     * Created in onCreate with the same EGL context that every VideoTile renders with.
     */
    private MediaEngine media;
    private EglBase eglBase;
    private SharedPreferences prefs;

    // UI
    private View lobbyPanel, roomPanel;
    private EditText nameInput, roomInput, passwordInput, chatInput;
    private Button joinBtn, createBtn, leaveBtn, micBtn, camBtn, shareBtn, switchBtn, sendBtn;
    private TextView lobbyError, roomError, roomInfo, chatLog;
    private ScrollView chatScroll;
    private LinearLayout videoArea;
    private View disconnectBanner;

    /**
     * LinkedHashMap keeps insertion order, so updateSpotlight picks the first sharing tile in the
     * order the tiles were added.
     */
    private final Map<String, VideoTile> tiles = new LinkedHashMap<>();
    /**
     * Main-looper handler for delayed UI steps and for engine callbacks that touch views;
     * onDestroy clears every task queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Delayed return to the lobby after a failure; any leave removes one still pending. */
    private final Runnable backToLobby = () -> leaveMeeting(false);
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.CHINA);

    // 会话状态
    private String roomId = "", myName = "参会者", password = "", clientId = "";
    private String lastPeerName = "";
    /**
     * joining is true from doJoin until onJoined or a failure path; joined is true from onJoined
     * until leave, close or join error. Both stop a second join and let late worker results be
     * dropped.
     */
    private boolean joined = false;
    private boolean joining = false;
    private boolean mediaReady = false;
    /**
     * elapsedRealtime at the join tap; onJoined subtracts it to show how long joining took.
     */
    private long joinStartedAt = 0;

    // 共享状态
    private boolean sharing = false;
    /**
     * sharePending means the share lock was requested or capture is still being set up; sharing
     * means screen capture is live and the self tile shows it.
     */
    private boolean sharePending = false;
    /**
     * Server-assigned id from the joined payload; used to skip our own entry in peer lists and to
     * recognise our own share being stopped.
     */
    private String selfId;
    private String screenShareError = null;

    // 摄像头活性（画面空白自动提示）
    private long lastCamFrames = -1;
    private int stalledTicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 会议中保持屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("mimi", MODE_PRIVATE);
        // A random UUID is stored on first launch and reused after that; it is sent with every
        // join as this device's client id.
        clientId = prefs.getString("clientId", "");
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString("clientId", clientId).apply();
        }

        bindViews();

        // 先建 GL 上下文并初始化媒体引擎
        eglBase = EglBase.create();
        media = new MediaEngine(this, eglBase.getEglBaseContext(), this);
        // If init fails, mediaReady stays false and doJoin refuses to start.
        mediaReady = media.init();
        if (!mediaReady) {
            showLobbyError("当前设备无法启动音视频引擎，请重试或更换设备");
        }

        nameInput.setText(prefs.getString("name", ""));

        joinBtn.setOnClickListener(v -> doJoin());
        createBtn.setOnClickListener(v -> fillRandomRoom());
        leaveBtn.setOnClickListener(v -> leaveMeeting(true));
        micBtn.setOnClickListener(v -> toggleMic());
        camBtn.setOnClickListener(v -> toggleCamera());
        switchBtn.setOnClickListener(v -> {
            media.switchCamera();
            // 切换后稍等，再按前/后摄更新自拍画面的镜像
            ui.postDelayed(() -> {
                VideoTile self = tiles.get(SELF_TILE);
                if (self != null && !sharing) self.setMirror(media.isFrontFacing());
            }, 700);
        });
        shareBtn.setOnClickListener(v -> onShareButton());
        sendBtn.setOnClickListener(v -> sendChat());

        // 每秒拉一次本地统计 + 摄像头活性检测
        ui.postDelayed(statsTick, 1000);
    }

    private void bindViews() {
        lobbyPanel = findViewById(R.id.lobbyPanel);
        roomPanel = findViewById(R.id.roomPanel);
        nameInput = findViewById(R.id.nameInput);
        roomInput = findViewById(R.id.roomInput);
        passwordInput = findViewById(R.id.passwordInput);
        joinBtn = findViewById(R.id.joinBtn);
        createBtn = findViewById(R.id.createBtn);
        lobbyError = findViewById(R.id.lobbyError);
        roomInfo = findViewById(R.id.roomInfo);
        leaveBtn = findViewById(R.id.leaveBtn);
        videoArea = findViewById(R.id.videoArea);
        disconnectBanner = findViewById(R.id.disconnectBanner);
        roomError = findViewById(R.id.roomError);
        micBtn = findViewById(R.id.micBtn);
        camBtn = findViewById(R.id.camBtn);
        switchBtn = findViewById(R.id.switchBtn);
        shareBtn = findViewById(R.id.shareBtn);
        chatScroll = findViewById(R.id.chatScroll);
        chatLog = findViewById(R.id.chatLog);
        chatInput = findViewById(R.id.chatInput);
        sendBtn = findViewById(R.id.sendBtn);
    }

    // ------------------------------------------------------------------
    // 大厅：创建 / 加入
    // ------------------------------------------------------------------

    /** 创建会议：随机生成 6 位数字会议号，自动填入房间号输入框 */
    private void fillRandomRoom() {
        // nextInt(900000) gives 0..899999, so n ranges from 100000 to 999999 and is always six
        // digits. For example, 0 gives 100000 and 899999 gives 999999. Only the input field is
        // filled; nothing is sent.
        int n = 100000 + new Random().nextInt(900000);
        roomInput.setText(String.valueOf(n));
        roomInput.setSelection(roomInput.getText().length());
        passwordInput.requestFocus();
        toast("已填入会议号 " + n + "，请输入该会议的密码");
    }

    private void doJoin() {
        if (!mediaReady) { showLobbyError("音视频引擎未就绪，请重新打开应用"); return; }
        // Guards against repeated taps while a join is running or after joining.
        if (joining || joined) return;
        String room = roomInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        String pwd = passwordInput.getText().toString().trim();
        // Requires exactly six ASCII digits, the same range that fillRandomRoom produces.
        if (!room.matches("\\d{6}")) { showLobbyError("请输入 6 位数字会议号，或点“创建会议”"); return; }
        if (TextUtils.isEmpty(pwd)) { showLobbyError("请输入会议密码"); return; }
        if (TextUtils.isEmpty(name)) name = "参会者";
        roomId = room; myName = name; password = pwd;
        prefs.edit().putString("name", name).apply();
        showLobbyError("");

        // joining is set before permissions and the worker thread start, so their results can tell
        // whether the user left in the meantime.
        joining = true;
        joinBtn.setEnabled(false);
        joinBtn.setText("正在加入…");
        joinStartedAt = SystemClock.elapsedRealtime();
        // The room panel is shown at once, before permissions or the connection, and join progress
        // is written into the chat log.
        enterRoomUi();
        chatLog.setText("");
        appendSystem("正在加入会议 " + roomId + " …");
        requestJoinPermissions();
    }

    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestJoinPermissions() {
        // Only missing permissions are requested; if both are already granted the session starts
        // right away, without a permission round trip.
        List<String> need = new ArrayList<>();
        if (!granted(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
        if (!granted(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
        if (need.isEmpty()) {
            beginSession();
        } else {
            requestPermissions(need.toArray(new String[0]), REQ_MEDIA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MEDIA) {
            // 不论权限是否全给，都继续建立信令连接（音视频可后续单独开启）
            beginSession();
        } else if (requestCode == REQ_CAMERA) {
            if (granted(Manifest.permission.CAMERA)) openCameraAndAttach();
            else showRoomError("没有摄像头权限，无法开启画面");
        } else if (requestCode == REQ_MIC) {
            if (granted(Manifest.permission.RECORD_AUDIO)) {
                if (media.openAudio()) { media.setMicEnabled(true); updateMicButton(); }
                else showRoomError("麦克风打开失败，请检查是否被其他应用占用");
            } else {
                showRoomError("没有麦克风权限，对方听不到你说话");
            }
        }
    }

    private void beginSession() {
        // 打开本地媒体（有权限者）
        new Thread(() -> {
            boolean audio = media.openAudio();
            boolean cam = media.openCamera();
            List<PeerConnection.IceServer> ice = IceConfig.fetch();
            ui.post(() -> {
                // 线程运行期间用户已离开：不再建格子、不连信令，释放离开后才打开的媒体
                if (!joining) { media.releaseLocalMedia(); return; }
                // At least one of audio or camera must open; a camera-only or audio-only join is
                // allowed.
                if (!audio && !cam) {
                    joining = false;
                    showRoomError("无法打开摄像头/麦克风：设备被占用或权限被拒绝，请检查权限后重试");
                    appendSystem("进会失败：没有可用的摄像头和麦克风");
                    // 没有任何本地媒体，退回大厅
                    ui.postDelayed(backToLobby, 1200);
                    return;
                }
                // The self tile is created before connecting so local video shows during
                // signaling.
                ensureLocalTile();
                if (!cam) showRoomError("摄像头不可用，已用语音进会；点“摄像头”可重试");
                updateMicButton();
                updateCameraButton();
                // ICE servers are set before connecting so that offers and answers made after join
                // use them.
                media.setIceServers(ice);
                // 连接信令；收到 connected 后发 join
                signal.connect(this);
            });
        }, "mimi-join").start();
    }

    // ------------------------------------------------------------------
    // 信令事件
    // ------------------------------------------------------------------

    @Override
    public void onConnected() {
        Log.i(TAG, "信令已连接，发送 join");
        // 重连时先清理旧的远端媒体与画面，再重新 join
        if (joined) {
            resetRemoteState();
            showBanner("正在重新加入会议…");
        }
        signal.join(roomId, myName, password, clientId);
    }

    @Override
    public void onJoined(JSONObject data) {
        long cost = SystemClock.elapsedRealtime() - joinStartedAt;
        // Read before joined is set, so the chat shows a rejoin note instead of the join time.
        boolean rejoin = joined;
        joined = true;
        joining = false;
        stalledTicks = 0;
        lastCamFrames = -1;
        // Falls back to the previous selfId if the payload lacks one.
        selfId = data.optString("selfId", selfId);
        hideBanner();
        showRoomError("");
        if (!rejoin) appendSystem(String.format(Locale.CHINA, "已进会，用时 %.1f 秒", cost / 1000.0));
        else appendSystem("已重新加入会议");

        // Starts at 1 for ourselves and adds one per valid remote peer. For example, two listed
        // peers plus our own entry give 3.
        int count = 1;
        JSONArray peers = data.optJSONArray("peers");
        if (peers != null) {
            for (int i = 0; i < peers.length(); i++) {
                JSONObject p = peers.optJSONObject(i);
                if (p == null) continue;
                String pid = p.optString("id"), pname = p.optString("name", "参会者");
                if (TextUtils.isEmpty(pid) || pid.equals(selfId)) continue;
                ensureRemoteTile(pid, pname);
                // The joiner offers to each peer already in the room; onPeerJoined only adds a
                // tile and sends no offer.
                media.offerToPeer(pid, pname);
                count++;
            }
        }
        // 房内已有人在共享？
        String sharer = data.optString("sharer", "");
        // org.json's optString turns a JSON null into the text "null", so that text is treated as
        // no sharer.
        if (!TextUtils.isEmpty(sharer) && !"null".equals(sharer)) {
            VideoTile t = tiles.get(sharer);
            // If the sharer has no tile yet, nothing is marked here; onParticipants or
            // onShareStarted can mark it later.
            if (t != null) t.setSharing(true);
        }
        updateRoomInfo(count);
        updateSpotlight();

        // 本地正在共享或等待共享时，重新申请共享
        if (sharing || sharePending) {
            sharePending = true;
            signal.requestShare();
        }
    }

    @Override
    public void onJoinError(String reason) {
        joining = false;
        joined = false;
        Log.w(TAG, "join-error: " + reason);
        appendSystem("进会失败：" + reason);
        // 失败次数过多时附加提示，让用户核对密码
        if (reason != null && reason.contains("太多次")) {
            showRoomError(reason + "（这是服务端对该会议号的风控锁，5 分钟后自动解除；请核对密码，别连续重试）");
        } else {
            showRoomError(reason);
        }
        // false: no share lock is held after a failed join, so none is released.
        stopSharingLocal(false);
        media.closeAll();
        signal.leave();
        signal.disconnectQuietly();
        // 回到大厅
        ui.postDelayed(backToLobby, 1600);
    }

    @Override
    public void onDisconnected(String reason, boolean serverSide) {
        // Drops before a successful join are handled by onConnectError instead.
        if (!joined) return;
        Log.w(TAG, "连接断开: " + reason + " serverSide=" + serverSide);
        showBanner("连接已断开，正在重连…");
        // 服务端断开时，稍后手动重连一次
        if (serverSide) {
            ui.postDelayed(() -> {
                // Checked again because the user may leave during the 600 ms delay.
                if (joined) signal.connect(this);
            }, 600);
        }
    }

    @Override
    public void onConnectError(String msg) {
        Log.w(TAG, "连接失败: " + msg);
        // Before joining, a connect failure ends the attempt and returns to the lobby; once in a
        // meeting it only shows a banner.
        if (!joined) {
            joining = false;
            showRoomError("无法连接服务器，请检查网络后重试（" + msg + "）");
            appendSystem("连接服务器失败：" + msg);
            signal.disconnectQuietly();
            ui.postDelayed(backToLobby, 1500);
        } else {
            showBanner("网络不稳定，正在重试…");
        }
    }

    @Override
    public void onMeetingClosed() {
        appendSystem("会议已被关闭");
        stopSharingLocal(false);
        media.closeAll();
        signal.disconnectQuietly();
        // Setting joined to false makes a later onDisconnected return early, so no reconnect
        // follows a closed meeting.
        joined = false;
        showRoomError("会议已被关闭");
        ui.postDelayed(backToLobby, 1200);
    }

    @Override
    public void onPeerJoined(String peerId, String name) {
        if (TextUtils.isEmpty(peerId)) return;
        ensureRemoteTile(peerId, name);
        // -1 makes updateRoomInfo count tiles instead.
        updateRoomInfo(-1);
    }

    @Override
    public void onPeerLeft(String peerId) {
        // The peer connection is closed before its tile and renderer are released.
        media.closePeer(peerId);
        removeTile(peerId);
        updateRoomInfo(-1);
    }

    @Override
    public void onParticipants(JSONArray participants) {
        // selfId must be known so our own entry can be skipped; otherwise the snapshot is ignored.
        if (participants == null || !joined || TextUtils.isEmpty(selfId)) return;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject p = participants.optJSONObject(i);
            if (p == null) continue;
            String pid = p.optString("id");
            String pname = p.optString("name", "参会者");
            boolean isSharing = p.optBoolean("sharing", false);
            if (TextUtils.isEmpty(pid) || pid.equals(selfId)) continue;
            seen.add(pid);
            VideoTile tile = ensureRemoteTile(pid, pname);
            tile.setSharing(isSharing && !pid.equals(selfId));
        }
        // 以服务端快照为准：清理已不存在的远端画面
        List<String> stale = new ArrayList<>();
        // The server snapshot wins: any remote tile whose id was not listed is closed and removed.
        for (String id : tiles.keySet()) {
            if (SELF_TILE.equals(id)) continue;
            if (!seen.contains(id)) stale.add(id);
        }
        for (String id : stale) {
            media.closePeer(id);
            removeTile(id);
        }
        // The count comes from the snapshot rather than the tiles: listed remotes plus one for
        // ourselves.
        updateRoomInfo(seen.size() + 1);
        updateSpotlight();
    }

    @Override
    public void onChat(String from, String text, String ts) {
        if (TextUtils.isEmpty(text)) return;
        // Uses the arrival time unless the server timestamp parses.
        String time = timeFmt.format(new Date());
        if (!TextUtils.isEmpty(ts)) {
            try {
                // ISO 时间：把 Z 归一为 +0000 后解析，再按本地格式显示
                String norm = ts.replace("Z", "+0000");
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                Date d = in.parse(norm);
                if (d != null) time = timeFmt.format(d);
            } catch (Throwable ignored) {}
        }
        appendLine(time + " " + from + "：" + text);
    }

    @Override
    public void onOffer(String fromId, JSONObject sdp) {
        if (sdp == null || TextUtils.isEmpty(fromId)) return;
        String sdpStr = sdp.optString("sdp", "");
        if (TextUtils.isEmpty(sdpStr)) return;
        // 已有画面时不改名；否则用默认昵称
        String name = tiles.containsKey(fromId) ? "" : "参会者";
        // 顺手确保有个 tile 占位
        ensureRemoteTile(fromId, name);
        media.handleOffer(fromId, sdpStr, name.isEmpty() ? "参会者" : name);
    }

    @Override
    public void onAnswer(String fromId, JSONObject sdp) {
        if (sdp == null) return;
        String sdpStr = sdp.optString("sdp", "");
        if (TextUtils.isEmpty(sdpStr)) return;
        media.handleAnswer(fromId, sdpStr);
    }

    @Override
    public void onIceCandidate(String fromId, JSONObject cand) {
        if (cand == null) return;
        String candidate = cand.optString("candidate", "");
        // Missing fields default to mid "0" and line index 0; a candidate with no text is dropped.
        String sdpMid = cand.optString("sdpMid", "0");
        int mline = cand.optInt("sdpMLineIndex", 0);
        if (TextUtils.isEmpty(candidate)) return;
        media.handleIceCandidate(fromId, sdpMid, mline, candidate);
    }

    @Override
    public void onLocalOffer(String peerId, String sdp) {
        // Relays locally created SDP to the target peer through signaling.
        signal.sendOffer(peerId, sdp);
    }

    @Override
    public void onLocalAnswer(String peerId, String sdp) {
        signal.sendAnswer(peerId, sdp);
    }

    @Override
    public void onLocalIce(String peerId, String sdpMid, int mline, String candidate) {
        signal.sendIce(peerId, sdpMid, mline, candidate);
    }

    @Override
    public void onRemoteVideo(String peerId, VideoTrack track) {
        // Tiles and views are touched only on the main looper. A track that arrives before any
        // tile exists gets a placeholder tile.
        ui.post(() -> {
            VideoTile tile = tiles.get(peerId);
            if (tile == null) { ensureRemoteTile(peerId, "参会者"); tile = tiles.get(peerId); }
            if (tile != null) tile.attach(track);
        });
    }

    @Override
    public void onPeerState(String peerId, String state) {
        Log.i(TAG, "peer " + peerId + " 状态 " + state);
    }

    @Override
    public void onPeerStats(String peerId, String line) {
        ui.post(() -> {
            VideoTile tile = tiles.get(peerId);
            // Stats for a peer whose tile is already gone are dropped.
            if (tile != null) tile.setStats(line);
        });
    }

    @Override
    public void onLocalStats(String line) {
        ui.post(() -> {
            VideoTile self = tiles.get(SELF_TILE);
            if (self != null) self.setStats("本地 · " + line);
        });
    }

    @Override
    public void onCameraStalled(String reason) {
        ui.post(() -> {
            showRoomError("摄像头没有输出画面（" + reason + "），点“摄像头”可以重新打开");
            // 置为暂停，按钮状态对齐真实状态
            media.setCameraEnabled(false);
            updateCameraButton();
        });
    }

    @Override
    public void onScreenStoppedBySystem() {
        ui.post(() -> {
            // Ignored when not sharing; otherwise it stops locally and releases the server lock.
            if (!sharing) return;
            stopSharingLocal(true);
            showRoomError("屏幕共享已结束");
        });
    }

    // ------------------------------------------------------------------
    // 本地音视频操作
    // ------------------------------------------------------------------

    private void toggleMic() {
        // With no audio track, the first tap requests permission or opens the microphone, and the
        // REQ_MIC result repeats the open. Once a track exists, taps only mute or unmute.
        if (!media.hasAudio()) {
            if (!granted(Manifest.permission.RECORD_AUDIO)) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                return;
            }
            if (media.openAudio()) { media.setMicEnabled(true); updateMicButton(); }
            return;
        }
        boolean enable = !media.isMicEnabled();
        media.setMicEnabled(enable);
        updateMicButton();
    }

    private void toggleCamera() {
        // With no camera track, the tap requests permission or reopens the camera; with a track it
        // only enables or disables it.
        if (!media.hasCamera()) {
            // 摄像头没开起来：现场补申请权限，再开
            if (!granted(Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                return;
            }
            openCameraAndAttach();
            return;
        }
        boolean enable = !media.isCameraEnabled();
        media.setCameraEnabled(enable);
        updateCameraButton();
    }

    /** 入会时摄像头没打开——在线程里现场重试打开，成功后显示并发布 */
    private void openCameraAndAttach() {
        showRoomError("");
        // Camera open runs off the main thread; the tile and sender are updated back on the UI
        // handler.
        new Thread(() -> {
            boolean ok = media.openCamera();
            ui.post(() -> {
                if (ok) {
                    // While sharing, the camera is opened but the tile and sender stay on the
                    // screen track; stopSharingLocal switches back to the camera later.
                    if (!sharing) {
                        VideoTile self = tiles.get(SELF_TILE);
                        if (self != null) {
                            self.attach(media.getCameraTrack());
                            self.setMirror(media.isFrontFacing());
                        }
                        media.useCameraTrack();
                    }
                    updateCameraButton();
                } else {
                    showRoomError("摄像头打不开，请检查权限或是否被其他应用占用");
                }
            });
        }, "mimi-cam-retry").start();
    }

    private void updateMicButton() {
        boolean on = media.isMicEnabled() && media.hasAudio();
        micBtn.setText(on ? "麦克风：开" : "麦克风：关");
        // ARGB colours: dark text when on, red when off.
        micBtn.setTextColor(on ? 0xFF1F1B18 : 0xFFD0342C);
    }

    private void updateCameraButton() {
        // Shows off if the camera never opened, even when the enabled flag is true.
        boolean on = media.hasCamera() && media.isCameraEnabled();
        camBtn.setText(on ? "摄像头：开" : "摄像头：关");
        camBtn.setTextColor(on ? 0xFF1F1B18 : 0xFFD0342C);
    }

    // ------------------------------------------------------------------
    // 屏幕共享
    // ------------------------------------------------------------------

    private void onShareButton() {
        // Tap in three states: stop a live share, cancel a pending request, or request the lock.
        // Only a joined client can request.
        if (sharing) { stopSharingLocal(true); return; }
        if (sharePending) {
            // 取消等待授权：归还共享锁并恢复按钮
            sharePending = false;
            // The lock may already be granted, so it is returned; a grant that arrives later is
            // handled in onShareGranted.
            signal.releaseShare();
            updateShareButton();
            appendSystem("已取消共享请求");
            return;
        }
        if (!joined) return;
        sharePending = true;
        updateShareButton();
        signal.requestShare();
    }

    @Override
    public void onShareGranted() {
        // sharePending is false when the request was cancelled before the grant arrived.
        if (!sharePending) {
            // 晚到的授权（请求已被本地取消），归还锁
            signal.releaseShare();
            return;
        }
        // 重连后重新拿到锁：采集仍在进行，不再弹授权
        if (sharing) { sharePending = false; return; }
        MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mgr == null) {
            sharePending = false;
            signal.releaseShare();
            updateShareButton();
            showRoomError("当前设备不支持屏幕共享");
            return;
        }
        // The system consent screen comes first; its result arrives in onActivityResult with
        // REQ_PROJECTION.
        startActivityForResult(mgr.createScreenCaptureIntent(), REQ_PROJECTION);
    }

    @Override
    public void onShareDenied(String reason) {
        // 重连后锁被他人拿走：停掉仍在进行的采集并切回摄像头（锁不是我们的，不归还）
        if (sharing) stopSharingLocal(false);
        sharePending = false;
        sharing = false;
        updateShareButton();
        showRoomError(TextUtils.isEmpty(reason) ? "已有他人在共享" : reason);
    }

    @Override
    public void onShareStarted(String who, String name) {
        VideoTile t = tiles.get(who);
        if (t != null) t.setSharing(true);
        updateSpotlight();
    }

    @Override
    public void onShareStopped(String who) {
        VideoTile t = tiles.get(who);
        if (t != null) t.setSharing(false);
        // The server ending our own share stops capture locally without sending a release back.
        if (who != null && who.equals(selfId) && sharing) {
            stopSharingLocal(false);
        }
        updateSpotlight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PROJECTION) return;
        // A cancelled or empty consent result returns the lock and resets the button.
        if (resultCode == RESULT_OK && data != null) {
            startScreenCapture(data);
        } else {
            sharePending = false;
            sharing = false;
            updateShareButton();
            signal.releaseShare();
            showRoomError("屏幕共享已取消");
        }
    }

    /**
     * 按真实屏幕尺寸计算采集参数：较长边不超过 1920，宽高取偶数，帧率 30。
     */
    private int[] screenCaptureSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Example: 1080x2400 has a long edge over 1920, so s = 0.8 and the size becomes 864x1920.
        // Both are already even, and the frame rate is 30.
        int w = dm.widthPixels, h = dm.heightPixels;
        int longEdge = Math.max(w, h);
        if (longEdge > 1920) {
            float s = 1920f / longEdge;
            w = (int) (w * s);
            h = (int) (h * s);
        }
        w &= ~1; h &= ~1; // 偶数对齐
        // Returns {width, height, fps}; Math.max keeps each side at least 2 after rounding.
        return new int[]{ Math.max(2, w), Math.max(2, h), 30 };
    }

    private void startScreenCapture(Intent resultData) {
        // Clears the ready flag so an earlier run of the service can't make waitServiceReady start
        // capture too early.
        ScreenShareService.resetReady();
        try {
            Intent svc = new Intent(this, ScreenShareService.class);
            // Android O and later require startForegroundService for a service started to run in
            // the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Throwable t) {
            Log.e(TAG, "启动屏幕共享服务失败", t);
            sharePending = false;
            sharing = false;
            updateShareButton();
            signal.releaseShare();
            showRoomError("屏幕共享启动失败：" + t.getMessage());
            return;
        }
        // 等前台服务就绪后再建采集
        waitServiceReady(resultData, 0);
    }

    private void waitServiceReady(Intent data, int attempt) {
        if (ScreenShareService.isReady()) {
            doStartCapture(data);
            return;
        }
        // Polls every 100 ms; attempts 0 to 20 give about 2 s before giving up and undoing the
        // lock, service and button.
        if (attempt >= 20) {
            sharePending = false;
            sharing = false;
            updateShareButton();
            signal.releaseShare();
            stopScreenService();
            showRoomError("屏幕共享启动超时，请重试");
            return;
        }
        ui.postDelayed(() -> waitServiceReady(data, attempt + 1), 100);
    }

    private void doStartCapture(Intent data) {
        int[] sz = screenCaptureSize();
        boolean ok = false;
        screenShareError = null;
        // Exceptions are treated as a failed start, and their message is kept for the error text.
        try { ok = media.startScreenShare(data, sz[0], sz[1], sz[2]); }
        catch (Throwable t) { Log.e(TAG, "创建屏幕采集失败", t); screenShareError = t.getMessage(); }
        if (!ok) {
            sharePending = false;
            sharing = false;
            updateShareButton();
            signal.releaseShare();
            stopScreenService();
            showRoomError("屏幕共享启动失败" + (screenShareError != null ? "：" + screenShareError : ""));
            return;
        }
        // On success the outgoing track switches to the screen and the self tile shows it
        // unmirrored.
        sharing = true;
        sharePending = false;
        media.useScreenTrack();
        VideoTile self = tiles.get(SELF_TILE);
        if (self != null) {
            self.attach(media.getScreenTrack());
            self.setMirror(false);
        }
        updateShareButton();
        appendSystem("已开始共享屏幕");
    }

    /** 本地停止共享。notifyServer=true 才向服务端归还共享锁（主动停止时） */
    private void stopSharingLocal(boolean notifyServer) {
        // Read before the flags are cleared; only a live share swaps back to the camera and posts
        // the stopped note.
        boolean wasSharing = sharing;
        sharing = false;
        sharePending = false;
        if (wasSharing) {
            media.useCameraTrack();
            VideoTile self = tiles.get(SELF_TILE);
            if (self != null) {
                self.attach(media.getCameraTrack());
                self.setMirror(media.isFrontFacing());
            }
            media.stopScreenShare();
            appendSystem("已停止共享屏幕");
        } else {
            // The screen share stop and the service stop run whether or not a share was live.
            media.stopScreenShare();
        }
        stopScreenService();
        // true only for user or system stops; server-driven or failure stops leave the lock alone.
        if (notifyServer) signal.releaseShare();
        updateShareButton();
    }

    private void stopScreenService() {
        try { stopService(new Intent(this, ScreenShareService.class)); } catch (Throwable ignored) {}
    }

    private void updateShareButton() {
        if (sharing) shareBtn.setText("停止共享");
        else if (sharePending) shareBtn.setText("请求中…");
        else shareBtn.setText("共享屏幕");
    }

    // ------------------------------------------------------------------
    // 画面格子管理
    // ------------------------------------------------------------------

    private VideoTile ensureLocalTile() {
        VideoTile t = tiles.get(SELF_TILE);
        if (t != null) return t;
        t = new VideoTile(this, eglBase.getEglBaseContext(), myName, true);
        tiles.put(SELF_TILE, t);
        // Index 0 puts the self tile first in the video area; remote tiles are appended.
        videoArea.addView(t.root, 0);
        if (media.getCameraTrack() != null) t.attach(media.getCameraTrack());
        t.setMirror(media.isFrontFacing());
        updateSpotlight();
        return t;
    }

    private VideoTile ensureRemoteTile(String id, String name) {
        VideoTile t = tiles.get(id);
        if (t != null) {
            // An empty name leaves the existing label unchanged; onOffer relies on this.
            if (!TextUtils.isEmpty(name)) { t.setName(name, false); lastPeerName = name; }
            return t;
        }
        t = new VideoTile(this, eglBase.getEglBaseContext(), !TextUtils.isEmpty(name) ? name : "参会者", false);
        tiles.put(id, t);
        videoArea.addView(t.root);
        updateSpotlight();
        return t;
    }

    private void removeTile(String id) {
        VideoTile t = tiles.remove(id);
        if (t == null) return;
        videoArea.removeView(t.root);
        // The renderer is released only after its view is removed.
        t.release();
        updateSpotlight();
    }

    private void clearTiles() {
        for (VideoTile t : tiles.values()) {
            videoArea.removeView(t.root);
            t.release();
        }
        // No layout pass is needed because no tiles remain.
        tiles.clear();
    }

    /**
     * 聚光灯布局：有人共享——共享画面权重 3.2，其余 1.0；
     * 无人共享——本地画面 1.25，其余 1.0。
     */
    private void updateSpotlight() {
        String spotlight = null;
        for (Map.Entry<String, VideoTile> e : tiles.entrySet()) {
            // The share tag's visibility is the source of truth. Example: self, A and B with B
            // sharing gives B 3.2 and the others 1.0; with no sharer, self gets 1.25 and A and B
            // get 1.0.
            if (e.getValue().shareTag.getVisibility() == View.VISIBLE) {
                spotlight = e.getKey();
                break;
            }
        }
        for (Map.Entry<String, VideoTile> e : tiles.entrySet()) {
            if (spotlight != null) {
                e.getValue().setWeight(e.getKey().equals(spotlight) ? 3.2f : 1.0f);
            } else {
                // 无共享：本地画面略大
                e.getValue().setWeight(e.getKey().equals(SELF_TILE) ? 1.25f : 1.0f);
            }
        }
    }

    // ------------------------------------------------------------------
    // 状态显示 / 切页
    // ------------------------------------------------------------------

    private void updateRoomInfo(int count) {
        // A count of 0 or less uses the tile count, which includes the self tile, with a minimum
        // of 1. For example, self plus two remotes gives "3/3".
        if (count <= 0) count = Math.max(1, tiles.size());
        roomInfo.setText("会议号：" + roomId + "   " + count + "/3 人");
    }

    // ------------------------------------------------------------------
    // 聊天
    // ------------------------------------------------------------------

    private void sendChat() {
        String text = chatInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        // The sent text is not appended locally; it appears only if it comes back through onChat.
        signal.sendChat(text);
        chatInput.setText("");
    }

    private void appendSystem(String text) { appendLine("〔系统〕" + text); }

    private void appendLine(String line) {
        // Safe to call from worker threads. The scroll is posted so it runs after the new text is
        // laid out.
        runOnUiThread(() -> {
            if (chatLog.getText().length() > 0) chatLog.append("\n");
            chatLog.append(line);
            chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    private void leaveMeeting(boolean notifyServer) {
        // Cancels any pending return to the lobby so leaving doesn't run twice.
        ui.removeCallbacks(backToLobby);
        joined = false;
        joining = false;
        // Flags are cleared first, so stopSharingLocal takes its quiet branch: no camera swap and
        // no chat note, but capture and the service still stop.
        sharePending = false;
        sharing = false;
        stopSharingLocal(false);
        media.closeAll();
        // The delayed failure path passes false because no join is active on the server.
        if (notifyServer) signal.leave();
        signal.disconnectQuietly();
        clearTiles();
        // Camera and microphone are released after the peer connections close.
        media.releaseLocalMedia();
        lastCamFrames = -1; stalledTicks = 0;
        hideBanner();
        updateShareButton();
        roomInfo.setText("会议号：------");
        showRoomError("");
        roomPanel.setVisibility(View.GONE);
        lobbyPanel.setVisibility(View.VISIBLE);
        joinBtn.setText("加入会议");
        joinBtn.setEnabled(true);
    }

    /** 信令重连前：清掉本地全部对端媒体与远端画面，等待新一轮协商 */
    private void resetRemoteState() {
        media.closeAll();
        // Keys are copied because removeTile changes the map during the loop.
        List<String> ids = new ArrayList<>(tiles.keySet());
        for (String id : ids) if (!SELF_TILE.equals(id)) removeTile(id);
    }

    private void enterRoomUi() {
        lobbyPanel.setVisibility(View.GONE);
        roomPanel.setVisibility(View.VISIBLE);
        roomInfo.setText("正在连接…");
        updateShareButton();
        // Button labels are reset from the engine's real track state each time the room opens.
        updateMicButton();
        updateCameraButton();
        hideBanner();
        showRoomError("");
    }

    private void showLobbyError(String msg) {
        lobbyError.setText(msg);
        lobbyError.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    private void showRoomError(String msg) {
        if (TextUtils.isEmpty(msg)) {
            roomError.setVisibility(View.GONE);
        } else {
            roomError.setText(msg);
            roomError.setVisibility(View.VISIBLE);
        }
    }

    private void showBanner(String msg) {
        disconnectBanner.setVisibility(View.VISIBLE);
        // Text is set only if the banner view is a TextView; otherwise only its visibility
        // changes.
        if (msg != null && disconnectBanner instanceof TextView) ((TextView) disconnectBanner).setText(msg);
    }
    private void hideBanner() { disconnectBanner.setVisibility(View.GONE); }
    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    // ------------------------------------------------------------------
    // 生命周期
    // ------------------------------------------------------------------

    private final Runnable statsTick = new Runnable() {
        @Override public void run() {
            // Stats and stall checks run only in a meeting.
            if (joined) {
                media.requestStats();
                // 摄像头活性检测：连续 3 秒帧数不涨 → 摄像头卡死，提示用户
                if (media.hasCamera() && media.isCameraEnabled()) {
                    long frames = media.getCameraFrames();
                    // Example: readings 120, 120, 120, 120. The first sets the baseline, and the
                    // next three raise stalledTicks to 3, which fires once and resets.
                    // onCameraStalled then disables the camera, so the else branch below clears
                    // the baseline.
                    if (frames == lastCamFrames) {
                        stalledTicks++;
                        if (stalledTicks >= 3) {
                            stalledTicks = 0;
                            onCameraStalled("3 秒没有新画面");
                        }
                    } else {
                        stalledTicks = 0;
                        lastCamFrames = frames;
                    }
                } else {
                    // Resetting while the camera is off or absent stops a re-enabled camera from
                    // being reported as stalled at once.
                    stalledTicks = 0;
                    lastCamFrames = -1;
                }
            }
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onPause() {
        // 切到后台时不暂停采集
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // In a room, Back leaves the meeting and returns to the lobby instead of closing the
        // activity.
        if (roomPanel.getVisibility() == View.VISIBLE) {
            leaveMeeting(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes statsTick and every delayed task first, so none runs during teardown.
        ui.removeCallbacksAndMessages(null);
        try { signal.leave(); } catch (Throwable ignored) {}
        signal.disconnectQuietly();
        stopScreenService();
        // Tiles are released before the engine and the EGL context, because their renderers use
        // that context.
        clearTiles();
        try { media.dispose(); } catch (Throwable ignored) {}
        try { eglBase.release(); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
