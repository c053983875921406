/*
 * Stateless painting helpers for the UI. The colour functions work on packed ARGB ints. The paint
 * factories build on one another, with fill as the base for stroke and text. The text helpers
 * wrap, shrink and centre labels. The widget painters (panel, button, token, elixirDrop, arrow)
 * combine these with gradient shaders and round rectangles. The only mutable shared state is the
 * scratch rectangle TMP, reused by roundRect and panel. beginFrame and endFrame hold no state.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Primitive painting toolkit: palette, {@link Paint} factories, and the rounded widgets the UI
 * screens are assembled from.
 *
 * <p>The paint factories return a fresh object on every call, so nested drawing code cannot
 * clobber another caller's paint state.</p>
 */
public final class Gfx {

    // palette
    public static final int BG_TOP = 0xFF221852;
    /**
     * Packed ARGB values where the top byte is alpha. PANEL and PANEL_DARK have alpha below 0xFF,
     * so whatever lies beneath shows through them.
     */
    public static final int BG_MID = 0xFF160F3C;
    public static final int BG_BOTTOM = 0xFF0C0826;
    public static final int PANEL = 0xE6201A4C;
    public static final int PANEL_DARK = 0xF0130E33;
    public static final int PANEL_EDGE = 0xFF4B3C96;
    public static final int FRAME_FRONT = 0xFF3E2B80;
    public static final int FRAME_SIDE = 0xFF4A3399;
    public static final int FRAME_ROOF = 0xFF5B3FB0;
    public static final int FRAME_EDGE = 0xFFB9A0FF;
    public static final int CRYSTAL_LIGHT = 0xFFF3EAFF;
    public static final int CRYSTAL_MID = 0xFFC4A4FF;
    public static final int CRYSTAL_DARK = 0xFF7D55D8;
    public static final int GOLD = 0xFFFFD36B;
    public static final int ELIXIR = 0xFFD46BFF;
    public static final int ELIXIR_DARK = 0xFF7B2BB5;
    public static final int GREEN = 0xFF85F6A4;
    public static final int LIME = 0xFFC6F26B;
    public static final int LIME_DARK = 0xFF7FAE2E;
    public static final int RED = 0xFFFF7B79;
    public static final int TEXT = 0xFFF4F1FF;
    public static final int MUTED = 0xFFAAA3D6;
    public static final int FAINT = 0xFF6F68A3;

    /** Ink, light and dark shades, one per index. */
    public static final int[] INK = {0xFFC9E997, 0xFF4FA6FF, 0xFFFF8A3D};
    /**
     * Indexed in parallel with INK, so the same index picks matching light, ink and dark shades.
     */
    public static final int[] LIGHT = {0xFFE8F5D0, 0xFFD4ECFF, 0xFFFFE4C8};
    public static final int[] DARK = {0xFF4B5B37, 0xFF1C4FB5, 0xFFB2441A};

    /**
     * Index 0 holds no ramp, so callers must index from 1. Each other entry holds four shades.
     */
    public static final int[][] BLOCK = {
            null,
            {0xFF9AD0FF, 0xFF4F9BF7, 0xFF3479E2, 0xFF1D47A3},
            {0xFFFFC48F, 0xFFFF8D40, 0xFFEE6C24, 0xFF9A3A12}};

