/*
 * Renders one game arena to an Android Canvas as a flattened top-down view and maps touches back
 * to engine coordinates. layout() must run first: it fixes the scale, origin, squash and portrait
 * rotation, and rebuilds the cached bitmaps when any of them change. Each draw() call then paints
 * these layers in order: the back frame bitmap, the floor bitmap, flat floor overlays, the near
 * frame bitmap, and the depth-sorted walls and pieces. After those come marbles, rockets, shots,
 * bursts and aim previews. The floor bitmap is the ground bitmap with blocks and mines added, and
 * per-cell state lets only changed columns be redrawn. The hit boxes filled during draw() are what
 * fighterAt() searches.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import cz.rensato.kulickovaarena.engine.Arena;
import cz.rensato.kulickovaarena.engine.Rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws the arena in a squashed top-down projection with Canvas: a cached floor bitmap
 * (raised blocks with front faces and drop shadows), a two-part frame, depth-sorted
 * walls, devices, fighters and units, then marbles, rockets, shots and effects.
 */
public final class BoardView {

    /** Vertical squash of the floor projection; recomputed in layout(). */
    private float SQUASH = 0.84f;
    /** Converts engine heights to screen pixels relative to the horizontal scale. */
    private static final float HEIGHT_SCALE = 0.62f;
    /**
     * Frame sizes in engine units: FRAME_W is the border width and is multiplied by scale, while
     * FRAME_H (raised deck height) and SLAB (front slab depth) are passed through heightPx so they
     * shrink with HEIGHT_SCALE like other heights.
     */
    private static final float FRAME_H = 9.0f;
    private static final float FRAME_W = 22.0f;
    private static final float SLAB = 13.0f;
    /**
     * Display density from layout(); the frame uses it only to keep highlight and edge strokes at
     * least about one density pixel thick.
     */
    private float dp = 1f;

    /** Render scale (px per engine unit). */
    public float scale = 1f;
    /** Arena origin in screen coordinates. */
    public float ox;
    public float oy;
    /** True when the arena is drawn rotated for a portrait screen. */
    public boolean portrait;

    /**
     * Cell counts in screen orientation, so they are swapped in portrait; the engine arrays stay
     * 34 wide by 25 high, and indexAt/gridCol/gridRow translate between the two.
     */
    private int gridCols = Rules.COLS;
    private int gridRows = Rules.ROWS;
    private float cellW;
    /** Screen height of one cell (cell width times the squash). */
    private float cellH;
    /**
     * Screen pixels by which block tops stand above the floor; the floor bitmap is drawn lift
     * pixels higher and its content is shifted down by lift, so block faces on the first row still
     * fit inside it.
     */
    private float lift;

    /**
     * Screen rectangle of the floor area (arena origin to the far corner at the current squash);
     * used for the vignette and for clipping overlays and aims.
     */
    public final RectF bounds = new RectF();

    /**
     * ground holds the static terrain of the current map; floor is ground plus blocks, shadows and
     * mines, and is the only one drawn each frame.
     */
    private Bitmap ground;
    private Bitmap floor;
    /**
     * frameBack is drawn before the floor and frameNear after the floor overlays, so overlays pass
     * under the near bar but above the far side.
     */
    private Bitmap frameBack;
    private Bitmap frameNear;
    /** Screen position of the top-left corner of the frame bitmaps. */
    private float frameLeft, frameTop;
    /**
     * Canvas bound to the current floor bitmap; rebuild() replaces both together, so it must never
     * be kept across a rebuild.
     */
    private Canvas floorCanvas;
    /**
     * Map id whose terrain is currently in ground; null forces buildGround on the next floor
     * update.
     */
    private String groundMap;

    /**
     * Arena that the floor bitmap was last drawn for; a different instance (or null after rebuild)
     * forces a full floor redraw instead of the per-cell diff.
     */
    private Arena drawnArena;
    /**
     * Last drawn cellState value per engine cell, indexed like the engine arrays (row * 34 +
     * column), compared against the live arena to find dirty cells.
     */
    private final int[] drawnState = new int[Rules.TILES];
    /**
     * System.nanoTime of the last floor refresh, used by draw() to throttle updates.
     */
    private long lastFloorUpdate;

    /**
     * Block sprites keyed by side plus "w" or "d" (wet or dry), e.g. "3w"; cleared in rebuild
     * because their pixel size follows cellW, cellH and lift.
     */
    private final Map<String, Bitmap> blockSprites = new HashMap<>();
    /**
     * Scratch rectangles shared by many draw methods to avoid allocation; every user sets them
     * right before use, so no value survives across calls.
     */
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    /**
     * Shared paint for bitmaps; drawMarble changes its alpha and must set it back to 255 because
     * drawCell, drawPiece and drawRocket reuse it.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** Filled in draw(); used for picking fighters by touch. */
    public final List<Hit> hits = new ArrayList<>();

    /**
     * Source of model, shadow, marble and weapon bitmaps; drawPiece treats a null model as "draw
     * no model", and drawTurretWeapon is only reached when a weapon base exists.
     */
    private final Art art;

    /**
     * Screen-space pick box of one fighter from the last draw(); box is in canvas pixels, not
     * engine units.
     */
    public static final class Hit {
        public final Arena.Fighter fighter;
        public final RectF box;
        Hit(Arena.Fighter f, RectF b) { fighter = f; box = b; }
    }

    /** Fraction of the model height at which the model touches the ground. */
    private static final Map<String, Float> MODEL_FOOT = new HashMap<>();
    static {
        // ids and f are paired by index, so both arrays must keep the same length and order; an id
        // not listed falls back to 0.9 in drawPiece.
        String[] ids = {"antiair", "barracks", "blast", "booster", "freeze", "heavy", "helicopter", "magnet",
                "minelayer", "mortar", "pit", "rocketbase", "roll", "sling", "spiral", "spring", "swarm", "switch",
                "raiders", "selfdestruct", "minefield", "wall"};
        float[] f = {0.94f, 0.90f, 0.95f, 0.89f, 0.95f, 0.90f, 0.92f, 0.92f, 0.91f, 0.95f, 0.89f, 0.94f, 0.92f, 0.95f,
                0.93f, 0.91f, 0.92f, 0.92f, 0.92f, 0.90f, 0.85f, 0.90f};
        for (int i = 0; i < ids.length; i++) MODEL_FOOT.put(ids[i], f[i]);
    }
    /** Direction the model art faces (+1 right, -1 left); models listed here are mirrored to match their heading. */
    private static final Map<String, Integer> MODEL_FACING = new HashMap<>();
    static {
        // Only these models are mirrored; +1 means the art points toward screen right, -1 toward
        // screen left. drawPiece compares this with the on-screen heading sign.
        MODEL_FACING.put("roll", 1); MODEL_FACING.put("heavy", -1); MODEL_FACING.put("swarm", -1);
        MODEL_FACING.put("helicopter", -1); MODEL_FACING.put("minelayer", -1);
    }

    /**
     * The view is unusable until layout() runs: floor stays null, and draw() returns early while
     * it is.
     */
    public BoardView(Art art) {
        this.art = art;
    }

    // ---------------------------------------------------------------- layout

    public void layout(RectF area, boolean portrait, float dp) {
        // Fits the 816 by 600 engine arena (600 by 816 when rotated for portrait) plus a 28-unit
        // margin into area. First the scale that fills the width is chosen, then the squash that
        // would use the remaining height, clamped to 0.84..1.10, and finally the scale is reduced
        // if the squashed height still overflows. Any change of orientation, squash or scale
        // rebuilds every cached bitmap.
        this.dp = dp;
        boolean changed = portrait != this.portrait;
        this.portrait = portrait;
        float uw = portrait ? Rules.HEIGHT : Rules.WIDTH;
        float uh = portrait ? Rules.WIDTH : Rules.HEIGHT;
        float margin = 28f;
        // Scale that fills the width; the squash then stretches the floor to use spare height.
        float budget = area.width() / (uw + margin * 2);
        // Worked example for a 1080 by 800 landscape area: budget = 1080 / 872 ≈ 1.2385; wanted =
        // (800 / 1.2385 − 27.64) / 656 ≈ 0.9425, which lies inside the clamp. Then units = 656 ×
        // 0.9425 + 27.64 ≈ 645.9 and 800 / 645.9 ≈ 1.2386, so s stays at the width budget and both
        // dimensions are filled.
        float extra = 27.64f;
        float wanted = (area.height() / budget - extra) / (uh + margin * 2);
        // When the area is very tall, squash stops at 1.10 and the leftover height is centred;
        // when it is very wide, squash stops at 0.84 and the height-based limit below lowers the
        // scale, leaving side margins.
        float squash = Math.max(0.84f, Math.min(1.10f, wanted));
        changed |= Math.abs(squash - SQUASH) > 0.001;
        SQUASH = squash;
        float units = (uh + margin * 2) * SQUASH + extra;
        // The 0.05 floor keeps scale positive for an empty or tiny area, so cellW, the bitmap
        // sizes and the divisions in toArena never hit zero.
        float s = Math.max(0.05f, Math.min(budget, area.height() / units));
        // A missing floor bitmap also counts as a change, which makes the first layout() build
        // everything.
        changed |= Math.abs(s - scale) > 0.0001 || floor == null;
        scale = s;
        // Horizontally centred; the vertical origin below adds the squashed top margin plus fixed
        // frame allowances, all in engine units times scale.
        ox = area.centerX() - scale * uw / 2f;
        // Centred vertically, shifted down by the top frame border.
        oy = area.top + (area.height() - scale * units) / 2f + (margin * SQUASH + 5.58f + 14f) * scale;

        // The 34x25 engine grid is shown rotated in portrait.
        gridCols = portrait ? Rules.ROWS : Rules.COLS;
        gridRows = portrait ? Rules.COLS : Rules.ROWS;
        // One engine cell is 24 units, which is why 816 / 24 = 34 columns and 600 / 24 = 25 rows.
        cellW = scale * 24f;
        cellH = scale * 24f * SQUASH;
        // Height of a block above the floor.
        lift = Math.max(1.5f, cellW * 0.17f);
        // bounds covers uw by uh engine units at the current squash; in portrait its height is 816
        // × scale × SQUASH, matching sy() for x from 816 down to 0.
        bounds.set(ox, oy, ox + scale * uw, oy + scale * uh * SQUASH);
        // rebuild() also calls buildFrame, which reads ox, oy, scale and SQUASH, so it must run
        // after all of these fields are set.
        if (changed) rebuild();
    }

    /** Engine -> screen x. */
    public float sx(double x, double y) { return ox + (float) ((portrait ? y : x) * scale); }

    /** Engine -> screen y (floor level). */
    public float sy(double x, double y) {
        // In portrait, engine x runs bottom-to-top: x = 816 maps to oy (the top edge) and x = 0 to
        // the bottom edge, while engine y supplies the screen x in sx().
        return oy + (float) ((portrait ? (Rules.WIDTH - x) : y) * scale * SQUASH);
    }

    /**
     * Heights are scaled by HEIGHT_SCALE on top of the horizontal scale; e.g. at scale 1.2 a
     * 13-unit wall height becomes 1.2 × 13 × 0.62 ≈ 9.7 px.
     */
    public float heightPx(double worldHeight) { return (float) (scale * worldHeight * HEIGHT_SCALE); }
    /**
     * Exposes the block lift so other drawing code can raise things to the block-top level.
     */
    public float tileLift() { return lift; }

    /** Screen pixels per engine unit. */
    public float unitPx() { return scale; }

    /** Screen -> engine coordinates. Returns double[]{x,y}. */
    public double[] toArena(float sxp, float syp) {
        // Exact inverse of sx/sy: in portrait sx uses y and sy uses 816 − x, so the engine point
        // is (816 − v, u); for example v = 16 gives x = 800.
        double u = (sxp - ox) / scale;
        double v = (syp - oy) / (scale * SQUASH);
        return portrait ? new double[]{Rules.WIDTH - v, u} : new double[]{u, v};
    }

    /** Transforms the canvas so that engine coordinates can be drawn on the floor, raised by lift pixels. */
    public void toFloor(Canvas c, float lift) {
        // Moves the origin up by lift, then applyArena sets the engine-unit scale and rotation, so
        // later draws take engine coordinates directly. Callers wrap it in save/restore.
        c.translate(ox, oy - lift);
        applyArena(c);
    }

    /**
     * Matches sx/sy because the canvas applies the last call first: rotate(−90) maps (x, y) to (y,
     * −x), the translate makes that (y, 816 − x), and the scale gives (y × scale, (816 − x) ×
     * scale × SQUASH).
     */
    private void applyArena(Canvas c) {
        c.scale(scale, scale * SQUASH);
        if (portrait) {
            c.translate(0, Rules.WIDTH);
            c.rotate(-90f);
        }
    }

