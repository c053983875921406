/*
 * Holds one player's persistent progress and settings: match counters, the token balance, owned
 * cards and their ranks, decks and preferences, together with the rules that change them.
 * recordMatch turns a finished Arena into counter updates and token credits built by rewardParts.
 * The same counters drive the bonus series: bonusTasks derives each series' current task from
 * bonusLevels, and claimBonus pays it out and advances the level. buyOrUpgrade spends tokens and
 * counts upgrades. serialize writes key=value lines, and parse rebuilds a Profile from them,
 * validating and clamping each field and falling back to defaults for anything missing or
 * malformed.
 */
package cz.rensato.kulickovaarena.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Profile {
  /**
   * parse discards any text whose schema value differs from this, so changing it resets every
   * stored profile to defaults.
   */
  public static final int SCHEMA = 2;
  /**
   * Caps claims per day; parse also clamps a stored videoCount to this value.
   */
  public static final int VIDEO_DAILY = 5;
  public static final int VIDEO_TOKENS = 50;
  //cena nové karty podle její úrovně odemčení
  public static final int[] BUY_PRICES = {0, 120, 180, 260};
  public static final Reward FINISH = new Reward(
    "Dokončení zápasu", 60);
  public static final Reward WIN = new Reward("Výhra nad počítačem", 30);
  public static final Reward DRAW = new Reward("Remíza s počítačem", 15);
  public static final Reward AREA =
    new Reward("Alespoň 60 % plochy", 20);
  public static final Reward HARD = new Reward("Výhra na těžkou obtížnost", 25);
  /**
   * rewardParts uses the individual constants, not this array.
   */
  public static final Reward[] REWARDS = {FINISH, WIN, DRAW, AREA, HARD};
  //série bonusových úkolů: cíle, krok cíle po poslední hodnotě, základní odměna a její přírůstek na úroveň
  public static final Series[] BONUS_SERIES = {new Series("matches", "Vytrvalec", "zápasů",
    new int[] {1, 5, 10, 20, 35, 50, 75, 100}, 50, 60, 30), new Series(
      "wins", "Vítěz", "výher", new int[] {1, 3, 6, 10, 15, 25, 40, 60}, 25, 60, 35), new Series(
        "upgrades", "Zbrojíř", "nákupů", new int[] {1, 3, 6, 10, 15, 25, 40}, 20, 50, 30),
    new Series("earned", "Sběratel žetonů", "žetonů", new int[] {250, 600, 1200, 2500, 5000, 8000, 12000},
      5000, 50, 40), new Series(
        "area", "Dobyvatel", "zápasů", new int[] {1, 3, 6, 10, 20}, 10, 60, 30),
    new Series("owned", "Sbírka", "karet", new int[] {8, 10, 12, 15, 18, 22}, 0, 80, 40)};
  /**
   * Counts every recorded match, duo ones included; parse caps wins and areaMatches at this value.
   */
  public int matches = 0;
  public int wins = 0; //odehrané zápasy a vítězství proti počítači
  public int upgrades = 0;
  public int areaMatches = 0;
  /**
   * Lifetime credited tokens; spending never lowers it, and it feeds the "earned" series.
   */
  public long earned = 0;
  /**
   * Series id to the number of tasks already claimed in that series; an absent key means 0.
   */
  public final Map<String, Integer> bonusLevels = new HashMap<>();
  /**
   * Starting balance, which is also the value parse keeps when the stored tokens are missing,
   * negative or unparsable.
   */
  public long tokens = 150L;
  /**
   * Kept in Rules.CARD_IDS order by both buyOrUpgrade and parse.
   */
  public final List<String> owned = new ArrayList<>(Rules.STARTER);
  public final Map<String, Integer> ranks = new HashMap<>(); //výchozí rang karty je 1

  /**
   * One of win, draw, loss or duo, or null before the first match; serialize writes lastReward
   * only when it is set.
   */
  public String lastOutcome = null;
  public boolean lastArea = false;
  @SuppressWarnings("unchecked")
  public final List<String>[] decks = new List[] {new ArrayList<>(Rules.STARTER), new ArrayList<>(Rules.STARTER)};
  public String map = "field";
  /**
   * One-shot flag that nextMap clears after using the stored map.
   */
  public boolean mapPicked = false;
  public String mode = "cpu";
  public String difficulty = "normal"; //soupeř PC: easy | normal | hard
  public boolean lastHard = false;
  public boolean testCards = false;
  public String iconSet = "arcade";
  public String language = "auto"; //auto | cs | en
  public boolean sound = true;
  public boolean music = true;
  public boolean haptics = true;
  public boolean tutorialDone = false;
  /**
   * Compared only by equality with the caller's day string, so any consistent format works.
   */
  public String videoDay = "";
  public int videoCount = 0;

  public int cpuLevel() {
    // Any unrecognised difficulty string maps to 1, the same as normal.
    return difficulty.equals("easy") ? 0 : difficulty.equals("hard") ? 2 : 1;
  }

  public int videosLeft(String today) {
    // Example: videoDay "d1" with videoCount 3 gives 2 for "d1" and 5 for "d2"; a new day is
    // detected here but stored only by claimVideo.
    return today.equals(videoDay) ? Math.max(0, VIDEO_DAILY - videoCount) : VIDEO_DAILY;
  }

  //vrátí false, pokud je denní limit videí vyčerpán
  public boolean claimVideo(String today) {
    if (videosLeft(today) <= 0) return false;
    // Resetting before the increment makes the first claim of a new day leave the count at 1.
    if (!today.equals(videoDay)) {
      videoDay = today;
      videoCount = 0;
    }
    videoCount++;
    tokens += VIDEO_TOKENS;
    earned += VIDEO_TOKENS;
    return true;
  }

  public void creditBonus(int amount) {
    // Zero and negative amounts are ignored, so this never lowers either balance.
    if (amount <= 0) return;
    tokens += amount;
    earned += amount;
  }

  //vrátí vybranou mapu (mapPicked), jinak náhodnou; volbu tím spotřebuje
  public String nextMap(Random random) {
    final String next;
    if (mapPicked) next = map;
    else next = Rules.MAP_IDS.get(random.nextInt(Rules.MAP_IDS.size()));
    mapPicked = false;
    return map = next;
  }

  public boolean available(String id) {
    return owned.contains(id);
  }

  public int level(String id) {
    Integer value = ranks.get(id);
    // Also returns 1 for cards that are not owned, which is why buyOrUpgrade checks ownership
    // first.
    return value == null ? 1 : value;
  }

  public Map<String, Integer> levels() {
    Map<String, Integer> snapshot = new HashMap<>();
    // Covers every card in Rules.CARD_IDS, owned or not.
    for (String id : Rules.CARD_IDS) snapshot.put(id, level(id));
    return snapshot;
  }

  //nová karta stojí podle úrovně odemčení, další rang podle současného rangu
  public static int armoryPrice(String id, int rank) {
    // A positive rank prices the next upgrade: rank 1 costs 70 and rank 9 costs 230. Rank 0 marks
    // an unbought card, priced by its unlock level.
    return rank > 0 ? rank * 20 + 50 : BUY_PRICES[Rules.card(id).unlock];
  }

  //nákup nové karty i další rang ve Zbrojnici
  public boolean buyOrUpgrade(String id) {
    // Level 0 stands for a card not yet owned.
    int level = available(id) ? level(id) : 0;
    // Rank 10 is the cap, matching the clamp in parse.
    if (level >= Rules.MAX_CARD_LEVEL) return false;
    int price = armoryPrice(id, level);
    if (tokens < price) return false;
    tokens -= price;
    if (level == 0) {
      owned.add(id);
      // An id missing from CARD_IDS gets index -1 and sorts first.
      owned.sort((first, second) -> Rules.CARD_IDS.indexOf(first) - Rules.CARD_IDS.indexOf(second));
    }
    // A purchase lands on rank 1; every later upgrade adds one, and both count toward upgrades.
    ranks.put(id, level + 1);
    upgrades++;
    return true;
  }

  private long metric(String id) {
    return switch (id) {
      case "matches" -> matches;
      case "wins" -> wins;
      case "upgrades" -> upgrades;
      case "earned" -> earned;
      case "area" -> areaMatches;
      // Covers the "owned" series.
      default -> owned.size();
    };
  }

  public int bonusLevel(String series) {
    Integer value = bonusLevels.get(series);
    return value == null ? 0 : value;
  }

  public List<Bonus> bonusTasks() {
    List<Bonus> missions = new ArrayList<>();
    for (Series series : BONUS_SERIES) {
      int level = bonusLevel(series.id);
      // A target of -1 marks a finished series, which is left out of the list.
      int target = target(series, level);
      if (target > 0) missions.add(new Bonus(series, level, target, reward(series, level)));
    }
    return missions;
  }

  public int bonusProgress(Bonus mission) {
    // Capped before the cast, so a large earned total still fits in an int.
    return (int) Math.min(mission.target, metric(mission.id));
  }

  public int readyBonuses() {
    int ready = 0;
    for (Bonus mission : bonusTasks())
      if (bonusProgress(mission) >= mission.target) ready++;
    return ready;
  }

  public Bonus claimBonus(String id) {
    for (Bonus mission : bonusTasks()) {
      if (!mission.id.equals(id)) continue;
      // Pays out only the current task, one level per call. The metric is not reset, so a large
      // value can make the next level ready at once. Unknown, finished or incomplete series return
      // null.
      if (bonusProgress(mission) < mission.target) return null;
      bonusLevels.put(id, mission.level + 1);
      tokens += mission.tokens;
      earned += mission.tokens;
      return mission;
    }
    return null;
  }

  public static final class Series {
    public final String id;
    public final String title;
    public final String unit;
    /**
     * Package-private; read only by target and reward.
     */
    final int[] targets;
    final int step;
    final int baseReward;
    final int rewardStep;

    Series(String id, String title, String unit, int[] targets, int step, int baseReward, int rewardStep) {
      this.id = id;
      this.title = title;
      this.unit = unit;
      this.targets = targets;
      this.step = step;
      this.baseReward = baseReward;
      this.rewardStep = rewardStep;
    }
  }

  public static final class Reward {
    public final String label;
    public final int tokens;

    Reward(String label, int tokens) {
      this.label = label;
      this.tokens = tokens;
    }
  }

  //za posledním cílem roste cíl o krok; bez kroku série končí (-1)
  static int target(Series series, int level) {
    // Past the table, the target grows linearly from the last entry. For matches (last target 100,
    // step 50), level 8 gives 150 and level 9 gives 200. "owned" has step 0, so its level 6
    // returns -1.
    if (level < series.targets.length) return series.targets[level];
    return series.step <= 0 ? -1 :
      series.targets[series.targets.length - 1] + series.step * (level - series.targets.length + 1);
  }

  static int reward(Series series, int level) {
    // Example: matches pays 60 at level 0 and 60 + 30·3 = 150 at level 3.
    return series.baseReward + series.rewardStep * level;
  }

  private static String roman(int value) {
    String[] numerals = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    // Values above 10 fall back to plain digits; Bonus always passes at least 1.
    return value < numerals.length ? numerals[value] : String.valueOf(value);
  }

  private static String describe(String id, int target) {
    // The wording is chosen by series id; most series use a separate sentence when the target is
    // 1.
    return switch (id) {
      case "matches" ->
        target == 1 ?
          L.t("Dokonči první běžný zápas.") :
          L.t("Dokonči celkem ") + target + L.t(" běžných zápasů.");
      case "wins" ->
        target == 1 ?
          L.t("Poprvé poraz počítač.") :
          L.t("Poraz počítač celkem ") + target + L.t("×.");
      case "upgrades" ->
        target == 1 ?
          L.t("Kup nebo vylepši kartu ve Zbrojnici.") :
          L.t("Kup nebo vylepši karty celkem ") + target + L.t("×.");
      case "earned" ->
        L.t("Získej celkem ") + target + L.t(" žetonů za zápasy a bonusy.");
      case "area" ->
        target == 1 ?
          L.t("Obarvi v zápase aspoň 60 % plochy.") :
          L.t("Obarvi aspoň 60 % plochy v ") + target + L.t(" zápasech.");
      default -> L.t("Nasbírej ") + target + L.t(" různých karet.");
    };
  }

  public static final class Bonus {
    public final Series series;
    public final String id;
    public final int level;
    public final int target;
    public final int tokens;
    public final String title;
    public final String description;

    Bonus(Series series, int level, int target, int tokens) {
      this.series = series;
      this.id = series.id;
      this.level = level;
      this.target = target;
      this.tokens = tokens;
      // The title shows the 1-based task number, so level 0 appears as I.
      title = L.t(series.title) + " " + roman(level + 1);
      description = describe(series.id, target);
    }
  }

  public static List<Reward> rewardParts(String outcome, boolean area) {
    // Same as the three-argument form without the hard-difficulty bonus.
    return rewardParts(outcome, area, false);
  }

  public static List<Reward> rewardParts(String outcome, boolean area, boolean hard) {
    List<Reward> parts = new ArrayList<>();
    parts.add(FINISH);
    if ("win".equals(outcome)) parts.add(WIN);
    if ("draw".equals(outcome)) parts.add(DRAW);
    if (area) parts.add(AREA);
    // HARD also requires a win. Example: a hard win with 60 % area gives 60 + 30 + 20 + 25 = 135.
    if (hard && "win".equals(outcome)) parts.add(HARD);
    return parts;
  }

  public static int total(List<Reward> parts) {
    int sum = 0;
    for (Reward part : parts) sum += part.tokens;
    return sum;
  }

  //započítá dokončený zápas do statistik a připíše žetony za jeho odměny
  public List<Reward> recordMatch(Arena match) {
    // Any non-cpu match is duo whatever the winner; against the cpu, winner 1 is a win, 0 a draw
    // and anything else a loss.
    String outcome = !match.cpu ? "duo" : match.winner == 1 ? "win" : match.winner == 0 ? "draw" : "loss";
    double best = match.percent(1);
    // In duo the area bonus counts if either side reached 60 %; against the cpu only side 1 is
    // checked.
    if (!match.cpu) best = Math.max(best, match.percent(2));
    lastOutcome = outcome;
    lastArea = best >= 60;
    matches += 1;
    if (outcome.equals("win")) wins += 1;
    if (lastArea) areaMatches += 1;
    // Set only for cpu matches at cpuLevel 2; rewardParts additionally requires a win.
    lastHard = match.cpu && match.cpuLevel == 2;
    List<Reward> parts = rewardParts(outcome, lastArea, lastHard);
    tokens += total(parts);
    earned += total(parts);
    return parts;
  }

  public List<String> cpuDeck() {
    List<String> deck = new ArrayList<>();
    // Fixed priority order; the deck holds the first six owned cards from this list, or fewer if
    // fewer are owned.
    for (String id : Arrays.asList("roll", "heavy", "swarm", "spiral", "blast", "minefield", "magnet",
      "freeze", "wall", "spring"))
      if (available(id) && deck.size() < 6) deck.add(id);
    return deck;
  }

  /**
   * Ranks are written only for owned cards, bonus levels only when nonzero, and lastReward only
   * after a match. Key order does not matter because parse reads everything into a map first.
   */
  public String serialize() {
    StringBuilder out = new StringBuilder();
    line(out, "schema", String.valueOf(SCHEMA));
    line(out, "matches", String.valueOf(matches));
    line(out, "wins", String.valueOf(wins));
    line(out, "tokens", String.valueOf(tokens));
    line(out, "owned", String.join(",", owned));
    List<String> rankList = new ArrayList<>();
    for (String id : owned) rankList.add(id + ":" + level(id));
    line(out, "ranks", String.join(",", rankList));
    List<String> levels = new ArrayList<>();
    for (Series series : BONUS_SERIES)
      if (bonusLevel(series.id) > 0) levels.add(series.id + ":" + bonusLevel(series.id));
    line(out, "bonusLevels", String.join(",", levels));
    line(out, "upgrades", String.valueOf(upgrades));
    line(out, "areaMatches", String.valueOf(areaMatches));
    line(out, "earned", String.valueOf(earned));
    if (lastOutcome != null)
      line(out, "lastReward", lastOutcome + ":" + (lastArea ? 1 : 0) + ":" + (lastHard ? 1 : 0));
    line(out, "difficulty", difficulty);
    line(out, "deck0", String.join(",", decks[0]));
    line(out, "deck1", String.join(",", decks[1]));
    line(out, "map", map);
    line(out, "mapPicked", mapPicked ? "1" : "0");
    line(out, "mode", mode);
    line(out, "testCards", testCards ? "1" : "0");
    line(out, "iconSet", iconSet);
    line(out, "language", language);
    line(out, "sound", sound ? "1" : "0");
    line(out, "music", music ? "1" : "0");
    line(out, "haptics", haptics ? "1" : "0");
    line(out, "tutorialDone", tutorialDone ? "1" : "0");
    line(out, "videos", videoDay + ":" + videoCount);
    return out.toString();
  }

  private static void line(StringBuilder out, String key, String value) {
    out.append(key).append('=').append(value).append('\n');
  }

  private static int counter(String value) {
    try {
      // Trims the text; negative values become 0, and unparsable or null input is caught and also
      // gives 0.
      return Math.max(0, Integer.parseInt(value.trim()));
    } catch (RuntimeException error) {
      return 0;
    }
  }

  private static List<String> list(String value) {
    List<String> items = new ArrayList<>();
    if (value == null) return items;
    // Blank items are skipped, so an empty value yields an empty list.
    for (String item : value.split(","))
      if (!item.trim().isEmpty()) items.add(item.trim());
    return items;
  }

  public static Profile parse(String text) {
    Profile profile = new Profile();
    if (text == null || text.isEmpty()) return profile;
    Map<String, String> values = new HashMap<>();
    for (String raw : text.split("\n")) {
      int equals = raw.indexOf('=');
      // Lines without a key before '=' are skipped, values may themselves contain '=', and a later
      // duplicate key overwrites an earlier one.
      if (equals > 0) values.put(raw.substring(0, equals).trim(), raw.substring(equals + 1).trim());
    }
    //profil s jiným schématem se zahodí a začíná se s výchozím
    if (counter(values.getOrDefault("schema", "0")) != SCHEMA) return profile;
    profile.matches = counter(values.getOrDefault("matches", "0"));
    // Wins can never exceed matches.
    profile.wins = Math.min(profile.matches, counter(values.getOrDefault("wins", "0")));
    try {
      long tokens = Long.parseLong(values.getOrDefault("tokens", "150").trim());
      if (tokens >= 0) profile.tokens = tokens;
    } catch (RuntimeException ignored) { }
    List<String> owned = list(values.get("owned"));
    profile.owned.clear();
    // Rebuilds owned in CARD_IDS order; starter cards are always included and unknown ids are
    // dropped.
    for (String id : Rules.CARD_IDS)
      if (Rules.STARTER.contains(id) || owned.contains(id)) profile.owned.add(id);
    for (String pair : list(values.get("ranks"))) {
      String[] parts = pair.split(":");
      // Ranks are kept only for owned cards and clamped to 1..10; pairs without exactly one colon
      // are ignored.
      if (parts.length == 2 && profile.owned.contains(parts[0]))
        profile.ranks.put(parts[0], Rules.clamp(counter(parts[1]), 1, Rules.MAX_CARD_LEVEL));
    }
    for (String pair : list(values.get("bonusLevels"))) {
      String[] parts = pair.split(":");
      if (parts.length != 2) continue;
      for (Series series : BONUS_SERIES)
        if (series.id.equals(parts[0]))
          profile.bonusLevels.put(parts[0], Math.min(1000, counter(parts[1])));
    }
    profile.areaMatches = Math.min(profile.matches, counter(values.getOrDefault("areaMatches", "0")));
    try {
      long earned = Long.parseLong(values.getOrDefault("earned", "0").trim());
      if (earned >= 0) profile.earned = earned;
    } catch (RuntimeException ignored) { }
    // Without an upgrades key the count is derived from ranks: a starter card counts its rank
    // minus 1, and a bought card its full rank. Example: a starter at rank 3 plus a bought card at
    // rank 2 gives 4.
    if (values.containsKey("upgrades")) profile.upgrades = counter(values.get("upgrades"));
    else {
      int bought = 0;
      for (String id : profile.owned)
        bought += profile.level(id) - (Rules.STARTER.contains(id) ? 1 : 0);
      profile.upgrades = bought;
    }
    //starší zápis vyzvednutých odměn se převede na úrovně bonusových sérií
    List<String> oldClaimed = list(values.get("claimed"));
    // The legacy "claimed" list is used only when no bonusLevels key is present.
    if (!values.containsKey("bonusLevels") && !oldClaimed.isEmpty()) {
      int matchLevel = (oldClaimed.contains("first") ? 1 : 0) + (oldClaimed.contains("five") ? 1 : 0);
      if (matchLevel > 0) profile.bonusLevels.put("matches", matchLevel);
      if (oldClaimed.contains("wins")) profile.bonusLevels.put("wins", 2);
      if (oldClaimed.contains("collection")) profile.bonusLevels.put("owned", 3);
    }
    String last = values.get("lastReward");
    if (last != null) {
      String[] parts = last.split(":");
      // An unrecognised outcome leaves lastOutcome null and both flags false.
      if (parts.length >= 2 && Arrays.asList("win", "draw", "loss", "duo").contains(parts[0])) {
        profile.lastOutcome = parts[0];
        profile.lastArea = parts[1].equals("1");
        profile.lastHard = parts.length >= 3 && parts[2].equals("1");
      }
    }
    for (int side = 0; side < 2; side++) {
      // Duplicates are removed in order, so six entries that contain repeats shrink below six and
      // fail the size check.
      List<String> deck = new ArrayList<>(new LinkedHashSet<>(list(values.get("deck" + side))));
      boolean valid = deck.size() == 6;
      for (String id : deck)
        if (!Rules.isCard(id) || !profile.available(id)) valid = false;
      if (valid) profile.decks[side] = deck;
    }
    String map = values.get("map");
    if (map != null && Rules.isMap(map)) profile.map = map;
    profile.mapPicked = "1".equals(values.get("mapPicked"));
    // Any mode other than duo stays cpu.
    if ("duo".equals(values.get("mode"))) profile.mode = "duo";
    String difficulty = values.get("difficulty");
    if ("easy".equals(difficulty) || "hard".equals(difficulty)) profile.difficulty = difficulty;
    profile.testCards = "1".equals(values.get("testCards"));
    if ("technical".equals(values.get("iconSet"))) profile.iconSet = "technical";
    String language = values.get("language");
    if ("cs".equals(language) || "en".equals(language)) profile.language = language;
    // Sound, music and haptics stay on unless stored explicitly as "0".
    profile.sound = !"0".equals(values.get("sound"));
    profile.music = !"0".equals(values.get("music"));
    profile.haptics = !"0".equals(values.get("haptics"));
    profile.tutorialDone =
      values.containsKey("tutorialDone") ? "1".equals(values.get("tutorialDone")) : profile.matches > 0;
    String videos = values.get("videos");
    // Requires a non-empty day before the colon; the count is clamped to VIDEO_DAILY.
    if (videos != null && videos.indexOf(':') > 0) {
      profile.videoDay = videos.substring(0, videos.indexOf(':'));
      profile.videoCount = Math.min(VIDEO_DAILY, counter(videos.substring(videos.indexOf(':') + 1)));
    }
    return profile;
  }
}
