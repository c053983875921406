/*
 * Static Canvas helpers for card UI. draw() paints a full card in layers: drop shadow,
 * side-coloured frame, type-tinted tile, art from Art.icon, type strip, optional name plate,
 * dimming, selection ring, level star and elixir cost. drawMini, rankMeter and mapThumb draw a
 * thumbnail, a pip meter and a map preview. All geometry is derived from the target RectF and the
 * scale u, so the same code works at any size. Later layers paint over earlier ones, so the call
 * order inside draw() decides what covers what: the dim overlay covers the art, but the ring, star
 * and cost stay undimmed.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import cz.rensato.kulickovaarena.engine.L;
import cz.rensato.kulickovaarena.engine.Rules;

/**
 * Card rendering: art tile + type strip + name + elixir cost, with optional
 * level star, selection ring and cooldown overlay.
 */
public final class Cards {

    /* Type accent colours (bright) and their deep shades. */
    public static final int[] TYPE_COLOR = { 0xFFFF7A6B, 0xFF6BC7FF, 0xFF9FE874 };
    /**
     * Both arrays are indexed by Rules.Card.type, so every type value must fall within their three
     * entries or draw() throws.
     */
    public static final int[] TYPE_DARK = { 0xFF5A1F3A, 0xFF1D3A6E, 0xFF254F3A };

    private Cards() {}

