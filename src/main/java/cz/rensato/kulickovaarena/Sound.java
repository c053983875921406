/*
 * GameApp.Audio for the shell: short clips from res/raw through a SoundPool, one looping music
 * clip through a MediaPlayer that also rests while the activity is paused, and the Vibrator.
 */
package cz.rensato.kulickovaarena;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import cz.rensato.kulickovaarena.ui.GameApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays game audio by key: the constructor loads each clip into the pool, prepares the looping
 * music and gets the vibrator, and play looks up the pool id stored for a key. Music runs only
 * while the game asks for it and the activity is not paused. The music and pause methods share
 * those two flags under one lock, and pause reapplies the last music request.
 */
final class Sound implements GameApp.Audio {

    private static final String[] KEYS = {"click", "place", "shot", "shot_heavy", "explode", "break",
            "hit", "pop", "switch", "pit", "win", "lose"};
    private static final int[] CLIPS = {R.raw.sound_click, R.raw.sound_place, R.raw.sound_shot,
            R.raw.sound_shot_heavy, R.raw.sound_explode, R.raw.sound_break, R.raw.sound_hit,
            R.raw.sound_pop, R.raw.sound_switch, R.raw.sound_pit, R.raw.sound_win, R.raw.sound_lose};

    final SoundPool pool;
    final MediaPlayer music;
    private final Map<String, Integer> sounds = new HashMap<>();
    private final Vibrator vibrator;
    private boolean musicOn, paused;

    Sound(Context context) {
        pool = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        // KEYS and CLIPS are matched by index, so both arrays must keep the same length and order.
        for (int i = 0; i < KEYS.length; i++) sounds.put(KEYS[i], pool.load(context, CLIPS[i], 1));
        music = MediaPlayer.create(context, R.raw.music);
        music.setLooping(true);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void play(String key) {
        Integer id = sounds.get(key);
        // A key with no loaded clip is ignored; otherwise the clip plays at full volume on both
        // sides, at priority 1, with no loop.
        if (id != null) pool.play(id, 1f, 1f, 1, 0, 1f);
    }

    @Override
    public synchronized void music(boolean on) {
        musicOn = on;
        // If either flag is off the music is paused, and it is left as it is when it is already
        // not playing.
        if (musicOn && !paused) music.start();
        else if (music.isPlaying()) music.pause();
    }

    /** The activity's pause and resume: music rests while paused. */
    synchronized void pause(boolean pause) {
        paused = pause;
        music(musicOn);
    }

    @Override
    public void vibrate(int ms) {
        vibrator.vibrate(ms);
    }
}
