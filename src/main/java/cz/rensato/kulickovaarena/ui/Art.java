/*
 * Supplies the bitmaps the card and arena drawing uses. Card models and per-side icons or weapon
 * layers are read through the injected Source and kept in HashMaps, so each path hits the source
 * at most once. Marbles are shaded pixel by pixel into 96×96 bitmaps, and the shadow sprite is
 * painted once with a radial gradient. The constructor preloads every model in Rules.CARD_IDS. A
 * load that throws RuntimeException is stored as null, so later calls return null without
 * retrying. The public iconSet field decides whether icon() looks for arcade cutouts or returns
 * the model.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cz.rensato.kulickovaarena.engine.Rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Loaded card art and icons (cached, missing files cached as null) plus
 * procedurally drawn marbles and the unit shadow sprite.
 */
public final class Art {

    /**
     * A RuntimeException thrown from load is treated as missing art and cached as null by the
     * callers below.
     */
    public interface Source { Bitmap load(String path); }

    private final Source source;
    private final Map<String, Bitmap> models = new HashMap<>();
    private final Map<String, Bitmap> marbles = new HashMap<>();
    /**
     * Mutable. Any value other than "arcade" makes icon() skip the cutouts and return the model
     * art.
     */
    public String iconSet = "arcade";
    private final Map<String, Bitmap> icons = new HashMap<>();
    public static final float ART_SIZE = 80f;
    /** Muzzle offset per turning turret card. */
    public static final Map<String, Float> TURRET_MUZZLE = new HashMap<>();

    static {
        String[] ids = { "roll", "heavy", "swarm", "spiral", "blast", "sling",
                "rocketbase", "mortar", "antiair" };
        // Paired with ids by index. The loop runs to ids.length, so a shorter muzzle array would
        // throw at class init. Its keys are also the set that turning() checks.
        float[] muzzle = { 38f, 39f, 38f, 37f, 38f, 31f, 37f, 33f, 39f };
        for (int i = 0; i < ids.length; i++) TURRET_MUZZLE.put(ids[i], muzzle[i]);
    }

    public Art(Source source) {
        this.source = source;
        // Warms the models cache so drawing never pays the first load. Missing files end up as
        // null entries.
        for (String id : Rules.CARD_IDS) model(id);
    }

    /** Card icon: the arcade cutout for the side, with the card model as
     * the fallback, or the plain model art. */
    public Bitmap icon(String cardId, int side) {
        if (!"arcade".equals(iconSet)) return model(cardId);
        // Every side other than 2 maps to suffix 1, so sides 0 and 1 both load
        // "art/arcade/<id>_1.webp".
        Bitmap b = cached(icons, "art/arcade/" + cardId + "_"
                + (side == 2 ? 2 : 1) + ".webp");
        // The model fallback can itself be null when both files are missing.
        return b != null ? b : model(cardId);
    }

    /** Weapon layer sprite for the side, or null. */
    public Bitmap weapon(String cardId, String stage, int side) {
        // Shares the icons cache with icon(). The "art/weapon/" and "art/arcade/" prefixes keep
        // the keys apart.
        return cached(icons, "art/weapon/" + cardId + "_" + stage + "_"
                + (side == 2 ? 2 : 1) + ".webp");
    }

    /** Whether the card has a turning turret. */
    public boolean turning(String cardId) {
        return TURRET_MUZZLE.containsKey(cardId);
    }

    // --- marbles: procedurally shaded glass spheres ---

    /** Base body color per side (index clamped to 0..2). */
    private static final int[] MARBLE_BODY = { 0xFF9CCF5A, 0xFF1F7BFF, 0xFFFF6418 };
    /** Swirl -- lighter shade mixing through the body. */
    private static final int[] MARBLE_SWIRL = { 0xFFEAFFB0, 0xFF7FF6FF, 0xFFFFE347 };
    /** Silhouette outline. */
    private static final int[] MARBLE_EDGE = { 0xFF2C3A1C, 0xFF071A52, 0xFF4A1404 };

