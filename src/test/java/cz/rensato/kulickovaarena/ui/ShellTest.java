/*
 * Starts the app under Robolectric through the Play harness and checks the shell around it: launch
 * timing, pixel drawing, back presses, pauses from the background, profile persistence across a
 * restart and loading of every card's art. A match is paused by back or by the controller's pause,
 * and the pause screen must survive a visit to another screen.
 */
package cz.rensato.kulickovaarena.ui;

import cz.rensato.kulickovaarena.Play;
import cz.rensato.kulickovaarena.engine.Rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shell starts the game and carries its touches, back presses, pauses and profile. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void launchScreenThenMenuThenAMatch() {
        Play play = new Play().frames(0.1);
        assertTrue(play.shows("Kuličková aréna"));
        assertFalse(play.shows("▶  HRÁT ZÁPAS"));
        play.frames(0.4);
        GameApp app = play.app;
        // Rebuilds the launch screen geometry: a strip at most 240 dp or 60% of the width,
        // centered, sampled at one row below the title.
        float bw = Math.min(240 * app.dp, app.width * 0.6f), left = app.width / 2f - bw / 2;
        int y = Math.round(app.height * 0.42f + Math.min(app.width, app.height) * 0.12f * 2.4f + 37 * app.dp);
        // Half a second in, the pixels at 10% and 90% across the strip differ, so it is not one
        // flat color yet.
        assertNotEquals(play.frame.getPixel(Math.round(left + bw * 0.9f), y), play.frame.getPixel(Math.round(left + bw * 0.1f), y));
        play.frames(0.8);
        assertTrue(play.shows("▶  HRÁT ZÁPAS"));
        double demo = play.app.demo.elapsed;
        // The menu keeps running its demo, so its elapsed time grows between frames.
        assertTrue(play.frames(0.2).app.demo.elapsed > demo);
        play.tap("▶  HRÁT ZÁPAS");
        assertFalse(play.shows("▶  HRÁT ZÁPAS"));
        assertFalse(play.shows("Pauza"));
    }

    @Test
    public void backAndTheBackgroundPauseAMatch() {
        Play play = new Play().frames(1.3).tap("▶  HRÁT ZÁPAS").tap("Přeskočit");
        play.back();
        assertTrue(play.shows("Pauza"));
        play.back();
        assertFalse(play.shows("Pauza"));
        // Simulates the app going to the background; the match is then paused even after visiting
        // the rules.
        play.controller.pause();
        play.frames(0.1).tap("Pravidla");
        assertEquals(GameApp.Screen.RULES, play.app.screen);
        play.back();
        assertTrue(play.shows("Pauza"));
        play.tap("Pokračovat");
        assertFalse(play.shows("Pauza"));
        play.back().tap("Ukončit");
        assertEquals(GameApp.Screen.MENU, play.app.screen);
        // At the menu, back is no longer handled by the app.
        assertFalse(play.app.back());
    }

    @Test
    public void aTappedSettingSurvivesARestart() {
        Play play = new Play().frames(1.3).tap("Nastavení").tap("English");
        assertEquals("en", play.app.profile.language);
        assertEquals("en", play.restart().app.profile.language);
    }

    @Test
    public void theShellLoadsEveryArtFile() {
        Art art = new Play().app.art;
        for (String id : Rules.CARD_IDS) {
            assertNotNull(id, art.model(id));
            for (int side = 1; side <= 2; side++) {
                assertNotNull(id, art.icon(id, side));
                // Only cards that turn have separate base and turret images; the wall has none.
                if (art.turning(id)) {
                    assertNotNull(id, art.weapon(id, "base", side));
                    assertNotNull(id, art.weapon(id, "turret", side));
                }
            }
        }
        assertNull(art.weapon("wall", "base", 1));
    }
}
