/*
 * Tests the shell's audio by playing through Play and reading Robolectric's shadows. The SoundPool
 * shadow records which raw clips were played, the Vibrator shadow records the last vibration
 * length, and the MediaPlayer reports whether music is playing. Activity pause and resume, and
 * restart, test how Sound and the stored settings follow the lifecycle.
 */
package cz.rensato.kulickovaarena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import cz.rensato.kulickovaarena.Play;
import cz.rensato.kulickovaarena.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sounds, music and vibration through the shell's GameApp.Audio, switched in settings. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void aTapClicksOnlyWhileSoundIsOn() {
        Play play = new Play().frames(1.3).tap("Nastavení");
        assertTrue(shadowOf(play.sounds()).wasResourcePlayed(R.raw.sound_click));
        play.scrollTo("Zvuky").tap("Zvuky");
        // The recorded clips are cleared, so each assert sees only the tap that comes after it. A
        // tap clicks only if sound is on when it is tapped.
        shadowOf(play.sounds()).clearPlayed();
        play.tap("Zvuky");
        assertFalse(shadowOf(play.sounds()).wasResourcePlayed(R.raw.sound_click));
        play.tap("Zvuky");
        assertTrue(shadowOf(play.sounds()).wasResourcePlayed(R.raw.sound_click));
    }

    @Test
    public void theVibrationSwitchVibratesWhenTurnedOn() {
        Play play = new Play().frames(1.3).tap("Nastavení").scrollTo("Vibrace").tap("Vibrace");
        Vibrator vibrator = (Vibrator) play.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // After the first tap on the switch nothing has vibrated. Turning the switch on again
        // vibrates for 30 ms.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        play.tap("Vibrace");
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void musicFollowsItsSwitchAndRestsWhilePaused() {
        Play play = new Play().frames(1.3);
        assertTrue(play.music().isPlaying());
        // The controller's pause and resume reach Sound.pause through MainActivity, so music stops
        // and resumes without its switch changing.
        play.controller.pause();
        assertFalse(play.music().isPlaying());
        play.controller.resume();
        assertTrue(play.music().isPlaying());
        play.tap("Nastavení").scrollTo("Hudba").tap("Hudba");
        assertFalse(play.music().isPlaying());
        // The switched-off music is stored in the profile, so a fresh activity after restart does
        // not start it.
        assertFalse(play.restart().music().isPlaying());
    }
}