    // ---------------------------------------------------------- floor bitmap

    private int indexAt(int c, int r) {
        // Portrait: screen column is the engine row, screen row runs against the engine column.
        return portrait ? c * Rules.COLS + (Rules.COLS - 1 - r) : r * Rules.COLS + c;
    }

    /**
     * gridCol and gridRow invert indexAt. In portrait the screen column is the engine row and the
     * screen row is 33 minus the engine column; for example index 33 (engine row 0, column 33,
     * engine x near 816) is screen column 0, row 0, the top-left cell.
     */
    private int gridCol(int index) { return portrait ? index / Rules.COLS : index % Rules.COLS; }

    private int gridRow(int index) { return portrait ? Rules.COLS - 1 - index % Rules.COLS : index / Rules.COLS; }

    /**
     * Recreates the ground and floor bitmaps at the new cell size. It then drops the cached
     * sprites and resets groundMap and drawnArena so the next updateFloor rebuilds terrain and
     * redraws every cell, and finally redraws the frame.
     */
    private void rebuild() {
        int w = Math.max(1, Math.round(gridCols * cellW));
        // The extra lift at the top leaves room for the raised top faces of first-row blocks,
        // which are drawn lift pixels above their row.
        int h = Math.max(1, Math.round(gridRows * cellH + lift));
        ground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        floor = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        floorCanvas = new Canvas(floor);
        // Block sprites depend on the cell size, so they are rebuilt too.
        blockSprites.clear();
        groundMap = null;
        drawnArena = null;
        buildFrame();
    }

    /**
     * Static terrain of the map: base colour, map features and the tile grid. Kept in its
     * own bitmap so that dirty cells can be restored from it before blocks are redrawn.
     */
    private void buildGround(String mapId) {
        // Paints terrain into ground: a base colour fill, map-specific features in engine
        // coordinates, then per-tile light and dark strips and grout lines in screen-cell
        // coordinates. Everything starts lift pixels down, matching where the floor bitmap places
        // the floor plane.
        groundMap = mapId;
        Canvas c = new Canvas(ground);
        // Clears old terrain so a map change never leaves earlier features behind; the strip above
        // lift stays transparent.
        ground.eraseColor(0);
        int[] s = surface(mapId);
        // Darkens all three map colours by 5% toward black before use, so the base, grout and
        // highlight keep their relative contrast.
        for (int i = 0; i < s.length; i++) s[i] = Gfx.mixColor(s[i], 0xFF000000, 0.05f);
        c.drawRect(0, lift, ground.getWidth(), ground.getHeight(), Gfx.fill(s[0]));

        // Map features in engine coordinates.
        c.save();
        // Shifting by lift before applyArena puts engine y = 0 at ground-bitmap y = lift, matching
        // the block and cell math in drawCell.
        c.translate(0, lift);
        applyArena(c);
        drawFeatures(c, mapId);
        c.restore();

        // Tile highlights, shading and grout lines.
        Paint gridPaint = Gfx.fill(s[1]);
        Paint top = Gfx.fill(Gfx.alpha(s[2], 120));
        Paint bottom = Gfx.fill(0x22000018);
        // Grout width is 7% of a cell but at least 1 px; lines are centred on cell borders, so
        // half of each line falls into each neighbouring tile.
        float g = Math.max(1f, cellW * 0.07f);
        // Each tile gets a thin light strip at its top and a dark strip at its bottom, inset by
        // the grout width, giving a slight bevel.
        for (int r = 0; r < gridRows; r++) {
            for (int col = 0; col < gridCols; col++) {
                float x = col * cellW, y = r * cellH + lift;
                c.drawRect(x + g, y + g, x + cellW - g, y + g + Math.max(1f, cellH * 0.08f), top);
                c.drawRect(x + g, y + cellH - g - Math.max(1f, cellH * 0.10f), x + cellW - g, y + cellH - g, bottom);
            }
        }
        // Uses <= so the closing lines on the right and bottom edges are drawn too.
        for (int col = 0; col <= gridCols; col++) {
            c.drawRect(col * cellW - g / 2, lift, col * cellW + g / 2, ground.getHeight(), gridPaint);
        }
        for (int r = 0; r <= gridRows; r++) {
            c.drawRect(0, r * cellH + lift - g / 2, ground.getWidth(), r * cellH + lift + g / 2, gridPaint);
        }
    }

    /** Floor colours per map: base, grout, highlight. */
    private static int[] surface(String map) {
        // Unknown map ids, including any not listed here, use the default palette, so surface
        // never returns null.
        switch (map) {
            case "hills":    return new int[]{0xFF253C55, 0xFF142438, 0xFF3D6383};
            case "ice":      return new int[]{0xFF2B4874, 0xFF182C4D, 0xFF4A75A6};
            case "river":    return new int[]{0xFF28365E, 0xFF151F40, 0xFF3C5185};
            case "maze":     return new int[]{0xFF2E2A5F, 0xFF1A1740, 0xFF4A4590};
            case "slalom":   return new int[]{0xFF322B63, 0xFF1C1843, 0xFF4D4594};
            case "bounce":   return new int[]{0xFF283F5C, 0xFF15263F, 0xFF3D5F87};
            case "junction": return new int[]{0xFF2C3A5E, 0xFF17223F, 0xFF455A8C};
            case "speedway": return new int[]{0xFF253A5E, 0xFF13223F, 0xFF3A5B8C};
            case "pits":     return new int[]{0xFF36295F, 0xFF1F1640, 0xFF52428E};
            default:         return new int[]{0xFF2C3066, 0xFF191B45, 0xFF464D97};
        }
    }

    /** Map features drawn onto the ground bitmap (hills, river, ice, racing lanes). */
    private void drawFeatures(Canvas c, String map) {
        // Only four map ids get extra terrain; any other id draws nothing here. All coordinates
        // are engine units because the canvas is already in arena space.
        if (map.equals("hills")) {
            // Each HILLS entry is used as centre x, centre y and radius; the radial fill fades to
            // transparent at the radius, and contour rings follow every 34 units up to 136.
            for (double[] h : Rules.HILLS) {
                Paint p = Gfx.fill(0xFF000000);
                p.setShader(Gfx.radial((float) h[0], (float) h[1], (float) h[2], 0xFF3F8F8A, 0x883A7E86, 0x002C6070));
                c.drawCircle((float) h[0], (float) h[1], (float) h[2], p);
                Paint contour = Gfx.stroke(0x5598E0D0, 2f);
                for (int ring = 1; ring <= 4; ring++) c.drawCircle((float) h[0], (float) h[1], ring * 34, contour);
            }
        } else if (map.equals("river")) {
            // The water band is a closed polygon: along the upper bank (centre − 51) from x = 0 to
            // 816 in 12-unit steps, then back along the lower bank (centre + 51). Since 816 is a
            // multiple of 12, both passes hit the right edge exactly.
            Path bank = new Path();
            bank.moveTo(0, (float) Rules.waterCenter(0) - 51);
            for (int x = 0; x <= Rules.WIDTH; x += 12) {
                bank.lineTo(x, (float) Rules.waterCenter(x) - 51);
            }
            for (int x = Rules.WIDTH; x >= 0; x -= 12) {
                bank.lineTo(x, (float) Rules.waterCenter(x) + 51);
            }
            bank.close();
            Paint water = Gfx.fill(0xFF2E66B3);
            // The vertical gradient spans fixed y values 210 to 390, so the shading only matches
            // the band where Rules.waterCenter keeps it inside that range.
            water.setShader(Gfx.vertical(210, 390, 0xFF3A78C6, 0xFF2A5AA6, 0xFF3A78C6));
            c.drawPath(bank, water);
            // Bank lines run one unit outside the ±51 water band on each side.
            for (int offset : new int[]{-52, 52}) {
                Path line = new Path();
                line.moveTo(0, (float) Rules.waterCenter(0) + offset);
                for (int x = 12; x <= Rules.WIDTH; x += 12) {
                    line.lineTo(x, (float) Rules.waterCenter(x) + offset);
                }
                c.drawPath(line, Gfx.stroke(0xB08FD0FF, 3f));
            }
        } else if (map.equals("ice")) {
            // The ice map uses fixed engine-space polygons for two translucent ice sheets, plus
            // open crack polylines; the moveTo calls start separate crack branches within one
            // path.
            Paint ice = Gfx.fill(0x6087C4F0);
            Path frozen = new Path();
            frozen.moveTo(0, 160);
            frozen.lineTo(218, 120);
            frozen.lineTo(489, 291);
            frozen.lineTo(222, 389);
            frozen.lineTo(0, 335);
            frozen.close();
            Path freeDeck = new Path();
            freeDeck.moveTo(414, 0);
            freeDeck.lineTo(540, 150);
            freeDeck.lineTo(Rules.WIDTH, 88);
            freeDeck.lineTo(Rules.WIDTH, 0);
            freeDeck.close();
            c.drawPath(frozen, ice);
            c.drawPath(freeDeck, ice);
            Paint crack = Gfx.stroke(0x90D4F4FF, 2f);
            Path cracks = new Path();
            cracks.moveTo(0, 383);
            cracks.lineTo(138, 333);
            cracks.lineTo(219, 387);
            cracks.lineTo(257, 526);
            cracks.lineTo(383, Rules.HEIGHT);
            cracks.moveTo(541, 0);
            cracks.lineTo(557, 151);
            cracks.lineTo(649, 220);
            cracks.lineTo(Rules.WIDTH, 191);
            cracks.moveTo(557, 151);
            cracks.lineTo(501, 278);
            cracks.lineTo(552, 347);
            cracks.lineTo(666, 365);
            cracks.lineTo(Rules.WIDTH, 528);
            c.drawPath(cracks, crack);
        } else if (map.equals("speedway")) {
            // Each lane entry is used as centre y, half-width and arrow x-direction; the third
            // value goes to Gfx.arrow as dx with dy 0.
            for (double[] lane : Rules.RACING_LANES) {
                float top = (float) (lane[0] - lane[1]), bottom = (float) (lane[0] + lane[1]);
                c.drawRect(0, top, Rules.WIDTH, bottom, Gfx.fill(0x4040E0C0));
                Paint border = Gfx.stroke(0xC080F0D0, 2.5f);
                c.drawLine(0, top, Rules.WIDTH, top, border);
                c.drawLine(0, bottom, Rules.WIDTH, bottom, border);
                Paint chevron = Gfx.stroke(0xD0B4FFE4, 4f);
                // Chevrons every 60 units from x = 40 give 13 arrows (40 through 760) per lane.
                for (int x = 40; x < 780; x += 60) {
                    Gfx.arrow(c, x, (float) lane[0], (float) lane[2], 0, 27, 8, chevron);
                }
            }
        }
    }

    /**
     * Raised frame around the arena with studs and crystals. Drawn into two bitmaps:
     * the back part goes under the floor content, the near part over the floor overlays.
     */
    private void buildFrame() {
        // Draws the frame at absolute screen coordinates into two bitmaps that share the same
        // origin (frameLeft, frameTop). frameBack gets the drop shadow, the far inner face, the
        // back U-shaped deck, the far rivets and the far crystals. frameNear gets the front slab,
        // the near bar, the near rivets and the near crystals. Vertical sizes use the squash so
        // the frame matches the floor projection.
        float uw = portrait ? Rules.HEIGHT : Rules.WIDTH;
        float uh = portrait ? Rules.WIDTH : Rules.HEIGHT;
        float bw = scale * FRAME_W;
        float fh = heightPx(FRAME_H);
        float slab = heightPx(SLAB);
        float left = ox, top = oy;
        float right = ox + scale * uw, bottom = oy + scale * uh * SQUASH;
        float bwPx = bw * SQUASH;
        // Outer frame edges: horizontal borders are bw wide, while top and bottom borders are
        // squashed to bwPx.
        float outL = left - bw, outR = right + bw, outT = top - bwPx, outB = bottom + bwPx;
        float glow = scale * 34;

        // glow leaves room around the frame for crystal halos; more room is left on top because
        // crystals and their glow rise above the deck by fh and their own height.
        frameLeft = outL - glow;
        frameTop = outT - fh - 1.6f * glow;
        // The height adds fh above and slab below, plus glow margins (1.6 above, 1.2 below) so
        // shadows and crystals are not cut off.
        int iw = Math.max(1, Math.round(outR - outL + glow * 2));
        int ih = Math.max(1, Math.round(outB - outT + fh + slab + 2.8f * glow));
        frameBack = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        frameNear = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frameBack);
        // Translating both canvases by the negative bitmap origin lets the code below use screen
        // coordinates; draw() then blits each bitmap at (frameLeft, frameTop).
        c.translate(-frameLeft, -frameTop);
        Canvas n = new Canvas(frameNear);
        n.translate(-frameLeft, -frameTop);
        // --- shadow below the front of the frame ---
        Paint sh = Gfx.fill(0xFF000000);
        sh.setShader(Gfx.vertical(outB, outB + slab + scale * 26, 0x90000010, 0x00000010));
        // The shadow lies under the front slab, inset 6 units on each side, and fades out 26 units
        // below the slab.
        c.drawRect(outL + scale * 6, outB, outR - scale * 6, outB + slab + scale * 26, sh);