    /** Draw the card cardId into r. dimmed > 0 darkens the card and refills
     * it from the bottom by (1 - dimmed); selected lifts it and adds a ring;
     * wantName shows the name plate. */
    public static void draw(Canvas g, Art art, RectF r, String cardId,
            int side, int level, int cost, float dimmed, boolean selected,
            boolean wantName, float u) {
        // Only the card's type, which picks colours, and its name are read from it.
        Rules.Card card = Rules.card(cardId);
        /* selected cards lift off the bar */
        float corner = Math.min(r.width(), r.height()) * 0.14f;
        // Worked example: a 100-pixel-tall card lifts by 8 pixels. Top and bottom both move up, so
        // the size is unchanged.
        float grow = selected ? r.height() * 0.08f : 0;
        // Reassigning the parameter keeps the caller's RectF untouched. Every later shape uses the
        // lifted rect, while the shadow below is offset 3u downward from it.
        r = new RectF(r.left, r.top - grow, r.right, r.bottom - grow);
        Gfx.roundRect(g, r.left, r.top + u * 3, r.right, r.bottom + u * 3,
                corner, Gfx.fill(0x80000000));

        /* frame colour by side: orange for side 2, blue otherwise */
        int frameColor = side == 2 ? 0xFFFFA463 : 0xFF6FB5FF;
        Paint frame = Gfx.fill(0xFF000000);
        frame.setShader(Gfx.vertical(r.top, r.bottom,
                Gfx.mixColor(frameColor, 0xFFFFFFFF, 0.35f),
                frameColor,
                Gfx.mixColor(frameColor, 0xFF000000, 0.45f)));
        g.drawRoundRect(r, corner, corner, frame);

        /* inset art tile */
        float pad = Math.max(2, r.width() * 0.05f);
        // The pad has a 2-pixel floor. A 60-wide card gets 3 and a 30-wide card gets 2 instead of
        // 1.5.
        RectF tile = new RectF(r.left + pad, r.top + pad,
                r.right - pad, r.bottom - pad);
        /* dark tile with a soft type-coloured spotlight */
        Paint tilePaint = Gfx.fill(0xFF000000);
        tilePaint.setShader(Gfx.vertical(tile.top, tile.bottom,
                Gfx.mixColor(TYPE_DARK[card.type], 0xFF2A3C8A, 0.4f),
                0xFF141A46, 0xFF0B0D2A));
        g.drawRoundRect(tile, corner * 0.75f, corner * 0.75f, tilePaint);
        Paint light = Gfx.fill(0xFF000000);
        // Spotlight centred 42% down the tile, fading from alpha 110 to fully transparent at 60%
        // of the tile width.
        light.setShader(Gfx.radial(tile.centerX(), tile.top + tile.height() * 0.42f,
                tile.width() * 0.6f, Gfx.alpha(TYPE_COLOR[card.type], 110),
                Gfx.alpha(TYPE_COLOR[card.type], 0)));
        g.drawRoundRect(tile, corner * 0.75f, corner * 0.75f, light);

        /* card art centred on the tile */
        Bitmap model = art.icon(cardId, side);
        if (model != null) {
            // The art square is capped by width and by a height share that leaves room for the
            // name. A 60×80 tile with a name gets min(61.2, 62.4) = 61.2, then 52.6 after the
            // arcade factor.
            float side2 = Math.min(tile.width() * 1.02f,
                    tile.height() * (wantName ? 0.78f : 0.9f));
            /* arcade icons are drawn a bit smaller than plain models */
            if ("arcade".equals(art.iconSet)) side2 *= 0.86f;
            float ix = tile.centerX(), iy = tile.top + (wantName
                    ? tile.height() * 0.42f : tile.height() * 0.46f);
            g.drawBitmap(model, null, new RectF(ix - side2 / 2, iy - side2 / 2,
                    ix + side2 / 2, iy + side2 / 2), Gfx.fill(0xFFFFFFFF));
        }

        /* type marker: strip along the top of the tile */
        g.drawRect(tile.left + corner, tile.top,
                tile.right - corner, tile.top + Math.max(2, 2.5f * u),
                Gfx.fill(TYPE_COLOR[card.type]));
        if (wantName) {
            Paint nm = Gfx.text(Gfx.TEXT,
                    tile.height() * 0.11f, Gfx.BOLD, Paint.Align.CENTER);
            // The text is constrained to the tile width minus 6u at a nominal size of 11% of the
            // tile height.
            Gfx.fit(nm, L.t(card.name), tile.width() - 6 * u,
                    tile.height() * 0.11f);
            /* legibility plate across the bottom of the tile */
            Paint plate = Gfx.fill(0xC0080A24);
            // The plate spans 76% to 93% of the tile height, and the text is centred at 84.5%, the
            // midpoint, which is where the 0.155 comes from.
            g.drawRect(tile.left, tile.bottom - tile.height() * 0.24f,
                    tile.right, tile.bottom - tile.height() * 0.07f, plate);
            g.drawText(L.t(card.name), tile.centerX(),
                    Gfx.centerBaseline(nm, tile.bottom - tile.height() * 0.155f), nm);
        }

        /* exhausted / refresh cue */
        if (dimmed > 0) {
            // Save and clip keep the overlays inside the card. The restore below must pair with
            // this save or later drawing stays clipped.
            g.save();
            g.clipRect(r);
            Paint dim = Gfx.fill(0xA0101030);
            g.drawRoundRect(r, corner, corner, dim);
            // The rising fill covers (1 - dimmed) of the height from the bottom. Worked example:
            // dimmed 0.25 on a 100-pixel card fills the lower 75 pixels. dimmed 1 leaves no fill.
            float fillH = r.height() * (1 - dimmed);
            Paint rise = Gfx.fill(0x40D46BFF);
            g.drawRect(r.left, r.bottom - fillH, r.right, r.bottom, rise);
            g.restore();
        }

        /* selection ring with outer glow */
        if (selected) {
            // Drawn after the dim overlay and outside the clip, so the white ring at 2u and the
            // glow at 5u beyond the card stay bright.
            Paint sel = Gfx.stroke(0xFFFFFFFF, 2.5f * u);
            g.drawRoundRect(new RectF(r.left - 2 * u, r.top - 2 * u,
                    r.right + 2 * u, r.bottom + 2 * u),
                    corner + 2 * u, corner + 2 * u, sel);
            Paint glow = Gfx.stroke(Gfx.alpha(Gfx.LIME, 160), 5 * u);
            g.drawRoundRect(new RectF(r.left - 5 * u, r.top - 5 * u,
                    r.right + 5 * u, r.bottom + 5 * u),
                    corner + 5 * u, corner + 5 * u, glow);
        }

        // Levels 1 and below show no star.
        if (level > 1) {
            // Font size follows the card width, with a floor of 9u so small cards stay readable.
            float rib = Math.max(9 * u, r.width() * 0.17f);
            Paint star = Gfx.text(Gfx.GOLD,
                    rib * 0.78f, Gfx.BLACK, Paint.Align.RIGHT);
            Gfx.outlinedText(g, "★" + level, r.right - 1.4f * pad,
                    r.top + pad + rib * 0.85f, star, 0xFF2A1A05, 0.2f * rib);
        }

        /* elixir cost */
        float drop = Math.max(8 * u, r.width() * 0.17f);
        Gfx.elixirDrop(g, r.left + pad + drop * 0.85f, r.top + pad + drop * 1.05f,
                drop, cost, dimmed <= 0);

    }

