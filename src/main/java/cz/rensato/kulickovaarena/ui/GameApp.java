/*
 * Root object that the platform shell drives: it calls resize, frame, touch, back and suspend, and
 * all of them are synchronized on this instance, so drawing, input and locked() actions never
 * interleave. The constructor loads and parses the saved profile, and save() writes it back on a
 * best-effort basis. A small screen state machine moves from LAUNCH to MENU on a timer. show(),
 * startMatch() and leaveMatch() switch screens, and while a match runs, drawing and touches go to
 * the MatchScreen instead of the shared Widgets. On the launch and menu screens an AI-only Arena
 * runs at fixed 60 Hz ticks as a backdrop.
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Canvas;
import android.graphics.RectF;

import cz.rensato.kulickovaarena.engine.Arena;
import cz.rensato.kulickovaarena.engine.L;
import cz.rensato.kulickovaarena.engine.Profile;
import cz.rensato.kulickovaarena.engine.Rules;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * App root: owns the profile, the current screen, the running match and the decorative demo board.
 */
public final class GameApp {

    public static final String VERSION = "3.9";

    /**
     * LAUNCH is left automatically once launchTime passes 1.1 s. MATCH is the only state whose
     * drawing and input go to the match object rather than to menus and ui.
     */
    public enum Screen { LAUNCH, MENU, ARMORY, REWARDS, SETTINGS, RULES, DECK, MATCH }

    /** Profile persistence, implemented by the platform shell. */
    public interface Storage {
        String load();
        void save(String data);
    }

    final Art art;
    final Storage storage;
    final Profile profile;
    final Widgets ui = new Widgets();
    final MenuScreens menus;
    final BoardView demoView;

    /**
     * These fields are volatile because their setters are not synchronized. Readers such as
     * sound() copy the field into a local before the null check, so a concurrent change cannot
     * slip in between the check and the call.
     */
    volatile Audio audio;
    volatile Videos videos;
    /** Height in pixels reserved for the banner. */
    volatile float bannerHeight = 0f;

    /** Ad consent controls. */
    public interface AdControls {
        boolean formRequired();
        boolean personalized();
        void toggle();
    }

    volatile AdControls ads;
    /** Whether the banner shows now (main menu only). */
    public boolean showsBanner() { return screen == Screen.MENU; }


    public interface Audio {
        void play(String key);
        void music(boolean on);
        void vibrate(int ms);
    }

    /** Rewarded video bridge. */
    public interface Videos {
        boolean ready();
        /** Plays one video and then runs the callback. */
        void show(Runnable afterWatched);
    }

    /**
     * Volatile because showsBanner() reads it without holding the lock.
     */
    volatile Screen screen = Screen.LAUNCH;
    /**
     * The screen that opened RULES, which back() returns to.
     */
    Screen returnFromRules = Screen.MENU;
    MatchScreen match;
    /**
     * resize() clamps these: width and height are at least 1 and dp is at least 0.5.
     */
    float width = 1, height = 1, dp = 1, insetTop, insetBottom;
    /**
     * Running sum of the clamped frame steps, not wall time.
     */
    double clock;
    private double launchTime;

    Arena demo;
    private double demoAge;
    private double demoTicks;
    private final Random demoRandom = new Random();

    public GameApp(Art.Source assets, Storage storage) {
        this.art = new Art(assets);
        this.storage = storage;
        String saved = null;
        // A RuntimeException from load is handled as if nothing had been saved, and Profile.parse
        // then receives null.
        try { saved = storage.load(); } catch (RuntimeException e) { saved = null; }
        this.profile = Profile.parse(saved);
        art.iconSet = profile.iconSet;
        L.use(profile.language);
        // Cleared on every start, whatever value the stored profile held.
        profile.testCards = false;
        this.menus = new MenuScreens(this);
        this.demoView = new BoardView(art);
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
        // Every tapped UI surface clicks.
        Widgets.onTap = () -> sound("click");
        // The stored music preference takes effect as soon as an audio backend arrives.
        if (audio != null) audio.music(profile.music);
    }

    public void setVideos(Videos videos) { this.videos = videos; }

    /** Runs the action under the app's lock. */
    public synchronized void locked(Runnable action) { action.run(); }

    /** Today as YYYY-MM-DD. */
    static String today() {
        // The date comes from the system default time zone, and ISO formatting gives the
        // YYYY-MM-DD form.
        return LocalDate.now().toString();
    }

    void sound(String key) { Audio a = audio; if (a != null && profile.sound) a.play(key); }
    void vibrate(int ms) { Audio a = audio; if (a != null && profile.haptics) a.vibrate(ms); }
    /**
     * The flag goes into the profile even when audio is null, so a later setAudio applies it. It
     * is only written to storage on the next save().
     */
    void setMusic(boolean on) { profile.music = on; Audio a = audio; if (a != null) a.music(on); }

    /** Banner height in pixels; negative values count as 0. */
    public void setBannerHeight(float px) {
        bannerHeight = Math.max(0, px);
    }

    public void setAdControls(AdControls controls) { ads = controls; }

    /** Persists the profile immediately; failures are ignored. */
    void save() {
        // If saving fails, the change stays only in memory until a later save succeeds.
        try { storage.save(profile.serialize()); } catch (RuntimeException e) { /* best-effort */ }
    }

    public synchronized void resize(int w, int h, float density, int top, int bottom) {
        // Zero or negative sizes become 1 so layout never divides by zero. For example, a density
        // of 0.3 is raised to 0.5.
        width = Math.max(1, w); height = Math.max(1, h); dp = Math.max(0.5f, density);
        insetTop = top; insetBottom = bottom;
        ui.slop = 8f * dp;
        // A running match recomputes its layout against the new size.
        if (match != null) match.layout();
    }

