/*
 * Plays matches through MainActivity's real View. screen maps arena points to pixels through the
 * match's BoardView. spot picks a tile where a card is accepted, or refused with a given text.
 * carry and dragCard turn that tile into a finger drag from the card's tray icon. The tests cover
 * the solo tutorial, turning a fighter and a switch, rotating the device, repeating the tutorial,
 * and two players dragging at once.
 */
package cz.rensato.kulickovaarena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.view.MotionEvent;

import cz.rensato.kulickovaarena.Play;
import cz.rensato.kulickovaarena.R;
import cz.rensato.kulickovaarena.engine.Arena;
import cz.rensato.kulickovaarena.engine.L;
import cz.rensato.kulickovaarena.engine.Rules;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A match played through MainActivity's View: solo with its tutorial, and duo on one device. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /**
     * These texts are matched against what is drawn after L.t, so they must equal the game's
     * source texts exactly.
     */
    static final String FIRST_TIP = "Výuka 1/4 · Přetáhni kartu z dolního pásu na modrá políčka. Zelený rámeček znamená, že ji tam můžeš postavit.";
    static final String COLOUR = "Všechna pole pod kartou musí mít tvoji barvu.";
    static final String SECOND_TIP = "Výuka 2/4 · Klepni na postavenou zbraň a potom tam, kam má střílet. Věž se otočí a kuličky poletí tím směrem.";

    /** Screen point of an arena point on the running match's board. */
    static PointF screen(Play play, double x, double y) throws Exception {
        // The board is read from MatchScreen's private field "view" by reflection, so the test
        // depends on that field's name and type.
        Field field = MatchScreen.class.getDeclaredField("view");
        field.setAccessible(true);
        BoardView board = (BoardView) field.get(play.app.match);
        return new PointF(board.sx(x, y), board.sy(x, y));
    }

    /** The tile nearest the arena's centre where the side may play the card, or else where the rules refuse it. */
    static double[] spot(Arena arena, int side, String id, String refusal) {
        double[] best = null;
        // Every tile is tried, and the accepted one nearest the point 408, 300 is kept. The result
        // is null if no tile fits.
        for (int tile = 0; tile < Rules.TILES; tile++) {
            // 5 units off the tile's centre, so no rounding moves a footprint onto the next tile
            double x = Rules.tileX(tile) + 5, y = Rules.tileY(tile) + 5;
            String error = arena.target(side, x, y, id, 0, 0).error;
            // A null refusal asks for a tile where the card is accepted. Otherwise the tile must
            // fail with exactly that refusal's translation.
            boolean fits = refusal == null ? error == null : L.t(refusal).equals(error);
            if (fits && (best == null || Rules.hypot(x - 408, y - 300) < Rules.hypot(best[0] - 408, best[1] - 300)))
                best = new double[] {x, y};
        }
        return best;
    }

    /** The finger's end point that carries a tray card over the arena point: 34 dp short of it. */
    static PointF carry(Play play, int side, double[] at) throws Exception {
        PointF to = screen(play, at[0], at[1]);
        // The drag ends 34 dp below the target for side 1 and 34 dp above it for side 2. At dp 2
        // that is 68 px.
        to.y += (side == 1 ? 34 : -34) * play.app.dp;
        return to;
    }

    static Play dragCard(Play play, int side, String id, double[] at) throws Exception {
        // The drag starts where the card's icon for that side was drawn in the last frame.
        PointF from = play.drawn(play.app.art.icon(id, side));
        PointF to = carry(play, side, at);
        return play.drag(from.x, from.y, to.x, to.y);
    }

    @Test
    public void aSoloMatchPlaysToItsResult() throws Exception {
        Play play = new Play().frames(1.3).tap("▶  HRÁT ZÁPAS");
        Arena arena = play.app.match.arena;
        assertTrue(play.shows(FIRST_TIP));
        dragCard(play, 1, "roll", spot(arena, 1, "roll", null));
        assertEquals(1, arena.fighters.size());
        assertTrue(shadowOf(play.sounds()).wasResourcePlayed(R.raw.sound_place));
        // The card's cost left the starting 5 elixir, with half a unit of slack for refill during
        // the drag's frames.
        assertTrue(arena.players[1].elixir < 5 - Rules.elixirCost("roll", 1) + 0.5);
        assertTrue(play.shows(SECOND_TIP));
        play.tap("Přeskočit");
        assertFalse(play.shows(SECOND_TIP));
        assertTrue(play.app.profile.tutorialDone);

        // swarm is dropped on a tile that the rules refuse for its colour, so the refusal is drawn
        // and no fighter is added.
        dragCard(play, 1, "swarm", spot(arena, 1, "swarm", COLOUR));
        assertTrue(play.shows(COLOUR));
        assertEquals(1, arena.fighters.size());

        Arena.Fighter roll = arena.fighters.iterator().next();
        PointF at = screen(play, roll.x, roll.y);
        // Tapping the fighter selects it, and tapping a point 100 units to its right aims it. An
        // angle of 0 within 0.05 means it now faces +x.
        play.tap(at.x, at.y);
        double[] aim = {roll.x + 100, roll.y};
        PointF target = screen(play, aim[0], aim[1]);
        play.tap(target.x, target.y);
        assertEquals(0, roll.angle, 0.05);

        AdsTest.toResult(play);
        assertTrue(play.shows("Další zápas"));
        assertEquals(1, play.app.profile.matches);
        assertTrue(play.app.profile.tokens > 150);
        play.tap("Další zápas");
        // "Další zápas" starts a fresh Arena, which gets its own result before the tap to the main
        // menu.
        assertNotSame(arena, play.app.match.arena);
        AdsTest.toResult(play).tap("Hlavní menu");
        assertEquals(GameApp.Screen.MENU, play.app.screen);
    }

    @Test
    public void theHandStillShowsAfterTurningToLandscapeAndBack() {
        Play play = new Play().frames(1.3).tap("▶  HRÁT ZÁPAS").tap("Přeskočit");
        PointF at = play.drawn(play.app.art.icon(play.app.match.arena.hand(1).get(0), 1));
        // The pixel under the first hand card is sampled before and after a turn to landscape and
        // back. The same colour means the tray is drawn in the same place again.
        int card = play.frame.getPixel((int) at.x, (int) at.y);
        RuntimeEnvironment.setQualifiers("+land");
        play.controller.configurationChange();
        play.frames(0.1);
        RuntimeEnvironment.setQualifiers("+port");
        play.controller.configurationChange();
        play.frames(0.1);
        assertEquals(card, play.frame.getPixel((int) at.x, (int) at.y));
    }

    @Test
    public void theRulesScreenArmsTheTutorialAgain() {
        Play play = new Play().frames(1.3);
        // tutorialDone is set directly, so the rules screen's button must clear it and the next
        // match shows the first tip.
        play.app.profile.tutorialDone = true;
        play.tap("Pravidla").scrollTo("Zopakovat výuku").tap("Zopakovat výuku");
        assertFalse(play.app.profile.tutorialDone);
        play.back().tap("▶  HRÁT ZÁPAS");
        assertTrue(play.shows(FIRST_TIP));
    }

    @Test
    public void twoPlayersPlaceAtOnceFromTheirOwnTrays() throws Exception {
        // "Dva hráči" in settings switches to two players on one device, so the match has no CPU
        // side and both trays take touches.
        Play play = new Play().frames(1.3).tap("Nastavení").tap("Dva hráči").back().tap("▶  HRÁT ZÁPAS");
        Arena arena = play.app.match.arena;
        assertFalse(arena.cpu);
        PointF blue = play.drawn(play.app.art.icon("roll", 1)), orange = play.drawn(play.app.art.icon("roll", 2));
        PointF blueTo = carry(play, 1, spot(arena, 1, "roll", null)), orangeTo = carry(play, 2, spot(arena, 2, "roll", null));
        play.touch(MotionEvent.ACTION_DOWN, blue.x, blue.y);
        // The pointer index 1 is shifted into the action, so it adds a second finger. Play.touch
        // gives it id 1, and both fingers then move in ten steps together.
        play.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), blue.x, blue.y, orange.x, orange.y);
        for (int i = 1; i <= 10; i++)
            play.touch(MotionEvent.ACTION_MOVE, blue.x + (blueTo.x - blue.x) * i / 10, blue.y + (blueTo.y - blue.y) * i / 10,
                    orange.x + (orangeTo.x - orange.x) * i / 10, orange.y + (orangeTo.y - orange.y) * i / 10);
        // The second finger lifts first with POINTER_UP, then ACTION_UP lifts the first, each
        // placing its own side's card.
        play.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), blueTo.x, blueTo.y, orangeTo.x, orangeTo.y);
        play.touch(MotionEvent.ACTION_UP, blueTo.x, blueTo.y);
        play.frames(0.1);
        assertEquals(2, arena.fighters.size());
        int sides = 0;
        // Each fighter sets the bit of its side, so 1 << 1 | 1 << 2 = 6 proves one fighter on each
        // side.
        for (Arena.Fighter fighter : arena.fighters) sides |= 1 << fighter.side;
        assertEquals(6, sides);
    }

    @Test
    public void aTapTurnsTheOwnSwitch() throws Exception {
        Play play = new Play().frames(1.3);
        // The switch is bought and put in the first deck slot before the match starts, so it is in
        // the opening hand.
        play.app.profile.tokens = 1000;
        play.app.profile.buyOrUpgrade("switch");
        play.app.profile.decks[0].set(0, "switch");
        play.tap("▶  HRÁT ZÁPAS").tap("Přeskočit");
        Arena arena = play.app.match.arena;
        dragCard(play, 1, "switch", spot(arena, 1, "switch", null));
        Arena.Device placed = arena.devices.get(arena.devices.size() - 1);
        assertEquals("switch", placed.id);
        double dx = placed.dx, dy = placed.dy;
        PointF at = screen(play, placed.x, placed.y);
        play.tap(at.x, at.y);
        // A tap turns the switch's direction a quarter turn: (dx, dy) becomes (-dy, dx). For
        // example (1, 0) becomes (0, 1).
        assertEquals(-dy, placed.dx, 1e-9);
        assertEquals(dx, placed.dy, 1e-9);
    }
}