        // front slab with a light top edge
        Paint steel = Gfx.fill(0xFF000000);
        steel.setShader(Gfx.vertical(outB - fh, outB + slab, 0xFF3A2A7A, 0xFF22184F, 0xFF130D30));
        // The front slab goes into frameNear because it must cover floor overlays that reach the
        // bottom edge of the arena.
        n.drawRect(outL, outB - fh, outR, outB + slab, steel);
        n.drawRect(outL, outB - fh, outR, outB - fh + Math.max(1f, dp), Gfx.fill(0x60C8B4FF));

        // --- inner face of the far side ---
        Paint vert = Gfx.fill(0xFF000000);
        // The far inner face spans fh pixels above the floor's top edge and shows the inside of
        // the far frame wall.
        vert.setShader(Gfx.vertical(top - fh, top, 0xFF2D2064, 0xFF1A1240));
        c.drawRect(left, top - fh, right, top, vert);

        // --- top of the frame: back ring and near bar ---
        Paint deck = Gfx.fill(Gfx.FRAME_ROOF);
        deck.setShader(Gfx.vertical(outT - fh, outB - fh, 0xFF7457D0, 0xFF5B40B2, 0xFF4A3498));
        // U-shaped path: it runs along the full outer top edge, down both outer sides to the inner
        // bottom edge, and cuts out the arena opening. The near bar below it is drawn separately
        // into frameNear so it can sit on top of the floor content.
        Path frame = new Path();
        frame.moveTo(outL, outT - fh);
        frame.lineTo(outR, outT - fh);
        frame.lineTo(outR, bottom - fh);
        frame.lineTo(right, bottom - fh);
        frame.lineTo(right, top - fh);
        frame.lineTo(left, top - fh);
        frame.lineTo(left, bottom - fh);
        frame.lineTo(outL, bottom - fh);
        frame.close();
        c.drawPath(frame, deck);
        // The near bar spans the full outer width between the inner bottom edge and the outer
        // bottom edge, raised by fh like the rest of the deck.
        RectF near = new RectF(outL, bottom - fh, outR, outB - fh);
        n.drawRect(near, deck);

        // --- edge highlights, inner dark edges and studs ---
        Paint high = Gfx.stroke(0x90D8C8FF, Math.max(1f, dp * 1.4f));
        c.drawLine(outL, outT - fh, outR, outT - fh, high);
        n.drawLine(left, bottom - fh, right, bottom - fh, high);
        Paint low = Gfx.stroke(0xFF1D1347, Math.max(1f, dp * 1.5f));
        c.drawLine(left, top - fh, right, top - fh, low);
        c.drawLine(left, top - fh, left, bottom - fh, low);
        c.drawLine(right, top - fh, right, bottom - fh, low);

        Paint rivet = Gfx.fill(0xFFA58CF0);
        Paint rivetDark = Gfx.fill(0xFF35246F);
        float r = Math.max(1.2f, scale * 2.2f);
        // Nine rivet pairs (i = 0..8) are spaced evenly between the inner left and right edges,
        // each a dark ring with a lighter centre, on both the far and near bars.
        for (int i = 0; i <= 8; i++) {
            float x = left + (right - left) * i / 8f;
            c.drawCircle(x, outT - fh + bwPx / 2, r * 1.35f, rivetDark);
            c.drawCircle(x, outT - fh + bwPx / 2, r, rivet);
            n.drawCircle(x, bottom - fh + bwPx / 2, r * 1.35f, rivetDark);
            n.drawCircle(x, bottom - fh + bwPx / 2, r, rivet);
        }

