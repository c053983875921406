/*
 * Stand-in for the ad network, which is not rebuilt here: every rewarded video is ready and counts
 * as watched at once, no consent form is required and the personalised-ads choice is kept in
 * SharedPreferences, and the banner is a plain strip with the word "Reklama".
 */
package cz.rensato.kulickovaarena;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.rensato.kulickovaarena.ui.GameApp;

final class AdStandIn implements GameApp.Videos, GameApp.AdControls {

    private final GameApp app;
    private final SharedPreferences prefs;
    final TextView banner;

    AdStandIn(Context context, GameApp app) {
        this.app = app;
        prefs = context.getSharedPreferences("ads", Context.MODE_PRIVATE);
        banner = new TextView(context);
        banner.setText("Reklama");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setVisibility(View.GONE);
        int height = Math.round(50 * context.getResources().getDisplayMetrics().density);
        banner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
    }

    @Override public boolean ready() { return true; }

    @Override public void show(Runnable afterWatched) { app.locked(afterWatched); }

    @Override public boolean formRequired() { return false; }

    @Override public boolean personalized() { return prefs.getBoolean("personalized", false); }

    @Override public void toggle() { prefs.edit().putBoolean("personalized", !personalized()).apply(); }

    /** Called after every frame: the banner shows while the game asks for it. */
    void follow() {
        boolean shows = app.showsBanner();
        banner.setVisibility(shows ? View.VISIBLE : View.GONE);
        app.setBannerHeight(shows ? banner.getLayoutParams().height : 0);
    }
}