    /** Small thumbnail: card art on a dark tile with a side-coloured outline, no text. */
    public static void drawMini(Canvas g, Art art, RectF r, String cardId,
            int side, float u) {
        float corner = r.width() * 0.16f;
        Paint gem = Gfx.fill(0xFF000000);
        gem.setShader(Gfx.vertical(r.top, r.bottom, 0xFF2A2F6A, 0xFF11143A));
        g.drawRoundRect(r, corner, corner, gem);
        g.drawRoundRect(r, corner, corner, Gfx.stroke(
                side == 2 ? 0x90FFA463 : 0x906FB5FF, 1.5f * u));
        Bitmap model = art.icon(cardId, side);
        if (model != null) {
            // Arcade icons take 80% of the shorter side and plain models 92%.
            float s = Math.min(r.width(), r.height())
                    * ("arcade".equals(art.iconSet) ? 0.80f : 0.92f);
            Paint dim = Gfx.fill(0xFFFFFFFF);
            // Alpha 220 lets the tile show slightly through the art.
            dim.setAlpha(220);
            g.drawBitmap(model, null, new RectF(r.centerX() - s / 2,
                    r.centerY() - s / 2, r.centerX() + s / 2,
                    r.centerY() + s / 2), dim);
        }
    }

    /** Ten-pip rank progress meter. */
    public static void rankMeter(Canvas g, float x, float y, float width,
            int rank, float u) {
        int pips = Rules.MAX_CARD_LEVEL;
        // Ten pips and nine gaps exactly fill width. Worked example: width 118 with u = 1 gives
        // (118 - 18) / 10 = 10 per pip. A rank of 10 or more lights all pips, 0 or less none.
        float gap = 2 * u, w = (width - gap * (pips - 1)) / pips;
        for (int i = 0; i < pips; i++) {
            float left = x + i * (w + gap);
            Gfx.roundRect(g, left, y, left + w, y + 5 * u, 2 * u,
                    Gfx.fill(i < rank ? Gfx.GOLD : 0xFF35305E));
        }
    }

