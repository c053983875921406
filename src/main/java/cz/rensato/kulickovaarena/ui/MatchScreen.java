/*
 * Runs one battle on screen: it advances the Arena simulation in fixed steps, draws the board
 * through BoardView, and draws the HUD, card trays, hint bubble, tutorial tip and the pause or
 * result panel on top. It also turns touches into arena calls. During play a touch becomes a
 * CardGesture (pressing a tray card, then tapping, scrolling or carrying it onto the board) or a
 * Drag (a board press that places the selected card, rotates a switch or aims a fighter). Both are
 * keyed by pointer id, so two players can act at once in a duel. The phase field gates everything:
 * only PLAYING steps the arena and takes board input, while PAUSED and RESULT send touches to the
 * overlay buttons. layout() fills the rectangles that drawing and hit-testing both read, and
 * applyCard re-runs the tray part after each play.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import cz.rensato.kulickovaarena.engine.Arena;
import cz.rensato.kulickovaarena.engine.L;
import cz.rensato.kulickovaarena.engine.Profile;
import cz.rensato.kulickovaarena.engine.Rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A single battle: the board, both trays, the pause and result panels and the
 * battle lifecycle (simulation ticks, events, gestures, reward).
 */
final class MatchScreen {

    /**
     * Fixed simulation step in seconds. frame() feeds the arena whole steps of this size and
     * carries the remainder, so the simulation rate does not depend on the display rate.
     */
    private static final double STEP = 1 / 60.0;

    /** Phase of the battle; {@link #PLAYING} is the live match. */
    private enum Phase { PLAYING, PAUSED, RESULT }

    /**
     * Tutorial tips indexed by tutorialStep 0 to 3, each passed through L.t before drawing. Step 0
     * advances on the player's first placement, step 1 when a fighter's direction is set, and step
     * 2 on a later placement. Step 3 ends itself after six seconds.
     */
    private static final String[] TUTORIAL = {
            "Výuka 1/4 · Přetáhni kartu z dolního pásu na modrá políčka. Zelený rámeček znamená, že ji tam můžeš postavit.",
            "Výuka 2/4 · Klepni na postavenou zbraň a potom tam, kam má střílet. Věž se otočí a kuličky poletí tím směrem.",
            "Výuka 3/4 · Kapka na kartě je cena v elixíru. Až se doplní, postav další kartu, třeba zeď nebo minové pole.",
            "Výuka 4/4 · Vyhrává, kdo má na konci víc arény. Hodně štěstí!"
    };

    /**
     * The running simulation, created once in the constructor and read by both drawing and input.
     */
    final Arena arena;

    private final GameApp app;
    private final BoardView view;
    /**
     * Button registry for the pause and result panels; only those panels add buttons to it, and
     * only touches outside PLAYING reach it.
     */
    private final Widgets overlayUi = new Widgets();
    /**
     * True for a two-player match on one device: side 2 then plays the second profile deck from
     * its own tray, drawn upside down, instead of the computer deck.
     */
    private final boolean duo;
    private Phase phase = Phase.PLAYING;
    /**
     * Unsimulated time left over from earlier frames; after a live frame it is below STEP unless
     * the match has just ended.
     */
    private double accumulator;
    /**
     * Density scale copied from the app; every size below is written in dp units multiplied by it.
     */
    private final float dp;

    // Layout (computed in layout()).
    private final RectF hud = new RectF();
    private final RectF board = new RectF();
    private final RectF pauseButton = new RectF();
    /**
     * Indexed by side, 1 and 2; index 0 is never used and index 2 stays null outside a duel, so
     * loops run s = 1..2 and check for null.
     */
    private final Tray[] trays = new Tray[3];

    // Player input.
    private final String[] selected = new String[3];
    /**
     * Fighter waiting for a direction tap, or null. While it is set, every board press is treated
     * as aiming this fighter, whichever side it lands on.
     */
    private Arena.Fighter aimedFighter;
    /**
     * Direction shown for aimedFighter in its standing preview; NaN means none.
     */
    private double aimedAngle = Double.NaN;
    /**
     * Side that last selected or played a card or started aiming; sideAt and back() use it to
     * settle ambiguous input.
     */
    private int lastSide = 1;
    /**
     * Board drags and tray gestures, each keyed by the touch pointer id. sideBusy() makes sure
     * each side owns at most one entry across both maps.
     */
    private final Map<Integer, Drag> drags = new HashMap<Integer, Drag>();
    private final Map<Integer, CardGesture> cardGestures = new HashMap<Integer, CardGesture>();
    /**
     * Most recent touch position of any pointer during play; drawDraggedCards centers a carried
     * card on it.
     */
    private float lastX, lastY;

    /**
     * Hint text and the result panel's texts; an empty status hides the hint bubble.
     */
    private String status = "", resultTitle = "", resultLine = "", resultReward = "";
    private boolean statusError;
    /**
     * Value of app.clock after which the hint bubble is hidden.
     */
    private double statusUntil;
    /**
     * Seconds since the result panel appeared; it drives the pop-in animation.
     */
    private double resultTime;
    /**
     * Token amount that a watched video credits a second time; 0 hides the doubling button.
     */
    private int resultTokens;
    private boolean resultDoubled;
    /**
     * Arena time at which each sound last played, used by playEvents to thin out quick repeats.
     */
    private final Map<String, Double> lastSound = new HashMap<String, Double>();
    private boolean overtimeAnnounced;
    /**
     * Index of the current tutorial tip, or -1 when no tutorial runs.
     */
    private int tutorialStep = -1;
    private double tutorialStepAt;
    /**
     * Hit area of the tutorial skip button as drawn in the last frame; touch() tests presses
     * against it.
     */
    private final RectF tutorialSkip = new RectF();

    MatchScreen(GameApp app) {
        this.app = app;
        this.dp = app.dp;
        Profile p = app.profile;
        this.duo = p.mode.equals("duo");

        // Decks are listed by side minus one: the player's first deck, then the second profile
        // deck in a duel or the computer's deck otherwise.
        List<List<String>> decks = new ArrayList<List<String>>();
        decks.add(p.decks[0]);
        decks.add(duo ? p.decks[1] : p.cpuDeck());
        Random random = new Random();
        // One Random serves both the map choice and the arena. The profile is saved right after
        // the map is picked and before the arena is built.
        String map = p.nextMap(random);
        app.save();
        arena = new Arena(map, decks, p.levels(), !duo, random, false, p.testCards);
        // Turned on so the arena fills arena.events, which playEvents drains on every live frame.
        arena.recordEvents = true;
        arena.cpuLevel = p.cpuLevel();
        // The tutorial only starts in a solo match when the profile has not finished it, and then
        // the computer plays at level 0 for this match.
        if (!duo && !p.tutorialDone) {
            tutorialStep = 0;
            arena.cpuLevel = 0;
        }
        view = new BoardView(app.art);
        // Side 1 always has a tray; side 2 gets one only in a duel, facing the opposite player, so
        // it starts flipped.
        trays[1] = new Tray(1);
        if (duo) {
            trays[2] = new Tray(2);
            trays[2].flipped = true;
        }
        setStatus(L.t(duo
                ? "Přetáhněte karty ze svých pásů na hřiště."
                : "Přetáhni kartu z dolního pásu na hřiště."), false, 4.0);
    }

    // ----- layout -------------------------------------------------------

    void layout() {
        float w = app.width, h = app.height;
        float pad = 6f * dp;
        float top = app.insetTop + pad;
        float avail = h - app.insetBottom - pad;
        // Landscape is used only when the screen is clearly wider than tall. 1920×1080 gives 1920
        // > 1242 and uses side panels, while a 1000×1000 screen stays in the portrait layout.
        boolean landscape = w > h * 1.15f;

        if (landscape) {
            // Landscape: the trays sit in side panels with the board between them.
            float panelW = Math.min(w * 0.30f, dp * 280);
            // In landscape the HUD tops the right-hand panel and side 1's tray fills the panel
            // below it.
            float hudH = dp * 58;
            RectF right = new RectF(w - panelW - pad, top, w - pad, avail);
            hud.set(right.left, right.top, right.right, right.top + hudH);
            layoutGrid(trays[1], new RectF(right.left, hud.bottom + dp * 8, right.right, right.bottom), false);
            float boardLeft = dp * 4;
            if (duo) {
                RectF left = new RectF(pad, top, pad + panelW, avail);
                // The second player's panel leaves hudH plus 8 dp empty at its bottom, so after
                // the half-turn rotation the flipped tray lines up with side 1's tray below its
                // HUD.
                layoutGrid(trays[2], new RectF(left.left, left.top, left.right, left.bottom - hudH - dp * 8), true);
                boardLeft = left.right + dp * 4;
            }
            // The board fills the gap between the panels, or between the left screen edge and the
            // right panel in a solo match.
            board.set(boardLeft, top, right.left - dp * 4, avail);
        } else {
            // Portrait: a tray below the board and, in a duel, another above it.
            float trayH = Math.min(dp * 150, h * 0.2f);
            // In a duel two trays share the height, so each is capped at 15% instead of 20%. On a
            // 2000 px tall screen with dp 3, 150 dp is 450 px, 20% is 400 and 15% is 300, so the
            // tray is 300 px.
            if (duo) {
                trayH = Math.min(trayH, h * 0.15f);
            }
            float hudH = dp * 62;
            // Trays and HUD are at most 560 dp wide and centered; the board itself spans the full
            // width minus 4 dp margins.
            float side = Math.min(w, dp * 560);
            float left = (w - side) / 2f;
            RectF bottom = new RectF(left, avail - trayH, left + side, avail);
            layoutTray(trays[1], bottom, false);
            if (duo) {
                RectF topTray = new RectF(left, top, left + side, top + trayH);
                layoutTray(trays[2], topTray, true);
                // In a duel the HUD sits under the top tray and is only 85% of its usual height.
                hud.set(left, top + trayH + dp * 4, left + side, top + trayH + dp * 4 + hudH * 0.85f);
            } else {
                hud.set(left, top, left + side, top + hudH);
            }
            // The board runs from just under the HUD to 22 dp above the bottom tray. The bottom
            // tray must be laid out first because its area is read here.
            board.set(dp * 4, hud.bottom + dp * 2, w - dp * 4, trays[1].area.top - dp * 22);
        }

        // The pause button is a square of at most 40 dp or two thirds of the HUD height, inset 8
        // dp from the HUD's right edge and raised 3 dp.
        float pb = Math.min(dp * 40, hud.height() * 0.66f);
        pauseButton.set(hud.right - pb - dp * 8, hud.centerY() - pb / 2 - dp * 3,
                hud.right - dp * 8, hud.centerY() + pb / 2 - dp * 3);

        // The board is laid out as portrait when it is noticeably taller than wide.
        view.layout(board, board.height() > board.width() * 1.05f, dp);
    }