    public static final Typeface BOLD = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    public static final Typeface REGULAR = Typeface.DEFAULT;
    /** Heavy display face. */
    public static final Typeface BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);

    /**
     * Static members only, so no instances are created.
     */
    private Gfx() {}

    // ---- colour helpers ----------------------------------------------------------------------

    public static int alpha(int color, int alpha) {
        // The colour's RGB is kept and its alpha is replaced, clamped to 0..255. For example,
        // passing 300 gives 0xFF and passing -5 gives 0x00.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    public static int alpha(int color, float fraction) {
        // Fractions map onto 0..255 with rounding: 0.5f gives round(127.5) = 128 (0x80). Values
        // outside 0..1 are clamped by the int overload.
        return alpha(color, Math.round(255 * fraction));
    }

    public static int mixColor(int from, int to, float t) {
        // Each channel is interpolated separately. Alpha is read with an unsigned shift so that
        // opaque colours do not come out negative. For example, t = 0.5 between red channels 0x00
        // and 0xFF gives round(127.5) = 128. t is not clamped, and the callers in this file pass
        // 0.22 and 0.35.
        int fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF, fa = from >>> 24;
        int tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF, ta = to >>> 24;
        return Color.argb(Math.round(fa + (ta - fa) * t), Math.round(fr + (tr - fr) * t),
                Math.round(fg + (tg - fg) * t), Math.round(fb + (tb - fb) * t));
    }

    // ---- frame bookkeeping ---------------------------------------------------

    /** Frame start hook; currently a no-op. */
    public static void beginFrame() {}

    /** Frame end hook; currently a no-op. */
    public static void endFrame() {}

    /**
     * Anti-aliasing smooths edges, and bitmap filtering smooths scaled images drawn with the
     * paint.
     */
    private static Paint obtain() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    // ---- paint factories -----------------------------------------------------
    public static Paint fill(int color) {
        // Returns a new FILL-style paint on every call, so callers may change it freely.
        Paint paint = obtain();
        paint.setColor(color);
        return paint;
    }

    /**
     * Round caps and joins soften the line ends and corners of strokes and paths.
     */
    public static Paint stroke(int color, float width) {
        Paint paint = fill(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * The alignment decides whether the x passed to drawText is the text's left edge, centre or
     * right edge.
     */
    public static Paint text(int color, float size, Typeface face, Paint.Align align) {
        Paint paint = fill(color);
        paint.setTextSize(size);
        paint.setTypeface(face);
        paint.setTextAlign(align);
        return paint;
    }

    public static Shader vertical(float y0, float y1, int... colors) {
        // The positions array is null, so the colours are spaced evenly from y0 to y1. The
        // gradient depends only on y, and CLAMP repeats the end colours beyond that span.
        return new LinearGradient(0, y0, 0, y1, colors, null, Shader.TileMode.CLAMP);
    }

    public static Shader radial(float cx, float cy, float radius, int... colors) {
        // RadialGradient rejects a radius that is not positive, so a radius of 0 is raised to
        // 0.01.
        return new RadialGradient(cx, cy, Math.max(0.01f, radius), colors, null,
                Shader.TileMode.CLAMP);
    }

    // ---- text ----------------------------------------------------------------------------------

    /** Wraps text on spaces to a pixel width; honours literal newlines. */
    public static List<String> wrap(String text, Paint paint, float maxWidth) {
        // Each newline-separated paragraph starts a new line. String.split drops trailing empty
        // pieces, so "a\n" yields only one paragraph.
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // A word that does not fit is still accepted when the line is empty, so a word
                // wider than maxWidth gets a line of its own and is never split.
                if (paint.measureText(candidate) <= maxWidth || line.length() == 0) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            // The current line is always added, so an empty paragraph still produces an empty line
            // and keeps its vertical space.
            lines.add(line.toString());
        }
        return lines;
    }

    /** Draws wrapped text and returns the y after the last line (lineHeight = advance per line). */
    public static float drawWrapped(Canvas canvas, String text, float left, float top,
            float maxWidth, Paint paint, float lineHeight) {
        // top is treated as the top of the first line: its baseline sits one text size lower, and
        // each later line moves down by lineHeight.
        float y = top;
        for (String line : wrap(text, paint, maxWidth)) {
            canvas.drawText(line, left, y + paint.getTextSize(), paint);
            y += lineHeight;
        }
        return y;
    }

    public static float wrappedHeight(String text, Paint paint, float maxWidth, float lineHeight) {
        // Uses the same wrapping and per-line advance as drawWrapped, so it equals drawWrapped's
        // return value minus top.
        return wrap(text, paint, maxWidth).size() * lineHeight;
    }

    public static void fit(Paint paint, String text, float maxWidth, float maxSize) {
        // The size is scaled down in proportion to the overflow and is never enlarged. For
        // example, maxSize 20 with text measuring 200 px against a maxWidth of 150 becomes 20 ×
        // 150 / 200 = 15.
        paint.setTextSize(maxSize);
        float measured = paint.measureText(text);
        if (measured > maxWidth && measured > 0) paint.setTextSize(maxSize * maxWidth / measured);
    }

    /** Baseline that vertically centres text on {@code middle}, using the ascent+descent band. */
    public static float centerBaseline(Paint paint, float middle) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The ascent is negative and the descent positive. With ascent −18 and descent 5, the
        // baseline is middle + 6.5, which puts the glyph band's midpoint on middle.
        return middle - (fm.ascent + fm.descent) / 2f;
    }

    // ---- shapes --------------------------------------------------------------------------------

    private static final RectF TMP = new RectF();

    /**
     * Allocates a new rectangle, unlike roundRect, which reuses TMP.
     */
    public static RectF rect(float left, float top, float right, float bottom) {
        return new RectF(left, top, right, bottom);
    }

    public static void roundRect(Canvas canvas, float left, float top, float right, float bottom,
            float radius, Paint paint) {
        // TMP is shared, so its contents hold only until the next roundRect or panel call.
        TMP.set(left, top, right, bottom);
        canvas.drawRoundRect(TMP, radius, radius, paint);
    }

    /** Rectangle with its corners cut off by {@code cut}. */
    public static Path octagon(float left, float top, float right, float bottom, float cut) {
        // The path is traced clockwise from the top edge. A cut larger than half the width or
        // height makes the edges cross.
        Path path = new Path();
        path.moveTo(left + cut, top);
        path.lineTo(right - cut, top);
        path.lineTo(right, top + cut);
        path.lineTo(right, bottom - cut);
        path.lineTo(right - cut, bottom);
        path.lineTo(left + cut, bottom);
        path.lineTo(left, bottom - cut);
        path.lineTo(left, top + cut);
        path.close();
        return path;
    }

