/*
 * Draws the game's screens outside a match onto an Android Canvas each frame: the loading screen,
 * the main menu, the armory, the deck editor, rewards, settings and rules. As each screen draws,
 * it registers its tap rectangles and handlers with app.ui. draw() paints the background,
 * dispatches on the Screen value and then lays the timed notice over the top. Scrolling screens
 * wrap their content in beginScroll/endScroll, which clip and translate the canvas by
 * app.ui.scroll and then set app.ui.maxScroll; their hit rectangles pass through scrolled() so
 * they land in screen coordinates. State kept between frames is the notice and its expiry, the
 * armory filter, and the deck drafts with the edited side; onShow(DECK) must run before drawDeck
 * reads the drafts. Tap handlers change app.profile and call app.save().
 */
package cz.rensato.kulickovaarena.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import cz.rensato.kulickovaarena.engine.L;
import cz.rensato.kulickovaarena.engine.Profile;
import cz.rensato.kulickovaarena.engine.Rules;
import cz.rensato.kulickovaarena.ui.GameApp.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Menu, armory, deck building, rewards, settings and rules screens. */
final class MenuScreens {
  /**
   * First two colour arguments given to Gfx.button for the armory's deck-editor shortcut and the
   * rules screen's tutorial button, so both share one look.
   */
  private static final int SECONDARY = 0xFF4A3D96;
  private static final int SECONDARY_BASE = 0xFF241B55;

  /**
   * Supplies everything the screens read: sizes and insets, density, clock, profile, art cache,
   * the ui hit registry, and navigation such as show, back and startMatch.
   */
  private final GameApp app;

  MenuScreens(GameApp app) {
    this.app = app;
  }

  /**
   * Density factor; every size in this class is written in dp and multiplied by it, so 14 * dp()
   * is 14 dp in pixels.
   */
  private float dp() {
    return app.dp;
  }

  // ===== Common =====

  /** Short message shown near the bottom of the screen. */
  private String notice = "";

  /**
   * Value of app.clock after which the notice is no longer drawn; notice() sets it to three clock
   * units past the call.
   */
  private double noticeUntil;

  /** Ownership filter selected in the armory. */
  private String armoryFilter = "all";

  /** Card drafts for editing both decks. */
  private List<String>[] draft;

  /** Which deck is being edited in two-player mode. */
  private int deckSide;

  /** Height of the scrolled content. */
  private float contentHeight;

  /**
   * Entering the deck screen copies both saved decks into new ArrayLists, so taps in the editor
   * change only the drafts until the save button copies them back. Editing always restarts on side
   * 0. Showing any screen other than RULES clears rulesFromMatch.
   */
  void onShow(Screen s) {
    if (s == Screen.DECK) {
      draft = new List[] {new ArrayList<>(app.profile.decks[0]), new ArrayList<>(app.profile.decks[1])};
      deckSide = 0;
    }
    if (s != Screen.RULES) rulesFromMatch = false;
  }

  /** Whether the rules screen was opened from a match; cleared when another screen is shown. */
  boolean rulesFromMatch;

  /**
   * Replaces any notice already showing and restarts the three-unit timer, so only the latest
   * message is visible.
   */
  private void notice(String text) {
    notice = text;
    noticeUntil = app.clock + 3.0;
  }

  /**
   * Paint order matters: background first, then the screen, then the notice last so it sits above
   * all content and buttons. Screen values not listed here get only the background from this
   * class.
   */
  void draw(Canvas c, Screen screen) {
    Gfx.background(c, app.width, app.height);
    switch (screen) {
      case MENU -> drawMenu(c);
      case ARMORY -> drawArmory(c);
      case DECK -> drawDeck(c);
      case REWARDS -> drawRewards(c);
      case SETTINGS -> drawSettings(c);
      case RULES -> drawRules(c);
      default -> {}
    }
    // The notice is skipped when its text is empty or app.clock has passed noticeUntil; the text
    // itself is kept and is simply no longer drawn.
    if (!notice.isEmpty() && app.clock < noticeUntil) drawNotice(c);
  }

  /** Loading screen. */
  void drawLaunch(Canvas c, float progress) {
    // progress is used as the filled fraction of the bar, 0 empty and 1 full; it is not clamped
    // here. Layout scales from s, 12 % of the shorter screen side, with the emblem centred at 42 %
    // of the height.
    float d = dp();
    Gfx.background(c, app.width, app.height);
    float cx = app.width / 2f;
    float cy = app.height * 0.42f;
    float s = Math.min(app.width, app.height) * 0.12f;
    // Glow and hexagon.
    Paint glow = Gfx.fill(0xFF000000);
    // Radial glow of radius 2.6 s behind the emblem, drawn first so the hexagon covers its centre.
    glow.setShader(Gfx.radial(cx, cy, s * 2.6f, 0x604FA6FF, 0x004FA6FF));
    c.drawCircle(cx, cy, s * 2.6f, glow);
    Path hex = new Path();
    // Six vertices 60° apart starting at -90°, so the first point is straight above the centre: i
    // = 0 gives (cx, cy - 1.35 s). moveTo is used once, lineTo for the rest, and close() adds the
    // sixth edge.
    for (int i = 0; i < 6; i++) {
      double a = i * (Math.PI / 3) - Math.PI / 2;
      float x = cx + (float) Math.cos(a) * s * 1.35f;
      float y = cy + (float) Math.sin(a) * s * 1.35f;
      if (i == 0) hex.moveTo(x, y); else hex.lineTo(x, y);
    }
    hex.close();
    c.drawPath(hex, Gfx.fill(0xFF1A1D4A));
    c.drawPath(hex, Gfx.stroke(0xFF6B6FD8, 2.5f * d));
    // A null source rect draws the whole bitmap scaled into the target rectangle; the second
    // marble overlaps the lower right of the first.
    c.drawBitmap(app.art.marble(1, "roll"), null, new RectF(cx - s * 0.75f, cy - s * 0.8f, cx + s * 0.75f, cy + s * 0.7f),
        Gfx.fill(0xffffffff));
    // Second marble.
    c.drawBitmap(app.art.marble(2, "roll"), null, new RectF(cx + s * 0.35f, cy + s * 0.25f, cx + s * 0.95f, cy + s * 0.85f),
        Gfx.fill(0xffffffff));
    // Title.
    Paint t = Gfx.text(Gfx.TEXT, Math.min(46f * d, app.width * 0.11f), Gfx.BLACK, Paint.Align.CENTER);
    // The outlined title sits 2.4 s below the emblem centre; its size is capped at 46 dp or 11 %
    // of the width, whichever is smaller.
    Gfx.outlinedText(c, L.t("Kuličková aréna"), cx, cy + s * 2.4f, t, 0xFF120A30, 6 * d);
    // Progress bar.
    float bw = Math.min(240f * d, app.width * 0.6f);
    // Track first, then the gradient fill over it with the same 3 dp corner radius.
    float by = cy + s * 2.4f + 34 * d;
    Gfx.roundRect(c, cx - bw / 2, by, cx + bw / 2, by + 6 * d, 3 * d, Gfx.fill(0xFF2A2462));
    Paint bar = Gfx.fill(0xFF000000);
    bar.setShader(new LinearGradient(cx - bw / 2, 0, cx + bw / 2, 0, Gfx.INK[1], Gfx.LIME, Shader.TileMode.CLAMP));
    // Fill width is bw × progress; with bw = 240 dp and progress 0.5 the fill ends 120 dp from the
    // left end.
    Gfx.roundRect(c, cx - bw / 2, by, cx - bw / 2 + bw * progress, by + 6 * d, 3 * d, bar);
    Paint s2 = Gfx.text(Gfx.MUTED, 12 * d, Gfx.BOLD, Paint.Align.CENTER);
    s2.setLetterSpacing(0.15f);
    c.drawText(L.t("NAČÍTÁNÍ ARÉNY"), cx, by + 30 * d, s2);
    Paint copy = Gfx.text(Gfx.TEXT, 14 * d, Gfx.BOLD, Paint.Align.RIGHT);
    // Right-aligned credit and version text, kept above app.insetBottom so system bars do not
    // cover it.
    c.drawText("Northwind Games", app.width - 20 * d, app.height - app.insetBottom - 34 * d, copy);
    Paint ver = Gfx.text(Gfx.FAINT, 12 * d, Gfx.REGULAR, Paint.Align.RIGHT);
    c.drawText(L.t("Verze ") + GameApp.VERSION, app.width - 20 * d,
        app.height - app.insetBottom - 16 * d, ver);
  }

  // ===== Layout helpers =====

  /** Content column width, at most 560 dp. */
  private float columnWidth() {
    // Leaves a 14 dp margin on each side and caps at 560 dp: a 360 dp wide phone gets 332 dp, a
    // 1000 dp tablet gets 560 dp.
    return Math.min(app.width - 28 * dp(), 560 * dp());
  }

  private float columnLeft() {
    // Centres the column; the leftover width is split evenly between the two sides.
    return (app.width - columnWidth()) / 2;
  }