    /**
     * Lays out a tray as a two-column card grid inside a side panel: the elixir bar along the
     * bottom, the next-card preview at the top left, and the hand slots between them. Slot
     * rectangles are stored unscrolled and unflipped; slotOnScreen applies the scroll and
     * trayLocal undoes the flip.
     */
    private void layoutGrid(Tray tray, RectF area, boolean flipped) {
        tray.area.set(area);
        tray.flipped = flipped;
        tray.vertical = true;
        float pad = dp * 8, clk = dp * 22;
        // The elixir bar is 22 dp tall, 8 dp in from the panel's bottom and sides.
        tray.elixir.set(area.left + pad, area.bottom - pad - clk, area.right - pad, area.bottom - pad);

        // Next card in the top corner; the card grid takes up the rest above the elixir bar.
        float nh = dp * 46;
        tray.next.set(area.left + pad, area.top + pad + dp * 14, area.left + pad + nh * 0.8f, area.top + pad + dp * 14 + nh);
        float gridTop = tray.next.bottom + dp * 10;
        float gridBottom = tray.elixir.top - dp * 8;

        List<String> hand = arena.hand(tray.side);
        int cols = 2;
        float gap = dp * 8;
        // Columns fill the inner width and cards keep a 0.8 width-to-height ratio. A 280 dp panel
        // gives tw = (280 − 16 − 8) / 2 = 128 dp and th = 160 dp.
        float tw = (area.width() - pad * 2 - gap * (cols - 1)) / cols;
        float th = tw / 0.8f;
        // Rounded-up division: five cards take three rows.
        int rows = (hand.size() + cols - 1) / cols;
        // Cap the height so at most two rows are displayed without scrolling.
        if (hand.size() <= Rules.HAND_SIZE && th > (gridBottom - gridTop - gap) / 2) {
            th = (gridBottom - gridTop - gap) / 2;
            tw = th * 0.8f;
        }
        float totalW = cols * tw + (cols - 1) * gap;
        // The grid is centered in the panel, which matters when shrinking made the columns
        // narrower than the panel.
        float startX = area.centerX() - totalW / 2;
        tray.slots.clear();
        for (int i = 0; i < hand.size(); i++) {
            float l = startX + (i % cols) * (tw + gap);
            float t = gridTop + dp * 6 + (i / cols) * (th + gap);
            tray.slots.add(new RectF(l, t, l + tw, t + th));
        }
        // The scroll range is how much taller the grid is than the space between the next card and
        // the elixir bar. 0 means the grid fits, and a press beside the cards then starts no
        // scroll gesture.
        tray.maxScroll = Math.max(0, rows * (th + gap) + dp * 6 - (gridBottom - gridTop));
    }

    /**
     * Lays out a horizontal tray below the board, or above it when flipped: the elixir bar along
     * the bottom, a small next-card preview on the left and the hand slots in one scrollable row
     * to its right.
     */
    private void layoutTray(Tray tray, RectF area, boolean flipped) {
        tray.area.set(area);
        tray.flipped = flipped;
        tray.vertical = false;
        float pad = dp * 8;
        // The bar is at least 18 dp tall or 15% of the tray height, whichever is larger.
        float clk = Math.max(dp * 18, area.height() * 0.15f);
        tray.elixir.set(area.left + pad, area.bottom - pad - clk, area.right - pad, area.bottom - pad);

        float ctop = area.top + pad + dp * 4, cbot = tray.elixir.top - dp * 7;
        float ch = cbot - ctop;
        // Cards keep a 0.8 width-to-height ratio. The next card is 62% of a full card's width and
        // 1.1 times as tall as it is wide.
        float cw = ch * 0.8f;
        float nw = cw * 0.62f;
        tray.next.set(area.left + pad, cbot - nw * 1.1f, area.left + pad + nw, cbot);

        List<String> hand = arena.hand(tray.side);
        int n = hand.size();
        float startX = tray.next.right + dp * 10;
        float avail = area.right - pad - startX;
        float gap = dp * 6;
        // Slots are as wide as a full-height card but narrow enough for four to fit. With 300 dp
        // available, five cards, 6 dp gaps and cw of 80 dp, slot = min(80, (300 − 18) / 4) = 70.5
        // dp.
        float slot = Math.min(cw, (avail - gap * (Math.min(n, Rules.HAND_SIZE) - 1)) / Math.min(n, Rules.HAND_SIZE));
        tray.slots.clear();
        for (int i = 0; i < n; i++) {
            float l = startX + i * (slot + gap);
            // Each slot is bottom-aligned at cbot with height slot / 0.8, so narrowed slots also
            // get shorter.
            tray.slots.add(new RectF(l, cbot - slot / 0.8f, l + slot, cbot));
        }
        float contentW = n * slot + (n - 1) * gap;
        // In the example above the content is 5 × 70.5 + 4 × 6 = 376.5 dp, so the row scrolls by
        // up to 76.5 dp.
        tray.maxScroll = Math.max(0, contentW - avail);
        // Four or fewer cards are centered in the free width; with more, the row starts at the
        // left edge and scrolls.
        if (n <= Rules.HAND_SIZE) {
            float off = (avail - contentW) / 2;
            for (RectF s : tray.slots) s.offset(off, 0);
        }
    }

    /** Tray slot rectangle in screen pixels, shifted by the tray's scroll. */
    private RectF slotOnScreen(Tray tray, int i) {
        // The offset is applied to a copy, so the stored slots keep their unscrolled positions for
        // later calls.
        RectF r = new RectF(tray.slots.get(i));
        if (tray.vertical) r.offset(0, -tray.scroll);
        else r.offset(-tray.scroll, 0);
        return r;
    }

    /** Screen coordinates translated into tray-local coordinates. */
    private float[] trayLocal(Tray tray, float x, float y) {
        if (!tray.flipped) return new float[]{x, y};
        // A flipped tray is drawn rotated 180° about its center, so a screen point is mirrored
        // through that center to reach layout coordinates. In an area spanning x 0..400, a touch
        // at x 100 maps to 300.
        return new float[]{tray.area.left + tray.area.right - x, tray.area.top + tray.area.bottom - y};
    }

    // ----- frame --------------------------------------------------------

    void frame(Canvas c, double dt) {
        // Only a live match advances time; while paused or on the result panel the arena is frozen
        // but still drawn.
        if (phase == Phase.PLAYING) {
            accumulator += dt;
            // Only whole steps are run, and stepping stops as soon as the arena reports the end.
            // With an empty accumulator, a 0.04 s frame runs two 1/60 s steps and keeps about
            // 0.0067 s for the next frame.
            while (accumulator >= STEP && !arena.finished) {
                arena.step(STEP);
                accumulator -= STEP;
            }
            // Events from all steps of this frame are handled at once, after stepping.
            playEvents();
            if (arena.finished) {
                // Reached on every frame while the arena is finished; finish() ignores the
                // repeats.
                finish();
            }
            // The overtime hint is shown once per match.
            if (arena.overtime && !overtimeAnnounced) {
                overtimeAnnounced = true;
                setStatus(L.t("Prodloužení · hraje se ještě jedna minuta."), false, 3.0);
            }
        }
        // The overlay registry is prepared before drawing because drawPause and drawResult
        // register their buttons again during this same frame.
        overlayUi.update(dt);
        overlayUi.beginFrame();
        // Selections are checked against the arena every frame. An aimed fighter that can no
        // longer be aimed is dropped, and a selected card that has left the hand is cleared, so
        // input code can rely on both fields.
        if (aimedFighter != null && !arena.canAimFighter(aimedFighter)) {
            aimedFighter = null;
        }
        for (int s = 1; s <= 2; s++) {
            if (selected[s] != null && !arena.hand(s).contains(selected[s])) {
                selected[s] = null;
            }
        }

        // Drawing goes back to front; the pause and result panels come last so they cover
        // everything, including carried cards.
        Gfx.background(c, app.width, app.height);
        view.draw(c, arena, aims(), arena.elapsed);
        drawHud(c);
        for (int s = 1; s <= 2; s++) {
            if (trays[s] != null) {
                drawTray(c, trays[s]);
            }
        }
        drawStatus(c);
        drawTutorial(c);
        drawDraggedCards(c);
        if (phase == Phase.PAUSED) {
            drawPause(c);
        }
        if (phase == Phase.RESULT) {
            drawResult(c, dt);
        }
    }

