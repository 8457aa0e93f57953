/*
 * Runs MainActivity under Robolectric inside one JUnit test and drives it from commands on
 * standard input, one per line. A daemon thread queues the input, and the session loop takes a
 * line or times out every 20 ms. Each pass also advances the main looper and does Android's part:
 * it starts and stops ScreenShareService, notices permission and consent requests and prints new
 * toasts. Output lines start with "> " for an echoed command, "* " for a host event and "! " for
 * an error.
 */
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
import java.util.List;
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
import org.webrtc.Camera2Enumerator;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceViewRenderer;

/**
 * The start: runs MainActivity in Robolectric (its host here) and drives it from typed commands,
 * one a line on standard input. It does the host's part only: permission and consent answers,
 * services, the main looper in step with real time. Commands:
 * type ID TEXT | click ID | back | allow [NAME...] | deny [NAME...] | consent yes|no | endshare | freeze |
 * relaunch | wait MS | show | quit
 */
public class MeetingHost {

    public static void main(String[] args) {
        // The session runs as a test so RobolectricTestRunner can set up the Android environment;
        // failures print their stack traces.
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
        private Intent consent, permissionDialog;
        private int toasts;

        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // Reading standard input blocks, so it happens on a daemon thread feeding a queue. End
            // of input or a read error queues "quit", so the loop always ends.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String l; (l = in.readLine()) != null; ) lines.put(l);
                } catch (Exception ignored) {
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();

            launch();
            System.out.println("ready (server " + SignalingClient.serverUrl() + ")");
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                // With no input, step still runs, so the app keeps going between commands.
                if (line == null) { step(); continue; }
                line = line.trim();
                // Blank lines and lines starting with # are skipped without an echo, so scripts
                // can carry notes.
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
            // Teardown may ask for the service to stop, and hostServices handles that request
            // before the test ends.
            controller.pause().stop().destroy();
            hostServices();
        }

        /** A new MainActivity; the app's stored preferences stay, as on a phone. */
        private void launch() {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            // Dialogs still pending belonged to the old activity, so they are forgotten.
            consent = permissionDialog = null;
        }

        private void command(String line) {
            // Splitting into at most three parts keeps spaces in the typed text: "type nameInput
            // Ann Lee" gives w[2] = "Ann Lee".
            String[] w = line.split("\\s+", 3);
            switch (w[0]) {
                case "type": ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                case "click": view(w[1]).performClick(); break;
                case "back": activity.onBackPressed(); break;
                case "allow": case "deny":
                    // allow and deny take any number of names, so the line is split again without
                    // a limit; subList drops the command word.
                    List<String> named = Arrays.asList(line.split("\\s+"));
                    answerPermissions(w[0].equals("allow"), named.subList(1, named.size()));
                    break;
                case "consent": answerConsent(w.length > 1 && w[1].equals("yes")); break;
                case "endshare": ScreenCapturerAndroid.endAllProjections(); break;
                case "freeze": Camera2Enumerator.freezeAll(); break;
                // Destroys the old activity, handles its service stop, then starts a fresh
                // activity that keeps the stored preferences.
                case "relaunch": controller.pause().stop().destroy(); hostServices(); launch(); break;
                case "wait":
                    long end = System.currentTimeMillis() + Long.parseLong(w[1]);
                    // Sleeping and stepping in 20 ms slices advances real time and looper time
                    // together until the deadline.
                    while (System.currentTimeMillis() < end) { sleep(); step(); }
                    break;
                case "show": show(activity.findViewById(android.R.id.content), ""); break;
                default: System.out.println("! unknown command");
            }
        }

        private View view(String idName) {
            // Views are looked up by their resource entry name; getIdentifier returns 0 for an
            // unknown name.
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            View v = id == 0 ? null : activity.findViewById(id);
            if (v == null) throw new IllegalArgumentException("no view " + idName);
            return v;
        }

        /** Answers the permission dialog as Android does: the named permissions (all if none) get the answer, the rest the other. */
        private void answerPermissions(boolean allow, List<String> named) {
            if (permissionDialog == null) { System.out.println("! no permission request pending"); return; }
            String[] names = permissionDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                // Names match on the part after the last dot. With CAMERA and RECORD_AUDIO
                // requested, "allow CAMERA" grants CAMERA and denies RECORD_AUDIO; with no names
                // given, every permission gets the answer.
                boolean yes = named.isEmpty() || named.contains(names[i].substring(names[i].lastIndexOf('.') + 1)) ? allow : !allow;
                // Granting on the application shadow makes later permission checks agree with the
                // dialog's result.
                if (yes) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
                results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            Intent dialog = permissionDialog;
            // Cleared before the result is delivered, so a request the activity makes while
            // handling it is picked up by the next hostServices.
            permissionDialog = null;
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }

        private void answerConsent(boolean yes) {
            if (consent == null) { System.out.println("! no screen-capture consent pending"); return; }
            Intent asked = consent;
            consent = null;
            // A refusal carries no data intent, like a cancelled consent screen.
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
                // One controller serves repeated start requests; a new one is built only when none
                // is live.
                if (service == null) service = Robolectric.buildService(ScreenShareService.class, i).create();
                service.startCommand(0, 1);
                System.out.println("* service started: " + i.getComponent().getShortClassName());
            }
            for (Intent i; (i = app.getNextStoppedService()) != null; ) {
                // Destroying the service runs its onDestroy, which clears the ready flag.
                if (service != null) { service.destroy(); service = null; System.out.println("* service stopped"); }
            }
            // Only one activity-for-result request is taken per pass. The permission action marks
            // the permission dialog, and any other request is treated as screen-capture consent.
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            // requestPermissions starts the permission dialog for a result; allow / deny answer it
            if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
                permissionDialog = asked.intent;
                System.out.println("* permissions asked: " + String.join(", ",
                        permissionDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow|deny [NAME...])");
            } else if (asked != null) {
                consent = asked.intent;
                System.out.println("* screen-capture consent asked (consent yes|no)");
            }
            // Only the newest toast is printed, so when several appear within one step only the
            // last is shown.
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
                // An empty EditText prints its hint in brackets, so blank inputs still appear in
                // the listing.
                String text = v instanceof EditText && t.length() == 0 ? "(" + t.getHint() + ")" : t.getText().toString();
                if (id.isEmpty() && text.isEmpty()) return;
                System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + text.replace("\n", "\n" + indent + "  "));
            } else if (v instanceof ViewGroup) {
                // Direct children of videoArea are tile roots; each prints its weight, and its
                // children are indented beneath it.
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