// ---- shared widgets ----------------------------------------------------------

    public static void panel(Canvas canvas, RectF r, float radius, float dp) {
        // shadow
        Paint shadow = fill(0x66000000);
        // The shadow is the same shape as the panel, moved down 3 dp, and is painted first so the
        // body covers all but its lower strip.
        roundRect(canvas, r.left, r.top + 3 * dp, r.right, r.bottom + 3 * dp, radius, shadow);
        // body
        Paint body = fill(PANEL);
        body.setShader(vertical(r.top, r.bottom, 0xF0291F5E, 0xF01A1444));
        canvas.drawRoundRect(r, radius, radius, body);
        Paint edge = stroke(0xFF4A3B94, 1.4f * dp);
        canvas.drawRoundRect(r, radius, radius, edge);
        Paint hi = stroke(0x40FFFFFF, 1 * dp);
        TMP.set(r.left + 1.5f * dp, r.top + 1.5f * dp, r.right - 1.5f * dp, r.bottom - 1.5f * dp);
        canvas.save();
        // The clip limits the inset highlight to the band from the top down to radius + 2 dp, so
        // only the upper rim and corners get the light line.
        canvas.clipRect(r.left, r.top, r.right, r.top + radius + 2 * dp);
        canvas.drawRoundRect(TMP, radius - dp, radius - dp, hi);
        canvas.restore();
    }

    public static void button(Canvas canvas, RectF r, int face, int side, String label,
            int textColor, float textSize, boolean pressed, boolean enabled, float dp) {
        // depth is the visible thickness of the button. Pressing moves the face down by 70% of it,
        // for example 5.6 px when dp = 2.
        float depth = 4 * dp;
        float push = pressed ? depth * 0.7f : 0f;
        float radius = Math.min(14 * dp, r.height() / 2.4f);
        if (!enabled) {
            face = 0xFF3A3463;
            side = 0xFF221D45;
            textColor = 0xFF8C86B8;
        }
        // side depth
        roundRect(canvas, r.left, r.top + depth, r.right, r.bottom + depth, radius, fill(0x55000000));
        // Two offset layers sit below the face: a translucent shadow at full depth and the side
        // colour at half depth.
        roundRect(canvas, r.left, r.top + depth * 0.5f, r.right, r.bottom + depth * 0.5f, radius,
                fill(side));
        // face
        Paint body = fill(face);
        // The face gradient runs from a lightened face colour through the face colour to a blend
        // toward the side colour. It moves with push so the shading follows the pressed face.
        body.setShader(vertical(r.top + push, r.bottom + push, mixColor(face, 0xFFFFFFFF, 0.22f),
                face, mixColor(face, side, 0.35f)));
        roundRect(canvas, r.left, r.top + push, r.right, r.bottom - depth * 0.5f + push, radius,
                body);
        // gloss
        Paint gloss = fill(0x33FFFFFF);
        // The gloss covers about the upper 42% of the face height, minus depth, and is inset 4 dp
        // at the sides.
        roundRect(canvas, r.left + 4 * dp, r.top + push + 3 * dp, r.right - 4 * dp,
                r.top + push + (r.height() - depth) * 0.42f, radius * 0.7f, gloss);
        if (label != null) {
            Paint paint = text(textColor, textSize, BOLD, Paint.Align.CENTER);
            // The label may shrink to leave 8 dp of padding on each side, but never grows past
            // textSize.
            fit(paint, label, r.width() - 16 * dp, textSize);
            // Centred a quarter of depth above the rectangle's middle, so it sits on the face
            // rather than the side, and it moves down with push.
            canvas.drawText(label, r.centerX(), centerBaseline(paint, r.centerY() - depth * 0.25f + push), paint);
        }
    }

