/*
 * Test harness: each instance launches one MainActivity and acts on it as a user would. Static
 * members run signaling-server processes under node, host ScreenShareService and step the looper
 * in real time. Tests call reset before each case, closeAll after it and stopAll at the end. Every
 * wait goes through until, which steps every 20 ms and fails after 20 s showing the current state.
 * Tiles are read by child index and private fields by reflection, so the harness relies on
 * VideoTile's child order and on the field names.
 */
package com.elmerio.meeting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.webrtc.SurfaceViewRenderer;

/** One MainActivity driven as a user would, plus the host's part: the stand-in server, services, the looper. */
final class MeetingRig {
    static final String CAM = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO";
    /**
     * Maps each port to its server process; the shutdown hook destroys whatever is left if the JVM
     * exits first.
     */
    private static final Map<Integer, Process> SERVERS = new LinkedHashMap<>();
    private static final List<MeetingRig> OPEN = new ArrayList<>();
    /**
     * Room numbers handed out so far, so no two tests in one JVM share a room.
     */
    private static final Set<String> ROOMS = new HashSet<>();
    private static int sharedPort;
    private static ServiceController<ScreenShareService> service;
    /**
     * When false, service starts are counted but not run, so a test can see how the app behaves
     * without a running service.
     */
    static boolean runServices;
    static int servicesStarted, servicesStopped;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> SERVERS.values().forEach(Process::destroy)));
    }

    final MainActivity a;
    private final ActivityController<MainActivity> controller;

    /** Launches the app; a new client forgets the stored clientId first, as a second phone would have its own. */
    MeetingRig(boolean newClient) {
        // commit writes synchronously, so the activity built next already reads preferences
        // without a clientId.
        if (newClient) app().getSharedPreferences("mimi", 0).edit().remove("clientId").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        OPEN.add(this);
    }

    static MeetingRig joined(String room, String name) {
        grant(CAM, MIC);
        MeetingRig r = new MeetingRig(true);
        r.join(room, name, "1234");
        r.waitText(R.id.chatLog, "已进会");
        return r;
    }

    static void everyone(String count, MeetingRig... rigs) {
        for (MeetingRig r : rigs) r.waitText(R.id.roomInfo, count);
    }

    /** Waits until each shows a tile per participant, each with its video: the meeting has settled. */
    static void settled(MeetingRig... rigs) {
        for (MeetingRig r : rigs) {
            // A tile count equal to the number of rigs means each rig shows itself and every other
            // participant, and every tile must also have a track.
            until("a tile with video for each of " + rigs.length, () -> r.tiles().size() == rigs.length
                    && r.tiles().stream().allMatch(t -> r.track(t) != null), () -> r.tiles().size() + " tiles");
        }
    }

    // ---------- the server ----------

    static String url(int port) { return "http://127.0.0.1:" + port; }

    /** Before each test: the shared server is the one the app talks to, services are hosted. */
    static void reset() throws Exception {
        // The shared server starts once per JVM and survives between tests. Its ICE_SERVERS list
        // has one entry with an array of urls and one with a single url string and credentials,
        // covering both shapes IceConfig parses.
        if (sharedPort == 0) {
            sharedPort = freePort();
            start(sharedPort, "ICE_SERVERS", "[{\"urls\":[\"stun:127.0.0.1:3478\"]},"
                    + "{\"urls\":\"turn:127.0.0.1:3479\",\"username\":\"u\",\"credential\":\"p\"}]");
        }
        // Set every time, since a test may have pointed the app at a different server.
        System.setProperty("mimi.server", url(sharedPort));
        runServices = true;
        servicesStarted = servicesStopped = 0;
    }

    /** After each test: every activity destroyed, every server but the shared one stopped. */
    static void closeAll() throws Exception {
        for (MeetingRig r : OPEN) r.controller.pause().stop().destroy();
        OPEN.clear();
        if (service != null) service.destroy();
        service = null;
        // Iterates over a copy because stop removes entries from SERVERS.
        for (int port : new ArrayList<>(SERVERS.keySet())) if (port != sharedPort) stop(port);
    }

    /** After the last test: the shared server too. */
    static void stopAll() throws Exception {
        for (int port : new ArrayList<>(SERVERS.keySet())) stop(port);
        sharedPort = 0;
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free loopback port; the socket closes on return, leaving
        // the port for the server.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    static void start(int port, String... env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/signal-server/server.js").redirectErrorStream(true);
        pb.environment().put("PORT", String.valueOf(port));
        for (int i = 0; i < env.length; i += 2) pb.environment().put(env[i], env[i + 1]);
        Process p = pb.start();
        SERVERS.put(port, p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening on")) System.out.println("server: " + line);
        if (line == null) throw new AssertionError("signal server on port " + port + " did not start");
        // Keeps reading the remaining output so the child never blocks on a full pipe.
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
    }

    static void stop(int port) throws Exception {
        Process p = SERVERS.remove(port);
        p.destroy();
        // destroy only asks the process to end; waiting up to 10 s lets it exit before the next
        // test.
        assertTrue("server stopped", p.waitFor(10, TimeUnit.SECONDS));
    }

    static String room() {
        String r;
        // Draws a six-digit number from 100000 to 999999 and retries until ROOMS.add reports it as
        // new.
        do r = String.valueOf(100000 + new Random().nextInt(900000)); while (!ROOMS.add(r));
        return r;
    }

    // ---------- the user ----------

    <T extends View> T v(int id) { return a.findViewById(id); }
    String text(int id) { return ((TextView) v(id)).getText().toString(); }
    boolean shown(int id) { return v(id).getVisibility() == View.VISIBLE; }
    void type(int id, String s) { ((EditText) v(id)).setText(s); }
    void click(int id) { v(id).performClick(); }

    void join(String room, String name, String password) {
        type(R.id.nameInput, name);
        type(R.id.roomInput, room);
        type(R.id.passwordInput, password);
        click(R.id.joinBtn);
    }

    void waitText(int id, String part) {
        // isShown also needs every ancestor to be visible, so text inside a hidden panel does not
        // count.
        until(a.getResources().getResourceEntryName(id) + " to show \"" + part + "\"", () -> v(id).isShown() && text(id).contains(part),
                () -> text(id));
    }

    void waitLobby() { until("back in the lobby", () -> shown(R.id.lobbyPanel) && !shown(R.id.roomPanel), () -> text(R.id.roomError)); }

    static void grant(String... perms) { shadowOf(app()).grantPermissions(perms); }

    String[] asked() { return shadowOf(a).getLastRequestedPermission().requestedPermissions; }

    /** Answers the pending permission dialog as Android does, allowing only the permissions given. */
    void answer(String... allow) {
        Intent dialog = null;
        // Drains every pending activity-for-result request and keeps the last permission request;
        // other requests drained here are lost.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) dialog = r.intent;
        }
        assertTrue("a permission request is pending", dialog != null);
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Only the allowed names are granted, and each other requested name is reported denied:
        // answer(CAM) for [CAMERA, RECORD_AUDIO] gives GRANTED and DENIED.
        grant(allow);
        int[] res = new int[names.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = Arrays.asList(allow).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
    }

    /** Waits for the screen-capture consent dialog and answers it. */
    void consent(boolean yes) {
        Intent[] asked = {null};
        until("screen-capture consent asked", () -> {
            // Rechecked on every step. Draining stops once a consent request is found, so later
            // requests stay queued.
            for (ShadowActivity.IntentForResult r; asked[0] == null && (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) asked[0] = r.intent;
            }
            return asked[0] != null;
        }, () -> text(R.id.roomError));
        shadowOf(a).receiveResult(asked[0], yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, yes ? new Intent() : null);
    }

    // ---------- tiles ----------

    List<ViewGroup> tiles() {
        ViewGroup area = v(R.id.videoArea);
        List<ViewGroup> out = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) out.add((ViewGroup) area.getChildAt(i));
        return out;
    }

    /** The tile whose name label reads `label` ("name" for a peer, "name（我）" for oneself); null if none. */
    ViewGroup tile(String label) {
        // Child 1 is the name label in VideoTile's order.
        for (ViewGroup t : tiles()) if (line(t, 1).equals(label)) return t;
        return null;
    }

    static String line(ViewGroup tile, int child) { return ((TextView) tile.getChildAt(child)).getText().toString(); }
    static String stats(ViewGroup tile) { return line(tile, 2); }
    static boolean shareTag(ViewGroup tile) { return tile.getChildAt(3).getVisibility() == View.VISIBLE; }
    static SurfaceViewRenderer renderer(ViewGroup tile) { return (SurfaceViewRenderer) tile.getChildAt(0); }
    static float weight(ViewGroup tile) { return ((LinearLayout.LayoutParams) tile.getLayoutParams()).weight; }

    /** The track the tile renders (VideoTile keeps it private). */
    Object track(ViewGroup tile) {
        // Reads MainActivity's private tiles map to find the VideoTile whose root is this view.
        Map<String, VideoTile> tiles = field(a, "tiles");
        for (VideoTile t : tiles.values()) if (t.root == tile) return field(t, "track");
        throw new AssertionError("no such tile");
    }

    MediaEngine media() { return field(a, "media"); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses;
            // failures become assertion errors.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ---------- time ----------

    static void until(String what, BooleanSupplier ok) { until(what, ok, () -> ""); }

    /** Runs the app (main looper, background threads, hosted services) until ok, or fails after 20 s. */
    static void until(String what, BooleanSupplier ok, Supplier<?> now) {
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; now: " + now.get());
            step();
        }
    }

    /** Lets ms of time pass with the app running. */
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    private static void step() {
        // Sleeping 20 ms of real time before idling 20 ms of looper time keeps the two clocks in
        // step and gives background threads time to run.
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication host = shadowOf(app());
        for (Intent i; (i = host.getNextStartedService()) != null; ) {
            servicesStarted++;
            // Starts are counted even when not run, so a test can assert that a start was
            // requested.
            if (!runServices) continue;
            if (service == null) service = Robolectric.buildService(ScreenShareService.class, i).create();
            service.startCommand(0, 1);
        }
        for (Intent i; (i = host.getNextStoppedService()) != null; ) {
            servicesStopped++;
            if (service != null) service.destroy();
            // Cleared so the next start builds a fresh service.
            service = null;
        }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }
}