    /** Aim previews for the view to draw (previews of drags in progress). */
    private List<BoardView.Aim> aims() {
        // The list is built fresh each frame; outside PLAYING no previews are shown.
        List<BoardView.Aim> list = new ArrayList<BoardView.Aim>();
        if (phase != Phase.PLAYING) {
            return list;
        }
        for (Drag d : drags.values()) {
            BoardView.Aim a = new BoardView.Aim();
            a.side = d.side;
            // A drag from a fighter previews its direction; any other drag previews the selected
            // card at the pressed point together with its drag vector.
            if (d.fighter != null) {
                a.fighter = d.fighter;
                a.angle = d.angle;
            } else {
                a.id = d.id;
                a.x = d.x;
                a.y = d.y;
                a.dx = d.dx;
                a.dy = d.dy;
            }
            list.add(a);
        }
        // Tray gestures add a preview only while their card is held over the board, which moveCard
        // records as preview.
        for (CardGesture g : cardGestures.values()) {
            if (g.preview != null) {
                list.add(g.preview);
            }
        }
        // The aimed fighter gets a standing preview at aimedAngle unless a drag already shows that
        // fighter, so a single live preview appears while its direction is being dragged.
        if (aimedFighter != null) {
            boolean shown = false;
            for (BoardView.Aim a : list) if (a.fighter == aimedFighter) shown = true;
            if (!shown) {
                BoardView.Aim a = new BoardView.Aim();
                a.side = aimedFighter.side;
                a.fighter = aimedFighter;
                a.angle = aimedAngle;
                list.add(a);
            }
        }
        return list;
    }

    // ----- hud ----------------------------------------------------------

    private void drawHud(Canvas c) {
        // The HUD has two marble badges, the two share percentages, the clock in the middle, a
        // share bar along the bottom and the pause button.
        RectF r = hud;
        Gfx.panel(c, r, dp * 14, dp);
        float pad = dp * 9;
        float orb = Math.min(r.height() * 0.27f, dp * 15);

        // Marble badges for both sides.
        float orbY = r.top + r.height() * 0.44f;
        drawOrb(c, r.left + pad + orb, orbY, orb, 1);
        // Side 2's badge is placed relative to the pause button, so it uses the position layout()
        // gave pauseButton.
        drawOrb(c, pauseButton.left - dp * 8 - orb, orbY, orb, 2);

        float bandL = r.left + pad + orb * 2 + dp * 6;
        float bandR = pauseButton.left - dp * 8 - orb * 2 - dp * 6;
        // The band between the badges is split into a centered clock, at most 76 dp or 34% of the
        // band, and two equal text columns on either side.
        float clockW = Math.min(dp * 76, (bandR - bandL) * 0.34f);
        float cx = (bandL + bandR) / 2;
        float sideW = (bandR - bandL - clockW) / 2 - dp * 4;

        Paint lab = Gfx.text(Gfx.MUTED, dp * 9.5f, Gfx.BOLD, Paint.Align.LEFT);
        lab.setLetterSpacing(0.08f);
        Paint labR = new Paint(lab);
        labR.setTextAlign(Paint.Align.RIGHT);
        String p1 = L.t(duo ? "MODŘÍ" : "TY");
        String p2 = L.t(duo ? "ORANŽOVÍ" : "POČÍTAČ");
        // One text size is fitted to the side-2 label's column and copied to the right-aligned
        // paint, so both labels match.
        Gfx.fit(lab, p2, sideW, dp * 9.5f);
        labR.setTextSize(lab.getTextSize());
        c.drawText(p1, bandL, orbY - dp * 9, lab);
        c.drawText(p2, bandR, orbY - dp * 9, labR);

        // The percentage of the arena held is what counts.
        String v1 = Gfx.format1(arena.percent(1)) + " %";
        String v2 = Gfx.format1(arena.percent(2)) + " %";
        Paint big = Gfx.text(Gfx.INK[1], dp * 20, Gfx.BLACK, Paint.Align.LEFT);
        // The size is fitted to the widest possible reading, so it does not change as the
        // percentages change.
        Gfx.fit(big, "100,0 %", sideW, dp * 20);
        Paint bigR = new Paint(big);
        bigR.setTextAlign(Paint.Align.RIGHT);
        bigR.setColor(Gfx.INK[2]);
        c.drawText(v1, bandL, orbY + big.getTextSize() * 0.75f, big);
        c.drawText(v2, bandR, orbY + big.getTextSize() * 0.75f, bigR);

        // Clock.
        int secs = (int) Math.max(0, Math.ceil(arena.remaining - 1e-7));
        // Seconds are rounded up, and a tiny epsilon keeps a value a hair above a whole second
        // from showing the next one. Remaining 59.2 shows 1:00, remaining 30.00000005 shows 0:30,
        // and negative time shows 0:00.
        String mmss = String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
        RectF cl = new RectF(cx - clockW / 2, orbY - dp * 15, cx + clockW / 2, orbY + dp * 15);
        Gfx.roundRect(c, cl.left, cl.top, cl.right, cl.bottom, dp * 10,
                Gfx.fill(arena.overtime ? 0xFF4A2F10 : 0xFF120D30));
        // In overtime the clock turns gold on a brown plate and gets a label above it.
        Paint clock = Gfx.text(arena.overtime ? Gfx.GOLD : Gfx.TEXT, dp * 19, Gfx.BLACK, Paint.Align.CENTER);
        c.drawText(mmss, cx, Gfx.centerBaseline(clock, cl.centerY()), clock);
        if (arena.overtime) {
            Paint o = Gfx.text(Gfx.GOLD, dp * 8.5f, Gfx.BOLD, Paint.Align.CENTER);
            c.drawText(L.t("PRODLOUŽENÍ"), cx, cl.top - dp * 3, o);
        }

        // Share bar: blue fills from the left, orange from the right.
        float bx = r.left + pad, bw = pauseButton.left - dp * 8 - bx;
        float bh = dp * 5, by = r.bottom - bh - dp * 7;
        Gfx.roundRect(c, bx, by, bx + bw, by + bh, bh / 2, Gfx.fill(0xFF120D30));
        // percent runs 0..100. Blue grows from the left and orange from the right, so any share
        // counted for neither side stays dark between them; 40% and 35% leave the middle quarter
        // dark.
        float f1 = (float) (arena.percent(1) / 100);
        float f2 = (float) (arena.percent(2) / 100);
        if (f1 > 0) Gfx.roundRect(c, bx, by, bx + f1 * bw, by + bh, bh / 2, Gfx.fill(Gfx.INK[1]));
        if (f2 > 0) Gfx.roundRect(c, bx + bw * (1 - f2), by, bx + bw, by + bh, bh / 2, Gfx.fill(Gfx.INK[2]));
        // The light tick marks the halfway point of the bar.
        c.drawLine(bx + bw / 2, by - dp * 2, bx + bw / 2, by + bh + dp * 2, Gfx.stroke(0xC0FFFFFF, dp * 1.2f));

        // Pause button.
        Gfx.button(c, pauseButton, 0xFF4A3D96, 0xFF241B55,
                null, Gfx.TEXT, 0, false, true, dp * 0.7f);
        // Two bars drawn over the button form the pause glyph, sized from the button's width.
        Paint bars = Gfx.fill(Gfx.TEXT);
        float bs = pauseButton.width();
        float bcy = pauseButton.centerY() - dp * 1.5f;
        c.drawRect(pauseButton.centerX() - bs * 0.17f, bcy - bs * 0.18f,
                pauseButton.centerX() - bs * 0.06f, bcy + bs * 0.18f, bars);
        c.drawRect(pauseButton.centerX() + bs * 0.06f, bcy - bs * 0.18f,
                pauseButton.centerX() + bs * 0.17f, bcy + bs * 0.18f, bars);
    }

    /**
     * Draws a side's marble badge: a dark disc 2 dp wider than the radius, then the side's marble
     * art scaled into the circle's square.
     */
    private void drawOrb(Canvas c, float cx, float cy, float r, int side) {
        c.drawCircle(cx, cy, r + dp * 2, Gfx.fill(0xFF0F0A2A));
        c.drawBitmap(app.art.marble(side, "roll"), null, new RectF(cx - r, cy - r, cx + r, cy + r), Gfx.fill(0xFFFFFFFF));
    }

    // ----- tray ---------------------------------------------------------