// ---- backgrounds / heraldry -------------------------------------------------

    public static void background(Canvas canvas, float width, float height) {
        // Draws a three-stop vertical gradient over the whole canvas, then a radial glow on top of
        // it.
        Paint paint = fill(BG_MID);
        paint.setShader(vertical(0, height, BG_TOP, BG_MID, BG_BOTTOM));
        canvas.drawRect(0, 0, width, height, paint);
        // a soft radial glow fading to transparent
        Paint glow = fill(0xFF000000);
        // The glow is centred slightly above the middle and reaches 62% of the longer side, fading
        // to full transparency at the edge.
        glow.setShader(radial(width * 0.5f, height * 0.38f, Math.max(width, height) * 0.62f,
                0x30866BFF, 0x00866BFF));
        canvas.drawRect(0, 0, width, height, glow);
    }

    /** A gold diamond token rendered at any centre/size. */
    public static void token(Canvas canvas, float centerX, float centerY, float size) {
        // The diamond is 2·size tall and 1.6·size wide, and the outline width scales with size.
        Path path = new Path();
        path.moveTo(centerX, centerY - size);
        path.lineTo(centerX + size * 0.8f, centerY);
        path.lineTo(centerX, centerY + size);
        path.lineTo(centerX - size * 0.8f, centerY);
        path.close();
        Paint paint = fill(GOLD);
        paint.setShader(vertical(centerY - size, centerY + size, 0xFFFFF2B8, GOLD, 0xFFD08A2A));
        canvas.drawPath(path, paint);
        canvas.drawPath(path, stroke(0xFF6B4410, 0.18f * size));
    }

    /** The elixir drop with its value inside; colours dim when not affordable. */
    public static void elixirDrop(Canvas canvas, float centerX, float baselineY, float size,
            int value, boolean affordable) {
        // a rounded droplet: bulbous base, tapered point
        Path drop = new Path();
        // Three cubic curves trace the outline: from the tip at 1.15·size above baselineY down the
        // right side, across the rounded bottom, and up the left side back to the tip.
        drop.moveTo(centerX, baselineY - size * 1.15f);
        drop.cubicTo(centerX + size * 0.35f, baselineY - size * 0.60f,
                centerX + size * 1.00f, baselineY - size * 0.10f,
                centerX + size * 0.92f, baselineY + size * 0.32f);
        drop.cubicTo(centerX + size * 0.80f, baselineY + size * 1.00f,
                centerX - size * 0.80f, baselineY + size * 1.00f,
                centerX - size * 0.92f, baselineY + size * 0.32f);
        drop.cubicTo(centerX - size * 1.00f, baselineY - size * 0.10f,
                centerX - size * 0.35f, baselineY - size * 0.60f,
                centerX, baselineY - size * 1.15f);
        drop.close();
        // The unaffordable state swaps in a greyed three-stop ramp instead of the purple one.
        Paint paint = fill(ELIXIR);
        paint.setShader(vertical(baselineY - size, baselineY + size,
                affordable ? 0xFFF5B8FF : 0xFF9A91B5,
                affordable ? ELIXIR : 0xFF6C6488,
                affordable ? ELIXIR_DARK : 0xFF3F3A58));
        canvas.drawPath(drop, paint);
        Paint edge = stroke(0xFF2A0F45, 0.14f * size);
        canvas.drawPath(drop, edge);
        // the number sits inside the drop
        Paint number = text(0xFFFFFFFF, size * 1.05f, BLACK, Paint.Align.CENTER);
        // A second paint with the same size and font, switched to stroke. Drawing it before the
        // white fill leaves a dark outline around the digits.
        Paint numberEdge = text(0xFF2A0F45, size * 1.05f, BLACK, Paint.Align.CENTER);
        numberEdge.setStyle(Paint.Style.STROKE);
        numberEdge.setStrokeWidth(size * 0.22f);
        // The number is centred slightly below baselineY, in the wider lower part of the drop.
        float textBase = centerBaseline(number, baselineY + size * 0.12f);
        canvas.drawText(String.valueOf(value), centerX, textBase, numberEdge);
        canvas.drawText(String.valueOf(value), centerX, textBase, number);
    }

    /** Strokes then fills the text. */
    public static void outlinedText(Canvas canvas, String text, float x, float baseline,
            Paint fill, int outlineColor, float outlineWidth) {
        // The outline paint copies the caller's paint, so font, size and alignment match and the
        // caller's paint is left unchanged.
        Paint edge = new Paint(fill);
        // Removing the shader makes the outline a solid outlineColor even when the fill uses a
        // gradient.
        edge.setShader(null);
        edge.setColor(outlineColor);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(outlineWidth);
        edge.setStrokeJoin(Paint.Join.ROUND);
        // The stroke goes down first, so the fill then covers its inner half and only the outer
        // half of outlineWidth shows.
        canvas.drawText(text, x, baseline, edge);
        canvas.drawText(text, x, baseline, fill);
    }

    /** A chunky arrow from (x,y) along (dx,dy), headed end at the tip. */
    public static void arrow(Canvas canvas, float x, float y, float dx, float dy, float length,
            float head, Paint paint) {
        // The shaft length is length multiplied by the magnitude of (dx, dy), so length is in
        // pixels only when (dx, dy) is a unit vector.
        float endX = x + dx * length, endY = y + dy * length;
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(endX, endY);
        // Each barb starts head units back from the tip and is offset sideways along the
        // perpendicular (−dy, dx) by 0.68·head. The paths are open, so a stroke paint is needed to
        // draw them.
        path.moveTo(endX - dx * head - dy * head * 0.68f, endY - dy * head + dx * head * 0.68f);
        path.lineTo(endX, endY);
        path.lineTo(endX - dx * head + dy * head * 0.68f, endY - dy * head - dx * head * 0.68f);
        canvas.drawPath(path, paint);
    }

    /**
     * Formats with a decimal comma and exactly one decimal digit, for example 3.14 becomes "3,1".
     */
    public static String format1(double value) {
        return Numbers.format(value);
    }

    static final class Numbers {
        static String format(double value) {
            // One decimal place with a decimal comma.
            long tenths = Math.round(value * 10);
            // The sign is written separately so that negative tenths keep both digits positive.
            // −1.25 becomes round(−12.5) = −12, which gives "-1,2". −0.04 rounds to 0 and gives
            // "0,0" with no sign.
            return (tenths < 0 ? "-" : "") + Math.abs(tenths / 10) + "," + Math.abs(tenths % 10);
        }
    }
}
