/*
 * Drives the armory, deck editor, settings, rules and bonus screens through a Play harness that
 * advances frames, taps or scrolls to visible labels and drags, then asserts on the profile, the
 * current screen and the next match. Each test first runs 1.3 seconds of frames, which ShellTest
 * shows is enough for the launch screen to give way to the menu. Money and ownership are read
 * straight from the profile, so every purchase or refusal is checked against its token count.
 */
package cz.rensato.kulickovaarena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.rensato.kulickovaarena.Play;
import cz.rensato.kulickovaarena.engine.L;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The armory, deck editor, settings and rules screens, tapped and dragged as a player does. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void theArmorySellsWhatTheTokensCover() {
        Play play = new Play().frames(1.3).tap("Zbrojnice").tap("K nákupu");
        assertFalse(play.shows("Kutálka"));
        assertTrue(play.shows("Vrtule"));
        // The buy button may sit below the fold, so it is scrolled into view before the tap.
        play.scrollTo("Koupit").tap("Koupit");
        assertTrue(play.app.profile.owned.contains("spiral"));
        assertEquals(30, play.app.profile.tokens);
        // After the purchase the list changes, so the next offer is scrolled to again; it now
        // shows a shortfall of 150 against the 30 tokens left.
        play.scrollTo("Koupit");
        assertTrue(play.shows("Chybí ") && play.shows("150"));
        // Tapping buy while short must change nothing: tokens stay at 30 and the item stays
        // unowned.
        play.tap("Koupit");
        assertEquals(30, play.app.profile.tokens);
        assertFalse(play.app.profile.owned.contains("blast"));
        play.tap("Vlastním");
        assertTrue(play.shows("Vrtule"));
    }

    @Test
    public void theDeckEditorKeepsSixCardsInOrder() {
        Play play = new Play().frames(1.3);
        // Enough tokens are granted so the purchase cannot fail and the test is only about the
        // editor.
        play.app.profile.tokens = 1000;
        play.app.profile.buyOrUpgrade("spiral");
        // The deck already holds six cards, so adding the newly bought card is refused with a
        // prompt.
        play.tap("Zbrojnice").tap("Upravit balíček").tap("Vrtule");
        assertTrue(play.shows("Nejdřív odeber jednu kartu."));
        play.tap("Kutálka");
        // Tapping the counter label must not leave the editor.
        play.tap(" / 6 vybraných");
        assertEquals(GameApp.Screen.DECK, play.app.screen);
        play.tap("Vrtule").tap("Uložit balíček");
        // The added card takes the last slot, after the five kept cards in their order.
        assertEquals(Arrays.asList("heavy", "swarm", "minefield", "wall", "spring", "spiral"), play.app.profile.decks[0]);
        assertEquals(GameApp.Screen.ARMORY, play.app.screen);

        // Two back presses return to the menu, where two-player mode is switched on so the editor
        // offers a second deck.
        play.back().back().tap("Nastavení").tap("Dva hráči").back().tap("Zbrojnice").tap("Upravit balíček");
        play.tap("Oranžoví").tap("Kutálka");
        assertTrue(play.shows("Modří "));
        // Removing and re-adding the same card leaves the second deck with the same six cards,
        // ending with roll.
        play.tap("Kutálka").tap("Uložit balíček");
        assertEquals(Arrays.asList("heavy", "swarm", "minefield", "wall", "spring", "roll"), play.app.profile.decks[1]);
    }

    @Test
    public void settingsChangeTheNextMatch() {
        Play play = new Play().frames(1.3);
        play.app.profile.tutorialDone = true;
        play.tap("Nastavení").tap("Těžká").tap("Technická");
        assertEquals("hard", play.app.profile.difficulty);
        assertEquals("technical", play.app.art.iconSet);
        play.tap("Čeština");
        // With Czech chosen, a key translates to itself; with English it maps to the English word.
        assertEquals("Pravidla", L.t("Pravidla"));
        play.tap("English");
        assertEquals("Rules", L.t("Pravidla"));
        play.scrollTo("Bludiště").tap("Bludiště").back().tap("▶  HRÁT ZÁPAS");
        assertEquals("maze", play.app.match.arena.map);
        // The hard difficulty picked above reaches the match as CPU level 2.
        assertEquals(2, play.app.match.arena.cpuLevel);
        // The match is quit and two-player mode turned on, so the next match has no CPU opponent.
        play.back().tap("Ukončit").tap("Nastavení").tap("Dva hráči").back().tap("▶  HRÁT ZÁPAS");
        assertFalse(play.app.match.arena.cpu);
    }

    @Test
    public void draggingScrollsTheRules() {
        Play play = new Play().frames(1.3).tap("Pravidla");
        float before = play.where("Začátek zápasu").y;
        float x = play.view.getWidth() / 2f;
        // A 200-pixel upward drag; the scroll check allows for some loss below the full distance.
        play.drag(x, 400, x, 200);
        assertTrue(play.app.ui.scroll > 150);
        // The heading moves up by exactly the scroll offset, to within one pixel.
        assertEquals(before - play.app.ui.scroll, play.where("Začátek zápasu").y, 1);
    }

    @Test
    public void aDoneBonusTaskPaysAndANewOneFollows() {
        Play play = new Play().frames(1.3);
        // One played match is enough to complete the first bonus task.
        play.app.profile.matches = 1;
        play.tap("Odměny a bonusy").scrollTo("Vyzvednout").tap("Vyzvednout");
        assertEquals(1, play.app.profile.bonusLevel("matches"));
        assertEquals(150 + 60, play.app.profile.tokens);
        // Once claimed, the next task appears with its goal of 5.
        assertTrue(play.shows("/ 5 "));
    }
}