    private void drawTray(Canvas c, Tray tray) {
        // Everything up to the matching restore is drawn in layout coordinates. For the flipped
        // tray the canvas turns half a turn about the tray center, which is why touches pass
        // through trayLocal.
        c.save();
        if (tray.flipped) {
            c.rotate(180, tray.area.centerX(), tray.area.centerY());
        }
        RectF a = tray.area;
        Paint band = Gfx.fill(0xFF000000);
        band.setShader(Gfx.vertical(a.top, a.bottom, 0xF0251C5A, 0xF0140E38));
        Gfx.roundRect(c, a.left, a.top, a.right, a.bottom, 18 * dp, band);
        Gfx.roundRect(c, a.left, a.top, a.right, a.bottom, 18 * dp,
                Gfx.stroke(tray.side == 1 ? 0x804FA6FF : 0x80FF8A3D, 1.5f * dp));

        // players is indexed by side, like trays and selected.
        Arena.Player player = arena.players[tray.side];

        // Next card to enter the hand.
        String next = arena.nextCard(tray.side);
        Paint sm = Gfx.text(Gfx.MUTED, dp * 10, Gfx.BOLD, Paint.Align.CENTER);
        // When there is no next card, an empty outline with a different caption takes the
        // preview's place.
        if (next != null) {
            Cards.drawMini(c, app.art, tray.next, next, tray.side, dp);
            c.drawText(L.t("DALŠÍ"), tray.next.centerX(), tray.next.top - dp * 4, sm);
        } else {
            Gfx.roundRect(c, tray.next.left, tray.next.top, tray.next.right, tray.next.bottom,
                    8 * dp, Gfx.stroke(0x40FFFFFF, dp));
            c.drawText(L.t("VŠE"), tray.next.centerX(), tray.next.top - dp * 4, sm);
        }

        // Hand cards, clipped to the tray.
        List<String> hand = arena.hand(tray.side);
        // Hand cards are clipped to the space between the next card and the elixir bar (vertical)
        // or to the right of the next card (horizontal), so scrolled slots do not draw over the
        // rest. The horizontal clip lets cards reach 40 dp above the tray.
        c.save();
        if (tray.vertical) {
            c.clipRect(a.left, tray.next.bottom + dp * 4, a.right, tray.elixir.top - dp * 4);
        } else {
            c.clipRect(tray.next.right + dp * 4, a.top - dp * 40, a.right - dp * 4, a.bottom);
        }
        // Bounded by both lists, since slots are only recomputed in layout() and applyCard while
        // the hand is read live from the arena.
        for (int i = 0; i < hand.size() && i < tray.slots.size(); i++) {
            String id = hand.get(i);
            RectF r = slotOnScreen(tray, i);
            boolean draggedAway = false;
            // A card carried in place mode leaves only an outline in its slot; an undecided or
            // scrolling gesture keeps the card drawn normally.
            for (CardGesture g : cardGestures.values()) {
                if (g.side == tray.side && g.id.equals(id) && "place".equals(g.mode)) {
                    draggedAway = true;
                }
            }
            int cost = arena.cardCost(tray.side, id);
            // The fraction of the cost still missing, clamped to 0..1 and passed to Cards.draw.
            // Cost 4 with 1 elixir gives 0.75, and 4 or more elixir gives 0.
            float lack = (float) Math.max(0, Math.min(1, (cost - player.elixir) / cost));
            if (draggedAway) {
                // Outline left in the slot while the card is being dragged.
                Paint ghost = Gfx.stroke(0x60FFFFFF, dp * 1.5f);
                Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, r.width() * 0.14f, ghost);
            } else {
                Cards.draw(c, app.art, r, id, tray.side, arena.cardLevel(tray.side, id), cost,
                        lack, id.equals(selected[tray.side]), false, dp);
            }
        }
        c.restore();

