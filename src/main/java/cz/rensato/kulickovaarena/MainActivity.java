/*
 * The platform shell: the one Activity, which creates GameApp with art from the assets and the
 * profile kept in SharedPreferences, shows it in a GameView and hands it hardware back and pauses.
 */
package cz.rensato.kulickovaarena;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;

import cz.rensato.kulickovaarena.ui.GameApp;

import java.io.IOException;
import java.io.InputStream;

public final class MainActivity extends Activity {

    GameApp app;
    GameView view;
    Sound sound;
    AdStandIn ads;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences prefs = getSharedPreferences("game", MODE_PRIVATE);
        app = new GameApp(this::loadArt, new GameApp.Storage() {
            @Override public String load() { return prefs.getString("profile", null); }
            @Override public void save(String data) { prefs.edit().putString("profile", data).apply(); }
        });
        sound = new Sound(this);
        app.setAudio(sound);
        ads = new AdStandIn(this, app);
        app.setVideos(ads);
        app.setAdControls(ads);
        view = new GameView(this, app);
        view.afterFrame = ads::follow;
        FrameLayout root = new FrameLayout(this);
        root.addView(view);
        root.addView(ads.banner);
        setContentView(root);
    }

    /** Art.Source: decodes an asset, reporting one it cannot open or decode. */
    private Bitmap loadArt(String path) {
        try (InputStream in = getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalStateException("cannot decode " + path);
            return bitmap;
        } catch (IOException e) {
            throw new IllegalStateException("missing " + path, e);
        }
    }

    @Override
    public void onBackPressed() {
        if (!app.back()) super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.suspend();
        sound.pause(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sound.pause(false);
    }
}
