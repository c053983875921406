package cz.rensato.kulickovaarena;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cz.rensato.kulickovaarena.engine.L;
import cz.rensato.kulickovaarena.ui.GameApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the game as a person does: launches MainActivity, draws its View frame by frame on a
 * canvas that notes where each text lands, and touches and presses back through the View.
 */
public final class Play {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GameApp app;
    public final View view;
    private final List<String> texts = new ArrayList<>();
    private final List<PointF> spots = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<PointF> bitmapSpots = new ArrayList<>();
    private long downTime;
    /** The last frame drawn. */
    public Bitmap frame;

    public Play() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.app;
        view = activity.view;
    }

    /** Draws frames 50 ms apart for this many seconds of the clock. */
    public Play frames(double seconds) {
        for (int i = 0; i < Math.max(1, Math.round(seconds * 20)); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            texts.clear();
            spots.clear();
            bitmaps.clear();
            bitmapSpots.clear();
            frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(frame) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    float w = paint.measureText(text);
                    float left = paint.getTextAlign() == Paint.Align.LEFT ? x
                            : paint.getTextAlign() == Paint.Align.CENTER ? x - w / 2 : x - w;
                    float[] at = {left + w / 2, y - paint.getTextSize() * 0.35f};
                    getMatrix().mapPoints(at);
                    texts.add(text);
                    spots.add(new PointF(at[0], at[1]));
                    super.drawText(text, x, y, paint);
                }

                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                    float[] at = {dst.centerX(), dst.centerY()};
                    getMatrix().mapPoints(at);
                    bitmaps.add(bitmap);
                    bitmapSpots.add(new PointF(at[0], at[1]));
                    super.drawBitmap(bitmap, src, dst, paint);
                }
            });
        }
        return this;
    }

    /** Whether the last frame drew a text holding the translation of this Czech text. */
    public boolean shows(String czech) {
        return where(czech) != null;
    }

    /**
     * Where the last frame drew this Czech text's translation: an exact text before one holding it
     * (or a wrapped first line of it), on screen before off it, the first drawn of equals.
     */
    public PointF where(String czech) {
        String wanted = L.t(czech);
        PointF found = null;
        int best = 0;
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            int score = text.equals(wanted) ? 4
                    : text.contains(wanted) || (text.length() >= 12 && wanted.startsWith(text)) ? 2 : 0;
            if (score == 0) continue;
            score += onScreen(spots.get(i)) ? 1 : 0;
            if (score > best) {
                best = score;
                found = spots.get(i);
            }
        }
        return found;
    }

    private boolean onScreen(PointF at) {
        return at.x >= 0 && at.y >= 0 && at.x < view.getWidth() && at.y < view.getHeight();
    }

    /** Where the last frame drew this bitmap last, or null. */
    public PointF drawn(Bitmap bitmap) {
        int i = bitmaps.lastIndexOf(bitmap);
        return i < 0 ? null : bitmapSpots.get(i);
    }

    /** Drags the scrolled list up until the text stands in the upper two thirds of the screen. */
    public Play scrollTo(String czech) {
        float x = view.getWidth() / 2f, h = view.getHeight();
        for (int i = 0; i < 20 && where(czech) != null && where(czech).y > h * 0.66f; i++) drag(x, h * 0.6f, x, h * 0.4f);
        return this;
    }

    public boolean bannerShown() {
        return activity.ads.banner.getVisibility() == View.VISIBLE && activity.ads.banner.getHeight() > 0;
    }

    public SoundPool sounds() {
        return activity.sound.pool;
    }

    public MediaPlayer music() {
        return activity.sound.music;
    }

    /** Taps the text drawn last frame, then draws two frames. */
    public Play tap(String czech) {
        PointF at = where(czech);
        if (at == null) throw new AssertionError("not on screen: " + L.t(czech) + " in " + texts);
        return tap(at.x, at.y);
    }

    public Play tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return frames(0.1);
    }

    /** Drags one finger in ten steps and rests it before lifting, then draws two frames. */
    public Play drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 20; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * Math.min(i, 10) / 10, y0 + (y1 - y0) * Math.min(i, 10) / 10);
        touch(MotionEvent.ACTION_UP, x1, y1);
        return frames(0.1);
    }

    /** One touch with every pointer's place: xy holds x and y for pointer ids 0, 1, … */
    public void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public Play back() {
        activity.onBackPressed();
        return frames(0.1);
    }

    /** Sends the app to the background and brings up a new MainActivity, as after a restart. */
    public Play restart() {
        controller.pause().stop().destroy();
        return new Play();
    }
}
