/*
 * Checks the engine without the UI. Each Arena test builds a seeded match through arena, sends
 * cards through tryPlay, advances it in fixed 1/60 s steps and asserts on its public fields.
 * tryPlay returns an empty string when it accepts a card and the refusal text when it does not.
 * The last test round-trips a Profile through serialize and parse.
 */
package cz.rensato.kulickovaarena.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import org.junit.Test;

/** The engine as the UI drives it: tryPlay and step on a seeded Arena, and the stored profile. */
public class EngineTest {

  /**
   * Side 1 plays the given deck and side 2 a copy of Rules.STARTER. Random(1) fixes the seed, so
   * every run of a test plays the same match. L.use("cs") makes refusals come back as the Czech
   * texts the asserts compare against.
   */
  private static Arena arena(boolean cpu, String... deck) {
    L.use("cs");
    List<String> own = new ArrayList<>(Arrays.asList(deck));
    return new Arena("field", Arrays.asList(own, new ArrayList<>(Rules.STARTER)), new HashMap<>(),
        cpu, new Random(1), false, false);
  }

  @Test
  public void matchAgainstCpuPlaysToItsResultAndPaysOut() {
    Arena arena = arena(true, Rules.STARTER.toArray(new String[0]));
    assertEquals("", arena.tryPlay(1, "roll", 100, 100, 1, 1));
    // The cap of 60 * 300 ticks is 300 s of play at 60 steps a second, so a match that never ends
    // fails the next assert instead of looping.
    for (int tick = 0; tick < 60 * 300 && !arena.finished; tick++) arena.step(1.0 / 60);
    assertTrue(arena.finished);
    assertNotEquals(0, arena.winner);
    // The two sides' shares of the board add up to 100 within half a percent.
    assertEquals(100.0, arena.percent(1) + arena.percent(2), 0.5);
    Profile profile = new Profile();
    long tokens = profile.tokens;
    int paid = Profile.total(profile.recordMatch(arena));
    assertTrue(paid >= Profile.FINISH.tokens);
    // recordMatch both returns the payout and adds it to the balance, so the new balance is the
    // old one plus the payout.
    assertEquals(tokens + paid, profile.tokens);
    assertEquals(1, profile.matches);
  }

  @Test
  public void aCloseEndGetsOneOvertime() {
    Arena arena = arena(false, Rules.STARTER.toArray(new String[0]));
    // 0.01 s is less than one step of 1/60 ≈ 0.0167 s, so a single step runs the clock out.
    arena.remaining = 0.01;
    arena.step(1.0 / 60);
    // With no card played the end is close, so the first run-out starts overtime and resets the
    // clock to 60 s instead of finishing.
    assertTrue(arena.overtime);
    assertFalse(arena.finished);
    assertEquals(60.0, arena.remaining, 1e-9);
    arena.remaining = 0.01;
    arena.step(1.0 / 60);
    // A second run-out ends the match, here with winner 0, a result the first test rules out for a
    // match that was played.
    assertTrue(arena.finished);
    assertEquals(0, arena.winner);
  }

  @Test
  public void tryPlayRefusesWhatTheRulesForbid() {
    Arena arena = arena(false, Rules.STARTER.toArray(new String[0]));
    assertEquals("Karta není v ruce.", arena.tryPlay(1, "spring", 100, 100, 0, 0));
    assertEquals("Všechna pole pod kartou musí mít tvoji barvu.",
        arena.tryPlay(1, "roll", 700, 500, 0, 0));
    assertEquals("Vyber místo uvnitř arény.", arena.tryPlay(1, "minefield", -5, 100, 0, 0));
    // heavy is accepted and spends all the elixir, so swarm is refused right after it and the
    // elixir stands at exactly 0.
    assertEquals("", arena.tryPlay(1, "heavy", 100, 100, 1, 1));
    assertEquals("Počkej, až se doplní elixír.", arena.tryPlay(1, "swarm", 300, 100, 1, 1));
    assertEquals(0.0, arena.players[1].elixir, 1e-9);
  }

  @Test
  public void aWallTurnsAMarbleBack() {
    Arena arena = arena(false, "wall", "roll", "heavy", "swarm");
    assertEquals("", arena.tryPlay(1, "wall", 200, 150, 0, 0));
    // The marble starts at y 60 above the wall at y 150 and is sent toward it along +y. The loop
    // counts it as turned once a ball moves toward smaller y while still above y 143.
    assertEquals("", arena.tryPlay(1, "roll", 200, 60, 0, 100));
    boolean turned = false;
    for (int tick = 0; tick < 60 && !turned; tick++) {
      arena.step(1.0 / 60);
      for (Arena.Ball ball : arena.balls) turned |= ball.vy < 0 && ball.y < 143;
    }
    assertTrue(turned);
  }

  @Test
  public void aDestroyedBoosterSweepsItsAreaOnly() {
    Arena arena = arena(false, "booster", "minefield", "selfdestruct", "wall");
    // The elixir is set to 10 before each play, so cost never causes a refusal in this test.
    arena.players[1].elixir = 10;
    assertEquals("", arena.tryPlay(1, "booster", 150, 150, 0, 0));
    assertEquals("", arena.tryPlay(1, "minefield", 150, 150, 0, 0));
    arena.players[1].elixir = 10;
    assertEquals("", arena.tryPlay(1, "minefield", 420, 60, 0, 0));
    assertTrue(arena.hostileMine(Rules.tileAt(150, 200), 2));
    arena.players[1].elixir = 10;
    assertEquals("", arena.tryPlay(1, "selfdestruct", 150, 150, 0, 0));
    // The self-destruct at the booster's spot clears the mine inside the booster's area but leaves
    // the one placed at 420, 60.
    assertFalse(arena.hostileMine(Rules.tileAt(150, 200), 2));
    assertTrue(arena.hostileMine(Rules.tileAt(420, 60), 2));
  }

  @Test
  public void aChangedProfileSurvivesSerializeAndParse() {
    Profile profile = new Profile();
    profile.tokens = 999;
    assertTrue(profile.buyOrUpgrade("roll"));
    // Swapping slots 0 and 5 moves "spring" to the front of the first deck, which the copy must
    // keep.
    Collections.swap(profile.decks[0], 0, 5);
    profile.language = "en";
    profile.sound = false;
    Profile copy = Profile.parse(profile.serialize());
    assertEquals(profile.serialize(), copy.serialize());
    assertEquals(profile.tokens, copy.tokens);
    assertEquals(2, copy.level("roll"));
    assertEquals("spring", copy.decks[0].get(0));
    assertFalse(copy.sound);
    // The minimal text sets tokens=5, yet the parsed profile holds 150 tokens.
    assertEquals(150L, Profile.parse("schema=1\ntokens=5\n").tokens);
  }
}
