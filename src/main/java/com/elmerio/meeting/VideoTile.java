/*
 * One participant's cell: a FrameLayout that stacks a SurfaceViewRenderer under three overlay
 * labels, with the name at bottom-left, stats at top-left and the share tag at top-right. It
 * renders at most one VideoTrack at a time, moving the sink in attach. release detaches the track
 * and frees the renderer.
 */
package com.elmerio.meeting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/** 一个画面格子：视频 + 名字 + “共享中”标记 + 统计行。 */
public class VideoTile {
    public final FrameLayout root;
    /** 该参会者共享屏幕时可见。 */
    public final TextView shareTag;
    private final SurfaceViewRenderer renderer;
    private final TextView nameLabel;
    private final TextView statsLine;
    private VideoTrack track;

    public VideoTile(Context ctx, EglBase.Context eglContext, String name, boolean local) {
        root = new FrameLayout(ctx);
        root.setBackgroundColor(0xFF202124);
        renderer = new SurfaceViewRenderer(ctx);
        // Shares the caller's EGL context; null registers no renderer event callbacks.
        renderer.init(eglContext, null);
        root.addView(renderer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nameLabel = label(ctx, Gravity.BOTTOM | Gravity.START);
        statsLine = label(ctx, Gravity.TOP | Gravity.START);
        // The add order fixes the child indexes: renderer 0, name 1, stats 2, share tag 3.
        // MeetingRig reads tiles by these indexes.
        shareTag = label(ctx, Gravity.TOP | Gravity.END);
        shareTag.setText("共享中");
        shareTag.setBackgroundColor(0xFF1A73E8);
        shareTag.setVisibility(View.GONE);
        setName(name, local);
        setWeight(1f);
    }

    private TextView label(Context ctx, int gravity) {
        TextView t = new TextView(ctx);
        t.setTextColor(0xFFFFFFFF);
        t.setBackgroundColor(0x99000000);
        t.setPadding(8, 4, 8, 4);
        root.addView(t, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return t;
    }

    /** 渲染这条轨，并停止渲染之前那条。 */
    public void attach(VideoTrack t) {
        // Attaching the same track again is a no-op, so no duplicate sink is added.
        if (t == track) return;
        VideoTrack old = track;
        // track is switched before the sink calls, so it is already current even if removeSink
        // throws.
        track = t;
        // 轨可能已被释放：系统结束了屏幕共享，或远端轨到达前对端已离开
        try { if (old != null) old.removeSink(renderer); } catch (IllegalStateException ignored) {}
        try { if (t != null) t.addSink(renderer); } catch (IllegalStateException ignored) {}
    }

    public void setMirror(boolean mirror) { renderer.setMirror(mirror); }

    public void setName(String name, boolean local) { nameLabel.setText(local ? name + "（我）" : name); }

    public void setSharing(boolean sharing) { shareTag.setVisibility(sharing ? View.VISIBLE : View.GONE); }

    public void setStats(String text) { statsLine.setText(text); }

    public void setWeight(float weight) {
        // A height of 0 with a weight lets the parent LinearLayout divide its height by weight.
        // Weights 2 and 1 give two-thirds and one-third; every tile starts at 1, an equal share.
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));
    }

    public void release() {
        // Detaching first stops frames from reaching the renderer before it is released.
        attach(null);
        renderer.release();
    }
}
