// Stand-in for WebRTC's engine and devices.
package org.webrtc;

/** Nothing is drawn with EGL in a JVM, so this only hands out a context for the others to share. */
public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            // Frees nothing, unlike WebRTC, which releases its EGL context.
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
