/*
 * The View that drives GameApp: sizes and insets go to resize, every draw to frame with the real
 * seconds since the last one, and every pointer of a touch to touch.
 */
package cz.rensato.kulickovaarena;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import cz.rensato.kulickovaarena.ui.GameApp;

/**
 * Feeds GameApp from the View's callbacks. The insets are cached, so a later size change can pass
 * them again together with the current size and density. Each draw hands GameApp the elapsed time,
 * runs the afterFrame hook and then schedules the next draw, so the game keeps redrawing without a
 * separate timer. Touches are reported by pointer id, so several fingers can be followed at once.
 */
final class GameView extends View {

    private final GameApp app;
    private int insetTop, insetBottom;
    /**
     * Negative until the first draw, so that draw reports zero elapsed seconds instead of the
     * whole uptime.
     */
    private long lastFrame = -1;
    /** Runs after every frame. */
    Runnable afterFrame;

    GameView(Context context, GameApp app) {
        super(context);
        this.app = app;
    }

    private void resize() {
        app.resize(getWidth(), getHeight(), getResources().getDisplayMetrics().density,
                insetTop, insetBottom);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insetTop = insets.getSystemWindowInsetTop();
        insetBottom = insets.getSystemWindowInsetBottom();
        resize();
        return insets;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        resize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Elapsed seconds come from uptime milliseconds: for example, draws at 1000 and 1016 ms
        // give 0.016.
        app.frame(canvas, lastFrame < 0 ? 0 : (now - lastFrame) / 1000.0);
        lastFrame = now;
        // afterFrame must be assigned before the first draw, and it runs only after GameApp has
        // drawn the frame.
        afterFrame.run();
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int index = e.getActionIndex();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                app.touch(GameApp.DOWN, e.getPointerId(index), e.getX(index), e.getY(index));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                app.touch(GameApp.UP, e.getPointerId(index), e.getX(index), e.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                // Move and cancel events have no single acting pointer, so every pointer in the
                // event is reported with the same action.
                int action = e.getActionMasked() == MotionEvent.ACTION_MOVE ? GameApp.MOVE : GameApp.CANCEL;
                for (int i = 0; i < e.getPointerCount(); i++)
                    app.touch(action, e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            default:
                return false;
        }
        return true;
    }
}