    private static int[] rgb(int c) {
        // Splits a packed 0xAARRGGBB int into its red, green and blue bytes; alpha is dropped.
        return new int[]{ (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF };
    }

    /**
     * Shaded marble sprite for a side. Heavy and blast cards get a belt
     * band (steel / gold), every other card is plain glass. Cached per
     * side and material.
     */
    public Bitmap marble(int side, String cardId) {
        String cls = (cardId.equals("heavy") || cardId.equals("blast"))
                ? cardId : "glass";
        // The key uses the raw side while colours use the clamped one, so side 5 gets its own
        // entry although it draws with index 2's colours.
        String key = side + ":" + cls;
        Bitmap cached = marbles.get(key);
        if (cached != null) return cached;
        int s = Math.max(0, Math.min(2, side));
        final int n = 96;
        int[] pix = new int[n * n];
        int[] body = rgb(MARBLE_BODY[s]);
        int[] swirl = rgb(MARBLE_SWIRL[s]);
        int[] outline = rgb(MARBLE_EDGE[s]);
        int[] chrome = cls.equals("heavy") ? new int[]{ 205, 218, 228 }
                : new int[]{ 0xFF, 0xD6, 0x5C };   // gold = blast
        double beltHalf = cls.equals("glass") ? 0 : 0.13;
        double half = n / 2.0;
        // r = 47 for n = 96, so nx and ny below map pixel centres onto the unit disc with a
        // half-pixel margin.
        double r = half - 1;
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                double nx = (x + 0.5 - half) / r;
                double ny = (y + 0.5 - half) / r;
                double d = Math.hypot(nx, ny);
                // Edge antialiasing ramps over about one pixel. A pixel centre exactly on the
                // circle (d = 1) gets cov 0.5, alpha 128, and beyond d = 1 + 0.5/r it is 0 and
                // stays transparent.
                double cov = Math.max(0, Math.min(1, (1 - d) * r + 0.5));
                if (cov == 0) continue;
                // Clamped because d slightly exceeds 1 in the antialiased fringe, where the sphere
                // height would be imaginary.
                double nz = Math.sqrt(Math.max(0, 1 - d * d));
                /* light from upper-left-front (screen +y is down) */
                double lx = -0.47, ly = -0.58, lz = 0.665;
                // Lambert diffuse term: the surface normal dotted with the fixed light direction,
                // negative values cut to 0.
                double diff = Math.max(0, (nx * lx + ny * ly + nz * lz));
                double kx = -0.27, ky = -0.34, kz = 0.901;
                double spec = Math.max(0, nx * kx + ny * ky + nz * kz);
                double rim = Math.pow(1 - nz, 2.2);
                /* swirl: blend toward the swirl shade */
                double sw = Math.sin(3.2 * nx + 2.2 * ny * ny - 1.6 * nz + 0.6)
                        + 0.55 * Math.sin(5.5 * ny - 2.0 * nx);
                // sw below 0.3 gives no swirl. sw from about 0.755 upward saturates, and the 0.9
                // factor keeps at least 10% of the body colour.
                double blend = Math.max(0, Math.min(1, (sw - 0.3) * 2.2)) * 0.9;
                double[] c = new double[3];
                for (int i = 0; i < 3; i++)
                    c[i] = body[i] + (swirl[i] - body[i]) * blend;
                /* belt band: steel (heavy) / gold (blast) */
                if (beltHalf > 0) {
                    // A tilted plane through the centre. Pixels within 0.13 of it take the flat
                    // chrome colour, replacing the swirl blend.
                    double band = 0.29 * nx + 0.89 * ny + 0.34 * nz;
                    if (Math.abs(band) < beltHalf)
                        for (int i = 0; i < 3; i++) c[i] = chrome[i];
                }
                double amb = 0.5, dif = 0.62 * diff;
                // The spec exponents 70 and 12 give a tight hot spot plus a broader sheen, added
                // in 0..255 units.
                double wetSpec = (0.75 * Math.pow(spec, 70)
                        + 0.22 * Math.pow(spec, 12)) * 255;
                /* rim light, scaled by the swirl amount */
                double domeRim = rim * blend * 40;
                double edge = Math.max(0, Math.min(1, (d - 0.84) / 0.14));
                int[] out = new int[3];
                for (int i = 0; i < 3; i++) {
                    double lit = c[i] * (amb + dif) + wetSpec + domeRim;
                    lit += (outline[i] - lit) * edge * 0.85;
                    // Clamp needed because the specular and rim terms are added on top and can
                    // push past 255.
                    out[i] = (int) Math.max(0, Math.min(255, lit));
                }
                int a = (int) Math.round(cov * 255);
                pix[y * n + x] = (a << 24) | (out[0] << 16)
                        | (out[1] << 8) | out[2];
            }
        Bitmap src = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        src.setPixels(pix, 0, n, 0, 0, n, n);
        // Kept for the life of this Art; nothing evicts marble entries.
        marbles.put(key, src);
        return src;
    }

    /** Body color of a side's marble. */
    public static int marbleColor(int side) {
        return MARBLE_BODY[Math.max(0, Math.min(2, side))];
    }

    /**
     * containsKey separates "tried and got null" from "never tried", so missing files are not
     * requested again.
     */
    private Bitmap cached(Map<String, Bitmap> cache, String path) {
        if (!cache.containsKey(path)) {
            Bitmap b = null;
            try {
                b = source.load(path);
            } catch (RuntimeException e) {
                /* missing art is cached as null */
            }
            cache.put(path, b);
        }
        return cache.get(path);
    }

    /**
     * Keyed by card id rather than path, in its own map, so icon()'s fallback reuses the preloaded
     * entries.
     */
    public Bitmap model(String cardId) {
        if (!models.containsKey(cardId)) {
            Bitmap b = null;
            try {
                b = source.load("art/" + cardId + ".webp");
            } catch (RuntimeException e) {
                /* Missing art is cached as null. */
            }
            models.put(cardId, b);
        }
        return models.get(cardId);
    }

    private Bitmap shadow;

    /** Soft round shadow sprite, built once. */
    public Bitmap shadow() {
        // The field doubles as the built-once flag.
        if (shadow != null) return shadow;
        final int n = 48;
        shadow = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadow);
        Paint p = Gfx.fill(0xFF000000);
        // Centred radial gradient with radius n/2. Its last stop has zero alpha, so the square's
        // corners outside the circle stay transparent.
        p.setShader(Gfx.radial(n / 2f, n / 2f, n / 2f,
                0xC0050318, 0x70050318, 0x00050318));
        canvas.drawRect(0, 0, n, n, p);
        return shadow;
    }

}