        // --- crystals in the corners and along the sides, placed with a fixed-seed generator ---
        long rng = 7;
        // Each entry is {x, y, size} in screen pixels. Four corners × 4 jittered gems, 5 × 2 along
        // the top and bottom bars, and 4 × 2 along the sides give 34 crystals.
        List<float[]> gems = new ArrayList<>(); // px, py, size
        for (float[] corner : new float[][]{
                {outL + bw * 0.45f, outT + bwPx * 0.5f}, {outR - bw * 0.45f, outT + bwPx * 0.5f},
                {outR - bw * 0.45f, outB - bwPx * 0.45f}, {outL + bw * 0.45f, outB - bwPx * 0.45f}}) {
            for (int i = 0; i < 4; i++) {
                // Lehmer steps with multiplier 16807 modulo 2^31 − 1. The product stays below
                // 2^63, so long arithmetic never overflows. The fixed seed 7 places the same
                // crystals on every rebuild: 7 → 117649, whose last three digits 649 give jx ≈
                // 0.149, and the next value 1977326743 gives jy ≈ 0.243.
                rng = rng * 16807 % 2147483647;
                float jx = (rng % 1000) / 1000f - 0.5f;
                rng = rng * 16807 % 2147483647;
                float jy = (rng % 1000) / 1000f - 0.5f;
                rng = rng * 16807 % 2147483647;
                float size = (0.55f + (rng % 1000) / 1000f * 0.6f) * bw * 0.62f;
                gems.add(new float[]{corner[0] + jx * bw * 0.9f, corner[1] + jy * bwPx * 0.9f, size});
            }
        }
        // Top and bottom crystals are shifted slightly in opposite directions (+4% and −5% of the
        // inner width), so the two rows do not line up.
        for (int i = 1; i < 6; i++) {
            rng = rng * 16807 % 2147483647;
            float size = (0.35f + (rng % 1000) / 1000f * 0.35f) * bw * 0.5f;
            gems.add(new float[]{left + (right - left) * (i / 6f + 0.04f), outT + bwPx * 0.5f, size});
            gems.add(new float[]{left + (right - left) * (i / 6f - 0.05f), outB - bwPx * 0.45f, size});
        }
        for (int i = 1; i < 5; i++) {
            rng = rng * 16807 % 2147483647;
            float size = (0.35f + (rng % 1000) / 1000f * 0.30f) * bw * 0.5f;
            float py = top + (bottom - top) * i / 5f;
            gems.add(new float[]{outL + bw * 0.5f, py, size});
            gems.add(new float[]{outR - bw * 0.5f, py, size});
        }
        // Sorting by y draws farther crystals first, so nearer ones overlap them correctly.
        Collections.sort(gems, (a, b) -> Float.compare(a[1], b[1]));
        for (float[] gm : gems) {
            // crystals below the inner bottom edge belong to the near part
            boolean front = gm[1] > bottom;
            // Crystals whose anchor lies below the inner bottom edge go to the near bitmap; each
            // is raised by fh so it stands on the deck surface.
            drawCrystal(front ? n : c, gm[0], gm[1] - fh, gm[2]);
        }
    }

    /** Crystal: glow, lit left face, darker right face, bright top facet and outline. */
    private void drawCrystal(Canvas c, float x, float base, float s) {
        // Builds a crystal standing on (x, base): hw and hh scale with s, a radial halo sits 40%
        // up, then three facets and one closing outline are drawn in back-to-front order.
        float hw = s * 0.55f, hh = s * 1.9f;
        Paint halo = Gfx.fill(0xFF000000);
        halo.setShader(Gfx.radial(x, base - hh * 0.4f, s * 1.5f, 0x55C9A8FF, 0x00C9A8FF));
        c.drawCircle(x, base - hh * 0.4f, s * 1.5f, halo);
        Path left = new Path();
        left.moveTo(x - hw, base - hh * 0.15f);
        left.lineTo(x - hw * 0.15f, base - hh);
        left.lineTo(x, base - hh * 0.3f);
        left.lineTo(x, base + hh * 0.08f);
        left.close();
        c.drawPath(left, Gfx.fill(Gfx.CRYSTAL_MID));
        Path right = new Path();
        right.moveTo(x + hw, base - hh * 0.2f);
        right.lineTo(x - hw * 0.15f, base - hh);
        right.lineTo(x, base - hh * 0.3f);
        right.lineTo(x, base + hh * 0.08f);
        right.close();
        c.drawPath(right, Gfx.fill(Gfx.CRYSTAL_DARK));
        Path top = new Path();
        top.moveTo(x - hw * 0.15f, base - hh);
        top.lineTo(x - hw * 0.55f, base - hh * 0.45f);
        top.lineTo(x, base - hh * 0.3f);
        top.close();
        c.drawPath(top, Gfx.fill(Gfx.CRYSTAL_LIGHT));
        Path edge = new Path();
        edge.moveTo(x - hw, base - hh * 0.15f);
        edge.lineTo(x - hw * 0.15f, base - hh);
        edge.lineTo(x + hw, base - hh * 0.2f);
        edge.lineTo(x, base + hh * 0.08f);
        edge.close();
        c.drawPath(edge, Gfx.stroke(0xFF3A2470, Math.max(0.8f, s * 0.07f)));
    }

    /** Block sprite cached per side and wetness; wet blocks are semi-transparent. */
    private Bitmap block(int side, boolean wet) {
        // Returns a cached sprite when one exists; otherwise it draws, stores and returns a new
        // one. Side is used as an index into Gfx.BLOCK, so it must be a valid side index.
        String key = side + (wet ? "w" : "d");
        Bitmap hit = blockSprites.get(key);
        if (hit != null) return hit;
        // One extra pixel so neighbouring blocks overlap instead of leaving gaps.
        int sw = Math.max(2, (int) Math.ceil(cellW) + 1);
        int sh = Math.max(2, (int) Math.ceil(cellH + lift) + 1);
        Bitmap b = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        int[] base = muted(Gfx.BLOCK[side]);
        // The top face is one cell high (cellH). The front face starts a little above it and
        // reaches lift pixels lower, so the block looks raised by lift.
        float depth = cellH;
        float r = Math.min(cellW, depth) * 0.16f;
        float topInset = Math.max(0.5f, cellW * 0.035f);
        float sideInset = topInset;

        // Front face below the top face.
        Paint south = Gfx.fill(base[3]);
        // The front face shades from the fourth colour to 35% darker toward the bottom; the top
        // face drawn next covers its rounded upper part.
        south.setShader(Gfx.vertical(depth - r, depth + lift,
                base[3], Gfx.mixColor(base[3], 0xFF000000, 0.35f)));
        Gfx.roundRect(c, sideInset, depth - r * 2f, cellW - sideInset, depth + lift - sideInset * 0.5f, r, south);

        Paint top = Gfx.fill(base[1]);
        top.setShader(Gfx.vertical(0, depth, base[0], base[1], base[2]));
        // The top face uses the first three muted colours as a vertical gradient. A faint bevel
        // strip and a soft inner outline are drawn over it.
        Gfx.roundRect(c, topInset, topInset, cellW - topInset, depth, r, top);
        Paint bevel = Gfx.fill(0x34FFFFFF);
        Gfx.roundRect(c, topInset + r * 0.6f, topInset + depth * 0.06f,
                cellW - topInset - r * 0.6f, topInset + depth * 0.06f + Math.max(1f, depth * 0.09f),
                r * 0.4f, bevel);
        Paint soft = Gfx.stroke(0x1CFFFFFF, Math.max(0.6f, cellW * 0.03f));
        Gfx.roundRect(c, topInset * 2.2f, topInset * 2.2f, cellW - topInset * 2.2f,
                depth - topInset * 1.4f, r * 0.8f, soft);
        // Wet sprites are replaced by a copy at 62% opacity, and only that copy is cached.
        if (wet) b = withAlpha(b, 0.62f);
        blockSprites.put(key, b);
        return b;
    }

    /** Keeps the hue, but slightly desaturates and darkens the colour. */
    private static int muted(int color) {
        // Blends each channel 14% toward the luma, then scales by 0.94, keeping the alpha. For
        // example 0xFFFF0000 has luma 76.5, giving r = round((255 − 24.99) × 0.94) = 216 and g = b
        // = round(10.71 × 0.94) = 10.
        int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255;
        float luma = r * 0.30f + g * 0.59f + b * 0.11f;
        r = Math.round((r + (luma - r) * 0.14f) * 0.94f);
        g = Math.round((g + (luma - g) * 0.14f) * 0.94f);
        b = Math.round((b + (luma - b) * 0.14f) * 0.94f);
        return (color & 0xFF000000) | r << 16 | g << 8 | b;
    }

    private static int[] muted(int[] colors) {
        int[] out = new int[colors.length];
        for (int i = 0; i < colors.length; i++) out[i] = muted(colors[i]);
        return out;
    }

    /**
     * Draws src into a new bitmap with round(255 × a) alpha, e.g. 158 for 0.62; src itself is left
     * unchanged.
     */
    private static Bitmap withAlpha(Bitmap src, float a) {
        Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = Gfx.fill(0xFFFFFFFF);
        p.setAlpha(Math.round(255 * a));
        c.drawBitmap(src, 0, 0, p);
        return b;
    }

    /** Packed cell state: block owner in the low bits, active mine owner + 1 above them. */
    private int cellState(Arena a, int i) {
        // A mine counts as active while its stored time is later than a.elapsed. Example: owner 2
        // with an active mine of owner 1 gives 2 | (2 << 3) = 18. The fields only stay apart while
        // owner is below 8.
        int mine = a.mines[i] > a.elapsed ? a.mineOwners[i] + 1 : 0;
        return a.owner[i] | (mine << 3);
    }

    /**
     * Rebuilds ground on a map change, then chooses between a full redraw and per-cell repairs.
     * Unchanged state returns without touching the bitmap.
     */
    private void updateFloor(Arena a) {
        if (!a.map.equals(groundMap)) buildGround(a.map);
        // A new arena instance always triggers a full redraw, because drawnState belongs to the
        // previous arena.
        boolean all = drawnArena != a;
        if (!all) {
            int diff = 0;
            // The first pass only counts differences, so the choice between a full and a partial
            // redraw is made before anything is drawn.
            for (int i = 0; i < drawnState.length; i++) {
                if (cellState(a, i) != drawnState[i]) diff++;
            }
            if (diff == 0) return;
            // many changed cells: a full redraw is cheaper
            if (diff > 140) all = true;
        }
        // Recorded before drawing so the next call diffs against this arena.
        drawnArena = a;
        if (all) {
            // Full redraw: clear, copy ground, then draw cells row by row from top to bottom, so
            // each block's front face and shadow cover the cell below before that cell is drawn.
            floor.eraseColor(0);
            floorCanvas.drawBitmap(ground, 0, 0, null);
            for (int r = 0; r < gridRows; r++) {
                for (int c = 0; c < gridCols; c++) drawCell(a, c, r);
            }
            // drawnState is filled after drawing, from the same cellState values, so the next diff
            // starts from what is on the bitmap.
            for (int i = 0; i < drawnState.length; i++) drawnState[i] = cellState(a, i);
        } else {
            // Partial path: every changed cell updates its saved state and repairs its own screen
            // column band. Neighbours that changed too are repaired in their own iterations.
            for (int i = 0; i < drawnState.length; i++) {
                int now = cellState(a, i);
                if (now == drawnState[i]) continue;
                drawnState[i] = now;
                redrawColumnBand(a, gridCol(i), gridRow(i));
            }
        }
    }

    /**
     * Restores a vertical band around a changed cell from the ground bitmap and redraws the
     * neighbouring cells too, since blocks overlap the cells above and below them.
     */
    private void redrawColumnBand(Arena a, int c, int r) {
        // The band spans one cell width, from the row above to two rows below plus lift, which
        // covers the changed cell's top face, front face and shadow. The clip keeps redraws of
        // nearby rows inside the band.
        float x0 = (float) Math.floor(c * cellW), x1 = (float) Math.ceil((c + 1) * cellW);
        // Example at row 0: y0 = max(0, −cellH) = 0. At the last row, y1 is clamped to the bitmap
        // height so src stays inside both bitmaps.
        float y0 = Math.max(0, (r - 1) * cellH), y1 = Math.min(floor.getHeight(), (r + 2) * cellH + lift);
        floorCanvas.save();
        floorCanvas.clipRect(x0, y0, x1, y1);
        src.set((int) x0, (int) y0, (int) x1, (int) Math.ceil(y1));
        dst.set(src.left, src.top, src.right, src.bottom);
        // The band is cleared first, because painting ground over it would keep the translucent
        // pixels of wet blocks and shadows behind.
        floorCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        floorCanvas.drawBitmap(ground, src, dst, null);
        // Rows r − 2 to r + 2 are redrawn in top-to-bottom order. Row r − 2 is included because
        // its shadow reaches down to about (r − 1) × cellH + 2.2 × lift, inside the band.
        for (int rr = Math.max(0, r - 2); rr <= Math.min(gridRows - 1, r + 2); rr++) drawCell(a, c, rr);
        floorCanvas.restore();
    }

    /** A single cell: owned block, its shadow onto a free cell below, and an active mine. */
    private void drawCell(Arena a, int col, int row) {
        // Draws into floorCanvas in screen-cell pixels, with no canvas transform. Blocked cells
        // and unowned cells draw nothing, including their mines.
        int i = indexAt(col, row);
        int owner = a.owner[i];
        if (owner != 0 && !a.blocked[i]) {
            float px = col * cellW, py = row * cellH + lift;
            Bitmap block = block(owner, a.wet[i]);
            // The sprite goes at py − lift, which is the row's top: the top face is raised by lift
            // and the front face reaches down to the floor line at py + cellH.
            floorCanvas.drawBitmap(block, px, py - lift, bitmapPaint);
            // shadow onto the cell below when it has no block of its own
            if (row + 1 < gridRows) {
                int below = indexAt(col, row + 1);
                // The shadow falls on the cell below only when that cell shows no block; a block
                // there would cover it anyway. In a partial redraw the cell below is drawn later
                // and overlaps it.
                if (a.owner[below] == 0 || a.blocked[below]) {
                    Paint sh = Gfx.fill(0xFF000000);
                    sh.setShader(Gfx.vertical(py + cellH, py + cellH + lift * 1.2f, 0x70060418, 0x00060418));
                    floorCanvas.drawRect(px, py + cellH, px + cellW, py + cellH + lift * 1.2f, sh);
                }
            }
            // The mine model and the owner dot sit centred on the raised top face; if the art has
            // no minefield model, only the dot is drawn.
            if (a.mines[i] > a.elapsed) {
                Bitmap mine = art.model("minefield");
                float s = cellW * 0.86f, cx = px + cellW / 2, cy = py - lift + cellH / 2;
                if (mine != null) {
                    dst.set(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2);
                    floorCanvas.drawBitmap(mine, null, dst, bitmapPaint);
                }
                // dot in the colour of the mine owner
                floorCanvas.drawCircle(cx, cy, cellW * 0.12f, Gfx.fill(Gfx.INK[a.mineOwners[i]]));
            }
        }
    }

    // ------------------------------------------------------------------ draw

    public void draw(Canvas c, Arena a, List<Aim> aims, double elapsed) {
        // Frame-level drawing. Floor cells refresh at most every 30 ms unless the arena instance
        // changes, so block changes can lag up to that long. Pieces are sorted by depth each
        // frame, and the hit boxes are rebuilt in the same order.
        if (floor == null) return;
        // The floor is refreshed at most every 30 ms, or at once for a new arena.
        long now = System.nanoTime();
        // 30_000_000 ns is 30 ms.
        if (drawnArena != a || now - lastFloorUpdate > 30_000_000L) {
            updateFloor(a);
            lastFloorUpdate = now;
        }
        boolean planning = aims != null && !aims.isEmpty();
        c.drawBitmap(frameBack, frameLeft, frameTop, null);
        // The floor bitmap is drawn lift pixels above oy because its own content starts lift
        // pixels down.
        c.drawBitmap(floor, ox, oy - lift, null);
        // Vertical light gradient over the floor.
        Paint vignette = Gfx.fill(0xFF000000);
        vignette.setShader(Gfx.vertical(bounds.top, bounds.bottom, 0x1EFFFFFF, 0x00FFFFFF, 0x22000010));
        c.drawRect(bounds, vignette);
        // Map overlays, booster areas, fighter footprints, device areas and flat effects.
        drawFloorOverlays(c, a, elapsed);
        // The near frame goes after the floor overlays but before pieces, so pieces standing by
        // the front edge stay visible above it.
        c.drawBitmap(frameNear, frameLeft, frameTop, null);

        // Walls, devices, fighters and live units sorted by depth.
        List<Object> queue = new ArrayList<>();
        // Only live units are queued; expired units are skipped without being removed from the
        // arena.
        for (cz.rensato.kulickovaarena.engine.Rect wall : a.walls) queue.add(wall);
        queue.addAll(a.devices);
        queue.addAll(a.fighters);
        for (Arena.Unit unit : a.units) if (unit.end > a.elapsed) queue.add(unit);
        // Ascending depth means farther objects draw first and nearer ones overlap them.
        Collections.sort(queue, (p, q) -> Float.compare(depth(p), depth(q)));
        // Cleared only here, so the hit list always matches the last draw(); fighterAt() sees
        // stale boxes if draw() is not called after changes.
        hits.clear();
        for (Object o : queue) {
            if (o instanceof cz.rensato.kulickovaarena.engine.Rect) {
                drawWall((cz.rensato.kulickovaarena.engine.Rect) o, 0, 0, c);
                continue;
            }
            if (o instanceof Arena.Device && ((Arena.Device) o).id.equals("wall")) {
                Arena.Device w = (Arena.Device) o;
                drawWall(w.rect, w.side, w.shield, c);
                continue;
            }
            drawPiece(c, (Arena.Piece) o, a, elapsed);
        }
        // Above 96 marbles, each marble skips its streak, shadow and glow.
        boolean verySmall = a.balls.size() > 96;
        for (Arena.Ball b : a.balls) drawMarble(c, b, a.elapsed, verySmall);

        // Rockets, shots and bursts above everything else.
        for (Arena.Rocket r : a.rockets) drawRocket(c, r, a.elapsed);
        for (Arena.CombatShot s : a.combatShots) drawShot(c, s);
        drawEffects(c, a, elapsed, true);
        if (planning) {
            c.save();
            // Aims are clipped to the floor area, with lift of headroom, and drawn in engine
            // coordinates raised to block-top level.
            c.clipRect(bounds.left - 2, bounds.top - lift - 2, bounds.right + 2, bounds.bottom + 2);
            toFloor(c, lift);
            for (Aim aim : aims) drawAim(c, a, aim);
            c.restore();
        }
    }

    /** Sort key: screen depth (engine y, or 816 - x in portrait); larger is nearer. */
    private float depth(Object o) {
        // Walls and pieces with a rect sort by their nearest edge: the bottom edge (y + h) in
        // landscape, or the smallest x in portrait, which sy() places lowest on screen. Other
        // pieces sort by their centre.
        if (o instanceof cz.rensato.kulickovaarena.engine.Rect) {
            cz.rensato.kulickovaarena.engine.Rect r = (cz.rensato.kulickovaarena.engine.Rect) o;
            return (float) (portrait ? Rules.WIDTH - r.x : r.y + r.h);
        }
        Arena.Piece p = (Arena.Piece) o;
        if (p.rect != null) return (float) (portrait ? Rules.WIDTH - p.rect.x : p.rect.y + p.rect.h);
        return (float) (portrait ? Rules.WIDTH - p.x : p.y);
    }

    /**
     * Flat markings on the floor: river flow arrows, booster areas, fighter footprints,
     * device areas and non-burst effects.
     */
    private void drawFloorOverlays(Canvas c, Arena a, double elapsed) {
        // Everything here is drawn in engine coordinates at half the block lift, clipped to the
        // floor rectangle, so markings sit between the floor and the block tops.
        c.save();
        c.clipRect(bounds.left, bounds.top - lift, bounds.right, bounds.bottom);
        toFloor(c, lift * 0.5f);

        if (a.map.equals("river")) {
            Paint flow = Gfx.stroke(0x70B8ECFF, 2f);
            for (int i = -1; i <= 1; i++) {
                for (int start = -90; start < Rules.WIDTH; start += 105) {
                    // * and % group left to right, so each row of arrows moves at (i × 7 + 25)
                    // units per second (18, 25 or 32) and wraps every 105 units. The starts −90,
                    // 15, …, 750 give nine arrows per row.
                    double fx = start + (i * 7 + 25) * elapsed % 105.0;
                    double fy = Rules.waterCenter(fx) + i * 26;
                    // The direction follows the local slope of the river centre over 18 units,
                    // normalised so the arrow has unit length.
                    double dy = (Rules.waterCenter(fx + 18) - Rules.waterCenter(fx)) / 18;
                    double len = Math.hypot(1, dy);
                    Gfx.arrow(c, (float) fx, (float) fy,
                            (float) (1 / len), (float) (dy / len), 20, 5, flow);
                }
            }
        }
        // Booster fighters additionally show their area as a faint fill with a dashed border; the
        // 8-on, 6-off dashes are in engine units.
        for (Arena.Fighter x : a.fighters) {
            if (!x.id.equals("booster")) continue;
            cz.rensato.kulickovaarena.engine.Rect r = x.area;
            c.drawRect((float) r.x, (float) r.y, (float) (r.x + r.w), (float) (r.y + r.h), Gfx.fill(0x18D4F68B));
            Paint b = Gfx.stroke(0xC0D4F68B, 2f);
            b.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
            c.drawRect((float) r.x, (float) r.y, (float) (r.x + r.w), (float) (r.y + r.h), b);
        }
        // Footprint of every fighter, outlined in its side colour.
        for (Arena.Fighter x : a.fighters) {
            cz.rensato.kulickovaarena.engine.Rect r = x.rect;
            c.drawRect((float) r.x + 1, (float) r.y + 1, (float) (r.x + r.w) - 1, (float) (r.y + r.h) - 1,
                    Gfx.fill(0x50080626));
            c.drawRect((float) r.x + 1, (float) r.y + 1, (float) (r.x + r.w) - 1, (float) (r.y + r.h) - 1,
                    Gfx.stroke(Gfx.alpha(Gfx.INK[x.side], 170), 1.6f));
        }
        // Device areas and ring effects are drawn last so they appear over footprints and the
        // river arrows.
        for (Arena.Device d : a.devices) drawDeviceArea(c, d, elapsed);
        drawEffects(c, a, elapsed, false);
        c.restore();
    }

    private void drawDeviceArea(Canvas c, Arena.Device d, double elapsed) {
        // Freeze and magnet devices use fixed tints; all others use their side's colour from
        // Gfx.INK.
        if (d.id.equals("wall")) return; // walls are drawn as raised pieces
        int ink = d.id.equals("freeze") ? 0xFFB5EEFF
                : d.id.equals("magnet") ? 0xFFD6B4FF : Gfx.INK[d.side];
        float x = (float) d.x, y = (float) d.y;
        if (d.id.equals("pit")) {
            // pull area with inward arrows, the hole and a pulsing ring
            float reach = (float) Rules.PIT_REACH;
            c.drawRect(x - reach, y - reach, x + reach, y + reach, Gfx.fill(Gfx.alpha(ink, 18)));
            Paint b = Gfx.stroke(Gfx.alpha(ink, 120), 1.6f);
            b.setPathEffect(new DashPathEffect(new float[]{4, 6}, 0));
            c.drawRect(x - reach, y - reach, x + reach, y + reach, b);
            Paint arrows = Gfx.stroke(Gfx.alpha(ink, 150), 2f);
            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                Gfx.arrow(c, x - dir[0] * reach * 0.76f, y - dir[1] * reach * 0.76f,
                        dir[0], dir[1], 21, 6, arrows);
            }
            c.drawCircle(x, y, (float) d.radius * 0.95f, Gfx.fill(0xFF05040E));
            // The inner swirl ring breathes between 36% and 48% of the radius at 6 radians per
            // second.
            float swirl = (float) (d.radius * (0.42 + 0.06 * Math.sin(elapsed * 6)));
            c.drawCircle(x, y, swirl, Gfx.stroke(Gfx.alpha(ink, 200), 2f));
            return;
        }
        float r = (float) d.radius;
        c.drawCircle(x, y, r, Gfx.fill(Gfx.alpha(ink, d.id.equals("freeze") ? 52 : 30)));
        Paint rim = Gfx.stroke(Gfx.alpha(ink, 175), 2f);
        // The dash phase advances 12 units per second and wraps at 12, one full dash-plus-gap
        // period, so the dashes appear to crawl steadily.
        if (r > 40) {
            // moving dashes on larger areas
            rim.setPathEffect(new DashPathEffect(new float[]{6, 6}, (float) (elapsed * 12 % 12)));
        }
        c.drawCircle(x, y, r, rim);
        // The switch arrow is drawn twice, first in a wide dark stroke and then a thinner light
        // one, so it reads on any floor colour; a neutral switch (side 0) uses a fixed pale tint.
        if (d.id.equals("switch")) {
            Paint dark = Gfx.stroke(0xCC0A0820, 6f);
            Paint a = Gfx.stroke(d.side == 0 ? 0xFFE8F5D0 : Gfx.LIGHT[d.side], 3.2f);
            Gfx.arrow(c, x - (float) d.dx * 4, y - (float) d.dy * 4, (float) d.dx, (float) d.dy, 26, 8, dark);
            Gfx.arrow(c, x - (float) d.dx * 4, y - (float) d.dy * 4, (float) d.dx, (float) d.dy, 26, 8, a);
        }
        if (d.id.equals("spring")) {
            // pulsing inner ring
            float pulse = (float) (0.5 + 0.5 * Math.sin(elapsed * 5));
            c.drawCircle(x, y, r * (0.55f + pulse * 0.15f), Gfx.stroke(Gfx.alpha(ink, 90), 2f));
        }
    }

    /** Effects: bursts are drawn raised (above), all others as expanding rings on the floor. */
    private void drawEffects(Canvas c, Arena a, double elapsed, boolean above) {
        // Called twice per frame: with above = false for floor rings in engine space, and with
        // above = true for bursts in screen space. Each effect is drawn by exactly one call.
        for (Arena.Effect fx : a.effects) {
            boolean burst = fx.id.equals("booster-blast") || fx.id.equals("mine-hit")
                    || fx.id.equals("blast") || fx.id.equals("fighter-break");
            if (above != burst) continue;
            double span = fx.end - fx.start;
            // t is the normalised age; effects outside their start to end window are skipped.
            double t = (elapsed - fx.start) / span;
            if (t < 0 || t > 1) continue;
            int ink = fx.id.equals("booster-blast") ? 0xFFD4F68B
                    : fx.id.equals("mine-hit") ? 0xFFFFE289 : Gfx.INK[fx.side];
            if (above) { drawBurst(c, fx, (float) t, ink); continue; }
            // Rings grow from 22% to 100% of the radius while alpha falls from 220 to 0. At t =
            // 0.5 the radius is 0.61 R and the alpha 110.
            float radius = (float) (fx.radius * (0.22 + t * 0.78));
            int a2 = (int) (220 * (1 - t));
            c.drawCircle((float) fx.x, (float) fx.y, radius,
                    Gfx.stroke(Gfx.alpha(fx.id.equals("freeze") ? 0xFFC2F2FF : ink, a2), 2.5f));
            // filled disc for area effects
            if (fx.id.equals("minefield") || fx.id.equals("mortar-impact") || fx.id.equals("launch")) {
                c.drawCircle((float) fx.x, (float) fx.y, radius * 0.9f, Gfx.fill(Gfx.alpha(ink, a2 / 4)));
            }
        }
    }

    /**
     * Explosion: for blasts the affected floor square, then a glow, a ring and
     * twelve sparks rising and falling.
     */
    private void drawBurst(Canvas c, Arena.Effect fx, float t, int ink) {
        // Burst centred at the effect position, raised to block-top level. The optional floor
        // square is drawn through toFloor in engine units; the glow, ring and sparks are drawn in
        // screen pixels.
        float cx = sx(fx.x, fx.y), cy = sy(fx.x, fx.y) - lift;
        float fade = 1 - t;
        // damage area on the floor: the booster blast uses its radius, the others the blast tile area
        if (fx.id.equals("blast") || fx.id.equals("mine-hit") || fx.id.equals("booster-blast")) {
            c.save();
            toFloor(c, lift);
            // A booster blast covers a square of twice its radius. Other blasts take the tile
            // square from Rules.blastArea as column, row and size in tiles, each scaled by the
            // 24-unit cell size.
            double half = fx.id.equals("booster-blast") ? fx.radius : 48.0;
            float x0, y0, size;
            if (fx.id.equals("booster-blast")) {
                x0 = (float) (fx.x - half);
                y0 = (float) (fx.y - half);
                size = (float) (half * 2);
            } else {
                int[] area = Rules.blastArea(fx.x, fx.y);
                x0 = area[0] * 24;
                y0 = area[1] * 24;
                size = area[2] * 24;
            }
            c.drawRect(x0, y0, x0 + size, y0 + size, Gfx.fill(Gfx.alpha(ink, 0.35f * fade)));
            c.drawRect(x0 + 1, y0 + 1, x0 + size - 1, y0 + size - 1,
                    Gfx.stroke(Gfx.alpha(ink, fade), 2.5f));
            c.restore();
        }
        // Radius grows from 25% to 120% of the effect radius over the burst's life, converted to
        // pixels.
        float r = (float) (fx.radius * (t * 0.95 + 0.25)) * scale;
        Paint glow = Gfx.fill(0xFF000000);
        glow.setShader(Gfx.radial(cx, cy, Math.max(1f, r * 1.2f), Gfx.alpha(0xFFFFFFFF, 0.9f * fade),
                Gfx.alpha(ink, 0.7f * fade), Gfx.alpha(ink, 0)));
        c.drawCircle(cx, cy, r * 1.2f, glow);
        c.drawCircle(cx, cy, r, Gfx.stroke(Gfx.alpha(ink, fade), Math.max(1.5f, scale * 3.2f)));

        // sparks flying outward on a small arc
        Paint puff = Gfx.fill(Gfx.alpha(Gfx.mixColor(ink, 0xFFFFFFFF, 0.4f), fade));
        for (int i = 0; i < 12; i++) {
            // Twelve sparks 30° apart, rotated by fx.x × 0.01 radians, so bursts at different x do
            // not look identical. Every third spark flies 0.8, 1.02 or 1.24 times the radius.
            double ang = i * Math.PI / 6 + fx.x * 0.01;
            float dist = r * (0.8f + (i % 3) * 0.22f);
            // Rise follows 4t(1 − t), peaking at 18 height units at t = 0.5; odd sparks rise 1.5
            // times and even ones 0.5 times that, and all return to the ground at the end.
            float rise = heightPx(18f * t * (1f - t) * 4f) * (0.5f + i % 2);
            c.drawCircle(cx + (float) Math.cos(ang) * dist,
                    cy + (float) Math.sin(ang) * dist * SQUASH - rise,
                    Math.max(1f, scale * 2.4f), puff);
        }
    }

    private void drawWall(cz.rensato.kulickovaarena.engine.Rect rect, int side, int shield, Canvas c) {
        // Both corners pass through sx/sy and the min/max of each axis is taken, so the box is
        // correct even when portrait rotation reverses an axis.
        float x0 = Math.min(sx(rect.x, rect.y), sx(rect.x + rect.w, rect.y + rect.h));
        float x1 = Math.max(sx(rect.x, rect.y), sx(rect.x + rect.w, rect.y + rect.h));
        float y0 = Math.min(sy(rect.x, rect.y), sy(rect.x + rect.w, rect.y + rect.h));
        float y1 = Math.max(sy(rect.x, rect.y), sy(rect.x + rect.w, rect.y + rect.h));
        // Neutral walls (side 0) stand 16 height units tall, owned ones 13; the corner radius is
        // at most 20% of the width, so narrow walls stay rectangular.
        float h = heightPx(side == 0 ? 16.0 : 13.0);
        float rad = Math.min(scale * 4f, (x1 - x0) * 0.2f);

        // The drop shadow is offset slightly right and down from the footprint.
        Gfx.roundRect(c, x0 + scale * 2, y0 + scale * 3, x1 + scale * 3, y1 + scale * 4, rad, Gfx.fill(0x70050318));
        // front wall + cap with an identity stripe
        Paint wall = Gfx.fill(0xFF000000);
        int base = side == 0 ? 0xFF3B3070 : 0xFF2E3A55;
        wall.setShader(Gfx.vertical(y1 - h, y1,
                Gfx.mixColor(base, 0xFFFFFFFF, 0.1f), Gfx.mixColor(base, 0xFF000000, 0.4f)));
        Gfx.roundRect(c, x0, y1 - h - rad, x1, y1, rad, wall);
        Paint cap = Gfx.fill(0xFF000000);
        int top = side == 0 ? 0xFF7A68C4 : 0xFF8EA0B5;
        cap.setShader(Gfx.vertical(y0 - h, y1 - h,
                Gfx.mixColor(top, 0xFFFFFFFF, 0.3f), top, Gfx.mixColor(top, 0xFF000000, 0.25f)));
        Gfx.roundRect(c, x0, y0 - h, x1, y1 - h, rad, cap);
        Gfx.roundRect(c, x0, y0 - h, x1, y1 - h, rad,
                Gfx.stroke(shield > 0 ? 0xFF91E2FF : 0xFF1C1440, Math.max(1f, scale * (shield > 0 ? 2f : 1.1f))));
        // side identity stripe on the cap
        int trim = side == 0 ? 0xFFFFC867 : Gfx.INK[side];
        float sx0 = x0 + (x1 - x0) * 0.18f, sx1 = x1 - (x1 - x0) * 0.18f;
        float sy0 = y0 - h + (y1 - y0) * 0.18f, sy1 = y1 - h - (y1 - y0) * 0.18f;
        // The stripe runs along the longer side of the cap, 18% in from each end.
        if (x1 - x0 >= y1 - y0) {
            c.drawLine(sx0, (sy0 + sy1) / 2, sx1, (sy0 + sy1) / 2, Gfx.stroke(trim, Math.max(1f, scale * 2.2f)));
        } else {
            c.drawLine((sx0 + sx1) / 2, sy0, (sx0 + sx1) / 2, sy1, Gfx.stroke(trim, Math.max(1f, scale * 2.2f)));
        }
        if (side == 0) {
            // hazard stripes on the front of neutral walls
            Paint warn = Gfx.stroke(0x90FFD480, Math.max(1f, scale * 1.4f));
            float step = scale * 7;
            c.save();
            c.clipRect(x0, y1 - h, x1, y1);
            // Diagonal hazard lines every 7 units, clipped to the front face; the 400 limit bounds
            // the loop even for a very wide wall.
            for (int i = 0; i < 400 && x0 - h + i * step < x1; i++) {
                c.drawLine(x0 - h + i * step, y1, x0 + i * step, y1 - h, warn);
            }
            c.restore();
        }
    }

    /** One fighter, device or unit with its shadow, model, side ring, shield, HP bar and hit box. */
    private void drawPiece(Canvas c, Arena.Piece piece, Arena a, double elapsed) {
        // Anchors at the piece's floor point, raised by the full lift for fighters and units and
        // by half for devices to match the floor overlays. It then sizes the sprite, draws the
        // shadow, the model or turret, rings and shields, the aim arrow, the HP or mine dots, and
        // for fighters records a hit box.
        String id = piece.id;
        boolean fighter = piece instanceof Arena.Fighter;
        boolean unit = piece instanceof Arena.Unit;
        boolean helicopter = id.equals("helicopter");
        float cx = sx(piece.x, piece.y), baseY = sy(piece.x, piece.y) - (fighter || unit ? lift : lift * 0.5f);
        // Fighters scale with their footprint, never below 42 units; for example rect.w = 48 gives
        // 56.64 × scale. Other pieces use fixed sizes by id.
        float size = fighter ? (float) Math.max(42, piece.rect.w * 1.18) * scale
                : helicopter ? 58 * scale : (id.equals("raiders") ? 26 * scale : (id.equals("pit") ? 48 * scale : 36 * scale));
        // Helicopters float 30% of their size above the ground and bob ±4% at 6 radians per
        // second, with a phase shifted by x so they do not move together.
        float hover = helicopter ? size * (0.30f + 0.04f * (float) Math.sin(elapsed * 6 + piece.x * 0.04)) : 0;

        // ground shadow
        Bitmap shadow = art.shadow();
        float shW = size * (helicopter ? 0.9f : 1.15f);
        float shH = shW * 0.42f;
        dst.set(cx - shW / 2, baseY - shH * 0.45f, cx + shW / 2, baseY + shH * 0.55f);
        c.drawBitmap(shadow, null, dst, bitmapPaint);

        double face = Double.NaN;
        // face stays NaN for devices other than switches, which means no mirroring and no aim
        // arrow.
        if (id.equals("switch")) face = Math.atan2(((Arena.Device) piece).dy, ((Arena.Device) piece).dx);
        else if (fighter) face = Rules.isMarble(id) ? ((Arena.Fighter) piece).angle
                : ((Arena.Fighter) piece).shotAngle;
        else if (unit) face = ((Arena.Unit) piece).angle;
        float flip = 1;
        if (!Double.isNaN(face) && !Double.isInfinite(face)) {
            // The heading is projected through sx, so flip is the sign of its screen x direction;
            // this stays right in portrait, where screen x comes from engine y. A heading that is
            // straight up or down on screen gives 0, so no mirroring.
            float facingX = sx(piece.x + 10 * Math.cos(face), piece.y + 10 * Math.sin(face)) - cx;
            flip = Math.signum(facingX);
        }

        // the model, mirrored when it faces against its heading
        Bitmap model = art.model(id);
        // foot sets where the model bottom lands: topY puts that fraction of the model height
        // above baseY, minus any hover.
        float foot = MODEL_FOOT.containsKey(id) ? MODEL_FOOT.get(id) : 0.9f;
        float topY = baseY - size * foot - hover;
        // Fighters whose art turns and that have a weapon base are drawn as layered sprites
        // instead; drawTurretWeapon returns its own top for the HP bar.
        if (fighter && art.turning(id) && art.weapon(id, "base", piece.side) != null) {
            topY = drawTurretWeapon(c, (Arena.Fighter) piece, elapsed);
        } else if (model != null) {
            Integer facing = MODEL_FACING.get(id);
            // Example: heavy faces −1; with a rightward heading (flip = +1) the product is
            // negative, so the model is mirrored about cx.
            boolean mirror = facing != null && facing * flip < 0;
            dst.set(cx - size / 2, topY, cx + size / 2, topY + size);
            if (mirror) {
                c.save();
                c.scale(-1, 1, cx, 0);
                c.drawBitmap(model, null, dst, bitmapPaint);
                c.restore();
            } else {
                c.drawBitmap(model, null, dst, bitmapPaint);
            }
            if (helicopter) {
                // The rotor is two opposite 70° arcs rotating at 29 radians per second, wrapped to
                // one full turn.
                float spin = (float) (elapsed * 29 % (2 * Math.PI));
                Paint blur = Gfx.stroke(0x50D8E8F0, Math.max(1f, scale * 2f));
                RectF disc = new RectF(cx - size * 0.48f, topY + size * 0.02f,
                        cx + size * 0.48f, topY + size * 0.22f);
                c.drawArc(disc, (float) Math.toDegrees(spin), 70, false, blur);
                c.drawArc(disc, 180 + (float) Math.toDegrees(spin), 70, false, blur);
            }
        }
        // side ring under non-fighter pieces
        if (piece.side > 0) {
            Paint ring = Gfx.stroke(Gfx.alpha(Gfx.INK[piece.side], 200), Math.max(1f, scale * 1.6f));
            RectF oval = new RectF(cx - size * 0.30f, baseY - size * 0.07f, cx + size * 0.30f, baseY + size * 0.07f);
            // Fighters get no oval ring; their side is shown by the footprint outline in
            // drawFloorOverlays.
            if (!fighter) {
                c.drawOval(oval, ring);
            }
        }
        // A shield above 1 draws a brighter, thicker arc than a shield of 1.
        if (piece.shield > 0) {
            RectF dome = new RectF(cx - size * 0.46f, topY + size * 0.12f, cx + size * 0.46f, baseY + size * 0.08f);
            c.drawOval(dome, Gfx.fill(0x1483CFFF));
            c.drawArc(dome, 190, 160, false, Gfx.stroke(
                    piece.shield > 1 ? 0xD0A5E9FF : 0x9078CAFF, Math.max(1f, scale * (piece.shield > 1 ? 2f : 1.3f))));
        }

        // Marble launchers show their aim direction as a short arrow from the footprint edge.
        if (fighter && Rules.isMarble(id) && !Double.isNaN(face)) {
            // collar is the distance from the centre to the footprint edge along the aim. For a 48
            // by 48 footprint aiming straight along x it is min(24, 48 / 2e-6) = 24, so the arrow
            // runs from 26 to 39 units out. The 1e-6 guard avoids dividing by zero on an
            // axis-aligned aim.
            Arena.Fighter f = (Arena.Fighter) piece;
            double dx = Math.cos(face), dy = Math.sin(face);
            // distance from the centre to the footprint edge along the aim
            double collar = Math.min(f.rect.w / (2 * Math.max(1e-6, Math.abs(dx))),
                    f.rect.h / (2 * Math.max(1e-6, Math.abs(dy))));
            // Both arrow ends are projected and raised by lift, so in portrait or under squash the
            // on-screen length differs from 13 units; it is measured after projection.
            float mx = sx(piece.x + (collar + 2) * dx, piece.y + (collar + 2) * dy);
            float my = sy(piece.x + (collar + 2) * dx, piece.y + (collar + 2) * dy) - lift;
            float ex = sx(piece.x + (collar + 15) * dx, piece.y + (collar + 15) * dy);
            float ey = sy(piece.x + (collar + 15) * dx, piece.y + (collar + 15) * dy) - lift;
            float barrel = (float) Math.hypot(ex - mx, ey - my);
            // Arrows shorter than half a pixel are skipped to avoid normalising an almost zero
            // vector.
            if (barrel > 0.5f) {
                Gfx.arrow(c, mx, my, (ex - mx) / barrel, (ey - my) / barrel, barrel,
                        Math.max(2f, scale * 4.5f), Gfx.stroke(0xEE0D0A26, Math.max(2f, scale * 4.5f)));
                Gfx.arrow(c, mx, my, (ex - mx) / barrel, (ey - my) / barrel, barrel,
                        Math.max(2f, scale * 4.5f), Gfx.stroke(Gfx.LIGHT[piece.side], Math.max(1f, scale * 2.2f)));
            }
            // A muzzle flash shows for 0.08 s after the last shot, and only on non-turret
            // launchers; turrets draw their own flash.
            if (elapsed - f.shotAt < 0.08 && !art.turning(id)) {
                Paint flash = Gfx.fill(0xFF000000);
                flash.setShader(Gfx.radial(ex, ey - size * 0.25f, scale * 6,
                        0xFFFFFFFF, 0xFFFFD27A, 0x00FF9A3A));
                c.drawCircle(ex, ey - size * 0.25f, scale * 6, flash);
            }
        }

        // HP bar for fighters and units (except the minelayer, which shows its mines instead).
        int hp = fighter ? ((Arena.Fighter) piece).hp : unit && !id.equals("minelayer")
                ? ((Arena.Unit) piece).hp : -1;
        // hp −1 means no bar. Units take their maximum from Rules.unit(id), fighters from their
        // own maxHp.
        if (hp >= 0) {
            int maxHp = fighter ? ((Arena.Fighter) piece).maxHp : Rules.unit(id).hp;
            float bw = Math.max(scale * 14, size * 0.62f);
            drawHealth(c, cx, topY - scale * 3, bw, hp, maxHp, piece.side);
        } else if (id.equals("minelayer")) {
            // one dot per remaining mine
            Arena.Unit egg = (Arena.Unit) piece;
            Paint mine = Gfx.fill(0xFFFFE289);
            // Dots are centred on cx: with 3 mines the offsets are −1, 0 and +1 times 4 × scale.
            for (int i = 0; i < egg.mines; i++) {
                c.drawCircle(cx + (i - (egg.mines - 1) / 2f) * 4 * scale, topY - scale * 2, scale * 1.4f, mine);
            }
        }
        // Hit box for picking fighters.
        if (fighter) {
            Arena.Fighter f = (Arena.Fighter) piece;
            // The box spans 90% of the model width from just below the model top to just below the
            // base; later, nearer fighters come later in hits.
            RectF box = new RectF(cx - size * 0.45f, topY + size * 0.05f, cx + size * 0.45f, baseY + size * 0.05f);
            hits.add(new Hit(f, box));
        }
    }

    // ------------------------------------------------------------- sprites

    private static Paint spritePaint(ColorFilter f) {
        // Builds anti-aliased, filtered, dithered paints with an optional colour filter; used only
        // to create the three fields below once.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        p.setColorFilter(f);
        return p;
    }

    /** Paints for layered weapon sprites, allocated once. */
    private final Paint spritePaint = spritePaint(null);
    /** Darkened layers forming the sides of the weapon base. */
    private final Paint sideShade = spritePaint(new PorterDuffColorFilter(0xFF1A2330, PorterDuff.Mode.MULTIPLY));
    /** Single-colour translucent silhouette used as a cast shadow. */
    private final Paint castShadow = spritePaint(new PorterDuffColorFilter(0x78050318, PorterDuff.Mode.SRC_IN));

    /** Displayed turret angle and the time of its last update, per fighter. */
    private final Map<Arena.Fighter, double[]> turretAngles = new WeakHashMap<>();
    private static final double TURN_SPEED = 9.0;

    /**
     * Keeps a per-fighter displayed angle that follows the shot angle (or the heading when the
     * shot angle is not finite) at up to TURN_SPEED radians per second. It snaps to the target
     * when there is no state yet, when time went backwards, or after a gap over 0.5 s.
     */
    private double turretAngle(Arena.Fighter f, double elapsed) {
        double wanted = !Double.isNaN(f.shotAngle) && !Double.isInfinite(f.shotAngle)
                ? f.shotAngle : f.angle;
        if (Double.isNaN(wanted) || Double.isInfinite(wanted)) wanted = 0;
        double[] state = turretAngles.get(f);
        if (state == null || elapsed < state[1] || elapsed - state[1] > 0.5) {
            turretAngles.put(f, new double[]{wanted, elapsed});
            return wanted;
        }
        // Turn toward the target along the shorter way, limited by the turn speed.
        double delta = Math.IEEEremainder(wanted - state[0], Math.PI * 2);
        // The remainder picks the shorter way round. Example: shown 3.0, wanted −3.0 gives −6.0 →
        // 0.283, so the turret turns positive across ±π instead of going back through 0.
        double turn = TURN_SPEED * (elapsed - state[1]);
        // At 60 frames per second the clamp allows about 0.15 radians per frame; the stored angle
        // is not wrapped, which the remainder above tolerates.
        state[0] += Math.max(-turn, Math.min(turn, delta));
        state[1] = elapsed;
        return state[0];
    }

    /** Draws a square sprite lying on the floor at engine (x, y), raised by elevation pixels; angle 0 = no rotation. */
    private void floorSprite(Canvas c, Bitmap bmp, double x, double y, float size,
                             float elevation, double angle, Paint paint) {
        // The sprite is placed and rotated in engine space before the floor transform squashes it,
        // so a rotated turret foreshortens exactly like the floor under it.
        c.save();
        toFloor(c, elevation);
        c.translate((float) x, (float) y);
        if (angle != 0) c.rotate((float) Math.toDegrees(angle));
        dst.set(-size / 2, -size / 2, size / 2, size / 2);
        c.drawBitmap(bmp, null, dst, paint);
        c.restore();
    }

    /** Draws a layered base and rotating turret; returns the screen y of the top for the health bar. */
    private float drawTurretWeapon(Canvas c, Arena.Fighter f, double elapsed) {
        // Builds a turret fighter from stacked copies of the flat base sprite: an offset cast
        // shadow, dark side slices, the lit top, then the turret's shadow and the turret, with a
        // short muzzle flash. It returns the screen y above the footprint's highest corner for the
        // HP bar.
        Bitmap base = art.weapon(f.id, "base", f.side);
        Bitmap turret = art.weapon(f.id, "turret", f.side);
        float size = (float) Math.max(10, f.rect.w - 2);
        float baseH = heightPx(7.0);
        float turretH = heightPx(13.0);
        double angle = turretAngle(f, elapsed);
        // The cast shadow is offset 2.5 by 3.5 units and drawn at floor level (lift) with the
        // silhouette paint.
        floorSprite(c, base, f.x + 2.5, f.y + 3.5, size, lift, 0, castShadow);
        // About one slice per pixel of base height, clamped to 2..12, so the dark sides look solid
        // without drawing dozens of bitmaps.
        int steps = Math.max(2, Math.min(12, Math.round(baseH)));
        for (int s = 0; s < steps; s++) {
            floorSprite(c, base, f.x, f.y, size, lift + baseH * s / steps, 0, sideShade);
        }
        floorSprite(c, base, f.x, f.y, size, lift + baseH, 0, spritePaint);
        if (turret != null) {
            // The turret's shadow lies on top of the base; the turret itself floats higher, at
            // lift + turretH.
            floorSprite(c, turret, f.x + 1.5, f.y + 2.5, size, lift + baseH, angle, castShadow);
            floorSprite(c, turret, f.x, f.y, size, lift + turretH, angle, spritePaint);
            if (elapsed - f.shotAt < 0.08) {
                Float tip = Art.TURRET_MUZZLE.get(f.id);
                // Muzzle distances in Art.TURRET_MUZZLE are taken against an 80-unit sprite and
                // scaled to this size; ids without an entry use 36.
                double muzzle = (tip == null ? 36f : tip) * size / Art.ART_SIZE;
                double mx = f.x + Math.cos(angle) * muzzle;
                double my = f.y + Math.sin(angle) * muzzle;
                float fx = sx(mx, my), fy = sy(mx, my) - lift - turretH;
                float radius = Math.max(3f, scale * (size * 0.11f));
                Paint flash = Gfx.fill(0xFF000000);
                flash.setShader(Gfx.radial(fx, fy, radius, 0xFFFFFFFF, 0xFFFFD27A, 0x00FF9A3A));
                c.drawCircle(fx, fy, radius, flash);
            }
        }
        // The smallest sy over the four footprint corners is the footprint's top on screen in
        // either orientation.
        float topY = Float.MAX_VALUE;
        for (double px : new double[]{f.rect.x, f.rect.x + f.rect.w}) {
            for (double py : new double[]{f.rect.y, f.rect.y + f.rect.h}) {
                topY = Math.min(topY, sy(px, py));
            }
        }
        return topY - lift - turretH;
    }

    private void drawHealth(Canvas c, float cx, float y, float width, int hp, int maxHp, int side) {
        // Draws a dark rounded backing, then one cell per hit point; the maxHp guard of 1 avoids
        // dividing by zero.
        float h = Math.max(3f, scale * 4.2f);
        Gfx.roundRect(c, cx - width / 2 - 1, y - h / 2 - 1, cx + width / 2 + 1, y + h / 2 + 1, h * 0.6f,
                Gfx.fill(0xE0080620));
        float seg = width / Math.max(1, maxHp);
        // The cells turn warning-coloured at one third or less: maxHp 6 with hp 2 gives 6 <= 6.
        Paint full = Gfx.fill(hp * 3 <= maxHp ? 0xFFFF7D6B : Gfx.INK[side]);
        for (int i = 0; i < hp; i++) {
            float x0 = cx - width / 2 + i * seg + 0.6f;
            c.drawRect(x0, y - h / 2 + 0.6f, x0 + seg - 1.2f, y + h / 2 - 0.6f, full);
        }
    }

    /** Marble with a motion streak, shadow, glow, boost ring and frozen overlay; fades out before it expires. */
    private void drawMarble(Canvas c, Arena.Ball ball, double elapsed, boolean minimal) {
        // The "roll" preview marble always uses radius 8.6 engine units; every marble is at least
        // 2.4 px. The local lift raises the marble above its floor point, while this.lift is the
        // block lift; both are subtracted for the streak end.
        boolean preview = ball.id.equals("roll");
        float r = (float) ((preview ? 8.6 : ball.radius) * 0.98 * scale);
        r = Math.max(2.4f, r);
        float sx = sx(ball.x, ball.y), base = sy(ball.x, ball.y) - lift;
        // Airborne marbles float 3.2 radii up, grounded ones 0.55.
        float lift = r * (ball.airborne ? 3.2f : 0.55f);
        float cx = sx, cy = base - lift;
        boolean sinking = ball.frozenUntil > elapsed;
        // fade falls linearly from 1 to 0 over the last 0.65 s before expiresAt and scales the
        // alpha of every layer.
        float fade = (float) Math.max(0, Math.min(1, (ball.expiresAt - elapsed) / 0.65));

        double speed = Math.hypot(ball.vx, ball.vy);
        if (!minimal && !sinking && speed > 35) {
            // streak behind a fast marble, against its velocity
            double trail = r / scale * 3.2 + speed * 0.03;
            // Streak length in engine units is the marble size times 3.2 plus 3% of the speed,
            // pointing against the velocity; speed > 35 keeps the division well away from zero.
            double tx = ball.x - ball.vx * trail / speed;
            double ty = ball.y - ball.vy * trail / speed;
            float ex = sx(tx, ty), ey = sy(tx, ty) - this.lift - lift;
            Paint streak = Gfx.stroke(0, 1.1f * r);
            streak.setShader(new LinearGradient(cx, cy, ex, ey,
                    Gfx.alpha(Art.marbleColor(ball.side), 0.8f * fade),
                    Gfx.alpha(Art.marbleColor(ball.side), 0), Shader.TileMode.CLAMP));
            c.drawLine(cx, cy, ex, ey, streak);
        }
        // shadow and glow are skipped when there are many marbles
        if (!minimal) {
            dst.set(sx - r * 1.2f, base - r * 0.35f, sx + r * 1.3f, base + r * 0.55f);
            // Both the shadow and the marble change bitmapPaint's alpha, so it is reset to 255
            // right after the marble bitmap.
            bitmapPaint.setAlpha(Math.round((ball.airborne ? 130 : 230) * fade));
            c.drawBitmap(art.shadow(), null, dst, bitmapPaint);
        }
        if (!minimal) {
            Paint glow = Gfx.fill(0xFF000000);
            glow.setShader(Gfx.radial(cx, cy, r * 1.7f, Gfx.alpha(0xFFFFFFFF, Math.round(70 * fade)),
                    Gfx.alpha(Art.marbleColor(ball.side), Math.round(90 * fade)),
                    Gfx.alpha(Art.marbleColor(ball.side), 0)));
            c.drawCircle(cx, cy, r * 1.7f, glow);
        }
        dst.set(cx - r, cy - r, cx + r, cy + r);
        bitmapPaint.setAlpha(Math.round(255 * fade));
        c.drawBitmap(art.marble(ball.side, ball.id), null, dst, bitmapPaint);
        bitmapPaint.setAlpha(255);
        if (ball.boosted) c.drawCircle(cx, cy, r * 1.3f, Gfx.stroke(Gfx.alpha(0xFFD4F68B, fade), Math.max(1f, scale * 1.2f)));
        if (sinking) {
            c.drawCircle(cx, cy, r * 1.35f, Gfx.fill(0x40B9EFFF));
            c.drawCircle(cx, cy, r * 1.35f, Gfx.stroke(0xFFE1FAFF, Math.max(1f, scale * 1.2f)));
        }
    }

    /** Rocket or mortar shell on a ballistic arc, rotated along its screen-space motion. */
    private void drawRocket(Canvas c, Arena.Rocket r, double elapsed) {
        // Position and progress come from the rocket's own functions of time. The arc height is
        // added on screen as sin(progress × π) of 70 height units for mortars and 46 for rockets.
        double x = r.px(elapsed), y = r.py(elapsed), progress = r.progress(elapsed);
        float cx = sx(x, y), cy = sy(x, y) - lift;
        boolean mortar = r.id.equals("mortar");
        float volley = heightPx(Math.sin(progress * Math.PI) * (mortar ? 70 : 46));
        double dir = Math.atan2(r.ty - r.y, r.tx - r.x);
        // Screen direction of a 24-unit step toward the target, measured at floor level, so it
        // already includes portrait rotation and squash.
        float ahx = sx(x + Math.cos(dir) * 24, y + Math.sin(dir) * 24) - cx;
        float ahy = sy(x + Math.cos(dir) * 24, y + Math.sin(dir) * 24) - lift - cy;
        double desc = Math.cos(progress * Math.PI);
        // vertical speed of the arc, used to tilt the projectile
        float climb = (float) (heightPx(mortar ? 70.0 : 46.0) * desc * Math.PI
                / Math.max(0.001, (r.end - r.start) * 60.0));
        // The tilt angle combines the ground heading with the arc's vertical speed: climb comes
        // from the derivative π × cos(progress × π) of the arc height, scaled by heightPx and
        // divided by 60 times the flight duration. It is subtracted because up is negative screen
        // y.
        float ground = (float) Math.toDegrees(Math.atan2(ahy - 0.6f * climb, ahx));
        // shadow on the ground below the projectile
        dst.set(cx - scale * 8, cy - scale * 3, cx + scale * 8, cy + scale * 4);
        c.drawBitmap(art.shadow(), null, dst, bitmapPaint);
        c.save();
        // The canvas is moved to the raised position and rotated, so the body shapes below are
        // drawn along +x in units of h = scale.
        c.translate(cx, cy - volley);
        c.rotate(ground);
        float h = scale;
        int ink = Gfx.INK[r.side];
        if (mortar) {
            // shell with a short tail
            Paint tail = Gfx.fill(0xFF000000);
            tail.setShader(new LinearGradient(-22 * h, 0, -3 * h, 0,
                    Gfx.alpha(ink, 0), Gfx.alpha(ink, 190), Shader.TileMode.CLAMP));
            c.drawRect(-22 * h, -2 * h, -3 * h, 2 * h, tail);
            RectF body = new RectF(-8 * h, -5 * h, 8 * h, 5 * h);
            c.drawOval(body, Gfx.fill(Gfx.DARK[r.side]));
            c.drawOval(body, Gfx.stroke(Gfx.LIGHT[r.side], 1.4f * h));
            c.drawRect(-1.3f * h, -3.5f * h, 1.3f * h, 3.5f * h, Gfx.fill(0xFFFFD482));
        } else {
            // flame + body
            Paint flame = Gfx.fill(0xFF000000);
            flame.setShader(new LinearGradient(-30 * h, 0, -7 * h, 0,
                    0x00FF8939, 0xFFFFCB73, Shader.TileMode.CLAMP));
            c.drawRect(-30 * h, -2.2f * h, -6 * h, 2.2f * h, flame);
            Path body = new Path();
            body.moveTo(-9 * h, -5.5f * h);
            body.lineTo(2 * h, -3.4f * h);
            body.lineTo(11 * h, 0);
            body.lineTo(2 * h, 3.4f * h);
            body.lineTo(-9 * h, 5.5f * h);
            body.close();
            c.drawPath(body, Gfx.fill(ink));
            c.drawPath(body, Gfx.stroke(0xFF15102B, 1.2f * h));
            c.drawRect(-4 * h, -0.9f * h, 4 * h, 0.9f * h, Gfx.fill(Gfx.LIGHT[r.side]));
        }
        c.restore();
    }

    /** Short tracer line of a combat shot. */
    private void drawShot(Canvas c, Arena.CombatShot s) {
        // The tracer runs 14 engine units back from the shot toward its origin along the line from
        // the shot to its target, raised 12 height units above block level.
        double base = Math.atan2(s.target.y - s.y, s.target.x - s.x);
        double x0 = s.x - Math.cos(base) * 14, y0 = s.y - Math.sin(base) * 14;
        float lift = this.lift + heightPx(12);
        float sx0 = sx(x0, y0), sy0 = sy(x0, y0) - lift;
        float sx1 = sx(s.x, s.y), sy1 = sy(s.x, s.y) - lift;
        c.drawLine(sx0, sy0, sx1, sy1, Gfx.stroke(Gfx.INK[s.side], Math.max(1.5f, scale * 3.6f)));
        c.drawLine(sx0, sy0, sx1, sy1, Gfx.stroke(Gfx.LIGHT[s.side], Math.max(1f, scale * 1.5f)));
    }

    /** Aiming/placement preview requested by the UI. */
    public static final class Aim {
        /**
         * Aim fields are engine-space inputs from the UI: side and point, direction (dx, dy), card
         * id, an optional fighter being turned, and an optional explicit angle. NaN means the
         * fighter's own angle.
         */
        public int side;
        public double x, y, dx, dy;
        public String id;
        public Arena.Fighter fighter;
        public double angle = Double.NaN;
        /** Card being dragged from the hand; drawn as a placement ghost. */
        public boolean fromCard;
    }

    /**
     * Searches the hit boxes from the last draw() from nearest to farthest. The first box
     * containing the point decides: if that fighter is still in the arena but cannot be aimed, the
     * result is null rather than a fighter behind it.
     */
    public Arena.Fighter fighterAt(float sxPx, float syPx, Arena a) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.box.contains(sxPx, syPx) && a.fighters.contains(hit.fighter)) {
                return a.canAimFighter(hit.fighter) ? hit.fighter : null;
            }
        }
        return null;
    }

    /**
     * Runs with the canvas in engine coordinates at block level, so every size here is in engine
     * units. Order: fighter turning, card placement ghost, switch highlight, then the target
     * preview from Arena.target.
     */
    private void drawAim(Canvas c, Arena a, Aim aim) {
        if (aim.fighter != null) {
            if (!a.canAimFighter(aim.fighter)) return;
            Arena.Fighter f = aim.fighter;
            // The arrow reaches 56 units past half the fighter width and follows the explicit
            // angle or the fighter's current one; dark and light passes make it visible on any
            // floor.
            double ang = Double.isNaN(aim.angle) ? f.angle : aim.angle;
            float ax = (float) Math.cos(ang), ay = (float) Math.sin(ang);
            cz.rensato.kulickovaarena.engine.Rect rect = f.rect;
            float len = (float) (rect.w / 2.0 + 56.0);
            Paint dark = Gfx.stroke(0xEE0D0A26, 7f);
            Paint mine = Gfx.stroke(Gfx.LIGHT[f.side], 3.5f);
            c.drawRect((float) rect.x - 3, (float) rect.y - 3, (float) (rect.x + rect.w) + 3,
                    (float) (rect.y + rect.h) + 3, dark);
            c.drawRect((float) rect.x - 3, (float) rect.y - 3, (float) (rect.x + rect.w) + 3,
                    (float) (rect.y + rect.h) + 3, mine);
            Gfx.arrow(c, (float) f.x, (float) f.y, ax, ay, len, 12, dark);
            Gfx.arrow(c, (float) f.x, (float) f.y, ax, ay, len, 12, mine);
            return;
        }
        if (aim.fromCard) { drawPlacement(c, a, aim); return; }
        // without a direction, pointing at an own switch highlights it
        boolean noshot = aim.dx == 0 && aim.dy == 0;
        if (noshot) {
            // Without a direction, an own switch at the point gets a 238° highlight arc 4 units
            // outside its radius, and nothing else is drawn.
            Arena.Device sw = a.switchAt(aim.side, aim.x, aim.y);
            if (sw != null) {
                RectF ring = new RectF((float) (sw.x - sw.radius - 4), (float) (sw.y - sw.radius - 4),
                        (float) (sw.x + sw.radius + 4), (float) (sw.y + sw.radius + 4));
                c.drawArc(ring, -225, 238, false, Gfx.stroke(Gfx.LIGHT[aim.side], 3f));
                return;
            }
        }
        if (aim.id == null) return;
        // Errors from target tint the preview red; structures, units and pits first show the
        // footprint from p.rect.
        Arena.Place p = a.target(aim.side, aim.x, aim.y, aim.id, aim.dx, aim.dy);
        int tint = p.error != null ? 0xFFFF8B7A : Gfx.INK[aim.side];
        Paint fill = Gfx.fill(Gfx.alpha(tint, 40)), edge = Gfx.stroke(tint, 2.8f);
        edge.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        String id = aim.id;

        // footprint of structures, units and pits
        if (p.rect != null) {
            if (Rules.isStructure(id) || Rules.isUnit(id) || id.equals("pit")) {
                cz.rensato.kulickovaarena.engine.Rect r = p.rect;
                c.drawRect((float) r.x + 1, (float) r.y + 1, (float) (r.x + r.w) - 1, (float) (r.y + r.h) - 1, fill);
                c.drawRect((float) r.x + 1, (float) r.y + 1, (float) (r.x + r.w) - 1, (float) (r.y + r.h) - 1, edge);
            }
        }
        if (Rules.isStructure(id)) {
            if (id.equals("booster")) {
                int level = a.cardLevel(aim.side, id);
                cz.rensato.kulickovaarena.engine.Rect span = Rules.boosterArea(p.x, p.y, level);
                c.drawRect((float) span.x, (float) span.y, (float) (span.x + span.w), (float) (span.y + span.h), edge);
            } else if (id.equals("antiair")) {
                c.drawCircle((float) p.x, (float) p.y, (float) Rules.structure("antiair").range, edge);
            } else if (id.equals("spiral")) {
                // The arc's centre is offset perpendicular to the placement direction by the
                // spiral radius, and it sweeps 1.55 radians from the placement point.
                double turns = Rules.spiralRadius(0);
                float cx = (float) (p.x - p.dy * turns), cy = (float) (p.y + p.dx * turns);
                RectF arc = new RectF(cx - (float) turns, cy - (float) turns, cx + (float) turns, cy + (float) turns);
                float deg = (float) Math.toDegrees(Math.atan2(p.dy, p.dx) - Math.PI / 2);
                c.drawArc(arc, deg, (float) Math.toDegrees(1.55), false, Gfx.stroke(tint, 2.8f));
            } else if (id.equals("rocketbase") || id.equals("mortar")) {
                // no direction marker for these
            } else {
                // Swarm draws one arrow per angle in Rules.SWARM_ANGLES around the base direction;
                // other structures draw a single arrow, with lengths of 105, 143 or 73 units by
                // id.
                double[] angles = id.equals("swarm")
                        ? Rules.SWARM_ANGLES : new double[]{0};
                float length = id.equals("swarm") ? 105 : (id.equals("sling") ? 143 : 73);
                Paint arrows = Gfx.stroke(tint, 2.8f);
                double base = Math.atan2(p.dy, p.dx);
                for (double sub : angles) {
                    Gfx.arrow(c, (float) p.x, (float) p.y, (float) Math.cos(base + sub),
                            (float) Math.sin(base + sub), length, id.equals("swarm") ? 5 : 10, arrows);
                }
            }
            return;
        }
        // Self-destruct outlines the whole 816 by 600 arena, inset 3 units.
        if (id.equals("selfdestruct")) {
            // affects the whole arena
            c.drawRect(3, 3, 813, 597, edge);
            return;
        }
        if (id.equals("pit")) {
            float reach = (float) Rules.PIT_REACH;
            c.drawRect((float) p.x - reach, (float) p.y - reach, (float) p.x + reach, (float) p.y + reach, edge);
            return;
        }
        if (id.equals("wall") && p.rect != null) {
            cz.rensato.kulickovaarena.engine.Rect r = p.rect;
            c.drawRect((float) r.x, (float) r.y, (float) (r.x + r.w), (float) (r.y + r.h),
                    Gfx.fill(Gfx.alpha(tint, 120)));
            c.drawRect((float) r.x, (float) r.y, (float) (r.x + r.w), (float) (r.y + r.h), edge);
            return;
        }
        if (Rules.isUnit(id)) return;  // units show only their footprint
        if (id.equals("minefield") && p.tiles != null) {
            // tiles that will receive mines
            Paint spot = Gfx.fill(0x6AFFE289);
            for (int t : p.tiles) {
                // Tile index t is read as row × 34 + column in engine layout, which stays correct
                // in portrait because the canvas is already rotated.
                float x0 = (t % Rules.COLS) * Rules.CELL, y0 = (t / Rules.COLS) * Rules.CELL;
                c.drawRect(x0 + 2, y0 + 2, x0 + 24 - 2, y0 + 24 - 2, spot);
            }
        }
        if (id.equals("switch")) {
            Gfx.arrow(c, (float) p.x, (float) p.y, (float) p.dx, (float) p.dy, 42, 9, Gfx.stroke(tint, 3f));
        }
        c.drawCircle((float) p.x, (float) p.y, (float) p.radius, fill);
        c.drawCircle((float) p.x, (float) p.y, (float) p.radius, edge);
    }

    /** Placement ghost for a card dragged from the hand, green when it can be played. */
    private void drawPlacement(Canvas c, Arena a, Aim aim) {
        // The ghost is green only when the target has no error, the match is running, the card is
        // in the side's hand and elixir covers the cost; the 1e-6 tolerance absorbs rounding in
        // the elixir total.
        Arena.Place place = a.target(aim.side, aim.x, aim.y, aim.id, 0, 0);
        boolean ok = place.error == null && !a.finished && a.hand(aim.side).contains(aim.id)
                && a.players[aim.side].elixir + 1e-6 >= a.cardCost(aim.side, aim.id);
        int tint = ok ? Gfx.GREEN : 0xFFFF8583;
        float fx, fy, fw, fh;
        if (place.rect != null) {
            fx = (float) place.rect.x;
            fy = (float) place.rect.y;
            fw = (float) place.rect.w;
            fh = (float) place.rect.h;
        } else if (aim.id.equals("selfdestruct")) {
            fx = 2;
            fy = 2;
            fw = 812;
            fh = 596;
        } else {
            // Without a footprint the ghost snaps to the 24-unit cell under the point: place.x =
            // 50 gives floor(2.08) × 24 = 48.
            fx = (float) Math.floor(place.x / Rules.CELL) * Rules.CELL;
            fy = (float) Math.floor(place.y / Rules.CELL) * Rules.CELL;
            fw = fh = 24f;
        }
        // area cards: dashed ring of the effect radius, plus the mine tiles for minefields
        if (place.rect == null && place.hasArea && place.radius > 12) {
            // Area cards with a radius over 12 units and no footprint also get a dashed ring of
            // that radius; for minefields, the tiles to be mined are marked too.
            Paint ring = Gfx.stroke(Gfx.alpha(tint, 140), 2.2f);
            ring.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            c.drawCircle((float) place.x, (float) place.y, (float) place.radius, ring);
            if (aim.id.equals("minefield") && place.tiles != null) {
                Paint spot = Gfx.fill(0x5AFFE289);
                for (int t : place.tiles) {
                    float x0 = (t % Rules.COLS) * Rules.CELL, y0 = (t / Rules.COLS) * Rules.CELL;
                    c.drawRect(x0 + 2, y0 + 2, x0 + 24 - 2, y0 + 24 - 2, spot);
                }
            }
        }
        c.drawRect(fx, fy, fx + fw, fy + fh, Gfx.fill(Gfx.alpha(tint, 60)));
        c.drawRect(fx + 1, fy + 1, fx + fw - 1, fy + fh - 1, Gfx.stroke(0xFF09131E, 5.5f));
        c.drawRect(fx + 1, fy + 1, fx + fw - 1, fy + fh - 1, Gfx.stroke(tint, 3));
        // launch direction of a playable marble card
        if (ok && Rules.isMarble(aim.id)) {
            // Only playable marble cards show the launch arrow: 40% of the footprint width, never
            // under 16 units.
            Gfx.arrow(c, (float) place.x, (float) place.y, (float) place.dx, (float) place.dy,
                    Math.max(16, fw * 0.4f), 6, Gfx.stroke(tint, 3));
        }
    }
}
