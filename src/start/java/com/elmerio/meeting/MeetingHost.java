package com.elmerio.meeting;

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
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowApplication;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceViewRenderer;

/**
 * The start: runs MainActivity in Robolectric (its host here) and drives it from typed commands,
 * one a line on standard input. It does the host's part only: permission and consent answers,
 * services, the main looper in step with real time. Commands:
 * type ID TEXT | click ID | back | allow | deny | consent yes|no | endshare | wait MS | show | quit
 */
public class MeetingHost {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Robolectric leaves non-daemon threads behind.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(org.robolectric.RobolectricTestRunner.class)
    public static class Session {
        private ActivityController<MainActivity> controller;
        private MainActivity activity;
        private ServiceController<ScreenShareService> service;
        private ShadowActivity.PermissionsRequest answered, shownRequest;
        private Intent consent;
        private int toasts;

        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String l; (l = in.readLine()) != null; ) lines.put(l);
                } catch (Exception ignored) {
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();

            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            System.out.println("ready (server " + SignalingClient.serverUrl() + ")");
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line == null) { step(); continue; }
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.equals("quit")) break;
                try {
                    command(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                step();
            }
            controller.pause().stop().destroy();
            hostServices();
        }

        private void command(String line) {
            String[] w = line.split("\\s+", 3);
            switch (w[0]) {
                case "type": ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "click": view(w[1]).performClick(); break;
                case "back": activity.onBackPressed(); break;
                case "allow": case "deny": answerPermissions(w[0].equals("allow")); break;
                case "consent": answerConsent(w.length > 1 && w[1].equals("yes")); break;
                case "endshare": ScreenCapturerAndroid.endAllProjections(); break;
                case "wait":
                    long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                    while (System.currentTimeMillis() < end) { sleep(); step(); }
                    break;
                case "show": show(activity.findViewById(android.R.id.content), ""); break;
                default: System.out.println("! unknown command");
            }
        }

        private View view(String idName) {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            View v = id == 0 ? null : activity.findViewById(id);
            if (v == null) throw new IllegalArgumentException("no view " + idName);
            return v;
        }

        private void answerPermissions(boolean allow) {
            ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
            if (req == null || req == answered) { System.out.println("! no permission request pending"); return; }
            answered = req;
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
            int[] results = new int[req.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        }

        private void answerConsent(boolean yes) {
            if (consent == null) { System.out.println("! no screen-capture consent pending"); return; }
            Intent asked = consent;
            consent = null;
            shadowOf(activity).receiveResult(asked, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    yes ? new Intent() : null);
        }

        /** Runs the main looper for 20 ms of both real and fake time, then does the host's part. */
        private void step() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            hostServices();
        }

        private void hostServices() {
            ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
            for (Intent i; (i = app.getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(ScreenShareService.class, i).create();
                service.startCommand(0, 1);
                System.out.println("* service started: " + i.getComponent().getShortClassName());
            }
            for (Intent i; (i = app.getNextStoppedService()) != null; ) {
                if (service != null) { service.destroy(); service = null; System.out.println("* service stopped"); }
            }
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            // requestPermissions starts an activity for result too; that one is answered by allow / deny
            if (asked != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
                consent = asked.intent;
                System.out.println("* screen-capture consent asked (consent yes|no)");
            }
            ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
            if (req != null && req != answered && req != shownRequest) {
                shownRequest = req;
                System.out.println("* permissions asked: " + String.join(", ", req.requestedPermissions) + " (allow|deny)");
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("* toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private static void sleep() {
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }

        /** Prints the visible views' texts, each tile with its weight and video. */
        private void show(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
            if (v instanceof SurfaceViewRenderer) {
                SurfaceViewRenderer r = (SurfaceViewRenderer) v;
                System.out.println(indent + "video frames=" + r.getFrameCount() + (r.getScaleX() < 0 ? " mirrored" : ""));
            } else if (v instanceof TextView) {
                TextView t = (TextView) v;
                String text = v instanceof EditText && t.length() == 0 ? "(" + t.getHint() + ")" : t.getText().toString();
                if (id.isEmpty() && text.isEmpty()) return;
                System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + text.replace("\n", "\n" + indent + "  "));
            } else if (v instanceof ViewGroup) {
                boolean tile = v.getParent() == view("videoArea");
                if (tile) System.out.println(indent + "tile weight=" + ((LinearLayout.LayoutParams) v.getLayoutParams()).weight);
                else if (!id.isEmpty()) System.out.println(indent + id + ":");
                ViewGroup g = (ViewGroup) v;
                String inner = tile || !id.isEmpty() ? indent + "  " : indent;
                for (int i = 0; i < g.getChildCount(); i++) show(g.getChildAt(i), inner);
            }
        }
    }
}
