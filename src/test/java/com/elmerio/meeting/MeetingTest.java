/*
 * Drives MainActivity through MeetingRig for each participant against a local meeting server, then
 * checks MediaEngine, IceConfig and the activity's callbacks directly. JUnit runs reset before
 * every test, closeAll after every test, and stopAll only once after the whole class. Media and
 * network work runs on other threads, so checks poll with until or wait with pass instead of
 * asserting right after a click. Several tests point the client at another server through the
 * mimi.server system property, using a port from freePort.
 */
package com.elmerio.meeting;

import static com.elmerio.meeting.MeetingRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.*;

/** Each of the app's jobs through MainActivity against the stand-in server, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {

    @Before public void setUp() throws Exception { reset(); }
    @After public void tearDown() throws Exception { closeAll(); }
    @AfterClass public static void end() throws Exception { stopAll(); }

    @Test public void launchShowsLobbyWithSavedNameAndKeepsClientId() {
        // The name stored under "name" in the "mimi" preferences before the activity starts must
        // appear in the name field.
        app().getSharedPreferences("mimi", 0).edit().putString("name", "小王").commit();
        MeetingRig r = new MeetingRig(false);
        assertTrue(r.shown(R.id.lobbyPanel));
        assertFalse(r.shown(R.id.roomPanel));
        assertEquals("小王", r.text(R.id.nameInput));
        String id = app().getSharedPreferences("mimi", 0).getString("clientId", "");
        assertFalse(id.isEmpty());
        // A second launch must keep the client id written by the first, so the id is created once
        // and then reused.
        new MeetingRig(false);
        assertEquals(id, app().getSharedPreferences("mimi", 0).getString("clientId", ""));
    }

    /**
     * Pressing create must put exactly six digits in the room field and repeat that same number in
     * the toast, leaving only the password to fill in.
     */
    @Test public void createFillsSixDigitNumber() {
        MeetingRig r = new MeetingRig(false);
        r.click(R.id.createBtn);
        String n = r.text(R.id.roomInput);
        assertTrue(n, n.matches("\\d{6}"));
        assertEquals("已填入会议号 " + n + "，请输入该会议的密码", ShadowToast.getTextOfLatestToast());
    }

    /** Neither permission → back to the lobby; both → meeting screen with the own camera. (Camera denied: cameraDeniedThenReopenedOnOffAndSwitched.) */
    @Test public void join() {
        MeetingRig r = new MeetingRig(true);
        String room = room();
        r.join(room, "小王", "1234");
        // Camera and microphone are asked in one request, camera first.
        assertArrayEquals(new String[] {CAM, MIC}, r.asked());
        r.answer();
        r.waitText(R.id.roomError, "无法打开摄像头/麦克风");
        r.waitLobby();
        r.click(R.id.joinBtn);
        r.answer(CAM, MIC);
        r.waitText(R.id.chatLog, "已进会");
        // The two-second wait shows that the meeting holds after entry instead of closing soon
        // after.
        pass(2000);
        assertTrue("still in the meeting", r.shown(R.id.roomPanel));
        // "1/3" means one person in a room that holds at most three, as joinRefused shows with a
        // fourth.
        assertEquals("会议号：" + room + "   1/3 人", r.text(R.id.roomInfo));
        assertEquals(1, r.tiles().size());
        ViewGroup self = r.tile("小王（我）");
        until("camera frames on the own tile", () -> renderer(self).getFrameCount() > 5);
        // The front camera's tile is flipped horizontally (scale -1), so it shows as a mirror.
        assertEquals("mirrored front camera", -1f, renderer(self).getScaleX(), 0);
    }

    @Test public void joinRefused() {
        String room = room();
        joined(room, "甲");
        joined(room, "乙");
        joined(room, "丙");
        MeetingRig d = new MeetingRig(true);
        // With three inside and the right password, the fourth is refused as full.
        refused(d, room, "1234", "会议人数已满");
        // The password is checked before the head count: the room is still full, yet a wrong
        // password gets the wrong-password text for i = 1 to 4, and the fifth try, i = 5, gets the
        // too-many-tries text.
        for (int i = 1; i <= 5; i++) refused(d, room, "9999", i < 5 ? "会议密码错误" : "密码错误太多次");
    }

    /**
     * Each refusal must show its reason and end in the lobby, so the same rig can try again.
     */
    private static void refused(MeetingRig r, String room, String password, String reason) {
        r.join(room, "丁", password);
        r.waitText(R.id.roomError, reason);
        r.waitLobby();
    }

    @Test public void secondAndThirdParticipant() {
        String room = room();
        String[] names = {"甲", "乙", "丙"};
        MeetingRig a = joined(room, "甲"), b = joined(room, "乙");
        everyone("2/3 人", a, b);
        MeetingRig c = joined(room, "丙");
        MeetingRig[] rigs = {a, b, c};
        // Three participants form a full mesh, so each rig ends with its own tile plus two peer
        // tiles.
        everyone("3/3 人", rigs);
        for (int i = 0; i < 3; i++) {
            MeetingRig r = rigs[i];
            // While nobody shares, the own tile has layout weight 1.25 and each peer tile 1.
            assertEquals(1.25f, weight(r.tile(names[i] + "（我）")), 0);
            for (int j = 0; j < 3; j++) {
                if (j == i) continue;
                String peer = names[j];
                // "直连" in the tile's stats text marks a direct connection; the tile must also
                // carry a received track before this holds.
                until(names[i] + " sees " + peer + "'s video over a connected ICE pair", () -> r.tile(peer) != null
                        && r.track(r.tile(peer)) != null && stats(r.tile(peer)).contains("直连"));
                assertEquals(1f, weight(r.tile(peer)), 0);
            }
            assertEquals(3, r.tiles().size());
        }
    }

    @Test public void participantLeaves() {
        String room = room();
        MeetingRig a = joined(room, "甲"), b = joined(room, "乙"), c = joined(room, "丙");
        settled(a, b, c);
        // The leaver lands in the lobby, and the other two drop back to 2/3 with the leaver's tile
        // removed.
        c.click(R.id.leaveBtn);
        c.waitLobby();
        everyone("2/3 人", a, b);
        settled(a, b);
        assertNull(a.tile("丙"));
        assertNull(b.tile("丙"));
    }

    @Test public void chat() {
        String room = room();
        MeetingRig a = joined(room, "甲"), b = joined(room, "乙");
        settled(a, b);
        a.type(R.id.chatInput, "大家好");
        a.click(R.id.sendBtn);
        // Sending clears the input at once, before the line comes back.
        assertEquals("", a.text(R.id.chatInput));
        for (MeetingRig r : List.of(a, b)) {
            // (?s) lets .* span earlier log lines such as the join notice; the \n means the chat
            // line must follow them, with an HH:mm time before the sender's name.
            until("the line on both sides", () -> r.text(R.id.chatLog).matches("(?s).*\\n\\d\\d:\\d\\d 甲：大家好"),
                    () -> r.text(R.id.chatLog));
        }
        // Text of only spaces counts as empty: nothing is sent and the input keeps its two spaces.
        a.type(R.id.chatInput, "  ");
        a.click(R.id.sendBtn);
        assertEquals("empty text is not sent, so the input stays", "  ", a.text(R.id.chatInput));
    }

    @Test public void microphoneOnOffAndAskedWhenMissing() {
        MeetingRig r = new MeetingRig(true);
        r.join(room(), "甲", "1234");
        // Joining with only the camera granted still enters the meeting, with the microphone off.
        r.answer(CAM);
        r.waitText(R.id.chatLog, "已进会");
        assertEquals("麦克风：关", r.text(R.id.micBtn));
        r.click(R.id.micBtn);
        // The first mic click asks for the microphone alone; once granted, later clicks just
        // toggle it.
        assertArrayEquals(new String[] {MIC}, r.asked());
        r.answer(MIC);
        assertEquals("麦克风：开", r.text(R.id.micBtn));
        r.click(R.id.micBtn);
        assertEquals("麦克风：关", r.text(R.id.micBtn));
        r.click(R.id.micBtn);
        assertEquals("麦克风：开", r.text(R.id.micBtn));
    }

    @Test public void cameraDeniedThenReopenedOnOffAndSwitched() {
        MeetingRig r = new MeetingRig(true);
        r.join(room(), "甲", "1234");
        // With only the microphone granted, the camera starts off; its first click asks for the
        // camera alone.
        r.answer(MIC);
        r.waitText(R.id.chatLog, "已进会");
        assertEquals("摄像头：关", r.text(R.id.camBtn));
        r.click(R.id.camBtn);
        assertArrayEquals(new String[] {CAM}, r.asked());
        r.answer(CAM);
        ViewGroup self = r.tile("甲（我）");
        until("camera frames on the own tile", () -> renderer(self).getFrameCount() > 5);
        assertEquals("摄像头：开", r.text(R.id.camBtn));
        assertEquals(-1f, renderer(self).getScaleX(), 0);
        r.click(R.id.camBtn);
        assertEquals("摄像头：关", r.text(R.id.camBtn));
        r.click(R.id.camBtn);
        assertEquals("摄像头：开", r.text(R.id.camBtn));
        r.click(R.id.switchBtn);
        // Switching reaches the back camera, which is shown unflipped at scale 1.
        until("the back camera unmirrored", () -> renderer(self).getScaleX() == 1f);
    }

    @Test public void screenShare() {
        String room = room();
        MeetingRig a = joined(room, "甲"), b = joined(room, "乙");
        settled(a, b);
        ViewGroup self = a.tile("甲（我）");
        a.click(R.id.shareBtn);
        // While consent is pending the button reads "请求中…".
        assertEquals("请求中…", a.text(R.id.shareBtn));
        a.consent(true);
        a.waitText(R.id.shareBtn, "停止共享");
        // Sharing starts exactly one service, counted in servicesStarted, and swaps the own tile
        // to the screen track, unflipped.
        assertEquals(1, servicesStarted);
        assertSame(a.media().getScreenTrack(), a.track(self));
        assertEquals(1f, renderer(self).getScaleX(), 0);
        until("乙 sees 甲's share in the spotlight", () -> shareTag(b.tile("甲")));
        // On the viewer's side the sharer's tile takes the spotlight weight 3.2, and the viewer's
        // own tile drops from 1.25 to 1.
        assertEquals(3.2f, weight(b.tile("甲")), 0);
        assertEquals(1f, weight(b.tile("乙（我）")), 0);

        b.click(R.id.shareBtn);
        // Only one share runs per meeting: a second sharer is refused with the holder's name, and
        // its button stays idle.
        b.waitText(R.id.roomError, "甲 正在共享屏幕");
        assertEquals("共享屏幕", b.text(R.id.shareBtn));

        a.click(R.id.shareBtn);
        until("service stopped", () -> servicesStopped == 1);
        // Stopping the share stops the service and puts the mirrored camera back on the own tile.
        assertSame(a.media().getCameraTrack(), a.track(self));
        assertEquals(-1f, renderer(self).getScaleX(), 0);
        until("乙 sees the share end", () -> !shareTag(b.tile("甲")));
        b.click(R.id.shareBtn);
        // The lock is taken at the click, before consent: 甲 sees 乙 as sharing while the consent is
        // still open, and a denied consent releases it with a cancelled error.
        until("甲 sees 乙 holding the lock", () -> shareTag(a.tile("乙")));
        b.consent(false);
        until("甲 sees it released", () -> !shareTag(a.tile("乙")));
        b.waitText(R.id.roomError, "屏幕共享已取消");
        assertEquals("共享屏幕", b.text(R.id.shareBtn));

        a.click(R.id.shareBtn);
        a.consent(true);
        a.waitText(R.id.shareBtn, "停止共享");
        // When the system ends every projection, the app reports that the share ended and returns
        // to the camera on its own.
        ScreenCapturerAndroid.endAllProjections();
        a.waitText(R.id.roomError, "屏幕共享已结束");
        assertEquals("共享屏幕", a.text(R.id.shareBtn));
        assertSame(a.media().getCameraTrack(), a.track(self));
        until("乙 sees the share end", () -> !shareTag(b.tile("甲")));

        // A participant without camera permission sends no video track, yet can still share its
        // screen, after which 甲 receives a track for it.
        shadowOf(app()).denyPermissions(CAM);
        MeetingRig c = new MeetingRig(true);
        c.join(room, "丙", "1234");
        c.answer();
        c.waitText(R.id.chatLog, "已进会");
        until("甲 connected to 丙", () -> a.tile("丙") != null && stats(a.tile("丙")).contains("直连"));
        assertNull("丙 has no camera to send", a.track(a.tile("丙")));
        c.click(R.id.shareBtn);
        c.consent(true);
        until("甲 sees 丙's screen", () -> a.track(a.tile("丙")) != null);
    }

    /** Own stats each second (front camera's best format); stall after 3 still ticks, the count reset by moving frames. */
    @Test public void statsAndCameraStall() throws Exception {
        MeetingRig r = joined(room(), "甲");
        ViewGroup self = r.tile("甲（我）");
        // 1280×720 at 30 fps is the largest format the front camera lists, with its top rate.
        until("local stats", () -> stats(self).equals("本地 · 1280×720 @30fps"), () -> stats(self));
        // field reads the engine's private camera capturer, so the test can stop it without going
        // through the app.
        CameraVideoCapturer cam = field(r.media(), "cameraCapturer");
        cam.stopCapture(); // the device stalls
        // stalledTicks counts seconds without a new frame; the test waits for the second before
        // restarting.
        until("two still ticks", () -> MeetingRig.<Integer>field(r.a, "stalledTicks") == 2);
        cam.startCapture(1280, 720, 30);
        // Fresh frames bring the count back to zero, so a stall needs three still ticks in a row.
        until("moving frames reset the count", () -> MeetingRig.<Integer>field(r.a, "stalledTicks") == 0);
        cam.stopCapture();
        long stalled = System.currentTimeMillis();
        r.waitText(R.id.roomError, "摄像头没有输出画面（3 秒没有新画面）");
        // Three ticks about a second apart cannot end much sooner than three seconds after the
        // stop; 2.5 s leaves room for where in a tick the stop fell.
        assertTrue(System.currentTimeMillis() - stalled >= 2500);
        // A stalled camera is turned off rather than left on.
        assertEquals("摄像头：关", r.text(R.id.camBtn));
    }

    /** No server at first → lobby; a join right after the server starts is not ended by the first try's retries; a share outlasts the drop. */
    @Test public void serverDropBannerReconnectRejoin() throws Exception {
        int port = freePort();
        System.setProperty("mimi.server", url(port));
        String room = room();
        grant(CAM, MIC);
        MeetingRig a = new MeetingRig(true);
        a.join(room, "甲", "1234");
        // Nothing listens on the fresh port yet, so the first join fails with a cannot-connect
        // error and returns to the lobby.
        a.waitText(R.id.roomError, "无法连接服务器");
        a.waitLobby();
        start(port);
        a.click(R.id.joinBtn);
        a.waitText(R.id.chatLog, "已进会");
        // The two-second wait shows that the failed first try's retries do not end this later
        // join.
        pass(2000);
        assertTrue("still in the meeting", a.shown(R.id.roomPanel));
        MeetingRig b = joined(room, "乙");
        settled(a, b);
        a.click(R.id.shareBtn);
        a.consent(true);
        a.waitText(R.id.shareBtn, "停止共享");
        stop(port);
        a.waitText(R.id.disconnectBanner, "连接已断开，正在重连…");
        // After the drop the banner first says it is reconnecting, then switches to the
        // unstable-network text once the retries go on.
        a.waitText(R.id.disconnectBanner, "网络不稳定，正在重试…");
        start(port);
        for (MeetingRig r : List.of(a, b)) {
            // When the server is back, both rejoin on their own, log the rejoin and hide the
            // banner.
            r.waitText(R.id.chatLog, "已重新加入会议");
            until("banner hidden", () -> !r.shown(R.id.disconnectBanner));
        }
        until("乙's video again", () -> a.tile("乙") != null && a.track(a.tile("乙")) != null);
        until("乙 sees 甲 sharing again", () -> b.tile("甲") != null && shareTag(b.tile("甲")));
        pass(500);
        // The running capture is offered again after the rejoin without starting a new consent
        // activity.
        assertNull("no second consent while the capture runs", shadowOf(a.a).getNextStartedActivityForResult());
        assertEquals("停止共享", a.text(R.id.shareBtn));
        a.a.onShareDenied("乙 正在共享屏幕"); // as when another took the lock before the rejoin
        // Losing the lock drops the screen track and puts the camera back on the own tile.
        assertNull(a.media().getScreenTrack());
        assertSame(a.media().getCameraTrack(), a.track(a.tile("甲（我）")));
    }

    @Test public void meetingClosedByServer() throws Exception {
        int port = freePort();
        // MAX_MEETING_MS set to 2000 on the server limits the meeting to two seconds, after which
        // the client shows that it was closed and returns to the lobby.
        start(port, "MAX_MEETING_MS", "2000");
        System.setProperty("mimi.server", url(port));
        MeetingRig r = joined(room(), "甲");
        r.waitText(R.id.roomError, "会议已被关闭");
        r.waitLobby();
    }

    @Test public void backLeavesAndServerTellsOthers() {
        String room = room();
        MeetingRig a = joined(room, "甲"), b = joined(room, "乙");
        settled(a, b);
        b.a.onBackPressed();
        b.waitLobby();
        // Back in the meeting acts as leave, and the server tells the others, who drop to 1/3 with
        // one tile.
        a.waitText(R.id.roomInfo, "1/3 人");
        assertEquals(1, a.tiles().size());
        b.click(R.id.joinBtn);
        b.a.onBackPressed(); // while the join still opens media
        pass(1500);
        // A back during the join must cancel it fully: no tiles and no open camera, and the peer
        // still sees only itself.
        assertTrue("no hidden session", b.tiles().isEmpty() && !b.media().hasCamera());
        assertEquals(1, a.tiles().size());
        b.a.onBackPressed();
        assertTrue("back in the lobby closes the app", b.a.isFinishing());
    }

    // ---------- rules ----------

    @Test public void joinChecks() {
        MeetingRig r = new MeetingRig(true);
        for (String bad : new String[] {"12345", "12a456"}) {
            r.join(bad, "甲", "1234");
            // Five digits and a non-digit both fail the six-digit check, and the room screen never
            // shows.
            assertEquals(bad, "请输入 6 位数字会议号，或点“创建会议”", r.text(R.id.lobbyError));
            assertFalse(r.shown(R.id.roomPanel));
        }
        // A password of a single space counts as missing.
        r.join(room(), "甲", " ");
        assertEquals("请输入会议密码", r.text(R.id.lobbyError));
        r.type(R.id.passwordInput, "1234");
        r.click(R.id.joinBtn);
        // The room screen shows at once, before the permission request is answered.
        assertTrue(r.shown(R.id.roomPanel));
        ShadowActivity.PermissionsRequest asked = shadowOf(r.a).getLastRequestedPermission();
        r.click(R.id.joinBtn);
        // assertSame on the request object shows that the second click made no new permission
        // request.
        assertSame("a second click while joining does nothing", asked, shadowOf(r.a).getLastRequestedPermission());
    }

    @Test public void chatTimeFromServerOrReceipt() {
        TimeZone tz = TimeZone.getDefault();
        // Shanghai is UTC+8 all year, so the server time 08:05Z must show as 16:05.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            MeetingRig r = new MeetingRig(false);
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
            String before = hm.format(new Date());
            r.a.onChat("小李", "早", "2026-12-15T08:05:00.000Z");
            r.a.onChat("小李", "午", "昨天");
            r.a.onChat("小李", "晚", "");
            r.a.onChat("小李", "", "2026-12-15T08:05:00.000Z");
            // before and now bracket the receipt, so the regex accepts either minute if the clock
            // turns over in between.
            String now = "(" + before + "|" + hm.format(new Date()) + ")";
            String[] lines = r.text(R.id.chatLog).split("\n");
            assertEquals("16:05 小李：早", lines[0]);
            // "昨天" is no timestamp and the third message's time is empty, so both fall back to the
            // local time of receipt.
            assertTrue(lines[1], lines[1].matches(now + " 小李：午"));
            assertTrue(lines[2], lines[2].matches(now + " 小李：晚"));
            // The message with empty text adds no line, hence three lines.
            assertEquals(3, lines.length);
        } finally {
            // The default time zone is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            TimeZone.setDefault(tz);
        }
    }

    @Test public void spotlightGoesToFirstSharingTile() {
        MeetingRig r = new MeetingRig(false);
        r.a.onPeerJoined("p1", "甲");
        r.a.onPeerJoined("p2", "乙");
        ViewGroup p1 = r.tile("甲"), p2 = r.tile("乙");
        // p2 is alone in sharing, so it gets weight 3.2.
        r.a.onShareStarted("p2", "乙");
        assertArrayEquals(new float[] {1f, 3.2f}, new float[] {weight(p1), weight(p2)}, 0);
        r.a.onShareStarted("p1", "甲");
        // The spotlight follows tile order, not share order: once p1, which joined first, also
        // shares, it takes the spotlight, and when p1 stops, the spotlight returns to p2.
        assertArrayEquals(new float[] {3.2f, 1f}, new float[] {weight(p1), weight(p2)}, 0);
        r.a.onShareStopped("p1");
        assertArrayEquals(new float[] {1f, 3.2f}, new float[] {weight(p1), weight(p2)}, 0);
    }

    @Test public void shareTimesOutWhenServiceNeverStarts() {
        String room = room();
        MeetingRig a = joined(room, "甲"), b = joined(room, "乙");
        settled(a, b);
        // With runServices off the screen service never starts; the lock is held meanwhile, then a
        // timeout error shows, the button resets, one stop is counted and the lock is released.
        runServices = false;
        a.click(R.id.shareBtn);
        a.consent(true);
        until("乙 sees 甲 holding the lock", () -> shareTag(b.tile("甲")));
        a.waitText(R.id.roomError, "屏幕共享启动超时，请重试");
        assertEquals("共享屏幕", a.text(R.id.shareBtn));
        assertEquals(1, servicesStopped);
        until("the lock released", () -> !shareTag(b.tile("甲")));
    }

    /** Glare: both offer at once and roll back; a renegotiation asked while an offer is out is replayed once; failed ICE offers anew. */
    @Test public void enginesGlareAndParkedRenegotiation() {
        // Only the camera is granted; each End opens it in its constructor.
        grant(CAM);
        End x = new End("x"), y = new End("y");
        x.to = y;
        y.to = x;
        // With hold set, each offer is recorded but not delivered, so both sides have an offer out
        // at the same time.
        x.hold = y.hold = true;
        x.e.offerToPeer("y", "Y");
        y.e.offerToPeer("x", "X");
        until("both offers", () -> x.offers.size() == 1 && y.offers.size() == 1);
        x.hold = y.hold = false;
        // The offers are then handed over crosswise; the engines must settle the collision and
        // reach STABLE with remote video at both ends.
        y.e.handleOffer("x", x.offers.get(0), "X");
        x.e.handleOffer("y", y.offers.get(0), "Y");
        until("both STABLE with video", () -> x.stable() && y.stable() && x.remote != null && y.remote != null);

        x.hold = true;
        // With x holding again, the first camera swap sends offer 2 and leaves it unanswered.
        x.e.useCameraTrack();
        until("an offer out", () -> x.offers.size() == 2);
        // A second swap while offer 2 is out is not sent; it is parked in pendingRenegotiate.
        x.e.useCameraTrack();
        until("parked", () -> MeetingRig.<Boolean>field(x.peer(), "pendingRenegotiate"));
        x.hold = false;
        // Answering offer 2 replays the parked request once as offer 3; the 300 ms wait confirms
        // that no fourth offer follows.
        y.e.handleOffer("x", x.offers.get(1), "X");
        until("replayed", () -> x.offers.size() == 3 && x.stable());
        pass(300);
        assertEquals(3, x.offers.size());
        PeerConnection.Observer ice = field(field(x.peer(), "pc"), "observer");
        // Reporting FAILED through the engine's own observer must bring offer 4, an ICE restart,
        // answered back to STABLE.
        ice.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        until("an ICE-restart offer answered", () -> x.offers.size() == 4 && x.stable());
        x.e.dispose();
        y.e.dispose();
    }

    /** A MediaEngine whose signalling goes straight to another one's; its offers wait while hold is set. */
    private static final class End implements MediaEngine.Listener {
        final String id;
        final MediaEngine e;
        /**
         * A CopyOnWriteArrayList, because engine threads add offers while the test thread reads
         * the size and the entries.
         */
        final List<String> offers = new CopyOnWriteArrayList<>();
        End to;
        /**
         * hold and remote are volatile because they are written and read on different threads.
         */
        volatile boolean hold;
        volatile VideoTrack remote;

        End(String id) {
            this.id = id;
            // Each End gets its own EGL context; if init or openCamera fails, the constructor
            // fails the test.
            e = new MediaEngine(app(), EglBase.create().getEglBaseContext(), this);
            assertTrue(e.init() && e.openCamera());
        }

        /**
         * Looks up the engine's private peers map by the other end's id, so it gives null until
         * that peer exists.
         */
        Object peer() { return MeetingRig.<Map<String, Object>>field(e, "peers").get(to.id); }

        boolean stable() {
            Object p = peer();
            PeerConnection pc = p == null ? null : field(p, "pc");
            return pc != null && pc.signalingState() == PeerConnection.SignalingState.STABLE;
        }

        /**
         * Every offer is recorded even while held, which is how the test counts them; answers and
         * ICE candidates always pass straight through, with the id used as both peer id and name.
         */
        @Override public void onLocalOffer(String p, String sdp) { offers.add(sdp); if (!hold) to.e.handleOffer(id, sdp, id); }
        @Override public void onLocalAnswer(String p, String sdp) { to.e.handleAnswer(id, sdp); }
        @Override public void onLocalIce(String p, String mid, int i, String c) { to.e.handleIceCandidate(id, mid, i, c); }
        @Override public void onRemoteVideo(String p, VideoTrack t) { remote = t; }
        @Override public void onPeerState(String p, String s) { }
        @Override public void onPeerStats(String p, String s) { }
        @Override public void onLocalStats(String s) { }
        @Override public void onCameraStalled(String s) { }
        @Override public void onScreenStoppedBySystem() { }
    }

    @Test public void statsText() throws Exception {
        // parseInbound is private, so it is reached by reflection.
        Method parse = MediaEngine.class.getDeclaredMethod("parseInbound", RTCStatsReport.class);
        parse.setAccessible(true);
        // Parsing a report needs no EGL context or listener.
        MediaEngine e = new MediaEngine(app(), null, null);
        // Trace: 1280 by 720 gives the size, 30.0 gives 30fps, "relay" gives 中继, and 0.045 s of
        // round trip gives 45ms; the audio entry's rate of 50 is ignored, since only the video
        // kind counts.
        assertEquals("1280×720 · 30fps · 中继 45ms", parse.invoke(e, report(
                stat("inbound-rtp", "v", "kind", "video", "frameWidth", 1280, "frameHeight", 720, "framesPerSecond", 30.0),
                stat("inbound-rtp", "a", "kind", "audio", "framesPerSecond", 50.0),
                stat("candidate-pair", "cp", "state", "succeeded", "localCandidateId", "L", "currentRoundTripTime", 0.045),
                stat("local-candidate", "L", "candidateType", "relay"))));
        // A video entry with no frame size shows only its rate, here 0fps.
        assertEquals("0fps", parse.invoke(e, report(stat("inbound-rtp", "v", "kind", "video", "framesDecoded", 0L))));
        // A report with no inbound video gives null.
        assertNull(parse.invoke(e, report()));
    }

    private static RTCStats stat(String type, String id, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new RTCStats(0, type, id, m);
    }

    private static RTCStatsReport report(RTCStats... stats) {
        Map<String, RTCStats> m = new LinkedHashMap<>();
        // Keyed by id in insertion order; a repeated id keeps its first position but takes the
        // later stat.
        for (RTCStats s : stats) m.put(s.getId(), s);
        return new RTCStatsReport(0, m);
    }

    @Test public void iceListFromServerElseEmpty() throws Exception {
        List<PeerConnection.IceServer> ice = IceConfig.fetch();
        // At the default server address the list holds a STUN entry, then a TURN entry with its
        // credentials.
        assertEquals(2, ice.size());
        assertEquals(List.of("stun:127.0.0.1:3478"), ice.get(0).urls);
        assertEquals(List.of("turn:127.0.0.1:3479"), ice.get(1).urls);
        assertEquals("u", ice.get(1).username);
        assertEquals("p", ice.get(1).password);
        System.setProperty("mimi.server", url(freePort()));
        // A free port where nothing listens must give an empty list rather than an exception.
        assertTrue(IceConfig.fetch().isEmpty());
    }
}