  /** The wallet with tokens in the top right corner. */
  private void wallet(Canvas c, float right, float cy) {
    float d = dp();
    // Formats with ROOT grouping, then swaps commas for spaces: 12345 becomes "12,345" and then
    // "12 345".
    String amount = String.format(Locale.ROOT, "%,d", app.profile.tokens).replace(',', ' ');
    Paint t = Gfx.text(Gfx.TEXT, 16 * d, Gfx.BLACK, Paint.Align.RIGHT);
    // The pill is the text width plus 44 dp, which leaves room for the token icon at the left and
    // 12 dp of padding after the right-aligned amount.
    float w = t.measureText(amount) + 44 * d;
    RectF r = new RectF(right - w, cy - 17 * d, right, cy + 17 * d);
    Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 17 * d, Gfx.fill(0xE0120D34));
    Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 17 * d, Gfx.stroke(Gfx.PANEL_EDGE, 1.3f * d));
    Gfx.token(c, r.left + 17 * d, cy, 9 * d);
    c.drawText(amount, r.right - 12 * d, Gfx.centerBaseline(t, cy), t);
  }

  /** Top bar with back arrow and title. Returns the y position of the content start. */
  private float header(Canvas c, String eyebrow, String title, Screen back) {
    // Lays out the fixed top bar: back button at the column's left, wallet at its right, eyebrow
    // and title between them 56 dp from the left. The returned y, 56 dp below the bar top, is
    // where the calling screen starts its content or scroll area.
    float d = dp();
    float top = app.insetTop + 12 * d;
    float left = columnLeft();
    RectF backButton = new RectF(left, top, left + 44 * d, top + 40 * d);
    Gfx.button(c, backButton, 0xFF3F3388, 0xFF221A55, "←", Gfx.TEXT, 20 * d, app.ui.isPressed(backButton), true, d);
    // Tapping the arrow always calls app.back; the rectangle is registered each time the header is
    // drawn.
    app.ui.add(backButton, app::back);
    wallet(c, left + columnWidth(), top + 20 * d);
    Paint e = Gfx.text(Gfx.LIME, 11 * d, Gfx.BOLD, Paint.Align.LEFT);
    e.setLetterSpacing(0.14f);
    c.drawText(eyebrow.toUpperCase(Locale.ROOT), left + 56 * d, top + 15 * d, e);
    Paint t = Gfx.text(Gfx.TEXT, 24 * d, Gfx.BLACK, Paint.Align.LEFT);
    // The title shares the width with the back button and the wallet - shrink it if too long.
    Gfx.fit(t, title, columnWidth() - 56 * d - 120 * d, 24 * d);
    c.drawText(title, left + 56 * d, top + 40 * d, t);
    return top + 56 * d;
  }

  /** Sets the scroll area, clips the content below the header and applies the scroll offset. */
  private void beginScroll(Canvas c, float top) {
    // scrollArea tells app.ui where drags scroll the content. c.save() here must be matched by the
    // c.restore() in endScroll, or the clip and translation would leak into the fixed parts drawn
    // afterwards.
    app.ui.scrollArea.set(0, top, app.width, app.height);
    c.save();
    c.clipRect(0, top, app.width, app.height);
    // After this, content is drawn in document coordinates; the translation moves it up by the
    // current scroll offset.
    c.translate(0, -app.ui.scroll);
  }

  /**
   * Call only after beginScroll; it pops the clip and translation, then derives the scroll range
   * from where the content ended.
   */
  private void endScroll(Canvas c, float top, float contentBottom) {
    c.restore();
    contentHeight = contentBottom - top;
    // maxScroll = content bottom + bottom inset + 24 dp − screen height, floored at 0. Example
    // with d = 1: bottom 900, inset 20, height 800 gives 144 px of scroll; content ending at 700
    // gives 0.
    app.ui.maxScroll = Math.max(0, contentBottom + app.insetBottom + 24 * dp() - app.height);
    // Subtle scroll shadow under the header.
    Paint fade = Gfx.fill(0xFF000000);
    fade.setShader(Gfx.vertical(top, top + 14 * dp(), 0xFF1D1549, 0x001D1549));
    // The 14 dp fade under the header appears only once the content has scrolled more than 1 px.
    if (app.ui.scroll > 1) c.drawRect(0, top, app.width, top + 14 * dp(), fade);
  }

  /** Content rectangle in document coordinates minus scroll - for hit test. */
  private RectF scrolled(RectF r) {
    // Drawing happens on a translated canvas, but hit tests use screen coordinates, so the
    // rectangle is moved up by the scroll offset: a card at document top 400 with scroll 150 is
    // hit-tested at 250.
    return new RectF(r.left, r.top - app.ui.scroll, r.right, r.bottom - app.ui.scroll);
  }

  /**
   * Pressed state for content inside the scroll area, tested in the same shifted coordinates as
   * scrolled().
   */
  private boolean pressedScrolled(RectF r) {
    return app.ui.isPressed(scrolled(r));
  }

  /** Toast-like message near the bottom. */
  private void drawNotice(Canvas c) {
    float d = dp();
    Paint t = Gfx.text(Gfx.TEXT, 13 * d, Gfx.BOLD, Paint.Align.CENTER);
    // The pill is the text width plus 32 dp, but never wider than the screen minus 24 dp; the text
    // is then fitted to 24 dp less than the pill.
    float w = Math.min(t.measureText(notice) + 32 * d, app.width - 24 * d);
    // Placed 70 dp above the bottom inset, so it clears the save bar and bottom buttons of the
    // other screens.
    float y = app.height - app.insetBottom - 70 * d;
    RectF r = new RectF(app.width / 2f - w / 2, y, app.width / 2f + w / 2, y + 40 * d);
    Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 20 * d, Gfx.fill(0xF02A1F66));
    Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 20 * d, Gfx.stroke(Gfx.LIME, 1.4f * d));
    Gfx.fit(t, notice, w - 24 * d, 13 * d);
    c.drawText(notice, r.centerX(), Gfx.centerBaseline(t, r.centerY()), t);
  }

  // ===== Main menu =====

  private void drawMenu(Canvas c) {
    // One layout serves two shapes: on phones the hero, tags, tiles and progress panel stack in
    // one column; in landscape the hero takes the left part and the rest moves to a column beside
    // it.
    float d = dp();
    // Phones: one column; landscape: the hero with a second column beside it.
    boolean landscape = app.width > app.height * 1.15f;
    float left = columnLeft(), right;
    float width = columnWidth();
    if (landscape) {
      // Landscape uses a wider row, capped at 1100 dp instead of the 560 dp content column.
      width = Math.min(app.width - 28 * d, 1100 * d);
      left = (app.width - width) / 2;
    }
    right = left + width;
    float top = app.insetTop + 12 * d;
    // Banner strip docked above the bottom inset; the content ends above it.
    boolean banner = app.bannerHeight > 0;
    // When a banner is shown, the content's bottom limit also leaves room for the banner height
    // plus a 6 dp separator strip.
    float bottomInset = app.insetBottom + (banner ? app.bannerHeight + 6 * d : 0);
    if (banner) {
      // The strip runs from 6 dp above the banner to the screen bottom, and a 1 dp line marks its
      // top edge.
      float top2 = app.height - app.insetBottom - app.bannerHeight;
      c.drawRect(0, top2 - 6 * d, app.width, app.height, Gfx.fill(0xFF0B0826));
      c.drawRect(0, top2 - 6 * d, app.width, top2 - 5 * d, Gfx.fill(0xFF2A2266));
    }
    // Brand.
    Paint brand = Gfx.text(Gfx.TEXT, 16 * d, Gfx.BOLD, Paint.Align.LEFT);
    c.drawBitmap(app.art.marble(1, "roll"), null, new RectF(left, top + 4 * d, left + 28 * d, top + 32 * d), Gfx.fill(0xffffffff));
    c.drawText(L.t("Kuličková aréna"), left + 36 * d, top + 24 * d, brand);
    wallet(c, right, top + 18 * d);

    // Content starts 50 dp below the top padding, under the brand row and wallet.
    float y = top + 50 * d;
    // Hero section: 56 % of the width in landscape, the full width on phones.
    float heroW = landscape ? width * 0.56f : width;
    // On phones keep room below the hero for the tiles.
    float heroH = landscape ? app.height - bottomInset - 14 * d - y : Math.min(app.height * 0.42f, width * 0.95f);
    // On phones the hero shrinks so that 222 dp remain below it for the tags and tiles, but never
    // below min(heroH, 190 dp). Example with d = 1, y = 62, no insets, height 480, width 332:
    // heroH starts at 201.6, the room left is 196, so max(190, 196) gives 196.
    if (!landscape) heroH = Math.max(Math.min(heroH, 190 * d), Math.min(heroH, app.height - bottomInset - y - 222 * d));
    RectF hero = new RectF(left, y, left + heroW, y + heroH);
    // Clip with a little bleed to the sides.
    c.save();
    // The clip allows 20 dp of bleed on each side but stops at the hero bottom, so the part of the
    // demo arena drawn 10 % below the hero is cut off.
    c.clipRect(hero.left - 20 * d, hero.top, hero.right + 20 * d, hero.bottom);
    // The demo arena reaches a little below the hero.
    RectF demo = new RectF(hero.left - 10 * d, hero.top + 8 * d, hero.right + 10 * d, hero.bottom + heroH * 0.10f);
    // The animated arena is drawn into the demo rectangle, behind the veil and the title.
    app.drawDemo(c, demo);
    c.restore();
    // A veil so the title stays readable.
    Paint veil = Gfx.fill(0xFF000000);
    // Three-stop vertical gradient over the same bleed rectangle, so the title stays readable
    // above the moving arena.
    veil.setShader(Gfx.vertical(hero.top, hero.bottom, 0x60120C36, 0xB8120C36, 0xF4150F3D));
    c.drawRect(hero.left - 20 * d, hero.top, hero.right + 20 * d, hero.bottom, veil);
    // Title and slogan directly over the arena, outlined for contrast.
    Paint eyebrow = Gfx.text(Gfx.LIME, 12 * d, Gfx.BOLD, Paint.Align.CENTER);
    eyebrow.setLetterSpacing(0.2f);
    float hcx = hero.centerX();
    // Title size is min(54 dp, 15 % of the hero width); every vertical offset below scales with
    // it.
    float size = Math.min(54 * d, heroW * 0.15f);
    // The title is split into two lines.
    float ty = hero.top + heroH * 0.34f;
    c.drawText(L.t("— HRA O PLOCHU —"), hcx, ty - size * 0.95f, eyebrow);
    Paint title = Gfx.text(Gfx.TEXT, size, Gfx.BLACK, Paint.Align.CENTER);
    Gfx.outlinedText(c, L.t("Kuličková"), hcx, ty, title, 0xFF120A30, size * 0.12f);
    // The second line gets a vertical gradient.
    Paint gold = Gfx.text(Gfx.INK[1], size, Gfx.BLACK, Paint.Align.CENTER);
    // The gradient spans the second line's own height, ty to ty + size, and replaces the paint's
    // plain colour.
    gold.setShader(Gfx.vertical(ty, ty + size, 0xFFA9D6FF, Gfx.INK[1], 0xFF2F6FE0));
    Gfx.outlinedText(c, L.t("aréna"), hcx, ty + size * 0.95f, gold, 0xFF120A30, size * 0.12f);
    Paint sub = Gfx.text(Gfx.TEXT, 14 * d, Gfx.BOLD, Paint.Align.CENTER);
    // The slogan paint is fitted to the hero width minus 24 dp before the same string is drawn
    // outlined with it.
    Gfx.fit(sub, L.t("Postav zbraně a obarvi víc arény než soupeř."), heroW - 24 * d, 14 * d);
    Gfx.outlinedText(c, L.t("Postav zbraně a obarvi víc arény než soupeř."), hcx, ty + size * 1.55f, sub, 0xFF120A30, 2.2f * d);
    // Centerpiece: the big play button at the bottom of the hero.
    float bw = Math.min(heroW * 0.7f, 280 * d);
    RectF play = new RectF(hcx - bw / 2, hero.bottom - 70 * d, hcx + bw / 2, hero.bottom - 14 * d);
    // pulse swings between 0 and 1 with app.clock, so the halo's alpha moves between 40 and 90.
    float pulse = (float) (Math.sin(app.clock * 3) * 0.5 + 0.5);
    // Pulsing halo behind the play button.
    Paint phg = Gfx.fill(0xFF000000);
    phg.setShader(Gfx.radial(play.centerX(), play.centerY(), bw * 0.7f, Gfx.alpha(Gfx.LIME, 40 + pulse * 50), Gfx.alpha(Gfx.LIME, 0)));
    c.drawCircle(play.centerX(), play.centerY(), bw * 0.7f, phg);
    Gfx.button(c, play, Gfx.LIME, Gfx.LIME_DARK, L.t("▶  HRÁT ZÁPAS"), 0xFF17210A, 20 * d, app.ui.isPressed(play), true, d);
    // The play button starts a match directly, using the settings shown in the tags below.
    app.ui.add(play, app::startMatch);

    // On phones the tags follow 10 dp under the hero.
    y = hero.bottom + 10 * d;
    if (landscape) {
      // In landscape the rest goes to a column right of the hero.
      left = hero.right + 16 * d;
      // The right edge of the landscape row is the screen width minus the side margin of the 1100
      // dp-capped row; the second column runs from 16 dp right of the hero to that edge.
      width = app.width - (app.width - Math.min(app.width - 28 * d, 1100 * d)) / 2 - left;
      right = left + width;
      hcx = left + width / 2;
      // In landscape the column starts at the top again, level with the hero's top area.
      y = top + 56 * d;
    }
    // Tags summarizing the selected map and opponent.
    Profile p = app.profile;
    List<String> tags = new ArrayList<>();
    // The first tag shows the chosen map's name only when a map is picked; otherwise it shows the
    // random-map label.
    tags.add(L.t(p.mapPicked ? Rules.map(p.map).name : "Náhodná mapa"));
    // Two-player mode shows only the mode; against the computer, the difficulty name is appended.
    tags.add(p.mode.equals("duo") ? L.t("Dva hráči") : L.t("Proti počítači") + " · " + difficultyName(p.difficulty));
    Paint tag = Gfx.text(Gfx.TEXT, 12 * d, Gfx.BOLD, Paint.Align.CENTER);
    float need = 0;
    // Each tag is its text width plus 20 dp of padding plus an 8 dp gap, and the sum is centred on
    // hcx. Two tags whose text measures 80 and 120 give need = 108 + 148 = 256.
    for (String s : tags) need += tag.measureText(s) + 28 * d;
    float tx = hcx - need / 2;
    for (String s : tags) {
      float w2 = tag.measureText(s) + 20 * d;
      Gfx.roundRect(c, tx, y, tx + w2, y + 26 * d, 13 * d, Gfx.fill(0xC0251C5C));
      Gfx.roundRect(c, tx, y, tx + w2, y + 26 * d, 13 * d, Gfx.stroke(Gfx.PANEL_EDGE, d));
      c.drawText(s, tx + w2 / 2, Gfx.centerBaseline(tag, y + 13 * d), tag);
      // Advances past the pill and the 8 dp gap.
      tx += w2 + 8 * d;
    }
    y += 38 * d;

    // A 2×2 grid of navigation tiles; the rewards tile shows the number of claimable bonuses.
    int ready = p.readyBonuses();
    // tiles, targets, colors and the icon index in drawTileIcon are matched by position, so a tile
    // can only be added or reordered in all four places together.
    String[][] tiles = {
        {L.t("Zbrojnice"), L.t("Nákup a vylepšení karet")},
        {L.t("Odměny a bonusy"), ready > 0 ? L.t("K vyzvednutí ") + ready : L.t("Přehled odměn")},
        {L.t("Nastavení"), L.t("Soupeř, ikony, mapa a reklamy")},
        {L.t("Pravidla"), L.t("Stavba, míření a elixír")}
    };
    Screen[] targets = {Screen.ARMORY, Screen.REWARDS, Screen.SETTINGS, Screen.RULES};
    int[] colors = {-26005, Gfx.GOLD, 0xFF6BC7FF, 0xFFB8A0FF};
    float gap = 10 * d;
    // Two columns split the width minus one 10 dp gap; each tile is 64 dp tall.
    float tw = (width - gap) / 2, th = 64 * d;
    for (int i = 0; i < 4; i++) {
      // i % 2 picks the column and i / 2 the row: i = 3 is right column, second row.
      float bx = left + (i % 2) * (tw + gap);
      float by = y + (i / 2) * (th + gap);
      RectF r = new RectF(bx, by, bx + tw, by + th);
      boolean pr = app.ui.isPressed(r);
      // A pressed tile is drawn 2 dp lower, and the shifted rectangle is the one registered as its
      // tap area.
      if (pr) r.offset(0, 2 * d);
      Gfx.panel(c, r, 14 * d, d);
      // Accent circle with the tile's icon.
      c.drawCircle(r.left + 26 * d, r.centerY(), 15 * d, Gfx.fill(Gfx.alpha(colors[i], 50)));
      drawTileIcon(c, i, r.left + 26 * d, r.centerY(), colors[i]);
      Paint t = Gfx.text(Gfx.TEXT, 15 * d, Gfx.BOLD, Paint.Align.LEFT);
      Gfx.fit(t, tiles[i][0], tw - 58 * d, 15 * d);
      c.drawText(tiles[i][0], r.left + 50 * d, r.top + 28 * d, t);
      // Only the rewards tile (index 1) with claimable bonuses gets the highlighted subtitle
      // colour.
      Paint s = Gfx.text((i == 1 && ready > 0) ? Gfx.GOLD : Gfx.MUTED, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
      Gfx.fit(s, tiles[i][1], tw - 58 * d, 11.5f * d);
      c.drawText(tiles[i][1], r.left + 50 * d, r.top + 46 * d, s);
      if (i == 1 && ready > 0) {
        c.drawCircle(r.right - 12 * d, r.top + 12 * d, 9 * d, Gfx.fill(-42389));
        Paint bt = Gfx.text(0xffffffff, 11 * d, Gfx.BLACK, Paint.Align.CENTER);
        c.drawText(String.valueOf(ready), r.right - 12 * d, Gfx.centerBaseline(bt, r.top + 12 * d), bt);
      }
      // Copied into a final local so each lambda keeps its own tile's target.
      Screen target = targets[i];
      app.ui.add(r, () -> app.show(target));
    }
    // Skips both tile rows plus a 2 dp margin.
    y += (th + gap) * 2 + 2 * d;

    // Collection progress panel, only if it fits.
    if (y + 80 * d < app.height - bottomInset) {
      RectF prog = new RectF(left, y, right, y + 76 * d);
      Gfx.panel(c, prog, 14 * d, d);
      Paint h = Gfx.text(Gfx.TEXT, 15 * d, Gfx.BOLD, Paint.Align.LEFT);
      c.drawText(L.t("Tvoje výbava"), prog.left + 16 * d, prog.top + 26 * d, h);
      Paint s = Gfx.text(Gfx.LIME, 13 * d, Gfx.BOLD, Paint.Align.RIGHT);
      c.drawText(p.owned.size() + " / " + Rules.CARD_IDS.size() + L.t(" karet"), prog.right - 16 * d, prog.top + 26 * d, s);
      float bw2 = prog.width() - 32 * d;
      Gfx.roundRect(c, prog.left + 16 * d, prog.top + 36 * d, prog.left + 16 * d + bw2, prog.top + 44 * d, 4 * d, Gfx.fill(0xFF120D30));
      Paint pp = Gfx.fill(0xFF000000);
      pp.setShader(new LinearGradient(prog.left + 16 * d, 0, prog.left + 16 * d + bw2, 0, Gfx.INK[1], Gfx.LIME, Shader.TileMode.CLAMP));
      // The fill width is bw2 × owned / total: owning 12 of 30 cards with bw2 = 300 px fills 120
      // px.
      Gfx.roundRect(c, prog.left + 16 * d, prog.top + 36 * d,
          prog.left + 16 * d + bw2 * p.owned.size() / Rules.CARD_IDS.size(),
          prog.top + 44 * d, 4 * d, pp);
      Paint s2 = Gfx.text(Gfx.FAINT, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
      // Finished matches and wins against the computer come straight from profile counters.
      c.drawText(L.t("Dokončené zápasy ") + p.matches + L.t(" · výhry proti PC ") + p.wins, prog.left + 16 * d, prog.top + 63 * d, s2);
      y += 86 * d;
    }
    Paint cr = Gfx.text(Gfx.FAINT, 11 * d, Gfx.REGULAR, Paint.Align.CENTER);
    // The credit line sits below the content, near the bottom inset; it is skipped when it
    // would not fit above the inset.
    float cry = Math.max(app.height - bottomInset - 14 * d, y + 12 * d);
    if (cry <= app.height - bottomInset - 2 * d)
      c.drawText(L.t("Northwind Games · verze ") + GameApp.VERSION, landscape ? hcx : app.width / 2f, cry, cr);
  }

  /** Icons of the four menu tiles. */
  private void drawTileIcon(Canvas c, int i, float cx, float cy, int color) {
    // Icons are outline shapes about 16 dp across, stroked 2 dp in the tile's accent colour.
    // Indexes 0–2 have their own shapes; any other index draws the book.
    float d = dp();
    Paint p = Gfx.stroke(color, 2 * d);
    switch (i) {
      case 0 -> {
        // Armory: a case with a handle.
        c.drawRect(cx - 8 * d, cy - 5 * d, cx + 8 * d, cy + 7 * d, p);
        c.drawRect(cx - 4 * d, cy - 8 * d, cx + 4 * d, cy - 5 * d, p);
        // Line across the case's body, 1 dp below centre.
        c.drawLine(cx - 8 * d, cy + d, cx + 8 * d, cy + d, p);
      }
      case 1 -> {
        // Rewards: a cup.
        Path cup = new Path();
        cup.moveTo(cx - 6 * d, cy - 8 * d);
        cup.lineTo(cx + 6 * d, cy - 8 * d);
        cup.lineTo(cx + 5 * d, cy);
        // The quadratic curve forms the cup's rounded bottom, and close() joins it back to the
        // top-left corner.
        cup.quadTo(cx, cy + 5 * d, cx - 5 * d, cy);
        cup.close();
        c.drawPath(cup, p);
        c.drawLine(cx, cy + 3 * d, cx, cy + 7 * d, p);
        c.drawLine(cx - 5 * d, cy + 8 * d, cx + 5 * d, cy + 8 * d, p);
      }
      case 2 -> {
        // Settings: three sliders.
        for (int k = -1; k <= 1; k++) {
          c.drawLine(cx - 8 * d, cy + k * 6 * d, cx + 8 * d, cy + k * 6 * d, p);
          // Knobs are filled dots; the middle slider's knob sits right of centre and the outer two
          // sit left.
          c.drawCircle(cx + (k == 0 ? 3 : -3) * d, cy + k * 6 * d, 2.2f * d, Gfx.fill(color));
        }
      }
      default -> {
        // Rules: an open book.
        c.drawRect(cx - 8 * d, cy - 7 * d, cx + 8 * d, cy + 7 * d, p);
        c.drawLine(cx, cy - 7 * d, cx, cy + 7 * d, p);
        c.drawLine(cx - 5 * d, cy - 2 * d, cx - 2 * d, cy - 2 * d, p);
        c.drawLine(cx + 2 * d, cy - 2 * d, cx + 5 * d, cy - 2 * d, p);
      }
    }
  }

  // ===== The armory =====

  private void drawArmory(Canvas c) {
    // Header, deck shortcut and filter row stay fixed; only the card list below them scrolls.
    float d = dp();
    float top = header(c, L.t("Výbava"), L.t("Zbrojnice"), Screen.MENU);
    float left = columnLeft(), width = columnWidth();
    // Shortcut to the deck editor.
    RectF deck = new RectF(left, top, left + width, top + 42 * d);
    Gfx.button(c, deck, SECONDARY, SECONDARY_BASE, L.t("Upravit balíček"), Gfx.TEXT, 15 * d, app.ui.isPressed(deck), true, d);
    app.ui.add(deck, () -> app.show(Screen.DECK));
    float fy = top + 52 * d;
    String[][] filters = {{"all", L.t("Všechny")}, {"owned", L.t("Vlastním")}, {"locked", L.t("K nákupu")}};
    // Three filter pills share the width minus two 6 dp gaps.
    float fw = (width - 12 * d) / 3;
    for (int i = 0; i < filters.length; i++) {
      RectF r = new RectF(left + i * (fw + 6 * d), fy, left + i * (fw + 6 * d) + fw, fy + 34 * d);
      boolean on = armoryFilter.equals(filters[i][0]);
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 17 * d, Gfx.fill(on ? 0xFF6B58C8 : 0xC0201A4C));
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 17 * d, Gfx.stroke(on ? 0xFFB9A8FF : 0xFF3E3380, d));
      Paint t = Gfx.text(on ? 0xffffffff : Gfx.MUTED, 13 * d, Gfx.BOLD, Paint.Align.CENTER);
      c.drawText(filters[i][1], r.centerX(), Gfx.centerBaseline(t, r.centerY()), t);
      final String fl = filters[i][0];
      // A new filter changes the list length, so scrolling is reset to the top to keep the offset
      // within range.
      app.ui.add(r, () -> { armoryFilter = fl; app.ui.resetScroll(); });
    }
    // The card list scrolls below the filters.
    float listTop = fy + 44 * d;
    // Scrolling starts 44 dp below the filter row's top, which is 10 dp under the pills.
    beginScroll(c, listTop);
    float y = listTop;
    Profile p = app.profile;
    boolean any = false;
    // Cards keep Rules.CARD_IDS order. "owned" keeps only available cards, "locked" keeps only
    // unavailable ones, and "all" keeps every card.
    for (String id : Rules.CARD_IDS) {
      boolean has = p.available(id);
      if (armoryFilter.equals("owned") && !has) continue;
      if (armoryFilter.equals("locked") && has) continue;
      any = true;
      // armoryCard returns its own bottom; 10 dp separate the cards.
      y = armoryCard(c, id, left, y, width) + 10 * d;
    }
    // When the filter leaves nothing, a centred message is drawn and 60 dp are added so the scroll
    // range still covers it.
    if (!any) {
      Paint t = Gfx.text(Gfx.MUTED, 14 * d, Gfx.REGULAR, Paint.Align.CENTER);
      c.drawText(L.t("V této skupině nejsou žádné karty."), app.width / 2f, y + 30 * d, t);
      y += 60 * d;
    }
    endScroll(c, listTop, y);
  }

  /** A large armory card: image, purchase/upgrade, and a table of parameters by level. */
  private float armoryCard(Canvas c, String id, float left, float y, float width) {
    // Computes the card's full height before drawing anything, so the returned bottom is the same
    // whether or not the card is drawn. Cards outside the visible area are skipped but still
    // advance the layout.
    float d = dp();
    Profile p = app.profile;
    Rules.Card card = Rules.card(id);
    boolean has = p.available(id);
    // Unavailable cards count as level 0; level 10 is the cap, at which no purchase or upgrade is
    // offered.
    int lvl = has ? p.level(id) : 0;
    boolean max = lvl == Rules.MAX_CARD_LEVEL;
    // The price for the current level; level 0 means buying the card.
    int price = Profile.armoryPrice(id, lvl);
    boolean canBuy = p.tokens >= price;

    float pad = 14 * d;
    float artW = Math.min(92 * d, width * 0.24f);
    // Measure the text height upfront to get the card height.
    Paint text = Gfx.text(Gfx.MUTED, 12.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    float textW = width - pad * 2;
    float descH = Gfx.wrappedHeight(L.t(card.description), text, textW, 16.5f * d);
    // Stats are shown for at least level 1, so locked cards show what buying gives. The next-level
    // column exists only for owned cards below the cap.
    Map<String, String> cur = Rules.cardStats(id, Math.max(1, lvl));
    Map<String, String> next = (has && !max) ? Rules.cardStats(id, lvl + 1) : null;
    float statsH = (cur.size() + 1) * 19 * d;            // Header row plus one row per parameter.
    // Padding, art at 1.25 × width, 10 dp, description, 8 dp, table, 12 dp, 46 dp button, padding.
    // With d = 1, artW = 92, a 33 px description and 5 stats: 14 + 115 + 10 + 33 + 8 + 114 + 12 +
    // 46 + 14 = 366.
    float h = pad + artW * 1.25f + 10 * d + descH + 8 * d + statsH + 12 * d + 46 * d + pad;

    RectF r = new RectF(left, y, left + width, y + h);
    // Visibility uses scroll-adjusted edges: skipped if the card ends above the scroll area's top
    // or starts below the screen. Nothing is registered for it then, and it cannot be tapped while
    // invisible.
    if (r.bottom - app.ui.scroll < app.ui.scrollArea.top || r.top - app.ui.scroll > app.height) return y + h;

    Gfx.panel(c, r, 16 * d, d);
    // Image: the card drawn at its level, at least level 1.
    RectF art = new RectF(r.left + pad, r.top + pad, r.left + pad + artW, r.top + pad + artW * 1.25f);
    // The art is drawn at level max(1, lvl), with the elixir cost for that same level.
    Cards.draw(c, app.art, art, id, 1, Math.max(1, lvl), Rules.elixirCost(id, Math.max(1, lvl)), 0, false, false, d);
    if (!has) {
      // Locked cards get a translucent overlay and a label at the art's bottom edge.
      Gfx.roundRect(c, art.left, art.top, art.right, art.bottom, artW * 0.14f, Gfx.fill(0x80100A30));
      Paint lock = Gfx.text(Gfx.TEXT, 12 * d, Gfx.BOLD, Paint.Align.CENTER);
      c.drawText(L.t("ZAMČENO"), art.centerX(), art.bottom - 10 * d, lock);
    }
    // Header next to the image: name, type, level and rank meter.
    float tx = art.right + 14 * d;
    Paint t = Gfx.text(Gfx.TEXT, 19 * d, Gfx.BLACK, Paint.Align.LEFT);
    Gfx.fit(t, L.t(card.name), r.right - pad - tx, 19 * d);
    c.drawText(L.t(card.name), tx, r.top + pad + 22 * d, t);
    Paint type = Gfx.text(Cards.TYPE_COLOR[card.type], 12.5f * d, Gfx.BOLD, Paint.Align.LEFT);
    c.drawText(L.t(Rules.TYPE_NAMES[card.type]) + " · " + (has ? L.t("úroveň ") + lvl + " / " + Rules.MAX_CARD_LEVEL : L.t("k nákupu")),
        tx, r.top + pad + 42 * d, type);
    // The rank meter spans the space right of the art, capped at 200 dp.
    Cards.rankMeter(c, tx, r.top + pad + 52 * d, Math.min(r.right - pad - tx, 200 * d), lvl, d);
    // Footprint of structures below the rank meter.
    Paint req = Gfx.text(Gfx.FAINT, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    // Structures also show their footprint, size × size fields, 78 dp below the card top padding.
    if (Rules.isStructure(id))
      c.drawText(L.t("Půdorys ") + Rules.structure(id).size + " × " + Rules.structure(id).size + L.t(" polí"), tx, r.top + pad + 78 * d, req);

    float y2 = art.bottom + 10 * d;
    // drawWrapped returns the y under the last line. It uses the same paint, width and 16.5 dp
    // line height as wrappedHeight above; otherwise the panel height and the drawn text would
    // disagree.
    y2 = Gfx.drawWrapped(c, L.t(card.description), r.left + pad, y2, textW, text, 16.5f * d) + 8 * d;

    // Parameter table: name | level N | level N+1 (when an upgrade is possible).
    Paint head = Gfx.text(Gfx.FAINT, 11 * d, Gfx.BOLD, Paint.Align.LEFT);
    Paint headR = Gfx.text(Gfx.FAINT, 11 * d, Gfx.BOLD, Paint.Align.RIGHT);
    // With a next-level column the current values align 96 dp left of the right edge; without one
    // they align to the edge itself.
    float xLvl = r.right - pad - (next != null ? 96 * d : 0);
    float xNext = r.right - pad;
    c.drawText(L.t("PARAMETR"), r.left + pad, y2 + 13 * d, head);
    c.drawText(L.t("ÚROVEŇ ") + Math.max(1, lvl), xLvl, y2 + 13 * d, headR);
    if (next != null) {
      Paint hn = Gfx.text(Gfx.LIME, 11 * d, Gfx.BOLD, Paint.Align.RIGHT);
      c.drawText(L.t("ÚROVEŇ ") + (lvl + 1), xNext, y2 + 13 * d, hn);
    }
    y2 += 19 * d;
    Paint pn = Gfx.text(Gfx.MUTED, 12.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    Paint pv = Gfx.text(Gfx.TEXT, 12.5f * d, Gfx.BOLD, Paint.Align.RIGHT);
    Paint pg = Gfx.text(Gfx.LIME, 12.5f * d, Gfx.BOLD, Paint.Align.RIGHT);
    int row = 0;
    // Rows follow the iteration order of the map Rules.cardStats returns; rows 0, 2, 4… get the
    // faint stripe.
    for (Map.Entry<String, String> e : cur.entrySet()) {
      if (row++ % 2 == 0) c.drawRect(r.left + pad - 6 * d, y2, r.right - pad + 6 * d, y2 + 19 * d, Gfx.fill(0x22ffffff));
      c.drawText(e.getKey(), r.left + pad, y2 + 14 * d, pn);
      c.drawText(e.getValue(), xLvl, y2 + 14 * d, pv);
      if (next != null) {
        String n = next.get(e.getKey());
        // A next-level value is shown only when it differs from the current one, so unchanged
        // stats leave that column blank.
        if (n != null && !n.equals(e.getValue())) c.drawText(n, xNext, y2 + 14 * d, pg);
      }
      y2 += 19 * d;
    }

    // Purchase/upgrade button with price below the parameters.
    y2 += 12 * d;
    RectF buy = new RectF(r.left + pad, y2, r.right - pad, y2 + 46 * d);
    // At the cap only a label is drawn and no tap area is registered.
    if (max) {
      Paint mxt = Gfx.text(Gfx.GOLD, 14 * d, Gfx.BOLD, Paint.Align.CENTER);
      c.drawText(L.t("★ Maximální úroveň"), buy.centerX(), Gfx.centerBaseline(mxt, buy.centerY()), mxt);
    } else {
      String label = has ? L.t("Vylepšit na ") + (lvl + 1) : L.t("Koupit");
      // The button is drawn without a label, because label, coin and price are laid out by hand
      // below it. canBuy drives its enabled look.
      Gfx.button(c, buy, Gfx.LIME, Gfx.LIME_DARK, null, 0xFF17210A, 15 * d, pressedScrolled(buy), canBuy, d);
      Paint bt = Gfx.text(canBuy ? 0xFF17210A : 0xFF8C86B8, 15 * d, Gfx.BOLD, Paint.Align.LEFT);
      // Center the label, the coin and the price together.
      String priceS = String.valueOf(price);
      float wl = bt.measureText(label), wn = bt.measureText(priceS), gap = 26 * d;
      // The three parts are centred as one group, label + 26 dp gap + price, with the coin in the
      // middle of the gap. Label 60 and price 30 start 58 px left of centre.
      float startX = buy.centerX() - (wl + gap + wn) / 2;
      // The content moves 3 dp down while pressed, matching the button's pressed offset; it sits 2
      // dp above centre otherwise.
      float baseB = Gfx.centerBaseline(bt, buy.centerY() - 2 * d + (pressedScrolled(buy) ? 3 * d : 0));
      c.drawText(label, startX, baseB, bt);
      float coinX = startX + wl + gap / 2;
      Gfx.token(c, coinX, buy.centerY() - 2 * d + (pressedScrolled(buy) ? 3 * d : 0), 7 * d);
      c.drawText(priceS, startX + wl + gap, baseB, bt);
      if (!canBuy) {
        Paint miss = Gfx.text(-25197, 11 * d, Gfx.BOLD, Paint.Align.RIGHT);
        // The shortfall, price minus tokens, is shown right-aligned just above the button.
        c.drawText(L.t("Chybí ") + (price - p.tokens) + L.t(" žetonů"), buy.right, buy.top - 4 * d, miss);
      }
      // Captured before the tap because the profile changes inside buyOrUpgrade. A level above 0
      // announces an upgrade to the next level; level 0 announces the card joining the armory.
      final int rankBefore = lvl;
      final Rules.Card cardBefore = card;
      // Registered even when the player cannot afford it; the result of buyOrUpgrade decides
      // whether anything is saved or announced.
      app.ui.addScrolling(scrolled(buy), () -> {
        if (app.profile.buyOrUpgrade(id)) {
          app.save();
          notice(L.t(cardBefore.name) + (rankBefore > 0 ? L.t(" · úroveň ") + (rankBefore + 1) : L.t(" přidána do zbrojnice.")));
        }
      });
    }
    return y + h;
  }

  // ===== Construction of the deck =====

  private void drawDeck(Canvas c) {
    // Works only on the draft lists created in onShow; the profile's decks change only when the
    // save button is tapped.
    float d = dp();
    float top = header(c, L.t("Kolekce"), L.t("Upravit balíček"), Screen.ARMORY);
    float left = columnLeft(), width = columnWidth();
    boolean duo = app.profile.mode.equals("duo");
    // In two-player mode there is one tab per side: blue and orange.
    if (duo) {
      String[] names = {L.t("Modří"), L.t("Oranžoví")};
      float tw = (width - 6 * d) / 2;
      for (int i = 0; i < 2; i++) {
        // In two-player mode there is one tab per side, each showing its draft's count out of 6;
        // tapping one switches which draft the grid edits.
        RectF r = new RectF(left + i * (tw + 6 * d), top, left + i * (tw + 6 * d) + tw, top + 34 * d);
        boolean on = deckSide == i;
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 17 * d, Gfx.fill(on ? (i == 0 ? 0xFF2F6FE0 : 0xFFD0632A) : 0xC0201A4C));
        Paint t = Gfx.text(on ? 0xffffffff : Gfx.MUTED, 13 * d, Gfx.BOLD, Paint.Align.CENTER);
        c.drawText(names[i] + " · " + draft[i].size() + "/6", r.centerX(), Gfx.centerBaseline(t, r.centerY()), t);
        final int s = i;
        app.ui.add(r, () -> deckSide = s);
      }
      // The tabs take 34 dp plus a 10 dp gap before the instruction text.
      top += 44 * d;
    }
    Paint info = Gfx.text(Gfx.MUTED, 12.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    float y = Gfx.drawWrapped(c, L.t("Vyber šest karet v pořadí, v jakém je chceš v balíčku. Začneš s prvními čtyřmi."), left, top, width, info, 17 * d) + 6 * d;
    // The save bar is pinned to the bottom, so the grid is clipped above it.
    float saveH = 70 * d, saveY = app.height - app.insetBottom - saveH;

    beginScroll(c, y);
    // A second clip inside the translated canvas: in document coordinates the bar's top is scroll
    // + saveY, so cards scrolled under the bar are hidden.
    c.clipRect(0, y, app.width, app.ui.scroll + saveY);
    // Saving needs both drafts to hold exactly six cards, whatever the mode.
    boolean valid = draft[0].size() == 6 && draft[1].size() == 6;
    // The card grid in three or four columns.
    List<String> owned = new ArrayList<>();
    // The grid offers only cards the profile has available, in CARD_IDS order.
    for (String id : Rules.CARD_IDS) if (app.profile.available(id)) owned.add(id);
    // Columns above 460 dp of width: four, otherwise three. Card height is 1.30 × card width, and
    // rows are spaced an extra 18 dp.
    int col = width > 460 * d ? 4 : 3;
    float gap = 8 * d, cw = (width - (col - 1) * gap) / col, ch = cw * 1.30f;
    List<String> deck = draft[deckSide];
    float gy = y + 12 * d;
    float cy = gy;
    for (int i = 0; i < owned.size(); i++) {
      String id = owned.get(i);
      float cx = left + (i % col) * (cw + gap);
      // After the loop, cy holds the top of the last row and is used for the scroll range.
      cy = gy + (i / col) * (ch + gap + 18 * d);
      RectF r = new RectF(cx, cy, cx + cw, cy + ch);
      // sel is the card's 1-based position in the edited draft, or 0 when absent.
      int sel = deck.indexOf(id) + 1;
      int rank = app.profile.level(id);
      // Drawn at the profile's level for the card, with deckSide + 1 and the selected flag passed
      // to Cards.draw.
      Cards.draw(c, app.art, r, id, deckSide + 1, rank, Rules.elixirCost(id, rank), 0, sel > 0, true, d);
      // Cards not in the draft are dimmed with a translucent overlay.
      if (sel == 0) Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, cw * 0.14f, Gfx.fill(0x70100A30));
      // Order badge in the top right corner.
      if (sel > 0) {
        c.drawCircle(r.right - 12 * d, r.top + 12 * d, 11 * d, Gfx.fill(Gfx.LIME));
        Paint n = Gfx.text(0xFF17210A, 13 * d, Gfx.BLACK, Paint.Align.CENTER);
        c.drawText(String.valueOf(sel), r.right - 12 * d, Gfx.centerBaseline(n, r.top + 12 * d), n);
      }
      // Tapping a card toggles it in the draft of the side being edited.
      app.ui.addScrolling(scrolled(r), () -> editDeck(id));
    }
    // The content ends at the last row plus 24 dp, or at least at saveY, plus the bar's height, so
    // the last row can be scrolled clear of the save bar.
    endScroll(c, gy, Math.max(cy + (ch + 24 * d), saveY) + saveH);

    // Save bar with a fade above it, pinned to the bottom.
    Paint shade = Gfx.fill(0xFF000000);
    // 16 dp fade above the bar, then a solid fill to the screen bottom, drawn after endScroll so
    // it covers the grid.
    shade.setShader(Gfx.vertical(saveY - 16 * d, saveY, 0x00150F3D, 0xFF150F3D));
    c.drawRect(0, saveY - 16 * d, app.width, app.height, shade);
    c.drawRect(0, saveY, app.width, app.height, Gfx.fill(0xFF150F3D));
    RectF save = new RectF(left, saveY + 10 * d, left + width, saveY + 58 * d);
    // Until both decks are complete, the button shows how many cards are chosen.
    String label = valid ? L.t("Uložit balíček")
        : (duo ? L.t("Modří ") + draft[0].size() + L.t("/6 · oranžoví ") + draft[1].size() + "/6"
              : draft[0].size() + L.t(" / 6 vybraných"));
    // The button looks disabled until valid, and its tap area exists only when valid.
    Gfx.button(c, save, Gfx.LIME, Gfx.LIME_DARK, label, 0xFF17210A, 16 * d, app.ui.isPressed(save), valid, d);
    if (valid) app.ui.add(save, () -> {
      // New copies are stored, so later draft edits do not change the saved decks.
      app.profile.decks[0] = new ArrayList<>(draft[0]);
      app.profile.decks[1] = new ArrayList<>(draft[1]);
      app.save();
      notice(L.t("Balíček uložen."));
      app.show(Screen.ARMORY);
    });
  }

  /**
   * Toggles a card: removing it shifts the later cards up one place, and adding appends it last.
   * Example: [a, b, c], tap b gives [a, c], so c's badge becomes 2. A seventh card is refused with
   * a notice.
   */
  private void editDeck(String id) {
    List<String> deck = draft[deckSide];
    int i = deck.indexOf(id);
    if (i >= 0) deck.remove(i);
    else if (deck.size() < 6) deck.add(id);
    else notice(L.t("Nejdřív odeber jednu kartu."));
  }

  // ===== Rewards =====

  private void drawRewards(Canvas c) {
    // The whole screen below the header scrolls: intro, reward grid, last reward, video offer and
    // bonus tasks.
    float d = dp();
    float top = header(c, L.t("Žetony za hraní"), L.t("Odměny a bonusy"), Screen.MENU);
    float left = columnLeft(), width = columnWidth();
    beginScroll(c, top);
    float y = top;
    Paint intro = Gfx.text(Gfx.MUTED, 12.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    y = Gfx.drawWrapped(c, L.t("Žetony za zápas se připíšou po jeho dokončení. Bonus vyzvedneš po splnění úkolu."),
            left, y, width, intro, 17 * d) + 8 * d;
    // Reward table in two columns.
    float gap = 8 * d, cw = (width - gap) / 2, ch = 64 * d;
    // Reward tiles fill two columns row by row; i % 2 is the column and i / 2 the row.
    for (int i = 0; i < Profile.REWARDS.length; i++) {
      Profile.Reward r = Profile.REWARDS[i];
      float cx = left + (i % 2) * (cw + gap), cy = y + (i / 2) * (ch + gap);
      RectF tile = new RectF(cx, cy, cx + cw, cy + ch);
      Gfx.panel(c, tile, 14 * d, d);
      Gfx.token(c, tile.left + 20 * d, tile.top + 24 * d, 8 * d);
      Paint amount = Gfx.text(Gfx.GOLD, 17 * d, Gfx.BLACK, Paint.Align.LEFT);
      c.drawText("+" + r.tokens, tile.left + 34 * d, tile.top + 30 * d, amount);
      Paint label = Gfx.text(Gfx.TEXT, 12 * d, Gfx.REGULAR, Paint.Align.LEFT);
      Gfx.fit(label, L.t(r.label), cw - 24 * d, 12 * d);
      c.drawText(L.t(r.label), tile.left + 14 * d, tile.top + 52 * d, label);
    }
    // Row count is (n + 1) / 2, rounding up: 5 rewards take 3 rows.
    y += (ch + gap) * ((Profile.REWARDS.length + 1) / 2) + 4 * d;

    // Summary of the last match reward.
    Profile p = app.profile;
    // With no finished match the text is a hint. Otherwise the last reward is recomputed from the
    // stored outcome, area and hard flag through rewardParts and total.
    String last = p.lastOutcome == null ? L.t("První odměnu získáš po dokončení běžného zápasu.") :
        L.t("Poslední odměna +") + Profile.total(Profile.rewardParts(p.lastOutcome, p.lastArea, p.lastHard)) + L.t(" žetonů");
    RectF summary = new RectF(left, y, left + width, y + 48 * d);
    Gfx.panel(c, summary, 14 * d, d);
    Paint st = Gfx.text(Gfx.TEXT, 13 * d, Gfx.BOLD, Paint.Align.LEFT);
    Gfx.fit(st, last, width - 28 * d, 13 * d);
    c.drawText(last, left + 14 * d, Gfx.centerBaseline(st, summary.centerY()), st);
    y += 64 * d;

    // Rewarded video for tokens, with a daily limit.
    GameApp.Videos videos = app.videos;
    // The video offer appears only when app.videos exists.
    if (videos != null) {
      // Remaining views for today's key; the label compares it against VIDEO_DAILY.
      int videosLeft = p.videosLeft(GameApp.today());
      RectF video = new RectF(left, y, left + width, y + 64 * d);
      Gfx.panel(c, video, 14 * d, d);
      Gfx.token(c, video.left + 22 * d, video.top + 24 * d, 8 * d);
      Paint vt = Gfx.text(Gfx.GOLD, 16 * d, Gfx.BLACK, Paint.Align.LEFT);
      c.drawText("+" + Profile.VIDEO_TOKENS, video.left + 36 * d, video.top + 30 * d, vt);
      Paint vs = Gfx.text(Gfx.MUTED, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
      String hint = L.t("Video za žetony · dnes zbývá ") + videosLeft + " / " + Profile.VIDEO_DAILY;
      Gfx.fit(vs, hint, video.width() - 160 * d, 11.5f * d);
      c.drawText(hint, video.left + 16 * d, video.top + 50 * d, vs);
      RectF vbtn = new RectF(video.right - 16 * d - 120 * d, video.top + 12 * d, video.right - 16 * d, video.bottom - 12 * d);
      // The button is enabled only while views remain and a video is ready. Its label goes in
      // order: none left, ready to watch, still loading.
      boolean canWatch = videosLeft > 0 && videos.ready();
      Gfx.button(c, vbtn, Gfx.LIME, Gfx.LIME_DARK,
          videosLeft <= 0 ? L.t("Zítra") : videos.ready() ? L.t("▶ Sledovat") : L.t("Načítá se…"),
          0xFF17210A, 14 * d, pressedScrolled(vbtn), canWatch, d);
      // The reward is claimed in the completion callback, and claimVideo is checked again there;
      // only an accepted claim saves and shows the notice.
      if (canWatch) app.ui.addScrolling(scrolled(vbtn), () -> videos.show(() -> {
        if (app.profile.claimVideo(GameApp.today())) {
          app.save();
          notice("+" + Profile.VIDEO_TOKENS + L.t(" žetonů"));
        }
      }));
      y += 76 * d;
    }

    // Bonus tasks.
    Paint h = Gfx.text(Gfx.TEXT, 19 * d, Gfx.BLACK, Paint.Align.LEFT);
    c.drawText(L.t("Bonusové úkoly"), left, y + 18 * d, h);
    y += 26 * d;
    Paint hint = Gfx.text(Gfx.MUTED, 12 * d, Gfx.REGULAR, Paint.Align.LEFT);
    y = Gfx.drawWrapped(c, L.t("Po vyzvednutí odměny hned přibude další úkol stejného druhu s vyšším cílem a větší odměnou."), left, y,
            width, hint, 16 * d) + 10 * d;
    for (Profile.Bonus b : p.bonusTasks()) {
      int progress = p.bonusProgress(b);
      // A task is done once progress reaches its target; overshooting still counts.
      boolean claimed = false, done = progress >= b.target;
      RectF tile = new RectF(left, y, left + width, y + 112 * d);
      Gfx.panel(c, tile, 14 * d, d);
      Paint t = Gfx.text(Gfx.TEXT, 16 * d, Gfx.BOLD, Paint.Align.LEFT);
      c.drawText(b.title, tile.left + 16 * d, tile.top + 28 * d, t);
      Paint reward = Gfx.text(Gfx.GOLD, 15 * d, Gfx.BLACK, Paint.Align.RIGHT);
      c.drawText(String.valueOf(b.tokens), tile.right - 16 * d, tile.top + 28 * d, reward);
      // The token sits left of the right-aligned amount, offset by the amount's measured width
      // plus 8 dp.
      Gfx.token(c, tile.right - 24 * d - reward.measureText(String.valueOf(b.tokens)), tile.top + 23 * d, 7 * d);
      Paint desc = Gfx.text(Gfx.MUTED, 12.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
      Gfx.fit(desc, b.description, tile.width() - 32 * d, 12.5f * d);
      c.drawText(b.description, tile.left + 16 * d, tile.top + 48 * d, desc);
      // Progress bar.
      float bx = tile.left + 16 * d, bw = tile.width() * 0.5f;
      Gfx.roundRect(c, bx, tile.top + 66 * d, bx + bw, tile.top + 74 * d, 4 * d, Gfx.fill(0xFF120D30));
      // The fill fraction is capped at 1: progress 7 of target 5 draws a full bar.
      Gfx.roundRect(c, bx, tile.top + 66 * d, bx + Math.min(1f, progress / (float) b.target) * bw,
          tile.top + 74 * d, 4 * d, Gfx.fill(claimed ? Gfx.FAINT : Gfx.LIME));
      Paint pr = Gfx.text(Gfx.MUTED, 12 * d, Gfx.BOLD, Paint.Align.LEFT);
      c.drawText(progress + " / " + b.target + " " + L.t(b.series.unit), bx, tile.top + 96 * d, pr);
      // Claim button for a completed task.
      RectF claim = new RectF(tile.right - 16 * d - 130 * d, tile.top + 60 * d, tile.right - 16 * d, tile.top + 100 * d);
      Gfx.button(c, claim, Gfx.LIME, Gfx.LIME_DARK, done ? L.t("Vyzvednout") : L.t("Plní se…"),
          0xFF17210A, 14 * d, pressedScrolled(claim), done, d);
      // Only completed tasks get a tap area. A non-null result from claimBonus means the claim
      // succeeded; the task list is read again on the next frame.
      if (done) app.ui.addScrolling(scrolled(claim), () -> {
        if (app.profile.claimBonus(b.id) != null) {
          app.save();
          notice("+" + b.tokens + L.t(" žetonů. Přibyl nový úkol."));
        }
      });
      y += 122 * d;
    }
    endScroll(c, top, y);
  }

  // ===== Settings =====

  private void drawSettings(Canvas c) {
    // Sections stack top to bottom in one scroll area: opponent, language, icon set, map, sound,
    // then ads. Every choice saves the profile at once.
    float d = dp();
    float top = header(c, L.t("Před zápasem"), L.t("Nastavení"), Screen.MENU);
    float left = columnLeft(), width = columnWidth();
    beginScroll(c, top);
    float y = top;
    Profile p = app.profile;

    // Opponent.
    Paint section = Gfx.text(Gfx.LIME, 11.5f * d, Gfx.BOLD, Paint.Align.LEFT);
    section.setLetterSpacing(0.14f);
    c.drawText(L.t("SOUPEŘ"), left, y + 14 * d, section);
    y += 24 * d;
    // Two mode buttons split the width minus an 8 dp gap; mw is reused for the icon-set row.
    String[][] modes = {{"cpu", L.t("Počítač")}, {"duo", L.t("Dva hráči")}};
    float mw = (width - 8 * d) / 2;
    for (int i = 0; i < modes.length; i++) {
      RectF r = new RectF(left + i * (mw + 8 * d), y, left + i * (mw + 8 * d) + mw, y + 48 * d);
      boolean on = p.mode.equals(modes[i][0]);
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 14 * d, Gfx.fill(on ? 0xFF3A2F8A : 0xC0201A4C));
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 14 * d, Gfx.stroke(on ? Gfx.LIME : 0xFF3E3380, on ? 2 * d : d));
      Paint t = Gfx.text(on ? 0xffffffff : Gfx.MUTED, 15 * d, Gfx.BOLD, Paint.Align.CENTER);
      c.drawText(modes[i][1], r.centerX(), Gfx.centerBaseline(t, r.centerY()), t);
      final String mode = modes[i][0];
      app.ui.addScrolling(scrolled(r), () -> { app.profile.mode = mode; app.save(); });
    }
    y += 56 * d;
    // The difficulty row and its hint appear only against the computer; two-player mode gets only
    // an 8 dp spacer.
    if (p.mode.equals("cpu")) {
      String[] diffs = {"easy", "normal", "hard"};
      float dw = (width - 16 * d) / 3;
      for (int i = 0; i < 3; i++) {
        RectF r = new RectF(left + i * (dw + 8 * d), y, left + i * (dw + 8 * d) + dw, y + 44 * d);
        boolean on = p.difficulty.equals(diffs[i]);
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 12 * d, Gfx.fill(on ? 0xFF3A2F8A : 0xC0201A4C));
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 12 * d, Gfx.stroke(on ? Gfx.LIME : 0xFF3E3380, on ? 2 * d : d));
        String name = difficultyName(diffs[i]);
        Paint t = Gfx.text(on ? 0xffffffff : Gfx.MUTED, 13.5f * d, Gfx.BOLD, Paint.Align.CENTER);
        Gfx.fit(t, name, dw - 12 * d, 13.5f * d);
        c.drawText(name, r.centerX(), Gfx.centerBaseline(t, r.centerY()), t);
        final String df = diffs[i];
        app.ui.addScrolling(scrolled(r), () -> { app.profile.difficulty = df; app.save(); });
      }
      y += 50 * d;
      Paint hint = Gfx.text(Gfx.MUTED, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
      // Anything other than hard or easy gets the balanced-opponent hint.
      String text = p.difficulty.equals("hard") ? L.t("Počítač má stejné úrovně karet jako ty. Výhra +25 žetonů navíc.") :
          (p.difficulty.equals("easy") ? L.t("Počítač hraje pomaleji a míří méně přesně.") :
              L.t("Vyvážený soupeř."));
      y = Gfx.drawWrapped(c, text, left, y, width, hint, 15 * d) + 10 * d;
    } else y += 8 * d;

    // Language.
    c.drawText(L.t("JAZYK"), left, y + 14 * d, section);
    y += 24 * d;
    // "auto" is stored as a code just like the two fixed languages.
    String[][] langs = {{"auto", L.t("Podle telefonu")}, {"cs", "Čeština"}, {"en", "English"}};
    float lw = (width - 16 * d) / 3;
    for (int i = 0; i < langs.length; i++) {
      RectF r = new RectF(left + i * (lw + 8 * d), y, left + i * (lw + 8 * d) + lw, y + 48 * d);
      boolean on = p.language.equals(langs[i][0]);
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 14 * d, Gfx.fill(on ? 0xFF3A2F8A : 0xC0201A4C));
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 14 * d, Gfx.stroke(on ? Gfx.LIME : 0xFF3E3380, on ? 2 * d : d));
      Paint t = Gfx.text(on ? 0xffffffff : Gfx.MUTED, 14 * d, Gfx.BOLD, Paint.Align.CENTER);
      Gfx.fit(t, langs[i][1], lw - 12 * d, 14 * d);
      c.drawText(langs[i][1], r.centerX(), Gfx.centerBaseline(t, r.centerY()), t);
      final String code = langs[i][0];
      // L.use switches translations at once, so the next frame's L.t calls draw in the new
      // language.
      app.ui.addScrolling(scrolled(r), () -> { app.profile.language = code; L.use(code); app.save(); });
    }
    y += 64 * d;

    // Icon set.
    c.drawText(L.t("SADA IKON"), left, y + 14 * d, section);
    y += 24 * d;
    String[][] styles = {{"arcade", L.t("Arkáda")}, {"technical", L.t("Technická")}};
    for (int i = 0; i < 2; i++) {
      RectF r = new RectF(left + i * (mw + 8 * d), y, left + i * (mw + 8 * d) + mw, y + 56 * d);
      boolean on = p.iconSet.equals(styles[i][0]);
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 14 * d, Gfx.fill(on ? 0xFF3A2F8A : 0xC0201A4C));
      Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 14 * d, Gfx.stroke(on ? Gfx.LIME : 0xFF3E3380, on ? 2 * d : d));
      // Preview icon (heavy) in the given style.
      String saved = app.art.iconSet;
      app.art.iconSet = styles[i][0];
      Bitmap prev = app.art.icon("heavy", 1);
      app.art.iconSet = saved;
      float is = 40 * d;
      // A missing preview just leaves the icon space empty; the label keeps its position.
      if (prev != null)
        c.drawBitmap(prev, null, new RectF(r.left + 10 * d, r.centerY() - is / 2, r.left + 10 * d + is, r.centerY() + is / 2), Gfx.fill(0xffffffff));
      Paint t = Gfx.text(on ? 0xffffffff : Gfx.MUTED, 15 * d, Gfx.BOLD, Paint.Align.LEFT);
      Gfx.fit(t, styles[i][1], r.width() - is - 28 * d, 15 * d);
      c.drawText(styles[i][1], r.left + is + 18 * d, Gfx.centerBaseline(t, r.centerY()), t);
      final String st = styles[i][0];
      // Both the profile and the art cache take the new style, so the change shows without a
      // restart.
      app.ui.addScrolling(scrolled(r), () -> { app.profile.iconSet = st; app.art.iconSet = st; app.save(); });
    }
    y += 72 * d;

    // Map: random, or a chosen one.
    c.drawText(L.t("MAPA"), left, y + 14 * d, section);
    y += 24 * d;
    float tgap = 8 * d;
    // Map tiles: three columns above 440 dp of width, otherwise two.
    int mcols = width > 440 * d ? 3 : 2;
    float tw = (width - (mcols - 1) * tgap) / mcols, th = 62 * d;
    List<String> mapIds = Rules.MAP_IDS;
    int mi = 0;
    // The loop runs one step more than there are maps: index 0 is the random tile, and later
    // indexes take maps in order through the mi counter.
    for (int i = 0; i <= mapIds.size(); i++) {
      float tx = left + (i % mcols) * (tw + tgap);
      float ty = y + (i / mcols) * (th + tgap);
      RectF r = new RectF(tx, ty, tx + tw, ty + th);
      if (i == 0) {
        boolean on = !p.mapPicked;
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 12 * d, Gfx.fill(on ? 0xFF2F2779 : 0xC0201A4C));
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 12 * d, Gfx.stroke(on ? Gfx.LIME : 0xFF3E3380, on ? 2 * d : d));
        // Tile with a question mark for a random map.
        RectF mt = new RectF(r.left + 8 * d, r.top + 8 * d, r.left + 8 * d + (th - 16 * d) * 1.4f, r.bottom - 8 * d);
        Gfx.roundRect(c, mt.left, mt.top, mt.right, mt.bottom, 8 * d, Gfx.fill(0xFF3B2F8A));
        Paint q = Gfx.text(Gfx.LIME, mt.height() * 0.62f, Gfx.BLACK, Paint.Align.CENTER);
        c.drawText("?", mt.centerX(), Gfx.centerBaseline(q, mt.centerY()), q);
        Paint t1 = Gfx.text(Gfx.TEXT, 13.5f * d, Gfx.BOLD, Paint.Align.LEFT);
        Gfx.fit(t1, L.t("Náhodná"), r.right - mt.right - 16 * d, 13.5f * d);
        c.drawText(L.t("Náhodná"), mt.right + 8 * d, r.top + 27 * d, t1);
        Paint t2 = Gfx.text(Gfx.MUTED, 11 * d, Gfx.REGULAR, Paint.Align.LEFT);
        Gfx.fit(t2, L.t("Každý zápas jiná"), r.right - mt.right - 16 * d, 11 * d);
        c.drawText(L.t("Každý zápas jiná"), mt.right + 8 * d, r.top + 45 * d, t2);
        // Choosing random clears mapPicked but leaves p.map as it was.
        app.ui.addScrolling(scrolled(r), () -> { app.profile.mapPicked = false; app.save(); });
      } else {
        String id = mapIds.get(mi++);
        Rules.MapInfo mi2 = Rules.map(id);
        boolean on = p.mapPicked && p.map.equals(id);
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 12 * d, Gfx.fill(on ? 0xFF2F2779 : 0xC0201A4C));
        Gfx.roundRect(c, r.left, r.top, r.right, r.bottom, 12 * d, Gfx.stroke(on ? Gfx.LIME : 0xFF3E3380, on ? 2 * d : d));
        RectF mt = new RectF(r.left + 8 * d, r.top + 8 * d, r.left + 8 * d + (th - 16 * d) * 1.4f, r.bottom - 8 * d);
        Cards.mapThumb(c, mt, id, d);
        Paint t1 = Gfx.text(Gfx.TEXT, 13.5f * d, Gfx.BOLD, Paint.Align.LEFT);
        Gfx.fit(t1, L.t(mi2.name), r.right - mt.right - 16 * d, 13.5f * d);
        c.drawText(L.t(mi2.name), mt.right + 8 * d, r.top + 27 * d, t1);
        Paint t2 = Gfx.text(Gfx.MUTED, 11 * d, Gfx.REGULAR, Paint.Align.LEFT);
        Gfx.fit(t2, L.t(mi2.shortName), r.right - mt.right - 16 * d, 11 * d);
        c.drawText(L.t(mi2.shortName), mt.right + 8 * d, r.top + 45 * d, t2);
        // A chosen map sets both the id and mapPicked.
        app.ui.addScrolling(scrolled(r), () -> { app.profile.map = id; app.profile.mapPicked = true; app.save(); });
      }
    }
    // Rows for maps.size() + 1 tiles, rounded up: 7 maps in 3 columns make 8 tiles, (8 + 2) / 3 =
    // 3 rows.
    y += ((mapIds.size() + 1 + mcols - 1) / mcols) * (th + tgap) + 4 * d;
    Paint mhint = Gfx.text(Gfx.MUTED, 12.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    // With a picked map the hint shows that map's description followed by the one-match note;
    // otherwise it explains the random draw.
    String mtext = p.mapPicked
        ? L.t(Rules.map(p.map).description) + L.t(" Zvolená mapa platí pro jeden zápas, potom se mapy zase losují.")
        : L.t("Každý zápas se hraje na náhodně vylosované mapě. Když nějakou zvolíš, odehraje se na ní jeden zápas.");
    y = Gfx.drawWrapped(c, mtext, left, y, width, mhint, 17 * d) + 14 * d;

    // Sound, music and vibration switches.
    c.drawText(L.t("ZVUK A VIBRACE"), left, y + 14 * d, section);
    y += 24 * d;
    // Each switchRow returns the y for the next row. Music goes through app.setMusic, and the
    // haptics toggle saves first and then calls app.vibrate(30).
    y = switchRow(c, left, y, width, L.t("Zvuky"), L.t("Výstřely, výbuchy a tlačítka"), p.sound, () -> { app.profile.sound = !app.profile.sound; app.save(); });
    y = switchRow(c, left, y, width, L.t("Hudba"), L.t("Hudba v menu i během zápasu"), p.music, () -> { app.setMusic(!app.profile.music); app.save(); });
    y = switchRow(c, left, y, width, L.t("Vibrace"), L.t("Při stavbě a výbuchu"), p.haptics, () -> { app.profile.haptics = !app.profile.haptics; app.save(); app.vibrate(30); });

    // Personalized ads consent switch, shown only when ad controls are available.
    y += 8 * d;
    // The ads section exists only when app.ads is available.
    GameApp.AdControls ads = app.ads;
    if (ads != null) {
      c.drawText(L.t("REKLAMY"), left, y + 14 * d, section);
      y += 24 * d;
      RectF adsPanel = new RectF(left, y, left + width, y + 64 * d);
      Gfx.panel(c, adsPanel, 14 * d, d);
      float labW = adsPanel.width() - 52 * d - 48 * d;
      boolean on = ads.personalized();
      Paint t1 = Gfx.text(Gfx.TEXT, 14 * d, Gfx.BOLD, Paint.Align.LEFT);
      Gfx.fit(t1, L.t("Souhlas s personalizovanými reklamami"), labW, 14 * d);
      c.drawText(L.t("Souhlas s personalizovanými reklamami"), adsPanel.left + 16 * d, adsPanel.top + 27 * d, t1);
      Paint t2 = Gfx.text(Gfx.MUTED, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
      // When a consent form is required that note takes priority; otherwise the note reflects the
      // current personalized state.
      String note = ads.formRequired() ? L.t("Otevře nastavení souhlasu Google") :
          (on ? L.t("Reklamy podle zájmů") : L.t("Jen obecné reklamy"));
      Gfx.fit(t2, note, labW, 11.5f * d);
      c.drawText(note, adsPanel.left + 16 * d, adsPanel.top + 46 * d, t2);
      RectF sw = new RectF(adsPanel.right - 16 * d - 52 * d, adsPanel.centerY() - 15 * d, adsPanel.right - 16 * d, adsPanel.centerY() + 15 * d);
      Gfx.roundRect(c, sw.left, sw.top, sw.right, sw.bottom, 15 * d, Gfx.fill(on ? Gfx.LIME_DARK : 0xFF2A2460));
      c.drawCircle(on ? sw.right - 15 * d : sw.left + 15 * d, sw.centerY(), 15 * d - 3 * d, Gfx.fill(on ? Gfx.LIME : 0xFFA49CD6));
      // The whole panel is the tap target, and toggle is left to the ad controls.
      app.ui.addScrolling(scrolled(adsPanel), ads::toggle);
      y += 80 * d;
    }
    endScroll(c, top, y);
  }

  /**
   * Any value other than "easy" or "hard", including unknown ones, gets the middle difficulty
   * name.
   */
  static String difficultyName(String diff) {
    return L.t(
        diff.equals("easy") ? "Lehká" : diff.equals("hard") ? "Těžká" : "Střední");
  }

  /** One row with a switch; returns the y-coordinate below it. */
  private float switchRow(Canvas c, float x, float y, float width, String title, String sub, boolean on, Widgets.Action toggle) {
    // The panel is 58 dp tall and the next row starts 66 dp lower, leaving an 8 dp gap. The whole
    // row, not only the switch, toggles.
    float d = dp();
    RectF r = new RectF(x, y, x + width, y + 58 * d);
    Gfx.panel(c, r, 14 * d, d);
    // The texts are fitted so they stay clear of the switch.
    float labW = r.width() - 52 * d - 48 * d;
    Paint t = Gfx.text(Gfx.TEXT, 14 * d, Gfx.BOLD, Paint.Align.LEFT);
    Gfx.fit(t, title, labW, 14 * d);
    c.drawText(title, r.left + 16 * d, r.top + 25 * d, t);
    Paint s = Gfx.text(Gfx.MUTED, 11.5f * d, Gfx.REGULAR, Paint.Align.LEFT);
    Gfx.fit(s, sub, labW, 11.5f * d);
    c.drawText(sub, r.left + 16 * d, r.top + 43 * d, s);
    RectF sw = new RectF(r.right - 16 * d - 52 * d, r.centerY() - 15 * d, r.right - 16 * d, r.centerY() + 15 * d);
    Gfx.roundRect(c, sw.left, sw.top, sw.right, sw.bottom, 15 * d, Gfx.fill(on ? Gfx.LIME_DARK : 0xFF2A2460));
    // The knob sits at the right end when on and at the left end when off, 3 dp inside the track.
    c.drawCircle(on ? sw.right - 15 * d : sw.left + 15 * d, sw.centerY(), 15 * d - 3 * d, Gfx.fill(on ? Gfx.LIME : 0xFFA49CD6));
    app.ui.addScrolling(scrolled(r), toggle);
    return y + 66 * d;
  }

  // ===== Rules =====

  /** Rule titles and texts, translated through L.t. */
  private static final String[][] RULES = {
      {"Za\u010d\u00e1tek z\u00e1pasu",
          "Oba hr\u00e1\u010di dostanou stejn\u00fd po\u010det pol\u00ed v souvisl\u00e9m \u00fazem\u00ed. Po\u010d\u00e1te\u010dn\u00ed hranice se losuje vodorovn\u011b, svisle nebo \u0161ikmo. P\u0159i po\u010d\u00edt\u00e1n\u00ed plochy se vynech\u00e1vaj\u00ed pevn\u00e9 zdi."},
      {"Postav zbra\u0148",
          "P\u0159et\u00e1hni kartu z doln\u00edho p\u00e1su na h\u0159i\u0161t\u011b. Zelen\u00fd r\u00e1me\u010dek ozna\u010duje platn\u00e9 m\u00edsto, \u010derven\u00fd m\u00edsto, kde polo\u017een\u00ed neprojde. Zbra\u0148 mus\u00ed cel\u00fdm p\u016fdorysem st\u00e1t na voln\u00fdch pol\u00edch tv\u00e9 barvy. Vlastn\u00ed sm\u011br zad\u00e1\u0161 klepnut\u00edm na kartu a tahem po h\u0159i\u0161ti. Pole pod zbran\u00ed si dr\u017e\u00ed barvu, dokud stoj\u00ed. Z\u00e1sah soupe\u0159ovou kuli\u010dkou ubere bod v\u00fddr\u017ee a posledn\u00ed z\u00e1sah zbra\u0148 odstran\u00ed."},
      {"Zm\u011b\u0148 sm\u011br st\u0159elby",
          "Klepni na postavenou kuli\u010dkovou zbra\u0148 sv\u00e9 barvy a potom na m\u00edsto, kam m\u00e1 m\u00ed\u0159it. M\u016f\u017ee\u0161 tak\u00e9 t\u00e1hnout p\u0159\u00edmo ze zbran\u011b. Dal\u0161\u00ed v\u00fdst\u0159el u\u017e pou\u017eije nov\u00fd sm\u011br. Druh\u00e9 klepnut\u00ed na stejnou zbra\u0148 m\u00ed\u0159en\u00ed zru\u0161\u00ed."},
      {"Hra ve dvou",
          "Ka\u017ed\u00fd hr\u00e1\u010d p\u0159etahuje karty ze sv\u00e9ho p\u00e1su: mod\u0159\u00ed dole, oran\u017eov\u00ed naho\u0159e. P\u0159i h\u0159e klepnut\u00edm ur\u010d\u00ed hr\u00e1\u010de posledn\u00ed v\u00fdb\u011br karty. Pokud maj\u00ed oba vybran\u00fd \u00fatok a klepnou na obarven\u00e9 pole, zahraje se karta majitele pole."},
      {"S\u00edla kuli\u010dek",
          "P\u0159es vlastn\u00ed barvu projede kuli\u010dka voln\u011b a od vlastn\u00edch zbran\u00ed se odr\u00e1\u017e\u00ed. Na ka\u017ed\u00e9m pr\u00e1zdn\u00e9m nebo soupe\u0159ov\u011b poli spot\u0159ebuje bod s\u00edly a pole obarv\u00ed. Kuli\u010dka zmiz\u00ed, kdy\u017e vy\u010derp\u00e1 s\u00edlu nebo j\u00ed od v\u00fdst\u0159elu uplyne \u017eivotnost."},
      {"Minov\u00e9 pole",
          "Na vlastn\u00edch pol\u00edch uvnit\u0159 kruhu nastra\u017e\u00ed\u0161 miny na 10 sekund. Soupe\u0159ova kuli\u010dka nebo V\u00e1le\u010dn\u00edk p\u0159i kontaktu s minou odp\u00e1l\u00ed n\u00e1lo\u017e a hned zmiz\u00ed. V\u00fdbuch obarv\u00ed \u010dtverec 4 \u00d7 4 barvou majitele miny. Vlastn\u00ed kuli\u010dky a V\u00e1le\u010dn\u00edci proj\u00ed\u017ed\u011bj\u00ed voln\u011b."},
      {"Vzdu\u0161n\u00fd boj a Booster",
          "Vrtuln\u00edk \u00fato\u010d\u00ed na soupe\u0159ovy vrtuln\u00edky a stavby. Protiletadlov\u00fd kan\u00f3n m\u00ed\u0159\u00ed na soupe\u0159ovy vrtuln\u00edky. Booster zdvojn\u00e1sob\u00ed s\u00edlu kuli\u010dek vyp\u00e1len\u00fdch vlastn\u00edmi zbran\u011bmi ve sv\u00e9 oblasti, kter\u00e1 za\u010d\u00edn\u00e1 na velikosti 10 \u00d7 10 pol\u00ed. Po zni\u010den\u00ed smete stavby, jednotky, miny a st\u0159ely obou hr\u00e1\u010d\u016f v t\u00e9\u017ee oblasti."},
      {"Hospoda\u0159 s elix\u00edrem",
          "Kapka u karty ukazuje jej\u00ed cenu v elix\u00edru. Elix\u00edr se dopl\u0148uje po jednom bodu za 1,8 s a\u017e do 10. Zahran\u00e1 karta jde na konec bal\u00ed\u010dku a do ruky p\u0159ijde dal\u0161\u00ed, kterou vid\u00ed\u0161 v ok\u00e9nku Dal\u0161\u00ed."},
      {"Obarvi v\u011bt\u0161\u00ed \u010d\u00e1st ar\u00e9ny",
          "P\u0159i obsazen\u00ed 99 % hrateln\u00e9 plochy ukazatel zobraz\u00ed 100 % a z\u00e1pas ihned skon\u010d\u00ed. Jinak se hraje t\u0159i minuty. Kdy\u017e je rozd\u00edl nejv\u00fd\u0161 p\u011bt procentn\u00edch bod\u016f, hraje se je\u0161t\u011b jedna minuta. Shodn\u00e9 sk\u00f3re na jej\u00edm konci znamen\u00e1 rem\u00edzu."},
      {"Roz\u0161i\u0159uj bal\u00ed\u010dek",
          "Za dokon\u010den\u00e9 z\u00e1pasy z\u00edsk\u00e1v\u00e1\u0161 \u017eetony. Ve Zbrojnici za n\u011b po\u0159izuje\u0161 karty a vylep\u0161uje\u0161 je a\u017e na \u00farove\u0148 10. V Odm\u011bn\u00e1ch m\u016f\u017ee\u0161 vyzvednout bonusy za spln\u011bn\u00e9 \u00fakoly."},
      {"Ochrann\u00fd \u0161t\u00edt",
          "\u0160t\u00edt pohlt\u00ed z\u00e1sahy p\u0159ed po\u0161kozen\u00edm stavby nebo bojov\u00e9 jednotky. Autodestrukce, exploze Boosteru a z\u00e1sah V\u00e1le\u010dn\u00edka minou ni\u010d\u00ed p\u0159\u00edmo."},
  };

  private void drawRules(Canvas c) {
    // Each rule is a panel sized from its wrapped body text, numbered from 1 in RULES order,
    // followed by the tutorial button.
    float d = dp();
    float top = header(c, L.t("Kuličková aréna"), L.t("Pravidla hry"), Screen.MENU);
    float left = columnLeft(), width = columnWidth();
    beginScroll(c, top);
    float y = top;
    Paint h = Gfx.text(Gfx.TEXT, 16 * d, Gfx.BOLD, Paint.Align.LEFT);
    Paint body = Gfx.text(Gfx.MUTED, 13 * d, Gfx.REGULAR, Paint.Align.LEFT);
    for (int i = 0; i < RULES.length; i++) {
      String htxt = L.t(RULES[i][0]);
      String btxt = L.t(RULES[i][1]);
      // The body wraps at the column width minus 60 dp: a 44 dp left indent plus 16 dp on the
      // right. The panel is the measured height plus 50 dp for the title row and padding.
      float bh = Gfx.wrappedHeight(btxt, body, width - 60 * d, 18 * d);
      RectF r = new RectF(left, y, left + width, y + bh + 50 * d);
      Gfx.panel(c, r, 14 * d, d);
      // Numbered circle.
      c.drawCircle(r.left + 24 * d, r.top + 24 * d, 12 * d, Gfx.fill(0xFF3A2F8A));
      Paint n = Gfx.text(Gfx.LIME, 12 * d, Gfx.BLACK, Paint.Align.CENTER);
      c.drawText(String.valueOf(i + 1), r.left + 24 * d, Gfx.centerBaseline(n, r.top + 24 * d), n);
      c.drawText(htxt, r.left + 44 * d, r.top + 30 * d, h);
      // Drawn with the same width, paint and 18 dp line height as measured, starting 38 dp into
      // the panel.
      Gfx.drawWrapped(c, btxt, r.left + 44 * d, r.top + 38 * d, width - 60 * d, body, 18 * d);
      y = r.bottom + 10 * d;
    }
    // Button to replay the tutorial in the next match.
    RectF again = new RectF(left, y + 4 * d, left + width, y + 52 * d);
    // The button is enabled only after the tutorial is done; tapping clears the flag so the
    // tutorial runs in the next match. Before that it only shows that the tutorial is pending.
    boolean done = app.profile.tutorialDone;
    Gfx.button(c, again, SECONDARY, SECONDARY_BASE, L.t(done ? "Zopakovat výuku" : "Výuka proběhne v příštím zápase"), Gfx.TEXT, 15 * d, pressedScrolled(again), done, d);
    if (done) app.ui.addScrolling(scrolled(again), () -> {
      app.profile.tutorialDone = false;
      app.save();
      notice(L.t("Výuka proběhne v příštím zápase proti počítači."));
    });
    // The content ends 16 dp below the button, which sets the scroll range.
    y = again.bottom + 16 * d;
    endScroll(c, top, y);
  }
}
