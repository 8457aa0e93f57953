// Stand-in for WebRTC's engine and devices.
package org.webrtc;

import java.util.concurrent.*;

/** A capturer's own thread; while started it hands blank frames of the started size at the started rate. */
final class FrameFeeder {
    private final ScheduledExecutorService thread;
    private Future<?> frames;

    FrameFeeder(String name) { thread = Executors.newSingleThreadScheduledExecutor(daemon(name)); }

    static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    void run(Runnable task) { thread.execute(task); }

    synchronized void start(CapturerObserver observer, int width, int height, int fps, Runnable onFirstFrame) {
        if (frames != null || fps <= 0) throw new IllegalStateException(fps <= 0 ? "no frame rate" : "already capturing");
        VideoFrame.Buffer buffer = new VideoFrame.Buffer() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
        };
        thread.execute(() -> observer.onCapturerStarted(true));
        if (onFirstFrame != null) thread.execute(onFirstFrame);
        frames = thread.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime())),
                0, TimeUnit.SECONDS.toNanos(1) / fps, TimeUnit.NANOSECONDS);
    }

    /** Stops the frames, reports it and runs afterStop on the capturer's thread, and waits for that. */
    void stop(CapturerObserver observer, Runnable afterStop) {
        Future<?> f;
        synchronized (this) {
            f = frames;
            frames = null;
        }
        if (f == null) return;
        f.cancel(false);
        try {
            thread.submit(() -> {
                observer.onCapturerStopped();
                if (afterStop != null) afterStop.run();
            }).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Frames stop and nobody is told, as from a hung device; stop() still reports as usual. */
    synchronized void freeze() { if (frames != null) frames.cancel(false); }

    void shutdown() { thread.shutdownNow(); }
}