    /** Map preview tile: base colour, grid, corner zones and a feature glyph per map. */
    public static void mapThumb(Canvas g, RectF r, String code, float u) {
        g.save();
        // Clipping keeps wide strokes, such as the river band, and glyphs near the edges inside
        // the tile. The restore at the end pairs with this save.
        g.clipRect(r);
        int felt;
        String look = code;
        // Codes without a case here, such as "maze" or "junction", use the default felt but can
        // still have a glyph below.
        switch (look) { case "ice": felt = 0xFF2C5582; break;
        case "hills": felt = 0xFF23435A; break;
        case "pits": felt = 0xFF3A2C63; break;
        case "river": felt = 0xFF283A63; break;
        default: felt = 0xFF2C3168; break; }
        g.drawRect(r, Gfx.fill(felt));
        float x = r.left, y = r.top, w = r.width(), h = r.height();
        /* grid */
        Paint grid = Gfx.stroke(0x40AAB4FF, Math.max(1, 0.6f * u));
        // Five vertical and three horizontal lines divide the tile into 6 columns and 4 rows.
        for (int i = 1; i < 6; i++)
            g.drawLine(x + w * i / 6, y, x + w * i / 6, y + h, grid);
        for (int i = 1; i < 4; i++)
            g.drawLine(x, y + h * i / 4, x + w, y + h * i / 4, grid);
        /* corner zones: blue bottom-left, orange top-right */
        Path z1 = new Path();
        // Bottom-left triangle from 35% height on the left edge down to 55% width along the
        // bottom.
        z1.moveTo(x, y + h);
        z1.lineTo(x, y + h * 0.35f);
        z1.lineTo(x + w * 0.55f, y + h);
        z1.close();
        g.drawPath(z1, Gfx.fill(0x904FA6FF));
        Path z2 = new Path();
        // Mirror zone in the top-right corner, reaching 60% of the height and 45% in from the
        // left.
        z2.moveTo(x + w, y);
        z2.lineTo(x + w, y + h * 0.60f);
        z2.lineTo(x + w * 0.45f, y);
        z2.close();
        g.drawPath(z2, Gfx.fill(0x90FF8A3D));
        /* feature glyph */
        Paint ink = Gfx.stroke(0xFFE6ECFF, 1.6f * u);
        switch (code) {
        case "hills":
            for (int k = 1; k <= 2; k++) {
                // Two pairs of concentric rings, at radii 14% and 28% of the height, one pair
                // lower-left and one upper-right.
                g.drawCircle(x + w * 0.30f, y + h * 0.66f, h * 0.14f * k,
                        Gfx.stroke(0xC098E0D0, 1.3f * u));
                g.drawCircle(x + w * 0.72f, y + h * 0.30f, h * 0.14f * k,
                        Gfx.stroke(0xC098E0D0, 1.3f * u));
            }
            break;
        case "ice":
            Path crack = new Path();
            crack.moveTo(x, y + h * 0.7f);
            crack.lineTo(x + w * 0.3f, y + h * 0.55f);
            crack.lineTo(x + w * 0.45f, y + h * 0.3f);
            crack.lineTo(x + w, y + h * 0.15f);
            g.drawPath(crack, Gfx.stroke(0xE0C8F0FF, 1.4f * u));
            break;
        case "river":
            Path stream = new Path();
            stream.moveTo(x, y + h * 0.75f);
            stream.cubicTo(x + w * 0.3f, y + h * 0.75f,
                    x + w * 0.35f, y + h * 0.2f, x + w * 0.6f, y + h * 0.2f);
            stream.cubicTo(x + w * 0.8f, y + h * 0.2f,
                    x + w * 0.85f, y + h * 0.55f, x + w, y + h * 0.55f);
            // The stroke width is 30% of the height, so the curve reads as a wide band rather than
            // a line.
            g.drawPath(stream, Gfx.stroke(0xD03A78C6, h * 0.30f));
            break;
        case "maze":
            g.drawLine(x + w * 0.15f, y, x + w * 0.15f, y + h * 0.6f,
                    Gfx.stroke(0xFFB8A8FF, 2.4f * u));
            g.drawLine(x + w * 0.15f, y + h * 0.6f, x + w * 0.4f, y + h * 0.6f,
                    Gfx.stroke(0xFFB8A8FF, 2.4f * u));
            g.drawLine(x + w * 0.4f, y + h * 0.18f, x + w * 0.7f, y + h * 0.18f,
                    Gfx.stroke(0xFFB8A8FF, 2.4f * u));
            g.drawLine(x + w * 0.7f, y + h * 0.18f, x + w * 0.7f, y + h * 0.85f,
                    Gfx.stroke(0xFFB8A8FF, 2.4f * u));
            break;
        case "junction":
            // Direction components (1, 0) and (0, 1) give a rightward arrow and a downward one.
            Gfx.arrow(g, x + w * 0.12f, y + h * 0.30f, 1, 0, w * 0.35f,
                    4 * u, ink);
            Gfx.arrow(g, x + w * 0.70f, y + h * 0.20f, 0, 1, h * 0.55f,
                    4 * u, ink);
            break;
        case "bounce":
            for (int k = 0; k < 2; k++)
                g.drawCircle(x + w * (0.3f + 0.38f * k), y + h * (0.6f - 0.25f * k),
                        h * 0.18f, Gfx.stroke(0xFFC9E997, 1.5f * u));
            break;
        case "slalom": {
            // Each entry is the left and top fraction. Every floe is 12% of the width wide and 25%
            // of the height tall.
            float[][] floes = { {0.15f, 0.20f}, {0.45f, 0.55f}, {0.75f, 0.30f} };
            for (float[] f : floes)
                Gfx.roundRect(g, x + w * f[0], y + h * f[1],
                        x + w * (f[0] + 0.12f), y + h * (f[1] + 0.25f), u,
                        Gfx.fill(0xFFB8A8FF));
            break; }
        case "pits": {
            // Each entry is the x and y fractions plus a radius as a fraction of the height.
            float[][] vats = { {0.25f, 0.35f, 0.15f}, {0.60f, 0.60f, 0.18f},
                             {0.85f, 0.25f, 0.11f} };
            for (float[] v : vats)
                g.drawCircle(x + w * v[0], y + h * v[1], h * v[2],
                        Gfx.fill(0xFF07060F));
            break; }
        case "speedway":
            Gfx.arrow(g, x + w * 0.15f, y + h * 0.30f, 1, 0, w * 0.65f,
                    4 * u, Gfx.stroke(0xFFA4F4D0, 2 * u));
            // Opposite direction to the first arrow, giving two lanes running both ways.
            Gfx.arrow(g, x + w * 0.85f, y + h * 0.70f, -1, 0, w * 0.65f,
                    4 * u, Gfx.stroke(0xFFA4F4D0, 2 * u));
            break;
        // Unknown codes get a single centred dot, so every map still shows a glyph.
        default:
            g.drawCircle(x + w * 0.50f, y + h * 0.50f, h * 0.10f,
                    Gfx.fill(0xFFDCF9FF));
            break;
        }
        g.restore();
    }
}
