/*
 * Tests the ad features through the real screen. Each Play launches MainActivity, draws 1.3 s of
 * frames, then taps texts by their Czech source. The tests check the token balance, which buttons
 * are still drawn and the banner's visibility and height.
 */
package cz.rensato.kulickovaarena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.rensato.kulickovaarena.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad stand-in's rewarded video, consent switch and banner, as the game offers them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Lets the running match's clock run out, past the overtime, to the result panel. */
    static Play toResult(Play play) {
        // Overtime is set first, so when the clock runs out the match ends instead of getting its
        // one extra minute. The 0.5 s of frames that follow, ten frames, are drawn so the result
        // panel can appear.
        play.app.match.arena.overtime = true;
        play.app.match.arena.remaining = 0.01;
        return play.frames(0.5);
    }

    @Test
    public void fiveVideosADayEachAddFiftyTokens() {
        Play play = new Play().frames(1.3).tap("Odměny a bonusy").scrollTo("▶ Sledovat");
        long tokens = play.app.profile.tokens;
        // Five taps at 50 tokens each add 250. After the fifth the button is no longer drawn, and
        // the "Zítra" tap pays nothing more.
        for (int i = 0; i < 5; i++) play.tap("▶ Sledovat");
        assertEquals(tokens + 250, play.app.profile.tokens);
        assertFalse(play.shows("▶ Sledovat"));
        play.tap("Zítra");
        assertEquals(tokens + 250, play.app.profile.tokens);
    }

    @Test
    public void aVideoDoublesTheMatchRewardOnce() {
        Play play = toResult(new Play().frames(1.3).tap("▶  HRÁT ZÁPAS").tap("Přeskočit"));
        long tokens = play.app.profile.tokens;
        assertTrue(tokens > 150);
        play.tap("▶ Video: dvojnásobná odměna");
        // tokens - 150 is the match reward, taking 150 as the balance before the match. Watching
        // the video adds that same amount a second time.
        assertEquals(tokens + (tokens - 150), play.app.profile.tokens);
        assertFalse(play.shows("▶ Video: dvojnásobná odměna"));
    }

    @Test
    public void theConsentSwitchFlipsAndIsKept() {
        Play play = new Play().frames(1.3).tap("Nastavení").scrollTo("Souhlas s personalizovanými reklamami");
        assertTrue(play.shows("Jen obecné reklamy"));
        play.tap("Souhlas s personalizovanými reklamami");
        assertTrue(play.shows("Reklamy podle zájmů"));
        // restart builds a new MainActivity that reads the same SharedPreferences, so the flipped
        // consent must come back from the stored profile.
        assertTrue(play.restart().frames(1.3).app.ads.personalized());
    }

    @Test
    public void theBannerShowsOnTheMenuOnly() {
        Play play = new Play().frames(1.3);
        assertTrue(play.bannerShown());
        assertTrue(play.app.bannerHeight > 0);
        play.tap("▶  HRÁT ZÁPAS");
        assertFalse(play.bannerShown());
        assertEquals(0f, play.app.bannerHeight, 0f);
    }
}