    /**
     * Action codes for touch(). Any other value, including CANCEL, makes the menus cancel the
     * current gesture.
     */
    public static final int DOWN = 0, UP = 1, MOVE = 2, CANCEL = 3;

    public synchronized void frame(Canvas canvas, double dt) {
        // dt is clamped to the range 0 to 0.1 s, so a 0.5 s stall advances only 0.1 s and a
        // negative dt advances nothing.
        double step = Math.max(0, Math.min(0.1, dt));
        clock += step;
        // The finally block makes endFrame run even when drawing throws.
        Gfx.beginFrame();
        try {
            drawFrame(canvas, step);
        } finally {
            Gfx.endFrame();
        }
    }

    private void drawFrame(Canvas canvas, double step) {
        ui.update(step);
        ui.beginFrame();
        if (screen == Screen.LAUNCH) {
            launchTime += step;
            // The launch progress below reaches 1 at 1.0 s and is held there until the switch at
            // 1.1 s.
            if (launchTime > 1.1) screen = Screen.MENU;
        }
        // The demo advances only while it is visible and stays frozen during other screens.
        if (screen == Screen.MENU || screen == Screen.LAUNCH) stepDemo(step);
        switch (screen) {
            case LAUNCH:
                menus.drawLaunch(canvas, (float) Math.min(1, launchTime / 1.0));
                break;
            case MATCH:
                // match is never null here: startMatch assigns it before switching the screen, and
                // leaveMatch clears it only while moving to MENU.
                match.frame(canvas, step);
                break;
            default:
                menus.draw(canvas, screen);
        }
    }

    public synchronized void touch(int action, int pointer, float x, float y) {
        // During a match every touch belongs to the match, and the shared widgets see none of it.
        if (screen == Screen.MATCH && match != null) {
            match.touch(action, pointer, x, y);
            return;
        }
        switch (action) {
            case DOWN: ui.down(pointer, x, y); break;
            case UP: ui.up(pointer, x, y); break;
            case MOVE: ui.move(pointer, x, y); break;
            default: ui.cancel();
        }
    }

    /** Hardware back; returns false when the system should handle it. */
    public synchronized boolean back() {
        switch (screen) {
            case LAUNCH: case MENU: return false;
            case MATCH: return match.back();
            case RULES: show(returnFromRules); return true;
            case DECK: show(Screen.ARMORY); return true;
            default: show(Screen.MENU); return true;
        }
    }

    /**
     * The process is about to freeze: a live battle is paused and the profile reaches storage
     * immediately.
     */
    public synchronized void suspend() {
        // A match object kept while another screen shows is not paused, and the profile is saved
        // either way.
        if (match != null && screen == Screen.MATCH) match.pause();
        save();
    }

    void show(Screen next) {
        // The origin is recorded only when entering RULES from a different screen, so showing
        // RULES again cannot make it return to itself.
        if (next == Screen.RULES && screen != Screen.RULES) returnFromRules = screen;
        screen = next;
        // Clearing the scroll and any half-finished gesture keeps the new screen from inheriting a
        // press from the old one.
        ui.resetScroll();
        ui.cancel();
        menus.onShow(next);
    }

    void startMatch() {
        // Layout runs before the screen switch, so the first match frame has valid geometry.
        // ui.cancel drops the press that started the match.
        match = new MatchScreen(this);
        match.layout();
        screen = Screen.MATCH;
        ui.cancel();
    }

    void leaveMatch() {
        match = null;
        show(Screen.MENU);
    }

    // ---- demo board (decorative backdrop for the menu and launch screens) ----

    private void stepDemo(double step) {
        demoAge += step;
        // A fresh board is built when none exists yet, when the last one finished, or after 50 s
        // of demo time.
        if (demo == null || demo.finished || demoAge > 50) {
            List<String> playerDeck = new ArrayList<>(Arrays.asList(
                    "roll", "heavy", "swarm", "spiral", "spring", "wall"));
            // The map is chosen at random from Rules.MAP_IDS. The first player gets the fixed list
            // above and the second gets the profile's CPU deck.
            demo = new Arena(Rules.MAP_IDS.get(demoRandom.nextInt(Rules.MAP_IDS.size())),
                    Arrays.asList(playerDeck, profile.cpuDeck()), profile.levels(), true,
                    new Random(), false, false);
            demo.decorateLobby();
            demoAge = 0;
        }
        // fixed 60 Hz simulation ticks; the fraction of a tick left over carries to the next frame
        demoTicks += step * 60.0;
        long ticks = (long) demoTicks;
        demoTicks -= ticks;
        for (int i = 0; i < ticks; i++) {
            // At 60 ticks per second, a 1.2% chance per tick gives about 0.7 play attempts per
            // second for player 1.
            if (demoRandom.nextDouble() < 0.012) {
                List<String> hand = demo.hand(1);
                String card = hand.get(demoRandom.nextInt(hand.size()));
                int tile = demoRandom.nextInt(Rules.TILES);
                // The tile index is turned into board coordinates by Rules, and each velocity
                // component is Gaussian with a standard deviation of 40.
                demo.tryPlay(1, card, Rules.tileX(tile), Rules.tileY(tile),
                        demoRandom.nextGaussian() * 40, demoRandom.nextGaussian() * 40);
            }
            demo.step(1.0 / 60);
        }
    }

    void drawDemo(Canvas canvas, RectF area) {
        // A step of 0 only builds the board when needed, because it yields zero ticks.
        if (demo == null) stepDemo(0);
        // The area counts as tall only when its height exceeds its width by more than 5%.
        boolean tall = area.height() > area.width() * 1.05f;
        demoView.layout(area, tall, dp);
        demoView.draw(canvas, demo, null, demo.elapsed);
    }

}