        // Elixir bar in ten segments.
        RectF e = tray.elixir;
        // The drop icon takes the bar's left end, and the ten segments share the rest minus 4 dp.
        float drop = e.height() * 0.62f;
        float barL = e.left + drop * 2.2f;
        Gfx.roundRect(c, barL, e.top, e.right, e.bottom, e.height() / 2, Gfx.fill(0xFF0D0926));
        double el = player.elixir;
        float segW = (e.right - barL - dp * 4) / (float) Rules.MAX_ELIXIR;
        // Segment i shows el − i clamped to 0..1. At 3.4 elixir, segments 0–2 are full, segment 3
        // is 40% filled at alpha 150, and the rest are skipped.
        for (int i = 0; i < Rules.MAX_ELIXIR; i++) {
            float l = barL + dp * 2 + i * segW;
            float fill = (float) Math.max(0, Math.min(1, el - i));
            if (fill <= 0) continue;
            Paint seg = Gfx.fill(Gfx.ELIXIR);
            seg.setShader(Gfx.vertical(e.top, e.bottom, 0xFFF2B0FF, Gfx.ELIXIR, Gfx.ELIXIR_DARK));
            if (fill < 1) seg.setAlpha(150);
            Gfx.roundRect(c, l + 1, e.top + dp * 2, l + 1 + (segW - 2) * fill, e.bottom - dp * 2, e.height() * 0.3f, seg);
        }
        for (int i = 1; i < Rules.MAX_ELIXIR; i++) {
            float x = barL + dp * 2 + i * segW;
            c.drawLine(x, e.top + dp * 3, x, e.bottom - dp * 3, Gfx.stroke(0x50000000, dp));
        }
        // The drop shows whole elixir units, with 1e-6 added so a value such as 2.9999999 reads as
        // 3.
        Gfx.elixirDrop(c, e.left + drop * 1.05f, e.centerY(), drop, (int) Math.floor(el + 1e-6), true);
        // Undoes the save at the top, including the half-turn for a flipped tray.
        c.restore();
    }

    /**
     * Draws each card being carried while it is not over the board, at 90% of the tray's first
     * slot (or 60×75 dp when the tray has no slots), placed so most of it sits above lastX and
     * lastY. Over the board the card appears instead as its preview aim in aims().
     */
    private void drawDraggedCards(Canvas c) {
        for (CardGesture g : cardGestures.values()) {
            if (!"place".equals(g.mode) || g.preview != null) {
                continue;
            }
            Tray tray = trays[g.side];
            RectF ghost = tray.slots.isEmpty() ? new RectF(0, 0, dp * 60, dp * 75) : tray.slots.get(0);
            float tw = ghost.width() * 0.9f, th = ghost.height() * 0.9f;
            RectF r = new RectF(lastX - tw / 2, lastY - th * 0.9f, lastX + tw / 2, lastY + th * 0.1f);
            Cards.draw(c, app.art, r, g.id, g.side, arena.cardLevel(g.side, g.id),
                    arena.cardCost(g.side, g.id), 0, false, false, dp);
        }
    }

    // ----- hint -----------------------------------------------------------

    private void drawStatus(Canvas c) {
        // Nothing is drawn with no text or after the hint's time is up.
        if (status.isEmpty() || app.clock > statusUntil) return;
        // The hint fades during its last 0.4 s: with 0.2 s left alpha is 0.5, and with more than
        // 0.4 s left it is fully opaque.
        float alpha = (float) Math.min(1, (statusUntil - app.clock) / 0.4);
        Paint t = Gfx.text(statusError ? 0xFFFFD0CC : Gfx.TEXT, dp * 12.5f, Gfx.BOLD, Paint.Align.CENTER);
        // With vertical (landscape) trays the bubble is centered on the board near its bottom;
        // otherwise it is centered on the screen just above the bottom tray.
        float cx = trays[1].vertical ? board.centerX() : app.width / 2f;
        float maxW = Math.min((trays[1].vertical ? board.width() : app.width) - dp * 24, dp * 520);
        java.util.List<String> lines = Gfx.wrap(status, t, maxW - dp * 24);
        // Longer hints are cut to their first three wrapped lines.
        if (lines.size() > 3) lines = lines.subList(0, 3);
        float lineH = dp * 16;
        float h = lines.size() * lineH + dp * 12;
        float bottom = trays[1].vertical ? board.bottom - dp * 12 : trays[1].area.top - dp * 4;
        float mw = 0;
        for (String l : lines) mw = Math.max(mw, t.measureText(l));
        // The bubble is as wide as its widest line plus 14 dp on each side.
        RectF r = new RectF(cx - mw / 2 - dp * 14, bottom - h, cx + mw / 2 + dp * 14, bottom);
        Paint bgp = Gfx.fill(Gfx.alpha(statusError ? 0xFF6A1F2E : 0xFF1A1446, 0.92f * alpha));
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, h / 2.2f, bgp);
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, h / 2.2f,
                Gfx.stroke(Gfx.alpha(statusError ? Gfx.RED : 0xFF6B58C8, alpha), dp));
        t.setAlpha(Math.round(255 * alpha));
        float y = r.top + dp * 6;
        for (String l : lines) {
            c.drawText(l, cx, y + dp * 12.5f, t);
            y += lineH;
        }
    }

    /**
     * Replaces any current hint; the latest call wins, and its duration counts from the current
     * app clock.
     */
    private void setStatus(String text, boolean error, double seconds) {
        status = text;
        statusError = error;
        statusUntil = app.clock + seconds;
    }

    // ----- overlays -------------------------------------------------------

    private void dim(Canvas c, float amount) {
        // Covers the whole screen with the dark overlay color at the given opacity.
        c.drawRect(0, 0, app.width, app.height, Gfx.fill(Gfx.alpha(0xFF07041A, amount)));
    }

    private RectF overlayPanel(float h) {
        // Panels are centered, at most 360 dp wide, and keep a 20 dp margin on narrow screens.
        float w = Math.min(app.width - dp * 40, dp * 360);
        return new RectF(app.width / 2f - w / 2, app.height / 2f - h / 2,
                app.width / 2f + w / 2, app.height / 2f + h / 2);
    }

    /**
     * Draws the pause panel and registers its three buttons on overlayUi for this frame: resume,
     * leave and rules. Their positions are fixed offsets from the panel top.
     */
    private void drawPause(Canvas c) {
        dim(c, 0.62f);
        RectF p = overlayPanel(dp * 250);
        Gfx.panel(c, p, dp * 22, dp);
        Paint eye = Gfx.text(Gfx.LIME, dp * 12, Gfx.BOLD, Paint.Align.CENTER);
        eye.setLetterSpacing(0.15f);
        c.drawText(L.t("ZÁPAS"), p.centerX(), p.top + dp * 34, eye);
        Paint title = Gfx.text(Gfx.TEXT, dp * 34, Gfx.BLACK, Paint.Align.CENTER);
        c.drawText(L.t("Pauza"), p.centerX(), p.top + dp * 76, title);

        RectF resume = new RectF(p.left + dp * 24, p.top + dp * 100, p.right - dp * 24, p.top + dp * 152);
        Gfx.button(c, resume, Gfx.LIME, Gfx.LIME_DARK, L.t("Pokračovat"),
                0xFF17210A, dp * 17, overlayUi.isPressed(resume), true, dp);
        overlayUi.add(resume, this::resume);

        RectF leave = new RectF(p.left + dp * 24, p.top + dp * 166, p.centerX() - dp * 5, p.top + dp * 210);
        Gfx.button(c, leave, 0xFF4A3D96, 0xFF241B55, L.t("Ukončit"),
                Gfx.TEXT, dp * 15, overlayUi.isPressed(leave), true, dp);
        overlayUi.add(leave, app::leaveMatch);
        RectF rules = new RectF(p.centerX() + dp * 5, p.top + dp * 166, p.right - dp * 24, p.top + dp * 210);
        Gfx.button(c, rules, 0xFF4A3D96, 0xFF241B55, L.t("Pravidla"),
                Gfx.TEXT, dp * 15, overlayUi.isPressed(rules), true, dp);
        // Opening the rules keeps the phase PAUSED and sets MATCH as the screen to return to, so
        // the battle stays frozen until resume is pressed.
        overlayUi.add(rules, () -> {
            app.menus.rulesFromMatch = true;
            app.returnFromRules = GameApp.Screen.MATCH;
            app.screen = GameApp.Screen.RULES;
            app.ui.resetScroll();
        });
    }

    /**
     * Draws the end-of-match panel with a 0.35 s pop-in: as resultTime grows the backdrop darkens
     * and the panel slides up 40 dp. resultTime only grows while this panel is drawn.
     */
    private void drawResult(Canvas c, double dt) {
        resultTime += dt;
        float pop = (float) Math.min(1, resultTime / 0.35);
        dim(c, 0.65f * pop);
        GameApp.Videos videos = app.videos;
        // The video button appears only when a video service exists, there is a reward to double
        // and it has not been doubled yet. The panel is then 56 dp taller to make room for it.
        boolean doubling = videos != null && resultTokens > 0 && !resultDoubled;
        RectF p = overlayPanel((doubling ? 376 : 320) * dp);
        p.offset(0, (1f - pop) * 40 * dp);
        Gfx.panel(c, p, dp * 22, dp);

        // Winner 0 is a draw and uses gold; otherwise the winning side's ink colors the glow and
        // the title.
        int win = arena.winner == 0 ? Gfx.GOLD : Gfx.INK[arena.winner];
        Paint glow = Gfx.fill(0xFF000000);
        glow.setShader(Gfx.radial(p.centerX(), p.top + dp * 70, p.width() * 0.6f,
                new int[]{Gfx.alpha(win, 90), Gfx.alpha(win, 0)}));
        c.drawRect(p.left, p.top, p.right, p.top + dp * 150, glow);

        Paint eye = Gfx.text(Gfx.LIME, dp * 12, Gfx.BOLD, Paint.Align.CENTER);
        eye.setLetterSpacing(0.15f);
        c.drawText(L.t("KONEC ZÁPASU"), p.centerX(), p.top + dp * 32, eye);
        Paint title = Gfx.text(win, dp * 32, Gfx.BLACK, Paint.Align.CENTER);
        Gfx.fit(title, resultTitle, p.width() - dp * 30, dp * 32);
        Gfx.outlinedText(c, resultTitle, p.centerX(), p.top + dp * 74, title, 0xFF120A30, dp * 5);

        Paint sub = Gfx.text(Gfx.TEXT, dp * 15, Gfx.BOLD, Paint.Align.CENTER);
        c.drawText(resultLine, p.centerX(), p.top + dp * 106, sub);

        Paint rw = Gfx.text(Gfx.MUTED, dp * 12.5f, Gfx.REGULAR, Paint.Align.CENTER);
        float yy = p.top + dp * 124;
        // resultReward is split at newlines. A first line starting with '+' is the token total,
        // drawn large beside a token icon; the other lines wrap in small text.
        String[] lines = resultReward.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i == 0 && line.startsWith("+")) {
                Paint big = Gfx.text(Gfx.GOLD, dp * 20, Gfx.BLACK, Paint.Align.CENTER);
                float tw = big.measureText(line);
                Gfx.token(c, p.centerX() - tw / 2 - dp * 12, yy + dp * 13, dp * 8);
                c.drawText(line, p.centerX() + dp * 6, yy + dp * 20, big);
                yy += dp * 30;
            } else {
                yy = Gfx.drawWrapped(c, line, p.centerX(), yy, p.width() - dp * 40, rw, dp * 16);
            }
        }

        if (doubling) {
            RectF dbl = new RectF(p.left + dp * 24, p.bottom - dp * 174, p.right - dp * 24, p.bottom - dp * 128);
            boolean ready = videos.ready();
            Gfx.button(c, dbl, Gfx.GOLD, 0xFFB8862A,
                    L.t(ready ? "▶ Video: dvojnásobná odměna" : "Video se načítá…"),
                    0xFF2A1A05, dp * 14, overlayUi.isPressed(dbl), ready, dp);
            if (ready) {
                // Tapping starts the video, and the reward is credited only from its completion
                // callback.
                overlayUi.add(dbl, () -> {
                    videos.show(() -> {
                        // The flag keeps a repeated callback from crediting twice and hides the
                        // button on later frames. The credited bonus equals resultTokens, so the
                        // shown total becomes twice that amount.
                        if (resultDoubled) return;
                        resultDoubled = true;
                        app.profile.creditBonus(resultTokens);
                        app.save();
                        resultReward = "+" + (resultTokens * 2) + L.t(" žetonů\n")
                                + L.t("Odměna zdvojnásobena videem");
                    });
                });
            }
        }

        RectF again = new RectF(p.left + dp * 24, p.bottom - dp * 118, p.right - dp * 24, p.bottom - dp * 68);
        Gfx.button(c, again, Gfx.LIME, Gfx.LIME_DARK,
                L.t("Další zápas"), 0xFF17210A, dp * 17, overlayUi.isPressed(again), true, dp);
        // Starting the next match or returning to the menu goes through the app; this screen only
        // registers the buttons.
        overlayUi.add(again, app::startMatch);
        RectF menu = new RectF(p.left + dp * 24, p.bottom - dp * 56, p.right - dp * 24, p.bottom - dp * 14);
        Gfx.button(c, menu, 0xFF4A3D96, 0xFF241B55, L.t("Hlavní menu"),
                Gfx.TEXT, dp * 15, overlayUi.isPressed(menu), true, dp);
        overlayUi.add(menu, app::leaveMatch);
    }

    // ----- battle flow ----------------------------------------------------------

    private void finish() {
        // Runs once per match: frame() calls it on every frame while the arena is finished, and
        // the phase check turns later calls into no-ops.
        if (phase == Phase.RESULT) {
            return;
        }
        phase = Phase.RESULT;
        // Any card or drag in progress is dropped so that nothing is applied after the end.
        clearGestures();
        String reward;
        // A test-card match records nothing on the profile and shows a notice instead of rewards.
        if (arena.testCards) {
            reward = L.t("Test karet · mimo postup a odměny");
        } else {
            // recordMatch returns the reward parts. The first text line becomes '+total' plus the
            // token word; the second lists each part as 'label +tokens' joined by ' · ', and
            // drawResult splits the two at the newline.
            List<Profile.Reward> parts = app.profile.recordMatch(arena);
            StringBuilder txt = new StringBuilder("+")
                    .append(Profile.total(parts))
                    .append(L.t(" žetonů\n"));
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) txt.append(" · ");
                txt.append(L.t(parts.get(i).label)).append(" +").append(parts.get(i).tokens);
            }
            reward = txt.toString();
            app.save();
        }
        if (arena.winner == 0) {
            resultTitle = L.t("Remíza");
        } else if (duo) {
            resultTitle = L.t(arena.winner == 1 ? "Modří vyhráli" : "Oranžoví vyhráli");
        } else {
            resultTitle = L.t(arena.winner == 1 ? "Vítězství!" : "Porážka");
        }
        resultLine = L.t("Modří ") + Gfx.format1(arena.percent(1)) + " % · "
                + Gfx.format1(arena.percent(2)) + L.t(" % oranžoví");
        resultReward = reward;
        // Resetting resultTime restarts the pop-in. The doubling amount below is recomputed from
        // the profile's last-match fields through rewardParts, not taken from the parts list
        // above.
        resultTime = 0;
        // The prize you have just received can be doubled by a video; a test match
        // has no prize, so there is nothing to grant twice.
        resultTokens = arena.testCards ? 0 : Profile.total(Profile.rewardParts(
                app.profile.lastOutcome, app.profile.lastArea, app.profile.lastHard));
        resultDoubled = false;
        // Ending the match also ends a running tutorial and marks it done.
        tutorialEnd();
        // The win sound and longer vibration come when side 1 wins, or when either side wins a
        // duel; a draw, or the computer winning, gets the lose feedback.
        app.sound(arena.winner == 1 || (duo && arena.winner != 0) ? "win" : "lose");
        app.vibrate(arena.winner == 1 || (duo && arena.winner != 0) ? 60 : 30);
    }

    /**
     * Moves to the next tip only when the tutorial is at step from, so a matching action during
     * another step is ignored and repeated events cannot skip tips.
     */
    private void tutorialAdvance(int from) {
        if (tutorialStep != from) return;
        tutorialStep++;
        tutorialStepAt = app.clock;
        app.sound("click");
    }

    /**
     * No-op when no tutorial runs. Otherwise it marks the profile done and saves, so the
     * constructor will not start the tutorial again for this profile, whether it was finished,
     * skipped or cut short.
     */
    private void tutorialEnd() {
        if (tutorialStep < 0) return;
        tutorialStep = -1;
        app.profile.tutorialDone = true;
        app.save();
    }

    private void drawTutorial(Canvas c) {
        // The tip shows only during play; while paused or on the result panel it is hidden but the
        // step is kept.
        if (tutorialStep < 0 || phase != Phase.PLAYING) return;
        // The last tip closes on its own six seconds after it appeared.
        if (tutorialStep == 3 && app.clock - tutorialStepAt > 6) {
            tutorialEnd();
            return;
        }
        // The instruction sits at the top of the board.
        float maxW = Math.min(board.width() - dp * 16, dp * 520);
        float cx = board.centerX(), cy = board.top + dp * 8;
        float l = cx - maxW / 2, t = cy + dp * 0;
        // The text and the skip button: at higher accessibility scales the text
        // wraps onto multiple lines instead of overlapping the button.
        Paint tp = Gfx.text(Gfx.TEXT, dp * 13, Gfx.BOLD, Paint.Align.LEFT);
        String text = L.t(TUTORIAL[tutorialStep]);
        float tipSkip = dp * 78;
        // The text wraps in the width left after the 78 dp skip button and 32 dp of padding. The
        // card grows to fit it and is at least 48 dp tall.
        java.util.List<String> lines = Gfx.wrap(text, tp, maxW - tipSkip - dp * 32);
        float lineH = dp * 17;
        float tipH = Math.max(dp * 48, lines.size() * lineH + dp * 18);
        RectF card = new RectF(l, t, l + maxW, t + tipH);
        // The border pulses softly.
        float pulse = (float) (Math.sin(app.clock * 4.0) * 0.5 + 0.5);
        // pulse runs 0..1 from sin(4t), so the border alpha swings between 140 and 255; a
        // translucent shadow 3 dp lower is drawn first.
        Gfx.roundRect(c, card.left, card.top + dp * 3, card.right, card.bottom + dp * 3, dp * 14, Gfx.fill(0x80000000));
        Gfx.roundRect(c, card.left, card.top, card.right, card.bottom, dp * 14, Gfx.fill(0xF21A1446));
        Gfx.roundRect(c, card.left, card.top, card.right, card.bottom, dp * 14,
                Gfx.stroke(Gfx.alpha(Gfx.LIME, 140 + 115 * pulse), dp * 2));
        float ty = card.top + dp * 9 + dp * 13;
        for (String line : lines) {
            c.drawText(line, card.left + dp * 14, ty, tp);
            ty += lineH;
        }
        // The skip rectangle is stored for touch() to test; it is vertically centered on the tip
        // as laid out this frame.
        tutorialSkip.set(card.right - tipSkip - dp * 8, card.centerY() - dp * 16,
                card.right - dp * 8, card.centerY() + dp * 16);
        // On the last tip the same button reads as done rather than skip; either way it ends the
        // tutorial.
        String skipLabel = L.t(tutorialStep == 3 ? "Hotovo" : "Přeskočit");
        Gfx.roundRect(c, tutorialSkip.left, tutorialSkip.top, tutorialSkip.right, tutorialSkip.bottom,
                dp * 12, Gfx.fill(0xFF3A2F8A));
        Paint tbt = Gfx.text(Gfx.TEXT, dp * 12, Gfx.BOLD, Paint.Align.CENTER);
        Gfx.fit(tbt, skipLabel, tipSkip - dp * 10, dp * 12);
        c.drawText(skipLabel, tutorialSkip.centerX(), Gfx.centerBaseline(tbt, tutorialSkip.centerY()), tbt);
    }

    // ----- events and sounds -----------------------------------------------

    private void playEvents() {
        // Most frames produce no events; this skips the loop for them.
        if (arena.events.isEmpty()) {
            return;
        }
        // Events from every arena step of this frame are handled in order, and the list is cleared
        // at the end so none is handled twice.
        for (String e : arena.events) {
            String sound = soundFor(e);
            // Only side 1's placements drive the tutorial. Step 2 is checked before step 0 and
            // needs its tip to have been visible for over 0.5 s, so a placement made as the tip
            // appears does not count. Because tutorialAdvance only matches its own step, one event
            // advances at most one step.
            if (e.equals("place:1")) {
                if (tutorialStep == 2 && app.clock - tutorialStepAt > 0.5) tutorialAdvance(2);
                tutorialAdvance(0);
            }
            // Vibration is decided before the sound lookup, so events without a sound still
            // vibrate.
            if (e.startsWith("place:")) {
                // In a duel every placement vibrates; against the computer only the player's.
                if (duo || e.equals("place:1")) {
                    app.vibrate(18);
                }
            } else if (e.equals("selfdestruct") || e.equals("booster-blast")) {
                app.vibrate(70);
            } else if (e.equals("blast") || e.equals("mine-hit") || e.equals("mortar-impact")) {
                app.vibrate(25);
            }
            if (sound == null) {
                continue;
            }
            Double last = lastSound.get(sound);
            // The same sound is not replayed within 0.07 s of arena time for shots or 0.05 s for
            // others, so a shot at elapsed 10.00 blocks the next one until 10.07. If elapsed is
            // below the stored time, the gap check is skipped and the sound plays.
            double min = sound.startsWith("shot") ? 0.07 : 0.05;
            if (last != null && arena.elapsed - last < min && arena.elapsed >= last) {
                continue;
            }
            lastSound.put(sound, arena.elapsed);
            app.sound(sound);
        }
        arena.events.clear();
    }

    /**
     * Maps an arena event name to a sound name. Every 'place:' event shares one sound, several
     * blast kinds share 'explode', and unknown events return null, meaning silence.
     */
    private static String soundFor(String event) {
        if (event.startsWith("place:")) return "place";
        switch (event) {
            case "shot": return "shot";
            case "shot-heavy": case "rocket": return "shot_heavy";
            case "blast": case "mine-hit": case "booster-blast": case "mortar-impact":
            case "selfdestruct": return "explode";
            case "fighter-break": return "break";
            case "air-hit": case "raider-hit": return "hit";
            case "sling-hit": return "pop";
            case "switch": return "switch";
            case "pit": return "pit";
            default: return null;
        }
    }

    /**
     * Only a live match can pause. Gestures are dropped, including an aimed fighter, so input
     * starts afresh after resuming.
     */
    void pause() {
        if (phase != Phase.PLAYING) return;
        phase = Phase.PAUSED;
        clearGestures();
    }

    /**
     * Only the paused phase returns to play, so the result panel can never be resumed.
     */
    private void resume() {
        if (phase == Phase.PAUSED) phase = Phase.PLAYING;
    }

    /**
     * Handles the back key in layers. During play it first cancels aiming, then clears the last
     * active side's selection, then pauses; when paused it resumes; on the result panel it leaves
     * the match. It always reports the key as handled.
     */
    boolean back() {
        if (phase == Phase.PLAYING) {
            if (aimedFighter != null) {
                aimedFighter = null;
                setStatus(L.t("Mířen\u00ED zru\u0161eno."), false, 2.0);
            } else if (selected[lastSide] != null) {
                selected[lastSide] = null;
            } else {
                pause();
            }
        } else if (phase == Phase.PAUSED) {
            resume();
        } else {
            app.leaveMatch();
        }
        return true;
    }

    /**
     * Drops all board drags, tray gestures and fighter aiming at once; card selections stay.
     */
    private void clearGestures() {
        drags.clear();
        cardGestures.clear();
        aimedFighter = null;
    }

    /**
     * Entry point for touch events with the pointer's id. Outside play, touches go only to the
     * overlay buttons, and any action other than down, up or move cancels them. During play a
     * press on the tutorial skip button is checked first; then the action goes to down, move or
     * up, and any other action drops that pointer's gestures without applying them.
     */
    void touch(int action, int pointer, float x, float y) {
        if (phase != Phase.PLAYING) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: overlayUi.down(pointer, x, y); break;
                case MotionEvent.ACTION_UP: overlayUi.up(pointer, x, y); break;
                case MotionEvent.ACTION_MOVE: overlayUi.move(pointer, x, y); break;
                default: overlayUi.cancel(); break;
            }
            return;
        }
        lastX = x;
        lastY = y;
        if (action == MotionEvent.ACTION_DOWN && tutorialStep >= 0 && tutorialSkip.contains(x, y)) {
            app.sound("click");
            tutorialEnd();
            return;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: down(pointer, x, y); break;
            case MotionEvent.ACTION_MOVE: move(pointer, x, y); break;
            case MotionEvent.ACTION_UP: up(pointer, x, y); break;
            default:
                drags.remove(pointer);
                cardGestures.remove(pointer);
                break;
        }
    }

    /**
     * Finds the tray under a screen point. Areas are tested without flipping, which works because
     * a half-turn about the center maps a tray's rectangle onto itself.
     */
    private Tray trayAt(float x, float y) {
        for (int s = 1; s <= 2; s++) {
            if (trays[s] != null && trays[s].area.contains(x, y)) {
                return trays[s];
            }
        }
        return null;
    }

    /**
     * Tests an arena-coordinate point against the fixed bounds used here, x in [0, 816) and y in
     * [0, 600), with the upper bounds excluded.
     */
    private boolean onBoard(double[] p) {
        return p[0] >= 0 && p[0] < Rules.WIDTH && p[1] >= 0 && p[1] < Rules.HEIGHT;
    }

    /**
     * True if the side already owns a board drag or a tray gesture; new input for that side is
     * then ignored. This limits each side to one gesture while both duel players can still act
     * together.
     */
    private boolean sideBusy(int side) {
        for (Drag d : drags.values()) {
            if (d.side == side) return true;
        }
        for (CardGesture g : cardGestures.values()) {
            if (g.side == side) return true;
        }
        return false;
    }

    // ----- input -----------------------------------------------------------

    private void down(int pointer, float x, float y) {
        // The pause button takes priority over trays and the board.
        if (pauseButton.contains(x, y)) {
            pause();
            return;
        }
        Tray tray = trayAt(x, y);
        if (tray != null) {
            // Slots are stored in layout coordinates, so the press is mirrored first for a flipped
            // tray.
            float[] local = trayLocal(tray, x, y);
            List<String> hand = arena.hand(tray.side);
            // A pressed slot starts a card gesture unless this side already has a
            // gesture in progress; elsewhere in the tray the press scrolls it.
            for (int i = 0; i < tray.slots.size() && i < hand.size(); i++) {
                // A press on a slot opens a CardGesture with mode null. moveCard later decides
                // between scrolling and carrying, and up() treats the gesture as a tap if it never
                // left the dead zone.
                if (slotOnScreen(tray, i).contains(local[0], local[1])) {
                    if (sideBusy(tray.side)) return;
                    CardGesture g = new CardGesture();
                    g.side = tray.side;
                    g.id = hand.get(i);
                    g.downX = x;
                    g.downY = y;
                    g.scrollStart = tray.scroll;
                    cardGestures.put(pointer, g);
                    return;
                }
            }
            // Elsewhere in a scrollable tray the press becomes a scroll-only gesture, whose empty
            // id stops it from turning into a selection or placement. In a tray that fits, such a
            // press does nothing.
            if (tray.maxScroll > 0) {
                CardGesture g = new CardGesture();
                g.side = tray.side;
                g.id = "";
                g.downX = x;
                g.downY = y;
                g.mode = "scroll";
                g.scrollStart = tray.scroll;
                cardGestures.put(pointer, g);
            }
            return;
        }
        // The fighter lookup first uses the view's on-screen hit test, then falls back to the
        // arena's aimable fighter at the point if the point is on the board.
        double[] p = view.toArena(x, y);
        Arena.Fighter tapped = view.fighterAt(x, y, arena);
        if (tapped == null && onBoard(p)) {
            tapped = arena.aimableFighterAt(p[0], p[1]);
        }
        // Empty space outside the board belongs to neither side.
        if (!onBoard(p) && tapped == null) {
            return;
        }
        // While a fighter is being aimed, every board press belongs to it, whichever fighter or
        // side was tapped.
        Arena.Fighter aiming = aimedFighter;
        Arena.Fighter fighter = aiming != null ? aiming : tapped;
        int side = fighter != null ? fighter.side : sideAt(p[0], p[1]);
        // A side with a gesture already in progress cannot start another one.
        if (sideBusy(side)) return;
        // A press with no fighter, no selected card and no switch of that side at the spot can do
        // nothing, so it only shows a hint.
        String sel = selected[side];
        if (fighter == null && sel == null && arena.switchAt(side, p[0], p[1]) == null) {
            setStatus((duo ? L.t(side == 1 ? "Modří · " : "Oranžoví · ") : "")
                    + L.t("Nejdřív vyber kartu nebo ji přetáhni na hřiště."), false, 2.5);
            return;
        }
        // The drag keeps the arena point of the press; the card placed is the one selected at
        // press time.
        Drag d = new Drag();
        d.x = p[0];
        d.y = p[1];
        d.side = side;
        d.id = sel;
        d.downX = x;
        d.downY = y;
        if (fighter != null) {
            d.fighter = fighter;
            // reaiming marks a press made while the fighter was already in aim mode. If that press
            // is away from the fighter, the direction toward it is set at once so the preview
            // jumps to the tap.
            d.reaiming = aiming != null;
            if (aiming != null && aiming != tapped) {
                d.angle = fighterAngle(fighter, p);
            }
        }
        drags.put(pointer, d);
    }

    private void move(int pointer, float x, float y) {
        // A tray gesture takes precedence; a pointer never has both kinds.
        CardGesture g = cardGestures.get(pointer);
        if (g != null) {
            moveCard(g, x, y);
            return;
        }
        Drag d = drags.get(pointer);
        if (d == null) return;
        double[] p = view.toArena(x, y);
        // Moving past 8 dp on screen marks the drag as moved for good; returning to the start does
        // not undo it.
        d.moved |= Math.hypot(x - d.downX, y - d.downY) > dp * 8;
        if (d.moved) {
            // The arena-space drag vector is tracked only after that threshold, so small jitter
            // never becomes a direction for the card.
            d.dx = p[0] - d.x;
            d.dy = p[1] - d.y;
        }
        // A fighter's direction follows the finger when re-aiming or once the drag has moved.
        if (d.fighter != null && (d.reaiming || d.moved)) {
            d.angle = fighterAngle(d.fighter, p);
        }
    }

    /**
     * Updates a tray gesture as the finger moves. It decides once whether the gesture scrolls the
     * tray or carries the card, and while a carried card is over the board it keeps a preview aim
     * for it.
     */
    private void moveCard(CardGesture g, float x, float y) {
        Tray tray = trays[g.side];
        float dx = x - g.downX, dy = y - g.downY;
        // For the flipped tray the deltas are inverted, so movement toward the board has the same
        // sign for both players.
        if (tray.flipped) {
            dx = -dx;
            dy = -dy;
        }
        // An undecided gesture stays undecided within an 8 dp dead zone, so a small wobble still
        // counts as a tap.
        if (g.mode == null && Math.hypot(dx, dy) <= dp * 8) return;
        // The arena point is taken 34 dp beyond the finger toward the board, so the placement spot
        // is not hidden under the finger. That is above the finger, except for the flipped
        // horizontal tray, where it is below.
        double[] p = view.toArena(x, y - dp * 34 * (tray.flipped && !tray.vertical ? -1 : 1));
        // Counts as over the board only when the point is in bounds and the finger is not on a
        // tray.
        boolean overBoard = onBoard(p) && trayAt(x, y) == null;
        float along = tray.vertical ? dy : dx, across = tray.vertical ? dx : dy;
        if (g.mode == null) {
            // The mode is fixed on the first decisive move: scroll when the tray can scroll and
            // the motion runs mostly along its axis, otherwise place.
            g.mode = tray.maxScroll > 0 && Math.abs(along) > Math.abs(across) ? "scroll" : "place";
        }
        // beyond means the finger is heading out of the tray. For a vertical tray that is being
        // over the board or 30 dp sideways. For a horizontal tray it is being over the board or
        // moving toward it by more than 16 dp and more than 1.2 times the sideways motion, so 10
        // dp across and 20 dp up qualifies.
        boolean beyond = tray.vertical ? (overBoard || Math.abs(dx) > dp * 30)
                : (overBoard || (-dy > Math.abs(dx) * 1.2f && -dy > dp * 16));
        // A card gesture that began as a scroll turns into a placement once it goes beyond and
        // leaves the tray, and the tray is put back at the scroll it had when pressed.
        if ("scroll".equals(g.mode) && !g.id.isEmpty() && beyond && !tray.area.contains(x, y)) {
            g.mode = "place";
            tray.scroll = g.scrollStart;
        }
        if ("scroll".equals(g.mode)) {
            // Scrolling follows the finger from the scroll at press time, clamped to 0..maxScroll;
            // dragging 30 dp down in a vertical tray from scroll 10 gives scroll 0.
            tray.scroll = Math.max(0, Math.min(tray.maxScroll, g.scrollStart - along));
            return;
        }
        // Carrying a card cancels that side's fighter aim.
        if (aimedFighter != null && aimedFighter.side == g.side) {
            aimedFighter = null;
        }
        // The preview exists only while the card is over the board; up() places the card only when
        // it does.
        if (overBoard) {
            BoardView.Aim a = new BoardView.Aim();
            a.side = g.side;
            a.id = g.id;
            a.x = p[0];
            a.y = p[1];
            a.fromCard = true;
            g.preview = a;
        } else {
            g.preview = null;
        }
    }

    private void up(int pointer, float x, float y) {
        CardGesture g = cardGestures.remove(pointer);
        if (g != null) {
            // A gesture that never left the dead zone is a tap, and choose() selects or deselects
            // the card. A carried card is placed at its preview point with no drag vector, or
            // simply returns when released off the board.
            if (g.mode == null) {
                if (!g.id.isEmpty()) choose(g.side, g.id);
            } else if ("place".equals(g.mode) && g.preview != null) {
                applyCard(g.side, g.id, g.preview.x, g.preview.y, 0, 0);
            }
            return;
        }
        Drag d = drags.remove(pointer);
        if (d == null) return;
        double[] p = view.toArena(x, y);
        if (d.fighter != null) {
            finishFighterAim(d, x, y, p);
            return;
        }
        // An unmoved tap first tries to rotate a switch of that side; if one turns, no card is
        // played.
        if (!d.moved && rotateAt(d.side, d.x, d.y)) {
            return;
        }
        // The card is played only if it is still the side's selection, which frame() or another
        // action may have cleared since the press; the drag vector counts only if the drag moved.
        if (d.id != null && d.id.equals(selected[d.side])) {
            applyCard(d.side, d.id, d.x, d.y, d.moved ? d.dx : 0, d.moved ? d.dy : 0);
        }
    }

    /**
     * Which side a tap on the board belongs to. In a duel where both sides hold a
     * type-0 card the owner of the spot decides; otherwise the last active side
     * wins unless only the other side has a card selected or a switch there.
     */
    private int sideAt(double x, double y) {
        // In a solo match every board tap belongs to the player.
        if (!duo) {
            return 1;
        }
        Rules.Card a = selected[1] == null ? null : Rules.card(selected[1]);
        Rules.Card b = selected[2] == null ? null : Rules.card(selected[2]);
        // When both sides hold a type-0 card, arena.ownerAt decides if it reports an owner for the
        // spot; 0 falls through to the rules below.
        if (a != null && b != null && a.type == Rules.ATTACK && b.type == Rules.ATTACK) {
            int turret = arena.ownerAt(x, y);
            if (turret != 0) {
                return turret;
            }
        }
        // 3 − lastSide is the other side. With lastSide 1, nothing selected for side 1 and a card
        // held by side 2, the result is 2. With neither holding a card, a switch of side 2 alone
        // at the spot gives 2, otherwise 1.
        int side = 3 - lastSide;
        if (selected[lastSide] != null) {
            return lastSide;
        }
        if (selected[side] != null) {
            return side;
        }
        if (arena.switchAt(side, x, y) != null && arena.switchAt(lastSide, x, y) == null) {
            return side;
        }
        return lastSide;
    }

    /**
     * Direction from the fighter to the point in radians, via atan2 in arena coordinates. It is
     * NaN when the point is off the board or within 1 unit of the fighter, and finishFighterAim
     * passes that value to turnFighter unchanged.
     */
    private double fighterAngle(Arena.Fighter f, double[] p) {
        double dx = p[0] - f.x, dy = p[1] - f.y;
        return onBoard(p) && Math.hypot(dx, dy) >= 1 ? Math.atan2(dy, dx) : Double.NaN;
    }

    /**
     * Settles a released fighter drag into one of three outcomes: entering aim mode, cancelling
     * it, or turning the fighter.
     */
    private void finishFighterAim(Drag d, float sx, float sy, double[] p) {
        Arena.Fighter f = d.fighter;
        // Nothing happens if the fighter can no longer be aimed, or if this was a re-aim press
        // whose aim mode has ended in the meantime.
        if (!arena.canAimFighter(f) || (d.reaiming && aimedFighter != f)) {
            return;
        }
        Arena.Fighter under = view.fighterAt(sx, sy, arena);
        if (under == null && onBoard(p)) {
            under = arena.aimableFighterAt(p[0], p[1]);
        }
        // A plain tap on a fighter enters aim mode at its current angle and clears that side's
        // card selection; the next press sets the direction.
        if (!d.reaiming && !d.moved) {
            aimedFighter = f;
            aimedAngle = f.angle;
            lastSide = f.side;
            selected[f.side] = null;
            setStatus(L.t(Rules.card(f.id).name) + L.t(" · Klepni do směru střelby."), false, 3.0);
            return;
        }
        // Tapping the aimed fighter itself again cancels aiming.
        if (d.reaiming && !d.moved && under == f) {
            aimedFighter = null;
            setStatus(L.t("Mířen\u00ED zru\u0161eno."), false, 2.0);
            return;
        }
        // Anything else, such as a drag from the fighter or a tap elsewhere while aiming, turns it
        // toward the release point. Only a successful turn clears aim mode and completes tutorial
        // step 1.
        if (arena.turnFighter(f, fighterAngle(f, p))) {
            if (aimedFighter == f) {
                aimedFighter = null;
            }
            setStatus(L.t(Rules.card(f.id).name) + L.t(" · Směr střelby nastaven."), false, 2.0);
            tutorialAdvance(1);
        }
    }

    /**
     * Asks the arena to rotate a switch of this side at the point and shows a hint only when one
     * turned.
     */
    private boolean rotateAt(int side, double x, double y) {
        if (!arena.rotateSwitch(side, x, y)) {
            return false;
        }
        setStatus(L.t("Výhybka oto\u010Dena o 90°."), false, 2.0);
        return true;
    }

    // ----- the band ---------------------------------------------------------

    private void choose(int side, String id) {
        // Ignores cards no longer in the hand, which can happen when the hand changed before the
        // tap.
        if (!arena.hand(side).contains(id)) {
            return;
        }
        // Selecting a card cancels that side's fighter aim.
        if (aimedFighter != null && aimedFighter.side == side) {
            aimedFighter = null;
        }
        // Tapping the selected card deselects it only when that side was the last active one;
        // otherwise the tap reselects it and makes the side active again.
        if (id.equals(selected[side]) && lastSide == side) {
            selected[side] = null;
            setStatus(L.t("Vyber kartu."), false, 1.5);
            return;
        }
        // Selecting needs the full cost already, with a 1e-6 tolerance, so 2.9999995 elixir buys a
        // 3-cost card. If elixir is short, the old selection stays and an error hint shows.
        if (arena.players[side].elixir + 1e-6 < arena.cardCost(side, id)) {
            setStatus(L.t("Na kartu ") + L.t(Rules.card(id).name)
                    + L.t(" se ješt\u011b dopl\u0148uje elix\u00EDr."), true, 2.5);
        } else {
            selected[side] = id;
            lastSide = side;
            String pfx = duo ? L.t(side == 1 ? "Modří · " : "Oranžoví · ") : "";
            setStatus(pfx + L.t(Rules.card(id).name) + " · " + Rules.describeCard(id, arena.cardLevel(side, id)), false, 6.0);
        }
    }

    /**
     * Plays a card through arena.tryPlay, which returns an error message, or an empty string on
     * success. On failure only the error hint shows and the selection stays. On success the side's
     * aim and selection clear and its tray is laid out again.
     */
    private void applyCard(int side, String id, double x, double y, double dx, double dy) {
        String err = arena.tryPlay(side, id, x, y, dx, dy);
        if (!err.isEmpty()) {
            setStatus(err, true, 2.5);
            return;
        }
        if (aimedFighter != null && aimedFighter.side == side) {
            aimedFighter = null;
        }
        selected[side] = null;
        lastSide = side;
        String msg = L.t(Rules.card(id).name) + (Rules.card(id).type == Rules.ATTACK ? L.t(" stř\u00EDl\u00ED") : "")
                + " · " + L.t(side == 1 ? "mod\u0159\u00ED" : "oran\u017Eov\u00ED");
        setStatus(msg, false, 1.6);
        // The spent slot is refilled by the next card, so the tray reflows.
        if (trays[side].vertical) {
            // The relayout keeps the tray's current orientation and flip and passes a copy of its
            // own area.
            layoutGrid(trays[side], new RectF(trays[side].area), trays[side].flipped);
        } else {
            layoutTray(trays[side], new RectF(trays[side].area), trays[side].flipped);
        }
    }

    // ----- nested types -----------------------------------------------------

    private static final class Tray {
        /**
         * Side whose hand the tray shows, fixed for the tray's life.
         */
        final int side;
        final RectF area = new RectF();
        /**
         * Slot rectangles in layout coordinates, before scroll and flip, one per hand card at the
         * time of layout.
         */
        final List<RectF> slots = new ArrayList<RectF>();
        final RectF next = new RectF(), elixir = new RectF();
        /**
         * Scroll offset along the tray's axis, kept within 0..maxScroll by moveCard.
         */
        float scroll, maxScroll;
        /**
         * flipped trays are drawn rotated half a turn; vertical trays use the two-column grid of
         * the landscape panels.
         */
        boolean flipped, vertical;

        Tray(int side) {
            this.side = side;
        }
    }

    /**
     * A board press in progress. For a card, x and y are the arena point pressed and dx, dy the
     * arena drag vector; for a fighter, angle is the direction so far, NaN for none. downX and
     * downY are screen coordinates for the movement threshold.
     */
    private static final class Drag {
        int side;
        String id;
        double x, y, dx, dy;
        float downX, downY;
        boolean moved;
        Arena.Fighter fighter;
        boolean reaiming;
        double angle = Double.NaN;
    }

    /**
     * A press that started in a tray. id is the card, or empty for a scroll-only press; mode stays
     * null until moveCard decides, and preview is set only while the card is held over the board.
     */
    private static final class CardGesture {
        int side;
        String id;
        float downX, downY, scrollStart;
        String mode; // "scroll" or "place"
        BoardView.Aim preview;
    }
}
