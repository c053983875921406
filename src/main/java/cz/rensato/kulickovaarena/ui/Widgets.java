/*
 * Tracks one pointer at a time against tap targets laid out in the previous frame, and turns
 * vertical drags inside scrollArea into a scroll offset with fling velocity. Each frame calls
 * beginFrame, then add or addScrolling for every target, so down always hit-tests the list built
 * one frame earlier; update(dt) then decays the fling and clamps scroll to [0, maxScroll]. A press
 * becomes a tap only if up lands inside the pressed target and the drag never turned into a
 * scroll.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Hit-testing against the targets registered in the previous frame, plus inertial scrolling
 * clamped to [0, maxScroll]. Canvas-free; uses android.graphics.RectF fields only.
 */
public final class Widgets {
    public interface Action { void run(); }
    private static final class Target {
        final RectF rect; final Action action; final boolean scrolls;
        Target(RectF r, Action a, boolean s) { rect = r; action = a; scrolls = s; }
    }

    private List<Target> current = new ArrayList<>();
    private List<Target> previous = new ArrayList<>();

    private int pointer = -1;
    private float downX, downY, lastY;
    private long lastMoveNanos;
    private boolean scrolling;
    private Target pressed;
    public float scroll, velocity, maxScroll, slop = 10f;
    public final RectF scrollArea = new RectF();
    /** Optional global hook invoked on every widget tap. */
    public static volatile Runnable onTap;

    /** Call at the start of each frame's layout pass. */
    public void beginFrame() { previous = current; current = new ArrayList<>(); }
    public void add(RectF r, Action a) { current.add(new Target(new RectF(r), a, false)); }
    public void addScrolling(RectF r, Action a) {
        // Targets wholly above or below scrollArea are dropped, and the rest are clipped to its
        // top and bottom so rows scrolled under the edge cannot be tapped.
        if (r.bottom < scrollArea.top || r.top > scrollArea.bottom) return;
        RectF clip = new RectF(r.left, Math.max(r.top, scrollArea.top), r.right,
                               Math.min(r.bottom, scrollArea.bottom));
        current.add(new Target(clip, a, true));
    }
    public boolean isPressed(RectF r) {
        return pressed != null && !scrolling && pointer >= 0 && r.contains(downX, downY);
    }

    public void resetScroll() { scroll = 0; velocity = 0; }

    public void update(double dt) {
        if (pointer < 0 && Math.abs(velocity) > 1f) {
            scroll += velocity * dt;
            // The decay is exponential, so after one second velocity falls to about e^-4.5,
            // roughly 1% of its value. The fling stops once velocity is 1 or less.
            velocity *= Math.exp(-4.5 * dt);
        }
        if (scroll < 0) { scroll = 0; velocity = 0; }
        if (scroll > maxScroll) { scroll = maxScroll; velocity = 0; }
    }

    public void down(int id, float x, float y) {
        if (pointer >= 0) return;
        pointer = id; downX = x; downY = y; lastY = y;
        lastMoveNanos = System.nanoTime();
        scrolling = false; velocity = 0; pressed = null;
        // Scanning from the end picks the last-added target, so the one drawn on top wins where
        // rects overlap.
        for (int i = previous.size() - 1; i >= 0; i--) {
            if (previous.get(i).rect.contains(x, y)) { pressed = previous.get(i); break; }
        }
    }

    public void move(int id, float x, float y) {
        if (id != pointer) return;
        boolean inScroll = scrollArea.contains(downX, downY) && maxScroll > 0f;
        // A press on a non-scrolling target never starts a scroll, so buttons inside the scroll
        // area keep their tap.
        if (!scrolling && inScroll && Math.abs(y - downY) > slop
                && (pressed == null || pressed.scrolls)) {
            scrolling = true; pressed = null;
        }
        // Moving more than three slops away and off the target cancels the press, which is 30
        // pixels at the default slop of 10.
        if (!scrolling && pressed != null
                && Math.hypot(x - downX, y - downY) > slop * 3f
                && !pressed.rect.contains(x, y)) {
            pressed = null;
        }
        if (scrolling) {
            long now = System.nanoTime();
            float dy = y - lastY;
            scroll = Math.max(0f, Math.min(maxScroll, scroll - dy));
            double dt = Math.max(0.001, (now - lastMoveNanos) / 1e9);
            // Velocity is smoothed as 40% of the old value plus 60% of the latest step. Moving the
            // finger up by 5 over 10 ms contributes 0.6 × 500 = 300 units per second.
            velocity = (float)(velocity * 0.4 + (-dy / dt) * 0.6);
            lastMoveNanos = now;
        }
        lastY = y;
    }

    public void up(int id, float x, float y) {
        if (id != pointer) return;
        pointer = -1;
        if (!scrolling && pressed != null && pressed.rect.contains(x, y)) {
            Target t = pressed;
            pressed = null;
            Runnable o = onTap;
            if (o != null) o.run();
            t.action.run();
        }
        // A release that ends a scroll keeps its velocity so update can continue the fling.
        if (!scrolling) velocity = 0;
        pressed = null; scrolling = false;
    }

    public void cancel() { pointer = -1; pressed = null; scrolling = false; }
}
