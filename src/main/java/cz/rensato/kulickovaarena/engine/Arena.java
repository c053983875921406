/*
 * Runs a two-side territory-painting match on a 34-by-25 grid of 24-unit tiles, so the arena is
 * 816 by 600. Players spend elixir through tryPlay, which validates the spot with target and then
 * creates fighters, units, mines or devices. step advances the clock, fires fighters, moves and
 * collides balls, lands rockets and combat shots, resolves booster blasts and decides the winner.
 * Tile state lives in parallel arrays indexed row * 34 + column, and every change of owner goes
 * through setTile so score and paintVersion stay consistent. Sides are 1 and 2, 0 is neutral, and
 * 3 - side is always the opponent.
 */
package cz.rensato.kulickovaarena.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Nothing here synchronizes, so step, tryPlay and the public lists and arrays must be used from
 * one thread or the per-tile arrays and piece lists would race.
 */
public final class Arena {
  /**
   * Hand state for one side: the first handSize entries of queue form the hand, and the entry
   * right after them is the next card.
   */
  public static final class Player {
    /**
     * Starts at 5; step adds dt / 1.8 per side up to 10, and tryPlay subtracts the card cost,
     * floored at 0.
     */
    public double elixir = 5.0;
    /**
     * With the regular hand size of 4, tryPlay rotates a played card to the back; a full test hand
     * has handSize equal to the deck size, so nothing ever rotates.
     */
    public final List<String> queue;
    public final int handSize;

    Player(List<String> queue, int handSize) {
      this.queue = queue;
      this.handSize = handSize;
    }
  }

  /**
   * A marble in flight; it paints the tiles it enters, spends power on tiles not yet its colour
   * and is dropped from the list once dead is set.
   */
  public static final class Ball {
    public String id;
    public int side;
    public double x;
    public double y;
    public double vx;
    public double vy;
    public double radius;
    /**
     * Number of non-own tiles the ball may still paint on map terrain; enterTile sets dead when it
     * reaches zero, and launch doubles it for boosted shots.
     */
    public int power;
    /**
     * Last tile entered, so enterTile paints and charges only once per tile; -1 makes the very
     * first tile count as new.
     */
    public int tile;
    public boolean exploded;
    public boolean dead;
    /**
     * Index of the mine that killed the ball, or -1; explode skips such balls because the mine has
     * already painted its own blast.
     */
    public int mineContact = -1;
    public double expiresAt;
    /**
     * Serials of spring and switch pads touched during the previous checkDevices call, so each pad
     * acts only once per continuous contact.
     */
    public Set<Integer> padContacts = new HashSet<>();
    public double mass;
    public int cardLevel;
    /**
     * Latest end time of any freeze device touched; while it lies in the future the ball skips
     * movement and counts as immovable in collideBalls.
     */
    public double frozenUntil;
    /**
     * Enemy tiles a blast ball may still cross; launch sets 1 only for boosted blasts, so an
     * unboosted blast dies on its first enemy tile.
     */
    public int enemyPasses;
    public boolean boosted;
    /**
     * Only sling balls start airborne; moveSling clears the flag at the first impact, and airborne
     * balls are skipped by ball collisions and raider hits.
     */
    public boolean airborne;
    /**
     * Shared by all balls of one multi-shot salvo so collideBalls ignores collisions among them
     * until separatesAt.
     */
    public Volley volley;
    /**
     * Fighter that fired the ball; its rect is ignored for bouncing until releaseLauncher sees the
     * ball leave it or the fighter disappear.
     */
    public Fighter launcher;
    public double age;
    public double life;
  }

  /**
   * Set by fireFighter to the firing time plus 0.65 seconds.
   */
  public static final class Volley {
    final double separatesAt;

    Volley(double separatesAt) {
      this.separatesAt = separatesAt;
    }
  }

  /**
   * Straight flight from (x, y) to (tx, ty) between start and end; the current position is derived
   * from time rather than stored.
   */
  public static final class Rocket {
    public String id;
    public double x;
    public double y;
    public double tx;
    public double ty;
    public int tile;
    public int side;
    public int cardLevel;
    public boolean boosted;
    public double start;
    public double end;

    /**
     * Fraction of the flight done, clamped to [0, 1]; for start 10, end 10.5 and now 10.25 it
     * gives 0.5. fireRocket keeps end at least 0.35 after start, so the divisor is never zero.
     */
    public double progress(double now) {
      return Rules.clamp((now - start) / (end - start), 0, 1);
    }

    public double px(double now) {
      return Rules.mix(x, tx, progress(now));
    }

    public double py(double now) {
      return Rules.mix(y, ty, progress(now));
    }
  }

  /**
   * Common base for board pieces: side, centre, an optional rectangular footprint and shield
   * points, each of which absorbShield spends to cancel one hit.
   */
  public static class Piece {
    public String id;
    public int side;
    public double x;
    public double y;
    public Rect rect;
    public int shield;
  }

  /**
   * A structure standing on tiles; tiles lists the grid cells whose occupied entry points back to
   * it, which protects them from repainting.
   */
  public static final class Fighter extends Piece {
    public double angle;
    public double shotAngle;
    /**
     * Time of the latest shot; non-aimable fighters start at negative infinity until they first
     * fire.
     */
    public double shotAt;
    /**
     * Time at which step next calls fireFighter; fireFighter advances it by one interval each
     * shot.
     */
    public double nextShot;
    public int hp;
    public int maxHp;
    public int cardLevel;
    /**
     * Position and direction of the swarm sweep through Rules.SWARM_ANGLES; the step flips at
     * either end so the index walks back and forth.
     */
    public int sweepIndex;
    public int sweepStep = 1;
    /**
     * Booster only: the rect that boosts overlapping own fighters and that resolveBoosterBlasts
     * clears when the booster is removed.
     */
    public Rect area;
    public int[] tiles;
  }

  /**
   * A homing projectile that moves toward the target's current position each tick and is dropped
   * if the target dies first.
   */
  public static final class CombatShot {
    public double x;
    public double y;
    public int side;
    public Piece target;
    public double speed;
  }

  /**
   * A mobile piece that is alive only while end is later than elapsed; ending a unit means setting
   * end rather than removing it at once.
   */
  public static final class Unit extends Piece {
    public double angle;
    public double nextAction;
    /**
     * Mines a minelayer still carries; the unit ends when it plants the last one.
     */
    public int mines;
    public int hp;
    public int cardLevel;
    public double end;
    public Piece target;
    public double goalX;
    public double goalY;
    /**
     * Tiles this minelayer has already mined; canMine never picks them again.
     */
    public Set<Integer> planted;
    /**
     * Offset in the spawn line, centred on zero, so a count of 3 gives -1, 0 and 1; it spreads
     * spawn positions and raider approach angles.
     */
    public double rank;
    /**
     * Tile the minelayer is walking to, or -1 when a new one must be chosen.
     */
    public int targetTile = -1;
  }

  /**
   * A pad, obstacle or placed card; map pads have side 0 and an infinite end, placed ones expire
   * at end.
   */
  public static final class Device extends Piece {
    public double radius;
    public double end;
    public double duration;
    /**
     * Identifier used in padContacts; map pads take 1 to n in pairs and placed devices continue
     * from nextId.
     */
    public int serial;
    /**
     * Direction vector; a switch sends balls along it and rotateSwitch turns it a quarter turn.
     */
    public double dx;
    public double dy;
  }

  /**
   * A visual record kept while end lies in the future; step drops expired ones each tick.
   */
  public static final class Effect {
    public final String id;
    public final double x;
    public final double y;
    public final int side;
    public final double radius;
    public final double start;
    public final double end;

    Effect(String id, double x, double y, int side, double radius, double start, double end) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.side = side;
      this.radius = radius;
      this.start = start;
      this.end = end;
    }
  }

  /**
   * Result of target; a non-null error means the placement is rejected, and the other fields may
   * then be only partly filled.
   */
  public static final class Place {
    public double x;
    public double y;
    public double dx;
    public double dy;
    public Rect rect;
    public List<Integer> tiles;
    public double radius;
    public double duration;
    public boolean hasArea;
    public String error;
  }

  /**
   * The two axis directions and two diagonals used to split the starting territory; the opposite
   * four come from which side takes the negative half.
   */
  private static final int[][] TERRITORY_DIRECTIONS = {
    {0, 1}, {1, 0}, {1, 1}, {1, -1}
  };

  public final String map;
  /**
   * Card id to level, shared by both sides; cardLevel treats a missing or non-positive value as
   * level 1.
   */
  private final Map<String, Integer> levels;
  public final boolean cpu;
  public final boolean testCards;
  private final Random random;
  /**
   * Indexed by side, so entry 0 is never used.
   */
  public final Player[] players = new Player[3];
  /**
   * Seconds left in regulation; step sets it to 60 once when overtime starts.
   */
  public double remaining = Rules.MATCH_TIME;
  public double elapsed = 0;
  public List<Ball> balls = new ArrayList<>();
  public List<Rocket> rockets = new ArrayList<>();
  public List<CombatShot> combatShots = new ArrayList<>();
  public List<Unit> units = new ArrayList<>();
  public final Set<Fighter> fighters = new LinkedHashSet<>();
  /**
   * Boosters removed since the last resolveBoosterBlasts; their areas are cleared there rather
   * than in removeFighter.
   */
  private final List<Fighter> boosterBlasts = new ArrayList<>();
  /**
   * Per-tile fighter reference, 34 * 25 = 850 cells; setTile and paintTile refuse to change a tile
   * while it is occupied.
   */
  public final Fighter[] occupied = new Fighter[Rules.TILES];
  public List<Effect> effects = new ArrayList<>();
  public boolean recordEvents = false;
  /**
   * Filled by event only while recordEvents is on, and never beyond 64 entries; nothing here
   * clears it.
   */
  public final List<String> events = new ArrayList<>();
  /**
   * Owner per tile: 0 neutral, 1 or 2 for the sides.
   */
  public final byte[] owner = new byte[Rules.TILES];
  /**
   * Expiry time of the mine on each tile, 0 for none; a mine is active only while its time exceeds
   * elapsed.
   */
  public final float[] mines = new float[Rules.TILES];
  public final byte[] mineOwners = new byte[Rules.TILES];
  /**
   * Time at which a wet tile falls back to neutral, 0 for none; paintTile and destroyBuildings set
   * it 2.8 seconds ahead and sweepTiles applies it.
   */
  public final float[] wash = new float[Rules.TILES];
  public final boolean[] wet = new boolean[Rules.TILES];
  public final boolean[] blocked = new boolean[Rules.TILES];
  /**
   * Tile count per owner, with index 0 counting neutral playable tiles; setTile keeps the three
   * entries summing to playable.
   */
  public final int[] score = new int[3];
  /**
   * Reassigned to a fresh filtered list by step and the blast code, so a reference held across
   * those calls goes stale.
   */
  public List<Device> devices;
  public int playable;
  /**
   * Time of the first CPU move; step reschedules it after each runCpu.
   */
  private double nextCpu = 0.7;
  /**
   * Time accumulated since the last sweepTiles; step runs a sweep once it reaches 0.13 seconds.
   */
  private double sweep;
  /**
   * CPU difficulty 0, 1 or 2, read by runCpu, step and cardLevel.
   */
  public int cpuLevel = 1;
  /**
   * Default aim per side used by target when the drag is short; side 1 points up and side 2 down
   * until divideTerritory replaces both.
   */
  public final double[][] directions = {null, {0, -1}, {0, 1}};
  public boolean overtime;
  public boolean finished;
  public int winner;
  /**
   * Incremented on every owner or mine change, so a reader can tell when the painted grid differs
   * from what it last saw.
   */
  public int paintVersion;
  public final List<Rect> walls;
  /**
   * Serial handed to the next placed device; it starts right after the map pad serials.
   */
  private int nextId;

  interface TileVisitor {
    void visit(int index);
  }

  interface TileStop {
    boolean stop(int index);
  }

  interface CellVisitor {
    void visit(int index, int col, int row);
  }

  /**
   * Records an event only when enabled and silently drops anything past 64 entries.
   */
  private void event(String id) {
    if (!recordEvents || events.size() >= 64) return;
    events.add(id);
  }

  /**
   * Side 1 gets the full test deck whenever testCards is set, side 2 only when no CPU plays it;
   * every deck is copied, so rotating a queue never touches the caller's lists.
   */
  public Arena(
      String map,
      List<List<String>> decks,
      Map<String, Integer> levels,
      boolean cpu,
      Random random,
      boolean preview, boolean testCards) {
    this.map = map;
    this.levels = levels;
    this.cpu = cpu;
    this.testCards = testCards;
    // All chance in the match goes through rnd, so passing a seeded Random makes a match
    // repeatable.
    this.random = random == null ? new Random() : random;
    for (int side = 0; side < 2; side++) {
      boolean full = testCards && (side == 0 || !cpu);
      List<String> deck = new ArrayList<>(full ? Rules.CARD_IDS : decks.get(side));
      players[side + 1] =
          new Player(deck, full ? deck.size() : Rules.HAND_SIZE);
    }
    devices = mapPads(map);
    walls = tileRects(map);
    // Map pad serials run from 1 up to devices.size(), so placed devices continue from the next
    // number.
    nextId = devices.size() + 1;
    // Classifies each tile by its centre: tile (0, 0) has centre (12, 12), and a tile is blocked
    // when that centre lies inside any wall rect.
    for (int y = 0; y < Rules.ROWS; y++) {
      for (int x = 0; x < Rules.COLS; x++) {
        int index = y * Rules.COLS + x;
        double px = (x + .5) * Rules.CELL;
        double py = (y + .5) * Rules.CELL;
        // Only the river map has wet tiles; they are the ones whose centre Rules.inWater reports
        // as water.
        wet[index] = map.equals("river") && Rules.inWater(px, py);
        for (Rect wall : walls) {
          if (px >= wall.x
              && px < wall.x + wall.w
              && py >= wall.y
              && py < wall.y + wall.h) {
            blocked[index] = true;
          }
        }
        if (!blocked[index]) playable++;
      }
    }
    // Every playable tile starts neutral, so setTile can decrement score[0] from this total.
    score[0] = playable;
    // A preview arena skips the random split and keeps a neutral board.
    if (!preview) divideTerritory();
  }

  private double rnd() {
    return random.nextDouble();
  }

  /**
   * Each map wall is added once as given and once point-mirrored through the centre: a wall at
   * column 2 and width 3 maps to column 34 - 2 - 3 = 29, spanning 29 to 31 against 2 to 4. An
   * optional centre wall is added once, and all cells become pixel rects at 24 per tile.
   */
  private static List<Rect> tileRects(String id) {
    Rules.MapInfo info = Rules.map(id);
    List<int[]> cells = new ArrayList<>();
    for (int[] wall : info.walls) cells.add(wall);
    // Every wall is mirrored through the arena centre.
    for (int[] wall : info.walls)
      cells.add(
          new int[] {Rules.COLS - wall[0] - wall[2], Rules.ROWS - wall[1] - wall[3], wall[2], wall[3]});
    if (info.centerWall != null) cells.add(info.centerWall);
    List<Rect> rects = new ArrayList<>();
    for (int[] c : cells)
      rects.add(
          new Rect(c[0] * Rules.CELL, c[1] * Rules.CELL, c[2] * Rules.CELL, c[3] * Rules.CELL));
    return rects;
  }

  /**
   * Each map pad yields a mirrored pair: the copy sits at (816 - x, 600 - y) with its direction
   * reversed, and the pair takes consecutive serials, so the first pad gives 1 and 2 and the
   * second 3 and 4.
   */
  private static List<Device> mapPads(String mapId) {
    List<Device> result = new ArrayList<>();
    for (Rules.Pad pad : Rules.map(mapId).pads) {
      int cell = pad.row * Rules.COLS + pad.col;
      double x = Rules.tileX(cell);
      double y = Rules.tileY(cell);
      int serial = result.size() + 1;
      for (int offset = 0; offset < 2; offset++) {
        Device device = new Device();
        device.id = pad.id;
        device.side = 0;
        device.radius = Rules.device(pad.id).radius;
        device.end = Double.POSITIVE_INFINITY;
        device.x = offset == 0 ? x : Rules.WIDTH - x;
        device.y = offset == 0 ? y : Rules.HEIGHT - y;
        device.dx = offset == 0 ? pad.dx : -pad.dx;
        device.dy = offset == 0 ? pad.dy : -pad.dy;
        device.serial = serial + offset;
        result.add(device);
      }
    }
    return result;
  }

  /**
   * Chooses one of the four base directions and which side gets the negative half. Each tile
   * centre, measured from the arena centre at (17, 12.5) in tile units, is projected onto the
   * base; the sign picks the owner. Column offsets are always half-integers and row offsets whole
   * numbers, so only the vertical base can give zero, on row 12, where the column offset breaks
   * the tie.
   */
  private void divideTerritory() {
    int[] base =
        TERRITORY_DIRECTIONS[(int) Math.floor(rnd() * TERRITORY_DIRECTIONS.length)];
    int blue = rnd() < .5 ? 1 : 2;
    int red = 3 - blue;
    double length = Rules.hypot(base[0], base[1]);
    // Each side's default aim points along the base toward the opponent's half, since the blue
    // side owns the negative projections.
    directions[blue] = new double[] {base[0] / length, base[1] / length};
    directions[red] = new double[] {-base[0] / length, -base[1] / length};
    for (int index = 0; index < blocked.length; index++) {
      if (blocked[index]) continue;
      double cx = (index % Rules.COLS + .5) - 17.0;
      double cy = (index / Rules.COLS + .5) - 12.5;
      double value = base[0] * cx + base[1] * cy;
      if (value == 0) value = cx;
      paintTile(index, value < 0 ? blue : red);
    }
  }

  /**
   * Returns a copy, so callers cannot change the queue; a queue shorter than handSize gives a
   * shorter hand.
   */
  public List<String> hand(int side) {
    Player player = players[side];
    return new ArrayList<>(player.queue.subList(0, Math.min(player.handSize, player.queue.size())));
  }

  /**
   * Returns null when the queue holds no card beyond the hand, which is always the case for a full
   * test hand.
   */
  public String nextCard(int side) {
    Player player = players[side];
    return player.queue.size() > player.handSize ? player.queue.get(player.handSize) : null;
  }

  /**
   * Side 1 is checked first. Integer maths with longs decides whether a side holds at least 99% of
   * playable tiles: with 800 playable the target is 79200, so 792 tiles win.
   */
  public int territoryWinner() {
    long target = (long) playable * Rules.TERRITORY_WIN_PERCENT;
    if (score[1] * 100L >= target) return 1;
    if (score[2] * 100L >= target) return 2;
    return 0;
  }

  public int ownerAt(double x, double y) {
    return owner[Rules.tileAt(x, y)];
  }

  /**
   * Against the CPU only side 1 fighters can be aimed; in two-player mode either side's marble
   * launchers can.
   */
  public boolean canAimFighter(Fighter fighter) {
    return fighter != null
        && !finished
        && fighters.contains(fighter)
        && Rules.isMarble(fighter.id)
        && (!cpu || fighter.side == 1);
  }

  public Fighter aimableFighterAt(double x, double y) {
    Fighter candidate = occupied[Rules.tileAt(x, y)];
    return canAimFighter(candidate) ? candidate : null;
  }

  /**
   * Non-finite angles are rejected so later positions computed from cos and sin stay finite; both
   * the facing and the shot angle follow the new aim.
   */
  public boolean turnFighter(Fighter fighter, double angle) {
    if (Double.isNaN(angle) || Double.isInfinite(angle) || !canAimFighter(fighter)) return false;
    fighter.shotAngle = angle;
    fighter.angle = angle;
    return true;
  }

  /**
   * A CPU below level 2 always plays level 1 cards; otherwise both sides read the same levels map.
   */
  public int cardLevel(int side, String id) {
    if (side == 2 && cpu && cpuLevel < 2) return 1;
    Integer value = levels.get(id);
    return value == null || value < 1 ? 1 : value;
  }

  public int cardCost(int side, String id) {
    return Rules.elixirCost(id, cardLevel(side, id));
  }

  /**
   * The only place where owner changes; it keeps score and paintVersion in step and leaves
   * blocked, occupied or already matching tiles untouched.
   */
  private void setTile(int index, int side) {
    int previous = owner[index];
    if (previous == side || blocked[index] || occupied[index] != null) return;
    owner[index] = (byte) side;
    score[previous]--;
    score[side]++;
    paintVersion++;
  }

  /**
   * Visits tiles whose centres lie within radius of (cx, cy), inside a bounding box clamped to the
   * grid. For a centre at (36, 36) and radius 24 the centre tile and its four orthogonal
   * neighbours qualify at distances 0 and exactly 24, while the corner tiles, about 33.9 away, do
   * not.
   */
  void visitCircle(double cx, double cy, double radius, TileVisitor visitor) {
    int startX = Math.max(0, (int) Math.floor((cx - radius) / Rules.CELL));
    int startY = Math.max(0, (int) Math.floor((cy - radius) / Rules.CELL));
    int endX = Math.min(Rules.COLS - 1, (int) Math.floor((cx + radius) / Rules.CELL));
    int endY = Math.min(Rules.ROWS - 1, (int) Math.floor((cy + radius) / Rules.CELL));
    for (int y = startY; y <= endY; y++) {
      double py = (y + .5) * Rules.CELL - cy;
      for (int x = startX; x <= endX; x++) {
        double px = (x + .5) * Rules.CELL - cx;
        if (px * px + py * py <= radius * radius) visitor.visit(y * Rules.COLS + x);
      }
    }
  }

  /**
   * Visits every tile the rect touches, rounding the far edges up; a tile-aligned rect from x 24
   * with width 48 covers exactly columns 1 and 2.
   */
  void visitRect(Rect rect, CellVisitor visitor) {
    int startX = Math.max(0, (int) Math.floor(rect.x / Rules.CELL));
    int startY = Math.max(0, (int) Math.floor(rect.y / Rules.CELL));
    int endX = Math.min(Rules.COLS, (int) Math.ceil((rect.x + rect.w) / Rules.CELL));
    int endY = Math.min(Rules.ROWS, (int) Math.ceil((rect.y + rect.h) / Rules.CELL));
    for (int y = startY; y < endY; y++) {
      for (int x = startX; x < endX; x++) visitor.visit(y * Rules.COLS + x, x, y);
    }
  }

  /**
   * Refuses blocked tiles, and tiles of another colour that are occupied or carry a mine hostile
   * to the painter. Painting an own-colour tile changes no owner but still refreshes the wash time
   * on wet tiles, so they revert to neutral 2.8 seconds after the last paint.
   */
  private void paintTile(int index, int side) {
    if (blocked[index] || (owner[index] != side && (occupied[index] != null || hostileMine(index, side))))
      return;
    setTile(index, side);
    if (wet[index]) wash[index] = (float) (elapsed + 2.8);
  }

  /**
   * The center flag also paints the tile under the point itself, which matters when a small radius
   * reaches no tile centre at all.
   */
  public void paint(double cx, double cy, double radius, int side, boolean center) {
    visitCircle(cx, cy, radius, index -> paintTile(index, side));
    if (center) paintTile(Rules.tileAt(cx, cy), side);
  }

  /**
   * True only for a live mine laid by a side other than the asking one.
   */
  public boolean hostileMine(int index, int side) {
    return mines[index] > elapsed && mineOwners[index] != side;
  }

  /**
   * A mine lasts 10 seconds and replaces any mine already on the tile, owner included.
   */
  private void armMine(int index, int side) {
    mines[index] = (float) (elapsed + Rules.MINE_DURATION);
    mineOwners[index] = (byte) side;
    paintVersion++;
  }

  private void clearMine(int index) {
    if (mines[index] == 0f) return;
    mines[index] = 0f;
    mineOwners[index] = 0;
    paintVersion++;
  }

  /**
   * A hostile mine is consumed and paints a blast in its owner's colour around the tile; returning
   * true tells the caller that its ball or raider dies there.
   */
  private boolean triggerMine(int index, int byFighter) {
    if (!hostileMine(index, byFighter)) return false;
    double cx = Rules.tileX(index);
    double cy = Rules.tileY(index);
    int side = mineOwners[index];
    clearMine(index);
    paintBlast(cx, cy, side);
    addEffect("mine-hit", cx, cy, side, 22, .36);
    return true;
  }

  private static boolean absorbShield(Piece piece) {
    if (piece.shield <= 0) return false;
    piece.shield--;
    return true;
  }

  /**
   * A shield point cancels the hit; otherwise hp drops and the fighter is removed at exactly zero.
   */
  private void damageFighter(Fighter fighter) {
    if (absorbShield(fighter)) return;
    fighter.hp--;
    if (fighter.hp == 0) removeFighter(fighter);
  }

  /**
   * Returns early for a fighter already gone, so break effects and booster blasts never repeat.
   * Freeing occupied lets the tiles be repainted but keeps their owner. Boosters are only queued,
   * because resolveBoosterBlasts rebuilds the piece lists that the calling loops may still be
   * walking.
   */
  private void removeFighter(Fighter fighter) {
    if (!fighters.remove(fighter)) return;
    for (int index : fighter.tiles) occupied[index] = null;
    addEffect(
        "fighter-break",
        fighter.x,
        fighter.y,
        fighter.side,
        fighter.rect.w * .72 + 12,
        .55);
    if (fighter.id.equals("booster")) boosterBlasts.add(fighter);
  }

  /**
   * Iterates by index because removeFighter inside the loop can queue further boosters caught in
   * the area, so chain reactions are handled within one call. Each area removes fighters of both
   * sides, player devices (map pads have side 0 and survive), units, balls, rockets at their
   * current position, combat shots and mines.
   */
  private void resolveBoosterBlasts() {
    for (int index = 0; index < boosterBlasts.size(); index++) {
      Fighter booster = boosterBlasts.get(index);
      Rect area = booster.area;
      // Iterates a copy because removeFighter removes from fighters.
      for (Fighter fighter : new ArrayList<>(fighters))
        if (fighter.rect.overlaps(area)) removeFighter(fighter);
      List<Device> devices = new ArrayList<>();
      for (Device device : this.devices) {
        boolean destroyed =
            device.side != 0
                && (device.rect != null
                    ? device.rect.overlaps(area)
                    : circleContact(
                            device.x,
                            device.y,
                            deviceBodyRadius(device.id, device.radius),
                            area)
                        != null);
        if (!destroyed) devices.add(device);
      }
      this.devices = devices;
      // Units are ended by setting end and then filtered out with every other unit already past
      // its end.
      for (Unit unit : units) if (area.contains(unit.x, unit.y)) unit.end = elapsed;
      List<Unit> units = new ArrayList<>();
      for (Unit unit : this.units) if (unit.end > elapsed) units.add(unit);
      this.units = units;
      List<Ball> balls = new ArrayList<>();
      for (Ball ball : this.balls) if (!area.contains(ball.x, ball.y)) balls.add(ball);
      this.balls = balls;
      List<Rocket> rockets = new ArrayList<>();
      for (Rocket rocket : this.rockets)
        if (!area.contains(rocket.px(elapsed), rocket.py(elapsed))) rockets.add(rocket);
      this.rockets = rockets;
      List<CombatShot> shots = new ArrayList<>();
      for (CombatShot shot : combatShots) if (!area.contains(shot.x, shot.y)) shots.add(shot);
      combatShots = shots;
      visitRect(area, (cell, x, y) -> clearMine(cell));
      addEffect("booster-blast", booster.x, booster.y, booster.side, area.w / 2, .66);
    }
    boosterBlasts.clear();
  }

  /**
   * The order of checks sets priority: a hostile mine wins, then an enemy fighter takes one
   * damage, then a blast ball on an enemy tile either dies or spends a pass. Only then does a
   * repeated tile return early. Power is charged when the tile was not the ball's colour before
   * painting and mapTerrain is set, so power 3 crossing enemy, neutral, own and enemy tiles dies
   * on the second enemy tile.
   */
  private void enterTile(Ball ball, int index, boolean mapTerrain) {
    if (ball.dead) return;
    if (triggerMine(index, ball.side)) {
      ball.dead = true;
      ball.mineContact = index;
      return;
    }
    Fighter occupant = occupied[index];
    if (occupant != null && occupant.side != ball.side) {
      ball.dead = true;
      damageFighter(occupant);
      return;
    }
    if (ball.id.equals("blast") && owner[index] == 3 - ball.side) {
      if (ball.enemyPasses <= 0) {
        ball.dead = true;
        return;
      }
      // A pass is spent only on entering a new enemy tile, not on every tick spent inside it.
      if (ball.tile != index) ball.enemyPasses--;
    }
    if (ball.tile == index) return;
    ball.tile = index;
    if (blocked[index]) return;
    boolean costs = owner[index] != ball.side;
    paintTile(index, ball.side);
    if (costs && mapTerrain && --ball.power == 0) ball.dead = true;
  }

  /**
   * Walks the grid cells along the segment in order and returns the fraction of the segment at
   * which the first stopping cell is entered, 0 when the start cell stops, or NaN when none does.
   * From (12, 12) to (60, 12) the boundaries at x 24 and 48 fall at 0.25 and 0.75, so stopping on
   * the third cell returns 0.75.
   */
  private static double firstTileCrossing(
      double fromX, double fromY, double toX, double toY, TileStop stop) {
    int start = Rules.tileAt(fromX, fromY);
    int end = Rules.tileAt(toX, toY);
    if (stop.stop(start)) return 0;
    if (start == end) return Double.NaN;
    int currentX = start % Rules.COLS;
    int currentY = start / Rules.COLS;
    int endX = end % Rules.COLS;
    int endY = end / Rules.COLS;
    int stepX = Integer.signum(endX - currentX);
    int stepY = Integer.signum(endY - currentY);
    while (true) {
      if (currentX == endX && currentY == endY) return Double.NaN;
      double timeX =
          currentX == endX
              ? Double.POSITIVE_INFINITY
              : (((stepX > 0 ? 1 : 0) + currentX) * Rules.CELL - fromX) / (toX - fromX);
      double timeY =
          currentY == endY
              ? Double.POSITIVE_INFINITY
              : (((stepY > 0 ? 1 : 0) + currentY) * Rules.CELL - fromY) / (toY - fromY);
      // When both boundaries are crossed within 1e-9 the walk steps diagonally through the corner
      // and skips the two side cells.
      if (timeX <= timeY + 1e-9) currentX += stepX;
      if (timeY <= timeX + 1e-9) currentY += stepY;
      if (stop.stop(currentY * Rules.COLS + currentX)) return Math.min(timeX, timeY);
    }
  }

  /**
   * Runs enterTile for each tile crossed; if the ball dies on the way it is pulled back to the
   * point where it entered that tile, or to its start when it died on the first one.
   */
  private void paintPath(Ball ball, double fromX, double fromY) {
    double toX = ball.x;
    double toY = ball.y;
    double time =
        firstTileCrossing(
            fromX,
            fromY,
            toX,
            toY,
            index -> {
              enterTile(ball, index, true);
              return ball.dead;
            });
    if (Double.isNaN(time)) return;
    ball.x = Rules.mix(fromX, toX, time);
    ball.y = Rules.mix(fromY, toY, time);
  }

  /**
   * Clears expired mines, then reverts wet tiles whose wash time has passed. A tile that is still
   * mined or occupied keeps its wash time and is retried on the next sweep, and a mine cleared
   * earlier in the same iteration no longer blocks it.
   */
  private void sweepTiles() {
    for (int index = 0; index < owner.length; index++) {
      if (mines[index] != 0 && mines[index] <= elapsed) clearMine(index);
      if (owner[index] != 0
          && wash[index] != 0
          && wash[index] <= elapsed
          && mines[index] == 0
          && occupied[index] == null) {
        wash[index] = 0;
        setTile(index, 0);
      }
    }
  }

  /**
   * Returns the unit normal from the rect toward the circle centre and the penetration depth, or
   * null without overlap. A centre inside the rect is pushed out through the nearest side: for
   * centre (10, 5), radius 4 and a 20-by-20 rect at the origin the top is nearest, giving (0, -1)
   * and depth 5 + 4 = 9. Ties keep the earlier side in the order left, right, top, bottom.
   */
  static double[] circleContact(double x, double y, double radius, Rect rect) {
    double nearX = Rules.clamp(x, rect.x, rect.x + rect.w);
    double nearY = Rules.clamp(y, rect.y, rect.y + rect.h);
    double dx = x - nearX;
    double dy = y - nearY;
    double distance = Rules.hypot(dx, dy);
    if (distance >= radius) return null;
    if (distance > 0) return new double[] {dx / distance, dy / distance, radius - distance};
    double left = x - rect.x;
    double[] best = {-1, 0, left};
    double[][] sides = {
      {-1, 0, left},
      {1, 0, rect.x + rect.w - x},
      {0, -1, y - rect.y},
      {0, 1, rect.y + rect.h - y}
    };
    for (double[] side : sides) if (side[2] < best[2]) best = side;
    return new double[] {best[0], best[1], best[2] + radius};
  }

  /**
   * Moves the ball out along the normal with 0.01 to spare, then reverses only motion into the
   * surface with restitution 0.88: vx -100 against normal (1, 0) becomes 88.
   */
  private static void bounceBall(Ball ball, double[] contact) {
    ball.x += contact[0] * (contact[2] + 0.01);
    ball.y += contact[1] * (contact[2] + 0.01);
    double speed = ball.vx * contact[0] + ball.vy * contact[1];
    if (speed < 0) {
      ball.vx -= speed * 1.88 * contact[0];
      ball.vy -= 1.88 * speed * contact[1];
    }
  }

  private static void bounceFromRect(Ball ball, Rect rect, double safetyMargin) {
    double[] contact = circleContact(ball.x, ball.y, ball.radius + safetyMargin, rect);
    if (contact != null) bounceBall(ball, contact);
  }

  /**
   * Pits collide at their configured radius; every other device has a fixed body of radius 13.
   */
  public static double deviceBodyRadius(String id, double configuredRadius) {
    return id.equals("pit") ? configuredRadius : 13.0;
  }

  /**
   * Map pads have side 0 and freeze fields are excluded, so this covers buildings placed by
   * players.
   */
  public static boolean isPlayerBuilding(Device device) {
    return device.side > 0 && !device.id.equals("freeze");
  }

  /**
   * Compares squared distances, so an infinite range accepts everything; on equal distances the
   * first piece found is kept.
   */
  private static Piece nearestEnemy(Piece reference, List<? extends Piece> pieces, double range) {
    Piece result = null;
    double nearest = Double.POSITIVE_INFINITY;
    double limit = range * range;
    for (Piece piece : pieces) {
      if (piece.side != 3 - reference.side) continue;
      double distance =
          (piece.x - reference.x) * (piece.x - reference.x)
              + (piece.y - reference.y) * (piece.y - reference.y);
      if (distance > limit || distance >= nearest) continue;
      result = piece;
      nearest = distance;
    }
    return result;
  }

  /**
   * Like circleContact but against a device body circle; with coincident centres the normal falls
   * back to the reverse of the ball's velocity, and a resting ball then gets a zero normal.
   */
  private static double[] deviceContact(Ball ball, Device device, double safetyMargin) {
    double xDelta = ball.x - device.x;
    double yDelta = ball.y - device.y;
    double distance = Rules.hypot(xDelta, yDelta);
    double penetration =
        ball.radius + deviceBodyRadius(device.id, device.radius) + safetyMargin - distance;
    if (penetration <= 0) return null;
    double nx;
    double ny;
    if (distance > 0) {
      nx = xDelta / distance;
      ny = yDelta / distance;
    } else {
      double speed = Rules.hypot(ball.vx, ball.vy);
      nx = speed > 0 ? -ball.vx / speed : 0;
      ny = speed > 0 ? -ball.vy / speed : 0;
    }
    return new double[] {nx, ny, penetration};
  }

  /**
   * Slab test returning the earliest fraction in [0, 1] at which the moving point enters the rect,
   * 0 when it starts inside, or infinity on a miss. From (0, 10) moving (100, 0) into x 50 to 60,
   * y 0 to 20, the x slab gives 0.5 and 0.6, so the result is 0.5.
   */
  private static double rectangleImpact(double px, double py, double dx, double dy, Rect rect) {
    double enter = 0;
    double exit = 1;
    double[][] axes = {{px, dx, rect.x, rect.x + rect.w}, {py, dy, rect.y, rect.y + rect.h}};
    for (double[] axis : axes) {
      double position = axis[0];
      double delta = axis[1];
      double min = axis[2];
      double max = axis[3];
      if (Math.abs(delta) < 1e-8) {
        if (position < min || position > max) return Double.POSITIVE_INFINITY;
        continue;
      }
      double firstTime = (min - position) / delta;
      double secondTime = (max - position) / delta;
      enter = Math.max(enter, Math.min(firstTime, secondTime));
      exit = Math.min(exit, Math.max(firstTime, secondTime));
      if (enter > exit) return Double.POSITIVE_INFINITY;
    }
    return enter;
  }

  /**
   * Solves for the smallest fraction at which the moving point reaches the circle; it returns 0
   * when the point starts inside and infinity when it never reaches it within [0, 1].
   */
  private static double circleImpact(
      double px, double py, double dx, double dy, double cx, double cy, double radius) {
    double sx = px - cx;
    double sy = py - cy;
    double c = sx * sx + sy * sy - radius * radius;
    if (c <= 0) return 0;
    double a = dx * dx + dy * dy;
    if (a == 0) return Double.POSITIVE_INFINITY;
    double b = sx * dx + sy * dy;
    double d = b * b - a * c;
    if (d < 0) return Double.POSITIVE_INFINITY;
    double value = (-b - Math.sqrt(d)) / a;
    return value < 0 || value > 1 ? Double.POSITIVE_INFINITY : value;
  }

  /**
   * Treats the rect grown by a circle of the given radius as two widened rects plus four corner
   * circles, so the result is when a moving circle's centre first touches the original rect.
   */
  private static double roundedRectImpact(
      double px, double py, double dx, double dy, Rect rect, double radius) {
    double result =
        Math.min(
            rectangleImpact(
                px,
                py,
                dx,
                dy,
                new Rect(rect.x - radius, rect.y, rect.w + radius * 2, rect.h)),
            rectangleImpact(
                px,
                py,
                dx,
                dy,
                new Rect(rect.x, rect.y - radius, rect.w, rect.h + radius * 2)));
    for (double cx : new double[] {rect.x, rect.x + rect.w})
      for (double cy : new double[] {rect.y, rect.y + rect.h})
        result = Math.min(result, circleImpact(px, py, dx, dy, cx, cy, radius));
    return result;
  }

  /**
   * Computes where a card would land and whether it may, without changing any state. A drag
   * shorter than 8 units uses the side's default direction; longer ones are normalised. The first
   * failing rule sets error.
   */
  public Place target(int side, double x, double y, String id, double dx, double dy) {
    boolean hasAim = Rules.hypot(dx, dy) > 8;
    if (hasAim) {
      double length = Rules.hypot(dx, dy);
      dx /= length;
      dy /= length;
    } else {
      dx = directions[side][0];
      dy = directions[side][1];
    }
    Rules.StructureStats stats = Rules.structure(id);
    // Structures use their own size, units take one tile and pits two; everything else has no tile
    // footprint.
    int buildSize = stats != null ? stats.size : Rules.isUnit(id) ? 1 : id.equals("pit") ? Rules.PIT_SIZE : 0;
    int cardLevel = cardLevel(side, id);
    double margin = 5.0;
    Place result = new Place();
    result.x = Rules.clamp(x, margin, Rules.WIDTH - margin);
    result.y = Rules.clamp(y, margin, Rules.HEIGHT - margin);
    result.dx = dx;
    result.dy = dy;
    double[] area = Rules.cardArea(id, cardLevel);
    if (area != null) {
      result.radius = area[0];
      result.duration = area[1];
      result.hasArea = true;
    }
    boolean isWall = id.equals("wall");
    if (buildSize > 0) {
      // Snaps the footprint to whole tiles around the pointer: size 2 at x 50 gives floor(50 / 24
      // - 0.5) = 1, a rect from 24 to 72 and centre 48, while size 1 at x 50 gives tile 2, from 48
      // to 72, centre 60.
      double source = (buildSize - 1) / 2.0;
      int tileX = (int) Math.floor(x / Rules.CELL - source);
      int tileY = (int) Math.floor(y / Rules.CELL - source);
      double sizeX = buildSize * Rules.CELL;
      result.rect = new Rect(tileX * Rules.CELL, tileY * Rules.CELL, sizeX, sizeX);
      result.x = result.rect.x + sizeX / 2;
      result.y = result.rect.y + sizeX / 2;
      // The bounds check uses the unclamped tile index, so a footprint hanging over the edge is
      // rejected rather than shifted inside.
      if (tileX < 0 || tileY < 0 || tileX + buildSize > Rules.COLS || tileY + buildSize > Rules.ROWS)
        return invalid(result, L.t("Celý půdorys karty se musí vejít do arény."));
    } else if (isWall) {
      // A wall is 88 by 14, horizontal unless the aim is more vertical than horizontal, and is
      // clamped so the whole bar stays inside the arena.
      boolean horizontal = !hasAim || Math.abs(dx) >= Math.abs(dy);
      double wallWidth = horizontal ? 88.0 : 14.0;
      double wallHeight = horizontal ? 14.0 : 88.0;
      result.x = Rules.clamp(result.x, wallWidth / 2, Rules.WIDTH - wallWidth / 2);
      result.y = Rules.clamp(result.y, wallHeight / 2, Rules.HEIGHT - wallHeight / 2);
      result.rect =
          new Rect(
              result.x - wallWidth / 2, result.y - wallHeight / 2, wallWidth, wallHeight);
    }
    // Checks the raw pointer, so a point outside the arena fails even though result already holds
    // a clamped position.
    if (x < 0 || x > Rules.WIDTH || y < 0 || y > Rules.HEIGHT)
      return invalid(result, L.t("Vyber místo uvnitř arény."));
    // Self-destruct skips every placement test and needs only at least one fighter of either side
    // or one player building.
    if (id.equals("selfdestruct")) {
      boolean any = !fighters.isEmpty();
      for (Device device : devices) {
        if (isPlayerBuilding(device)) any = true;
      }
      if (!any)
        return invalid(result, L.t("V aréně zatím nejsou žádné stavby."));
      return result;
    }
    for (Rect wall : walls)
      if (hits(result, wall, margin))
        return invalid(result, L.t("Tady je překážka. Vyber volné místo."));
    for (Device device : devices) {
      if (device.rect == null) continue;
      if (hits(result, device.rect, margin))
        return invalid(result, L.t("Tady je překážka. Vyber volné místo."));
    }
    // A footprint may not touch any circular device body except freeze, may not cover a fighter
    // and, except for a pit, must lie entirely on the player's own colour. Its tile indices are
    // collected for tryPlay.
    if (buildSize > 0) {
      for (Device device : devices) {
        if (device.rect != null || device.id.equals("freeze")) continue;
        if (circleContact(
                device.x,
                device.y,
                deviceBodyRadius(device.id, device.radius),
                result.rect)
            != null)
          return invalid(result, L.t("Půdorys zasahuje do překážky."));
      }
      // The rect is tile-aligned here, so rounding recovers the exact starting column and row.
      int startX = (int) Math.round(result.rect.x / Rules.CELL);
      int startY = (int) Math.round(result.rect.y / Rules.CELL);
      result.tiles = new ArrayList<>();
      for (int row = startY; row < startY + buildSize; row++) {
        for (int column = startX; column < startX + buildSize; column++) {
          int index = row * Rules.COLS + column;
          if (occupied[index] != null)
            return invalid(result, L.t("Půdorys překrývá jinou zbraň."));
          if (!id.equals("pit") && owner[index] != side)
            return invalid(result, L.t("Všechna pole pod kartou musí mít tvoji barvu."));
          result.tiles.add(index);
        }
      }
    } else if (Rules.isDevice(id) && !id.equals("freeze")) {
      for (Fighter fighter : fighters) {
        boolean collision =
            result.rect != null
                ? result.rect.overlaps(fighter.rect)
                : circleContact(
                        result.x,
                        result.y,
                        deviceBodyRadius(id, result.radius),
                        fighter.rect)
                    != null;
        if (collision)
          return invalid(result, L.t("Tady stojí zbraň. Vyber volné místo."));
      }
    }
    // Any new device must keep 30 units from every device except freeze, map pads included.
    for (Device device : devices)
      if (Rules.isDevice(id)
          && !device.id.equals("freeze")
          && Rules.hypot(device.x - result.x, device.y - result.y) < 30)
        return invalid(result, L.t("Překážky a ochrany potřebují rozestup."));
    // A minefield covers only own tiles in its radius that carry no hostile mine; tryPlay arms
    // exactly these tiles.
    if (id.equals("minefield")) {
      List<Integer> tiles = new ArrayList<>();
      visitCircle(
          result.x,
          result.y,
          result.radius,
          index -> {
            if (owner[index] == side && !hostileMine(index, side)) tiles.add(index);
          });
      result.tiles = tiles;
      if (tiles.isEmpty())
        return invalid(result, L.t("Minové pole musí zasáhnout tvoji barvu."));
    }
    return result;
  }

  /**
   * A placement without a rect is tested as a circle of the 5-unit margin around its point.
   */
  private static boolean hits(Place result, Rect wall, double margin) {
    return result.rect != null
        ? result.rect.overlaps(wall)
        : circleContact(result.x, result.y, margin, wall) != null;
  }

  private static Place invalid(Place result, String reason) {
    result.error = reason;
    return result;
  }

  /**
   * Returns an empty string on success or a message explaining the refusal. indexOf finds the
   * first copy of the card, which must sit within the hand, and the 1e-6 slack lets elixir
   * refilled to the cost by floating steps count as enough.
   */
  public String tryPlay(
      int side, String id, double x, double y, double dx, double dy) {
    Rules.Card card = Rules.card(id);
    Player player = players[side];
    int handIndex = player.queue.indexOf(id);
    if (finished || card == null || handIndex < 0 || handIndex >= player.handSize)
      return L.t("Karta není v ruce.");
    int cost = cardCost(side, id);
    if (player.elixir + 1e-6 < cost) return L.t("Počkej, až se doplní elixír.");
    Place target = target(side, x, y, id, dx, dy);
    if (target.error != null) return target.error;
    int cardLevel = cardLevel(side, id);
    int cardShield = Rules.shieldPoints(cardLevel);
    Rules.StructureStats stats = Rules.structure(id);
    if (stats != null) {
      double aim = StrictMath.atan2(target.dy, target.dx);
      boolean aimable = Rules.isMarble(id);
      Fighter fighter = new Fighter();
      fighter.id = id;
      fighter.side = side;
      fighter.x = target.x;
      fighter.y = target.y;
      fighter.rect = target.rect;
      fighter.tiles = new int[target.tiles.size()];
      for (int index = 0; index < fighter.tiles.length; index++) {
        fighter.tiles[index] = target.tiles.get(index);
      }
      fighter.angle = aim;
      fighter.cardLevel = cardLevel;
      fighter.hp = stats.hp;
      fighter.maxHp = stats.hp;
      fighter.shield = cardShield;
      fighter.shotAngle = aim;
      // Aimable launchers fire at once; the others first wait one full fire interval.
      fighter.shotAt = aimable ? elapsed : Double.NEGATIVE_INFINITY;
      fighter.nextShot =
          elapsed + (aimable ? 0 : Rules.fireInterval(stats.interval, cardLevel));
      if (id.equals("booster"))
        fighter.area = Rules.boosterArea(fighter.x, fighter.y, cardLevel);
      fighters.add(fighter);
      // Marks the footprint only after validation, so paintTile and setTile leave these tiles
      // alone while the fighter stands.
      for (int index : fighter.tiles) occupied[index] = fighter;
      if (aimable) fireFighter(fighter);
      addEffect("launch", target.x, target.y, side, 32, .27);
    } else if (Rules.isUnit(id))
      spawnUnits(id, side, target.x, target.y, target.dx, target.dy, Rules.unit(id).count, cardLevel);
    else if (id.equals("minefield")) {
      for (Integer tile : target.tiles) armMine(tile, side);
      addEffect("minefield", target.x, target.y, side, target.radius, .65);
    } else if (id.equals("selfdestruct")) {
      destroyBuildings(side, cardLevel);
    } else {
      Device device = new Device();
      device.id = id;
      device.side = side;
      device.x = target.x;
      device.y = target.y;
      device.rect = target.rect;
      device.dx = target.dx;
      device.dy = target.dy;
      device.radius = target.radius;
      device.duration = target.duration;
      // Freeze fields never get shield points.
      device.shield = id.equals("freeze") ? 0 : cardShield;
      device.serial = nextId++;
      device.end = elapsed + target.duration;
      devices.add(device);
      addEffect(id, target.x, target.y, side, Math.min(target.radius, 48), .38);
    }
    player.elixir = Math.max(0, player.elixir - cost);
    // With a regular hand the played card goes to the back of the queue.
    if (player.handSize == Rules.HAND_SIZE) player.queue.add(player.queue.remove(handIndex));
    event(id.equals("selfdestruct") ? "selfdestruct" : "place:" + side);
    return "";
  }

  /**
   * Keeps the cadence by advancing nextShot from its previous due time unless that already lies in
   * the past: interval 2 with nextShot 10 at elapsed 10.03 gives 12, but nextShot 5 at elapsed 10
   * gives 12 as well. The schedule advances even when no shot follows, as for antiair without a
   * target.
   */
  private void fireFighter(Fighter fighter) {
    Rules.StructureStats stats = Rules.structure(fighter.id);
    double interval = Rules.fireInterval(stats.interval, fighter.cardLevel);
    fighter.nextShot =
        fighter.nextShot + interval > elapsed ? fighter.nextShot + interval : elapsed + interval;
    // Barracks release one raider just outside the footprint in the facing direction, half the
    // width plus 9 away, clamped to the arena.
    if (fighter.id.equals("barracks")) {
      double rx = StrictMath.cos(fighter.angle);
      double ry = StrictMath.sin(fighter.angle);
      double distance = fighter.rect.w / 2 + 9;
      double x = Rules.clamp(fighter.x + rx * distance, 8, 808.0);
      double y = Rules.clamp(fighter.y + ry * distance, 8, 592.0);
      spawnUnits("raiders", fighter.side, x, y, rx, ry, 1, fighter.cardLevel);
      return;
    }
    if (fighter.id.equals("rocketbase") || fighter.id.equals("mortar")) {
      fireRocket(fighter);
      return;
    }
    // Antiair fires a homing shot only at an enemy helicopter within range.
    if (fighter.id.equals("antiair")) {
      Piece target = airTarget(fighter, stats.range);
      if (target != null) {
        fighter.shotAngle =
            StrictMath.atan2(target.y - fighter.y, target.x - fighter.x);
        fireCombatShot(fighter, fighter.cardLevel, target);
        fighter.shotAt = elapsed;
      }
      return;
    }
    double baseAngle = fighter.angle;
    // The swarm offset walks 0, 1 and up to the last index, then back down, so successive shots
    // sweep across the fan.
    if (fighter.id.equals("swarm")) {
      int index = fighter.sweepIndex;
      baseAngle += Rules.SWARM_ANGLES[index];
      if (index == 0) fighter.sweepStep = 1;
      if (index == Rules.SWARM_ANGLES.length - 1) fighter.sweepStep = -1;
      fighter.sweepIndex += fighter.sweepStep;
    }
    fighter.shotAngle = baseAngle;
    fighter.shotAt = elapsed;
    int shots = Rules.marbleCount(fighter.id, fighter.cardLevel);
    boolean boosted = hasBoost(fighter);
    if (shots == 1)
      launch(fighter.side, fighter.id, fighter.x, fighter.y, fighter, baseAngle, fighter.cardLevel, boosted);
    else {
      // Balls of a salvo are spread pi / 10 apart around the aim, so three shots go out at -18, 0
      // and 18 degrees and share one Volley.
      Volley volley = new Volley(elapsed + 0.65);
      for (int index = 0; index < shots; index++) {
        double spread = (index - (shots - 1) / 2.0) * Math.PI / 10;
        Ball shot =
            launch(
                fighter.side,
                fighter.id,
                fighter.x,
                fighter.y,
                fighter,
                baseAngle + spread,
                fighter.cardLevel,
                boosted);
        shot.volley = volley;
      }
    }
  }

  /**
   * Targets a random enemy-owned tile; mortars fly at 540 and rocket bases at 760, both scaled by
   * level, with at least 0.35 seconds in the air. With no enemy tiles nothing is fired.
   */
  private void fireRocket(Fighter source) {
    List<Integer> choices = new ArrayList<>();
    for (int index = 0; index < owner.length; index++)
      if (owner[index] == 3 - source.side) choices.add(index);
    if (choices.isEmpty()) return;
    int target = choices.get((int) Math.floor(rnd() * choices.size()));
    double x = Rules.tileX(target);
    double y = Rules.tileY(target);
    double speed = (source.id.equals("mortar") ? 540 : 760) * Rules.speedFactor(source.cardLevel);
    double travelTime =
        Math.max(.35, Rules.hypot(x - source.x, y - source.y) / speed);
    Rocket rocket = new Rocket();
    rocket.id = source.id;
    rocket.x = source.x;
    rocket.y = source.y;
    rocket.tx = x;
    rocket.ty = y;
    rocket.tile = target;
    rocket.side = source.side;
    rocket.cardLevel = source.cardLevel;
    rocket.boosted = source.id.equals("mortar") && hasBoost(source);
    rocket.start = elapsed;
    rocket.end = elapsed + travelTime;
    rockets.add(rocket);
    event("rocket");
    source.shotAngle = StrictMath.atan2(y - source.y, x - source.x);
    source.shotAt = elapsed;
  }

  /**
   * The list is swapped before the loop, so anything added to rockets during processing lands in
   * the live list rather than the one being iterated.
   */
  private void updateRockets() {
    if (rockets.isEmpty()) return;
    List<Rocket> live = new ArrayList<>();
    List<Rocket> old = rockets;
    rockets = live;
    for (Rocket rocket : old) {
      if (rocket.end > elapsed) {
        live.add(rocket);
        continue;
      }
      if (rocket.id.equals("mortar")) {
        scatterMortar(rocket);
        continue;
      }
      // A landed rocket becomes a temporary blast ball that is never added to balls: it enters the
      // target tile without spending power, so mines and enemy fighters there react, and then
      // explodes unless a mine already did.
      Ball blast = new Ball();
      blast.id = "blast";
      blast.x = rocket.tx;
      blast.y = rocket.ty;
      blast.side = rocket.side;
      blast.tile = -1;
      enterTile(blast, rocket.tile, false);
      explode(blast);
    }
  }

  /**
   * Scatters mortar shots as swarm balls evenly around the impact, the first along the flight
   * direction, each 5 units out; a tile of -1 makes the first tile they enter count as new.
   */
  private void scatterMortar(Rocket rocket) {
    double direction = StrictMath.atan2(rocket.ty - rocket.y, rocket.tx - rocket.x);
    int shots = Rules.marbleCount("mortar", rocket.cardLevel);
    for (int index = 0; index < shots; index++) {
      double angle = direction + index * StrictMath.PI * 2 / shots;
      double x = rocket.tx + StrictMath.cos(angle) * 5;
      double y = rocket.ty + StrictMath.sin(angle) * 5;
      Ball shot =
          launch(rocket.side, "swarm", x, y, null, angle, rocket.cardLevel, rocket.boosted);
      shot.tile = -1;
    }
    addEffect("mortar-impact", rocket.tx, rocket.ty, rocket.side, 32, .38);
  }

  /**
   * Only live helicopters count as air targets; nearestEnemy then keeps the opponent's nearest
   * within range.
   */
  private Piece airTarget(Piece source, double range) {
    List<Unit> airborne = new ArrayList<>();
    for (Unit unit : units)
      if (unit.id.equals("helicopter") && unit.end > elapsed) airborne.add(unit);
    return nearestEnemy(source, airborne, range);
  }

  private void fireCombatShot(Piece source, int cardLevel, Piece target) {
    CombatShot shot = new CombatShot();
    shot.x = source.x;
    shot.y = source.y;
    shot.side = source.side;
    shot.target = target;
    shot.speed = 520 * Rules.speedFactor(cardLevel);
    combatShots.add(shot);
  }

  private boolean pieceAlive(Piece piece) {
    if (piece instanceof Unit) return ((Unit) piece).end > elapsed;
    if (piece instanceof Fighter) return fighters.contains(piece);
    return devices.contains(piece);
  }

  /**
   * Shots whose target died simply vanish. A shot arrives when the target is within one tick's
   * travel; helicopters then take unit damage and anything else building damage.
   */
  private void updateCombatShots(double dt) {
    if (combatShots.isEmpty()) return;
    List<CombatShot> old = combatShots;
    List<CombatShot> live = new ArrayList<>();
    combatShots = live;
    for (CombatShot shot : old) {
      Piece target = shot.target;
      boolean air = target.id.equals("helicopter");
      if (!pieceAlive(target)) continue;
      double dx = target.x - shot.x;
      double dy = target.y - shot.y;
      double distance = Rules.hypot(dx, dy);
      double move = shot.speed * dt;
      if (distance > move) {
        shot.x += dx * move / distance;
        shot.y += dy * move / distance;
        live.add(shot);
        continue;
      }
      addEffect("air-hit", target.x, target.y, shot.side, 14, .22);
      if (air) damageUnit((Unit) target);
      else damageBuilding(target);
    }
  }

  /**
   * Fighters take damage through their hp; any other building loses a shield point or is removed
   * outright.
   */
  private void damageBuilding(Piece target) {
    if (target instanceof Fighter && fighters.contains(target)) damageFighter((Fighter) target);
    else if (!absorbShield(target)) {
      devices.remove(target);
      addEffect("fighter-break", target.x, target.y, target.side, 26, .45);
    }
  }

  /**
   * Removes every fighter of both sides and every player building, collecting the tiles under
   * them; for circular devices a tile counts when its square touches the body. Fighters are
   * removed first so their tiles are free for setTile, and each collected tile goes to side 1 with
   * blueChance, so the caster wins it with the reclaim chance.
   */
  private void destroyBuildings(int side, int cardLevel) {
    Set<Integer> changed = new LinkedHashSet<>();
    for (Fighter fighter : new ArrayList<>(fighters)) {
      for (int tile : fighter.tiles) changed.add(tile);
      removeFighter(fighter);
    }
    List<Device> keep = new ArrayList<>();
    for (Device device : devices) {
      if (!isPlayerBuilding(device)) {
        keep.add(device);
        continue;
      }
      double radius = deviceBodyRadius(device.id, device.radius);
      Rect bounds =
          device.rect != null
              ? device.rect
              : new Rect(device.x - radius, device.y - radius, radius * 2, radius * 2);
      visitRect(
          bounds,
          (cell, x, y) -> {
            Rect tile = new Rect(x * Rules.CELL, y * Rules.CELL, Rules.CELL, Rules.CELL);
            if (device.rect != null || circleContact(device.x, device.y, radius, tile) != null)
              changed.add(cell);
          });
      addEffect(
          "fighter-break",
          device.x,
          device.y,
          device.side,
          Math.max(bounds.w, bounds.h) * .58,
          .46);
    }
    devices = keep;
    double blueChance = side == 1
        ? Rules.reclaimChance(cardLevel)
        : 1 - Rules.reclaimChance(cardLevel);
    for (int tile : changed) {
      setTile(tile, rnd() < blueChance ? 1 : 2);
      if (wet[tile]) wash[tile] = (float) (elapsed + 2.8);
    }
    // Removing boosters queued their blasts, which are resolved right away rather than at the end
    // of the step.
    resolveBoosterBlasts();
  }

  /**
   * True when the fighter's rect overlaps the area of a booster on the same side.
   */
  private boolean hasBoost(Fighter fighter) {
    if (fighter == null || fighter.rect == null) return false;
    for (Fighter booster : fighters) {
      if (booster.id.equals("booster")
          && booster.side == fighter.side
          && fighter.rect.overlaps(booster.area)) return true;
    }
    return false;
  }

  /**
   * Creates a ball moving along angle at the marble speed scaled by level. tile starts as the
   * launch tile, so the first move does not repaint it, and power is doubled when boosted.
   */
  private Ball launch(
      int side, String id, double x, double y, Fighter fighter, double angle,
      int cardLevel, boolean boosted) {
    Rules.MarbleStats stats = Rules.marble(id);
    double life = Rules.marbleLife(id, cardLevel);
    double speed = stats.speed * Rules.speedFactor(cardLevel);
    Ball ball = new Ball();
    ball.id = id;
    ball.side = side;
    ball.x = x;
    ball.y = y;
    ball.vx = StrictMath.cos(angle) * speed;
    ball.vy = StrictMath.sin(angle) * speed;
    ball.radius = stats.radius;
    ball.power = Rules.marblePower(id, cardLevel) * (boosted ? 2 : 1);
    ball.tile = Rules.tileAt(x, y);
    ball.boosted = boosted;
    ball.life = life;
    ball.age = 0;
    ball.expiresAt = elapsed + life;
    ball.mass = stats.mass;
    ball.cardLevel = cardLevel;
    ball.airborne = id.equals("sling");
    ball.launcher = fighter;
    if (id.equals("blast") && boosted) ball.enemyPasses = 1;
    balls.add(ball);
    event(id.equals("heavy") ? "shot-heavy" : "shot");
    return ball;
  }

  /**
   * Forgets the launcher once the fighter is gone or the ball no longer touches it; from then on
   * it blocks the ball like any other own fighter.
   */
  private void releaseLauncher(Ball ball) {
    Fighter launcher = ball.launcher;
    if (launcher != null
        && (!fighters.contains(launcher)
            || circleContact(ball.x, ball.y, ball.radius, launcher.rect) == null))
      ball.launcher = null;
  }

  /**
   * Own fighters are solid to own balls; enemy fighters are handled in enterTile, where they take
   * damage instead.
   */
  private void bounceOffOwnWeapons(Ball ball) {
    releaseLauncher(ball);
    for (Fighter fighter : fighters)
      if (fighter.side == ball.side && fighter != ball.launcher)
        bounceFromRect(ball, fighter.rect, 0);
  }

  /**
   * Sweeps the move for the earliest impact with the arena edges, walls, placed devices of card
   * type 2 except wall devices, which already sit in walls, and fighters. Own fighters are hit
   * with the ball's radius and enemy ones only when the centre reaches their rect. Without an
   * impact this tick the ball stays airborne and paints nothing; on impact it lands, marks the
   * landing tile and shows a hit effect.
   */
  private void moveSling(Ball ball, double dt, List<Rect> walls) {
    releaseLauncher(ball);
    double fromX = ball.x;
    double fromY = ball.y;
    double radius = ball.radius;
    double moveX = ball.vx * dt;
    double moveY = ball.vy * dt;
    // Fraction of the move at which the ball touches an edge: at x 800 with radius 6 moving +30 it
    // is (810 - 800) / 30, about 0.33.
    double xImpact =
        moveX == 0 ? Double.POSITIVE_INFINITY : ((moveX > 0 ? Rules.WIDTH - radius : radius) - fromX) / moveX;
    double yImpact =
        moveY == 0 ? Double.POSITIVE_INFINITY : ((moveY > 0 ? Rules.HEIGHT - radius : radius) - fromY) / moveY;
    double nearest = Math.min(xImpact, yImpact);
    Rect hitWall = null;
    Device hitDevice = null;
    Fighter hitFighter = null;
    for (Rect wall : walls) {
      double impact = roundedRectImpact(fromX, fromY, moveX, moveY, wall, radius);
      if (impact < nearest) {
        nearest = impact;
        hitWall = wall;
        hitDevice = null;
        hitFighter = null;
      }
    }
    for (Device device : devices) {
      Rules.Card card = Rules.card(device.id);
      if (device.id.equals("wall") || card == null || card.type != Rules.OBSTACLE) continue;
      double blocker = deviceBodyRadius(device.id, device.radius);
      double impact =
          circleImpact(
              fromX, fromY, moveX, moveY, device.x, device.y, blocker + radius);
      if (impact < nearest) {
        nearest = impact;
        hitWall = null;
        hitDevice = device;
        hitFighter = null;
      }
    }
    for (Fighter fighter : fighters) {
      if (fighter == ball.launcher) continue;
      double impact =
          fighter.side == ball.side
              ? roundedRectImpact(fromX, fromY, moveX, moveY, fighter.rect, radius)
              : rectangleImpact(fromX, fromY, moveX, moveY, fighter.rect);
      if (impact < nearest) {
        nearest = impact;
        hitWall = fighter.rect;
        hitDevice = null;
        hitFighter = fighter;
      }
    }
    ball.age += dt;
    double clamped = Rules.clamp(nearest, 0, 1);
    ball.x = fromX + moveX * clamped;
    ball.y = fromY + moveY * clamped;
    if (nearest > 1) return;
    ball.airborne = false;
    // Landing on an enemy fighter runs enterTile at a point clamped just inside its rect, so that
    // fighter takes the damage.
    if (hitFighter != null && hitFighter.side != ball.side) {
      double contactX =
          Rules.clamp(ball.x, hitWall.x + .01, hitWall.x + hitWall.w - .01);
      double contactY =
          Rules.clamp(ball.y, hitWall.y + .01, hitWall.y + hitWall.h - .01);
      enterTile(ball, Rules.tileAt(contactX, contactY), true);
    } else {
      if (hitWall != null) bounceFromRect(ball, hitWall, .01);
      else if (hitDevice != null) {
        double[] contact = deviceContact(ball, hitDevice, .01);
        if (contact != null) bounceBall(ball, contact);
      } else {
        // Whichever arena edge produced the nearest impact has its velocity component reversed at
        // 0.9.
        if (Math.abs(xImpact - nearest) < 1e-8) ball.vx *= -0.9;
        if (Math.abs(yImpact - nearest) < 1e-8) ball.vy *= -0.9;
      }
      // A landing tile costs no power because mapTerrain is false.
      enterTile(ball, Rules.tileAt(ball.x, ball.y), false);
    }
    addEffect("sling-hit", ball.x, ball.y, ball.side, 21, .28);
  }

  /**
   * Spawns count units in a line across the aim, 7 units apart by rank, using the offset (-dy,
   * dx); three units aimed along (1, 0) stand at y - 7, y and y + 7. Minelayers get a mine load,
   * other units hp and shield.
   */
  private void spawnUnits(
      String id,
      int side,
      double cx,
      double cy,
      double dx,
      double dy,
      int count,
      int cardLevel) {
    Rules.UnitStats stats = Rules.unit(id);
    double angle = StrictMath.atan2(dy, dx);
    for (int index = 0; index < count; index++) {
      double rank = index - (count - 1) / 2.0;
      Unit unit = new Unit();
      unit.id = id;
      unit.side = side;
      unit.x = cx - dy * rank * 7;
      unit.y = cy + dx * rank * 7;
      unit.angle = angle;
      unit.rank = rank;
      unit.cardLevel = cardLevel;
      unit.end = elapsed + stats.life;
      unit.nextAction = elapsed;
      if (id.equals("minelayer")) {
        unit.mines = Rules.mineLoad(cardLevel);
        unit.planted = new HashSet<>();
      } else {
        unit.hp = stats.hp;
        unit.shield = Rules.shieldPoints(cardLevel);
      }
      units.add(unit);
    }
    addEffect("launch", cx, cy, side, 25, .26);
  }

  /**
   * Moves toward the target at the unit speed scaled by level and returns true once it arrives,
   * snapping exactly onto the target point.
   */
  private boolean moveUnit(Unit unit, double targetX, double targetY, double dt) {
    double xDelta = targetX - unit.x;
    double yDelta = targetY - unit.y;
    double distance = Rules.hypot(xDelta, yDelta);
    double move = Rules.unit(unit.id).speed * Rules.speedFactor(unit.cardLevel) * dt;
    if (distance > .01) unit.angle = StrictMath.atan2(yDelta, xDelta);
    if (distance <= move) {
      unit.x = targetX;
      unit.y = targetY;
      return true;
    }
    unit.x += xDelta * move / distance;
    unit.y += yDelta * move / distance;
    return false;
  }

  /**
   * A mine can go only on an enemy, unblocked, unoccupied tile without a live mine that this unit
   * has not mined before.
   */
  private boolean canMine(Unit unit, int index) {
    return owner[index] == 3 - unit.side
        && !blocked[index]
        && occupied[index] == null
        && mines[index] <= elapsed
        && !unit.planted.contains(index);
  }

  /**
   * Picks a random valid tile whenever the current target is missing or no longer valid and ends
   * the unit when none is left. On arrival it arms a mine on the enemy tile; an enemy ball
   * entering it later paints a blast in the minelayer's colour.
   */
  private void moveMinelayer(Unit unit, double dt) {
    if (unit.targetTile < 0 || !canMine(unit, unit.targetTile)) {
      List<Integer> choices = new ArrayList<>();
      for (int index = 0; index < owner.length; index++)
        if (canMine(unit, index)) choices.add(index);
      if (choices.isEmpty()) {
        unit.end = elapsed;
        return;
      }
      unit.targetTile = choices.get((int) Math.floor(rnd() * choices.size()));
    }
    double targetX = Rules.tileX(unit.targetTile);
    double targetY = Rules.tileY(unit.targetTile);
    if (!moveUnit(unit, targetX, targetY, dt)) return;
    armMine(unit.targetTile, unit.side);
    addEffect("minefield", targetX, targetY, unit.side, 15, .33);
    unit.planted.add(unit.targetTile);
    unit.targetTile = -1;
    if (--unit.mines == 0) unit.end = elapsed;
  }

  /**
   * Keeps a target only while it still exists and otherwise picks the nearest enemy fighter or
   * device other than freeze. The goal is 10 units beyond the target's edge on the line back
   * toward the raider, fanned by rank times 0.38 radians; for a 48-wide square straight ahead the
   * edge distance is min(24, infinity) = 24, so the goal lies 34 from the centre.
   */
  private void moveRaider(Unit unit, double dt) {
    if (unit.target != null
        && (unit.target instanceof Fighter
            ? !fighters.contains(unit.target)
            : !devices.contains(unit.target))) unit.target = null;
    if (unit.target == null) {
      double nearest = Double.POSITIVE_INFINITY;
      List<Piece> targets = new ArrayList<>(fighters);
      targets.addAll(devices);
      for (Piece target : targets) {
        if (target.side != 3 - unit.side || target.id.equals("freeze")) continue;
        double distance = Rules.hypot(target.x - unit.x, target.y - unit.y);
        if (distance >= nearest) continue;
        nearest = distance;
        unit.target = target;
      }
      if (unit.target != null) {
        Piece target = unit.target;
        double angle = StrictMath.atan2(unit.y - target.y, unit.x - target.x) + unit.rank * .38;
        double directionX = StrictMath.cos(angle);
        double directionY = StrictMath.sin(angle);
        double radius =
            target.rect != null
                ? Math.min(
                    target.rect.w / (Math.abs(directionX) * 2),
                    target.rect.h / (Math.abs(directionY) * 2))
                : 14.0;
        double distance = 10.0 + radius;
        unit.goalX = Rules.clamp(target.x + directionX * distance, 8, 808.0);
        unit.goalY = Rules.clamp(target.y + directionY * distance, 8, 592.0);
      }
    }
    double fromX = unit.x;
    double fromY = unit.y;
    boolean arrived = unit.target != null && moveUnit(unit, unit.goalX, unit.goalY, dt);
    // Any hostile mine on the tiles walked this tick, including the starting tile, kills the
    // raider outright.
    double mineImpact =
        firstTileCrossing(
            fromX, fromY, unit.x, unit.y, index -> triggerMine(index, unit.side));
    if (!Double.isNaN(mineImpact)) {
      unit.hp = 0;
      unit.end = elapsed;
      return;
    }
    // Once arrived, a raider strikes its target once per raiders fire interval.
    if (!arrived || elapsed < unit.nextAction) return;
    Piece target = unit.target;
    unit.angle = StrictMath.atan2(target.y - unit.y, target.x - unit.x);
    unit.nextAction =
        elapsed + Rules.fireInterval(Rules.unit("raiders").interval, unit.cardLevel);
    addEffect("raider-hit", target.x, target.y, unit.side, 17, .24);
    damageBuilding(target);
  }

  /**
   * Chases enemy helicopters first, then the nearest enemy building. Beyond range it heads for the
   * point exactly range away from the target: at distance 300 with range 100 it keeps two thirds
   * of the gap. It fires only after reaching that point or when already in range.
   */
  private void moveHelicopter(Unit unit, double dt) {
    Piece target = airTarget(unit, Double.POSITIVE_INFINITY);
    if (target == null) {
      List<Piece> buildings = new ArrayList<>(fighters);
      for (Device device : devices) if (isPlayerBuilding(device)) buildings.add(device);
      target = nearestEnemy(unit, buildings, Double.POSITIVE_INFINITY);
    }
    if (target == null) return;
    Rules.UnitStats stats = Rules.unit("helicopter");
    double deltaX = target.x - unit.x;
    double deltaY = target.y - unit.y;
    double distance = Rules.hypot(deltaX, deltaY);
    unit.angle = StrictMath.atan2(deltaY, deltaX);
    if (distance > stats.range) {
      double retained = 1 - stats.range / distance;
      if (!moveUnit(unit, unit.x + deltaX * retained, unit.y + deltaY * retained, dt))
        return;
    }
    if (elapsed < unit.nextAction) return;
    unit.nextAction = elapsed + Rules.fireInterval(stats.interval, unit.cardLevel);
    fireCombatShot(unit, unit.cardLevel, target);
  }

  /**
   * Ended units are skipped here and removed later in step.
   */
  private void updateUnits(double dt) {
    if (units.isEmpty()) return;
    for (int index = 0; index < units.size(); index++) {
      Unit unit = units.get(index);
      if (unit.end <= elapsed) continue;
      if (unit.id.equals("minelayer")) moveMinelayer(unit, dt);
      else if (unit.id.equals("helicopter")) moveHelicopter(unit, dt);
      else moveRaider(unit, dt);
    }
  }

  /**
   * Shield first; a unit dies when hp is no longer positive, which also ends a unit that started
   * with no hp.
   */
  private void damageUnit(Unit unit) {
    if (absorbShield(unit)) return;
    unit.hp--;
    if (unit.hp > 0) return;
    unit.end = elapsed;
    addEffect(
        "fighter-break",
        unit.x,
        unit.y,
        unit.side,
        unit.id.equals("helicopter") ? 32 : 20,
        .38);
  }

  /**
   * A grounded live ball touching the first enemy raider found dies and deals that raider one
   * damage.
   */
  private void hitRaider(Ball ball) {
    if (ball.dead || ball.airborne) return;
    double touch = ball.radius + Rules.unit("raiders").radius;
    Unit attacker = null;
    for (Unit unit : units) {
      if (!unit.id.equals("raiders") || unit.side == ball.side || unit.end <= elapsed) continue;
      if ((unit.x - ball.x) * (unit.x - ball.x) + (unit.y - ball.y) * (unit.y - ball.y)
          < touch * touch) {
        attacker = unit;
        break;
      }
    }
    if (attacker == null) return;
    ball.dead = true;
    damageUnit(attacker);
  }

  /**
   * Finds the nearest own switch whose radius contains the point.
   */
  public Device switchAt(int side, double x, double y) {
    Device result = null;
    double nearest = Double.POSITIVE_INFINITY;
    for (Device device : devices) {
      if (!device.id.equals("switch") || device.side != side) continue;
      double distance = Rules.hypot(device.x - x, device.y - y);
      if (distance <= device.radius && distance < nearest) {
        result = device;
        nearest = distance;
      }
    }
    return result;
  }

  /**
   * Turns the switch direction a quarter turn with (dx, dy) becoming (-dy, dx); since y grows
   * downward, right (1, 0) becomes down (0, 1), clockwise on screen.
   */
  public boolean rotateSwitch(int side, double x, double y) {
    Device device = switchAt(side, x, y);
    if (device == null) return false;
    double previous = device.dx;
    device.dx = -device.dy;
    device.dy = previous;
    addEffect("switch", device.x, device.y, side, device.radius, .32);
    return true;
  }

  /**
   * Every effect is also recorded as an event under its id.
   */
  private void addEffect(
      String id, double x, double y, int side, double radius, double duration) {
    effects.add(new Effect(id, x, y, side, radius, elapsed, elapsed + duration));
    event(id);
  }

  /**
   * Rules.blastArea gives a starting column, row and side length, and the square is painted tile
   * by tile through paintTile, so occupied and mined tiles keep their owner.
   */
  private void paintBlast(double centerX, double centerY, int side) {
    int[] area = Rules.blastArea(centerX, centerY);
    for (int y = area[1]; y < area[1] + area[2]; y++)
      for (int x = area[0]; x < area[0] + area[2]; x++) paintTile(y * Rules.COLS + x, side);
  }

  /**
   * Explodes a ball only once and never one killed by a mine, whose own blast is already painted.
   */
  private void explode(Ball ball) {
    if (ball.exploded || ball.mineContact >= 0) return;
    ball.exploded = true;
    ball.dead = true;
    paintBlast(ball.x, ball.y, ball.side);
    addEffect("blast", ball.x, ball.y, ball.side, 48, .54);
  }

  /**
   * First collects the devices within reach: pits within a 72-unit box, others within their
   * radius. An enemy pit swallows the ball at once, and freeze fields extend frozenUntil. A frozen
   * ball skips every pad effect. Otherwise enemy pits and magnets pull, and springs and switches
   * act once per contact.
   */
  private void checkDevices(Ball ball, double dt) {
    if (devices.isEmpty()) {
      ball.padContacts.clear();
      return;
    }
    List<Object[]> available = new ArrayList<>();
    for (Device device : devices) {
      if (device.id.equals("wall")) continue;
      double xDelta = device.x - ball.x;
      double yDelta = device.y - ball.y;
      double distance = Rules.hypot(xDelta, yDelta);
      boolean pit = device.id.equals("pit");
      if (pit ? Math.abs(xDelta) > Rules.PIT_REACH || Math.abs(yDelta) > Rules.PIT_REACH : distance > device.radius) continue;
      if (pit && device.side != ball.side && distance <= device.radius) {
        ball.dead = true;
        addEffect("pit", ball.x, ball.y, device.side, 25, .36);
        return;
      }
      if (device.id.equals("freeze")) ball.frozenUntil = Math.max(ball.frozenUntil, device.end);
      available.add(new Object[] {device, xDelta, yDelta, distance});
    }
    if (ball.frozenUntil > elapsed) return;
    Set<Integer> touchedPads = new HashSet<>();
    for (Object[] value : available) {
      Device device = (Device) value[0];
      double xDelta = (double) value[1];
      double yDelta = (double) value[2];
      double distance = (double) value[3];
      if (device.id.equals("pit") && device.side != ball.side) {
        // An enemy pit pulls toward its centre at a speed rising from 290 at the edge of its
        // 72-unit box to 420 at the centre, blended in at an exponential rate of 12 per second.
        double pull = (1 - Math.max(Math.abs(xDelta), Math.abs(yDelta)) / Rules.PIT_REACH) * 130.0 + 290.0;
        double blend = 1 - StrictMath.exp(-12 * dt);
        ball.vx = Rules.mix(ball.vx, xDelta / distance * pull, blend);
        ball.vy = Rules.mix(ball.vy, yDelta / distance * pull, blend);
      }
      if (device.id.equals("magnet") && ball.side != device.side && distance > 0) {
        // The magnet pull fades to nothing at its radius and is also reduced within 5 units of the
        // centre.
        double weakness = 1 - distance / device.radius;
        double pull = weakness * 590.0 * Math.min(1, distance / 5);
        ball.vx += xDelta / distance * pull * dt;
        ball.vy += yDelta / distance * pull * dt;
      }
      if (!device.id.equals("spring") && !device.id.equals("switch")) continue;
      touchedPads.add(device.serial);
      if (ball.padContacts.contains(device.serial)) continue;
      if (device.id.equals("spring")) {
        double speed = Rules.hypot(ball.vx, ball.vy);
        double nx = speed > 0 ? ball.vx / speed : 0;
        double ny = speed > 0 ? ball.vy / speed : 0;
        // A spring multiplies speed by 1.62 but keeps it between 165 and 540.
        double next = Rules.clamp(speed * 1.62, 165, 540);
        ball.vx = nx * next;
        ball.vy = ny * next;
      } else {
        // A switch sends the ball along its direction at no less than 175.
        double speed = Math.max(175, Rules.hypot(ball.vx, ball.vy));
        ball.vx = device.dx * speed;
        ball.vy = device.dy * speed;
      }
      addEffect(device.id, device.x, device.y, device.side, 33, .28);
    }
    // Only pads touched this call survive, so leaving a pad and entering it again lets it act
    // again.
    ball.padContacts = touchedPads;
  }

  /**
   * A blast ball touching an enemy player building other than a wall reports a hit; own buildings
   * bounce it instead.
   */
  private boolean hitBlastBuilding(Ball ball) {
    for (Device device : devices) {
      if (!isPlayerBuilding(device) || device.id.equals("wall")) continue;
      double[] contact = deviceContact(ball, device, 0);
      if (contact == null) continue;
      if (device.side != ball.side) return true;
      bounceBall(ball, contact);
    }
    return false;
  }

  /**
   * Handles expiry, airborne flight, devices, terrain forces, the spiral turn, damping, movement,
   * edge and wall bounces and own-fighter bounces in that order, then paints the swept path.
   */
  private void moveBall(Ball ball, double dt, List<Rect> walls) {
    // The 1e-7 slack makes a ball expire on the tick that reaches expiresAt despite rounding in
    // elapsed.
    if (elapsed + 1e-7 >= ball.expiresAt) {
      ball.dead = true;
      return;
    }
    if (ball.airborne) {
      moveSling(ball, dt, walls);
      return;
    }
    checkDevices(ball, dt);
    if (ball.dead || ball.frozenUntil > elapsed) return;
    ball.age += dt;
    double friction = Rules.map(map).friction;
    // Hills push balls outward, harder nearer the centre; river water adds a current along +x and
    // 0.22 extra friction; speedway lanes push along their direction.
    if (map.equals("hills")) {
      for (double[] hill : Rules.HILLS) {
        double dx = ball.x - hill[0];
        double dy = ball.y - hill[1];
        double distance = Rules.hypot(dx, dy);
        if (distance < hill[2]) {
          double power = (1 - distance / hill[2]) * 950 / hill[2];
          ball.vx += dx * power * dt;
          ball.vy += dy * power * dt;
        }
      }
    } else if (map.equals("river") && Rules.inWater(ball.x, ball.y)) {
      ball.vx += 330.0 * dt;
      friction += 0.22;
    } else if (map.equals("speedway")) {
      for (double[] lane : Rules.RACING_LANES) {
        if (Math.abs(ball.y - lane[0]) < lane[1]) {
          ball.vx += lane[2] * 390.0 * dt;
          break;
        }
      }
    }
    if (ball.id.equals("spiral")) {
      // A spiral ball rotates its velocity by speed / radius * dt each tick, with the radius taken
      // from its progress through life.
      double progress = ball.age / ball.life;
      double radius = Rules.spiralRadius(progress);
      double angle = Rules.hypot(ball.vx, ball.vy) / radius * dt;
      double vx = ball.vx * StrictMath.cos(angle) - ball.vy * StrictMath.sin(angle);
      ball.vy = ball.vx * StrictMath.sin(angle) + ball.vy * StrictMath.cos(angle);
      ball.vx = vx;
    }
    double damping = StrictMath.exp(-friction * dt);
    double speed = Rules.hypot(ball.vx, ball.vy);
    // Above 540 the speed is scaled straight down to 540 and that tick skips the friction damping.
    double factor = speed > 540.0 ? 540.0 / speed : damping;
    ball.vx *= factor;
    ball.vy *= factor;
    double fromX = ball.x;
    double fromY = ball.y;
    ball.x += ball.vx * dt;
    ball.y += ball.vy * dt;
    double radius = ball.radius;
    if (ball.x < radius || ball.x > Rules.WIDTH - radius) {
      ball.x = Rules.clamp(ball.x, radius, Rules.WIDTH - radius);
      ball.vx *= -0.9;
    }
    if (ball.y < radius || ball.y > Rules.HEIGHT - radius) {
      ball.y = Rules.clamp(ball.y, radius, Rules.HEIGHT - radius);
      ball.vy *= -0.9;
    }
    for (Rect wall : walls) bounceFromRect(ball, wall, 0);
    bounceOffOwnWeapons(ball);
    // The blast hit is checked before painting so the ball still paints the path of this tick and
    // dies only afterward.
    boolean blasted = ball.id.equals("blast") && hitBlastBuilding(ball);
    paintPath(ball, fromX, fromY);
    if (blasted) ball.dead = true;
  }

  /**
   * Resolves every overlapping pair of grounded balls. Frozen balls have infinite mass and count
   * as still, and same-volley pairs are ignored until they separate. Overlap is split by inverse
   * mass: two balls of mass 1 overlapping by 4 each move 2.005. Approaching balls exchange an
   * impulse with restitution 0.91, then re-bounce off own weapons and paint the distance they were
   * pushed.
   */
  private void collideBalls() {
    for (int first = 0; first < balls.size(); first++) {
      Ball a = balls.get(first);
      if (a.dead || a.airborne) continue;
      for (int second = first + 1; second < balls.size(); second++) {
        Ball b = balls.get(second);
        if (a.dead || b.dead || b.airborne) continue;
        if (a.volley != null && a.volley == b.volley && elapsed < a.volley.separatesAt)
          continue;
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double sum = a.radius + b.radius;
        double distanceSquared = dx * dx + dy * dy;
        if (distanceSquared >= sum * sum) continue;
        double distance = Math.sqrt(distanceSquared);
        double overlap = sum - distance;
        double nx = distance > 0 ? dx / distance : 1;
        double ny = distance > 0 ? dy / distance : 0;
        double aInverse = a.frozenUntil > elapsed ? 0 : 1 / a.mass;
        double bInverse = b.frozenUntil > elapsed ? 0 : 1 / b.mass;
        if (aInverse + bInverse == 0) continue;
        double move = (overlap + .01) / (aInverse + bInverse);
        double beforeAX = a.x;
        double beforeAY = a.y;
        double beforeBX = b.x;
        double beforeBY = b.y;
        a.x -= nx * move * aInverse;
        a.y -= ny * move * aInverse;
        b.x += nx * move * bInverse;
        b.y += ny * move * bInverse;
        double speed =
            ((bInverse != 0 ? b.vx : 0) - (aInverse != 0 ? a.vx : 0)) * nx
                + ((bInverse != 0 ? b.vy : 0) - (aInverse != 0 ? a.vy : 0)) * ny;
        if (speed < 0) {
          double impulse = -1.91 * speed / (aInverse + bInverse);
          a.vx -= nx * impulse * aInverse;
          a.vy -= ny * impulse * aInverse;
          b.vx += nx * impulse * bInverse;
          b.vy += ny * impulse * bInverse;
        }
        if (aInverse != 0) bounceOffOwnWeapons(a);
        if (bInverse != 0) bounceOffOwnWeapons(b);
        paintPath(a, beforeAX, beforeAY);
        paintPath(b, beforeBX, beforeBY);
      }
    }
  }

  /**
   * Plays for side 2. For structure and unit cards it tests every free own tile through target
   * with no aim, preferring spots whose footprint reaches the frontline. Side 1 balls within 72 of
   * side 2 territory count as threats. It makes up to 10 attempts and stops after the first
   * successful play.
   */
  private void runCpu() {
    List<Integer> ownedTiles = new ArrayList<>();
    List<Integer> enemyTiles = new ArrayList<>();
    for (int index = 0; index < owner.length; index++) {
      if (owner[index] == 2) ownedTiles.add(index);
      if (owner[index] == 1) enemyTiles.add(index);
    }
    List<Integer> freeTiles = new ArrayList<>();
    for (int tile : ownedTiles) if (occupied[tile] == null) freeTiles.add(tile);
    Map<String, List<Integer>> placements = new HashMap<>();
    List<String> playable = new ArrayList<>();
    for (String card : hand(2)) {
      if (cardCost(2, card) > players[2].elixir) continue;
      if (Rules.isStructure(card) || Rules.isUnit(card)) {
        List<Integer> valid = new ArrayList<>();
        List<Integer> frontline = new ArrayList<>();
        for (int tile : freeTiles) {
          Place value = target(2, Rules.tileX(tile), Rules.tileY(tile), card, 0, 0);
          if (value.error != null) continue;
          valid.add(tile);
          for (int coveredTile : value.tiles)
            if (onFrontline(coveredTile, 2)) {
              frontline.add(tile);
              break;
            }
        }
        placements.put(card, frontline.isEmpty() ? valid : frontline);
        if (!valid.isEmpty()) playable.add(card);
      } else if (!card.equals("minefield") || !ownedTiles.isEmpty()) playable.add(card);
    }
    List<Ball> threats = new ArrayList<>();
    for (Ball ball : balls) {
      if (ball.side != 1) continue;
      boolean[] nearOwnBase = {false};
      visitCircle(
          ball.x,
          ball.y,
          72.0,
          index -> {
            if (owner[index] == 2) nearOwnBase[0] = true;
          });
      if (nearOwnBase[0]) threats.add(ball);
    }
    List<String> offense = new ArrayList<>();
    for (String card : playable) if (Rules.card(card).type == Rules.ATTACK) offense.add(card);
    // Harder levels defend more often and aim more tightly: defence chances 0.20, 0.42 and 0.65
    // and aim jitter 120, 55 and 24 for levels 0, 1 and 2.
    double defenseChance = cpuLevel == 0 ? .20 : cpuLevel == 2 ? .65 : .42;
    boolean defend = !threats.isEmpty() && rnd() < defenseChance;
    double aimDeviation = cpuLevel == 0 ? 120 : cpuLevel == 2 ? 24 : 55;
    List<String> options = defend || offense.isEmpty() ? playable : offense;
    for (int attempt = 0; attempt < 10 && !options.isEmpty(); attempt++) {
      String card = options.get((int) Math.floor(rnd() * options.size()));
      Ball threat =
          defend && Rules.card(card).type != Rules.ATTACK
              ? threats.get((int) Math.floor(rnd() * threats.size()))
              : null;
      // A defensive play aims 0.13 seconds ahead of the threat's motion, kept 28 units inside the
      // arena.
      double x =
          threat != null
              ? Rules.clamp(threat.x + threat.vx * .13, 28.0, 788.0)
              : Rules.mix(65.0, 751.0, rnd());
      double y =
          threat != null
              ? Rules.clamp(threat.y + threat.vy * .13, 28.0, 572.0)
              : Rules.mix(75.0, 525.0, rnd());
      if (Rules.isStructure(card) || Rules.isUnit(card) || card.equals("minefield")) {
        List<Integer> valid;
        if (card.equals("minefield")) {
          valid = new ArrayList<>();
          for (int tile : ownedTiles) if (mines[tile] <= elapsed) valid.add(tile);
        } else valid = placements.get(card);
        if (valid == null || valid.isEmpty()) continue;
        int selected = valid.get((int) Math.floor(rnd() * valid.size()));
        x = Rules.tileX(selected);
        y = Rules.tileY(selected);
      }
      // Marble cards aim at a random enemy tile with jitter; other cards get a random vector whose
      // dy is always positive.
      boolean visibleTarget = Rules.isMarble(card) && !enemyTiles.isEmpty();
      int aim =
          visibleTarget ? enemyTiles.get((int) Math.floor(rnd() * enemyTiles.size())) : -1;
      double dx =
          visibleTarget
              ? Rules.tileX(aim) - x + Rules.mix(-aimDeviation, aimDeviation, rnd())
              : Rules.mix(-245.0, 245.0, rnd());
      double dy =
          visibleTarget
              ? Rules.tileY(aim) - y + Rules.mix(-aimDeviation, aimDeviation, rnd())
              : Rules.mix(95.0, 360.0, rnd());
      if (tryPlay(2, card, x, y, dx, dy).isEmpty()) return;
    }
  }

  private boolean openNeighbor(int cell, int side) {
    return !blocked[cell] && owner[cell] != side;
  }

  /**
   * A tile is on the frontline when any of its four neighbours is unblocked and not the side's
   * colour; cell < TILES - COLS means a row still lies below.
   */
  private boolean onFrontline(int cell, int side) {
    int x = cell % Rules.COLS;
    return (x > 0 && openNeighbor(cell - 1, side))
        || (x < Rules.COLS - 1 && openNeighbor(cell + 1, side))
        || (cell >= Rules.COLS && openNeighbor(cell - Rules.COLS, side))
        || (cell < Rules.TILES - Rules.COLS && openNeighbor(cell + Rules.COLS, side));
  }

  /**
   * Advances the match by dt: elixir refills one point per 1.8 seconds, so 0 to 10 takes 18
   * seconds, and tiles are swept every 0.13 seconds. Expired devices and effects go first, then
   * units move, fighters fire, balls move and collide, and rockets, shots and booster blasts
   * resolve before dead pieces are pruned and the winner is checked.
   */
  public void step(double dt) {
    if (finished) return;
    elapsed += dt;
    remaining -= dt;
    sweep += dt;
    for (int side = 1; side <= 2; side++)
      players[side].elixir =
          Math.min(Rules.MAX_ELIXIR, players[side].elixir + dt / 1.8);
    if (sweep >= 0.13) {
      sweepTiles();
      sweep = 0;
    }
    List<Device> liveDevices = new ArrayList<>();
    for (Device device : devices) if (device.end > elapsed) liveDevices.add(device);
    devices = liveDevices;
    List<Effect> liveEffects = new ArrayList<>();
    for (Effect effect : effects) if (effect.end > elapsed) liveEffects.add(effect);
    effects = liveEffects;
    updateUnits(dt);
    // Wall devices join the map walls only in this tick's collision list.
    List<Rect> walls = new ArrayList<>(this.walls);
    for (Device device : devices) if (device.id.equals("wall")) walls.add(device.rect);
    // Fighters fire from a snapshot, each once it is due within 1e-7.
    List<Fighter> readyFighters = new ArrayList<>(fighters);
    for (Fighter fighter : readyFighters)
      if (fighter.nextShot <= elapsed + 1e-7) fireFighter(fighter);
    for (int ballIndex = 0; ballIndex < balls.size(); ballIndex++)
      moveBall(balls.get(ballIndex), dt, walls);
    collideBalls();
    for (int ballIndex = 0; ballIndex < balls.size(); ballIndex++) {
      Ball ball = balls.get(ballIndex);
      if (!units.isEmpty()) hitRaider(ball);
      if (ball.dead && ball.id.equals("blast")) explode(ball);
    }
    updateRockets();
    updateCombatShots(dt);
    resolveBoosterBlasts();
    if (!units.isEmpty()) {
      List<Unit> liveUnits = new ArrayList<>();
      for (Unit unit : units) if (unit.end > elapsed) liveUnits.add(unit);
      units = liveUnits;
    }
    List<Ball> liveBalls = new ArrayList<>();
    for (Ball ball : balls) if (!ball.dead) liveBalls.add(ball);
    balls = liveBalls;
    // Holding 99% of the territory ends the match at once.
    int dominant = territoryWinner();
    if (dominant != 0) {
      finished = true;
      winner = dominant;
      remaining = Math.max(0, remaining);
      return;
    }
    // When time runs out the sweep runs first, then a lead within 5% of playable grants one
    // 60-second overtime: with 800 playable a lead of up to 40 tiles qualifies. Otherwise the
    // larger score wins and a tie leaves winner at 0.
    if (remaining <= 1e-7) {
      sweepTiles();
      int lead = score[1] - score[2];
      if (!overtime && Math.abs(lead) * 100L <= playable * 5L) {
        overtime = true;
        remaining = Rules.EXTRA_TIME;
      } else {
        remaining = 0;
        finished = true;
        winner = lead > 0 ? 1 : lead < 0 ? 2 : 0;
        return;
      }
    }
    // The next CPU move follows after a random delay that shrinks with cpuLevel.
    if (cpu && elapsed >= nextCpu) {
      runCpu();
      nextCpu =
          elapsed
              + (cpuLevel == 0
                  ? Rules.mix(2.3, 3.7, rnd())
                  : cpuLevel == 2
                      ? Rules.mix(0.95, 1.7, rnd())
                      : Rules.mix(1.4, 2.55, rnd()));
    }
  }

  /**
   * After a territory win the shares read 100 and 0; otherwise the share of playable tiles.
   */
  public double percent(int side) {
    if (finished && territoryWinner() != 0) return territoryWinner() == side ? 100 : 0;
    return score[side] * 100.0 / playable;
  }

  /**
   * Paints fixed decorative strokes. Each path row is side, start x, start y, step x, step y and
   * radius, and 16 discs are placed at start minus step times index / 14, so the last one runs
   * slightly past the full step. Four single spots of radius 14 follow.
   */
  public void decorateLobby() {
    double[][] paths = {
      {2, 680, 152, -140, 120, 38},
      {2, 116, 193, 45, 140, 27},
      {1, 120, 439, 155, -130, 48},
      {1, 666, 400, -140, -70, 29}
    };
    for (double[] path : paths)
      for (int index = 0; index < 16; index++) {
        double position = index / 14.0;
        paint(
            path[1] - path[3] * position,
            path[2] - path[4] * position,
            path[5],
            (int) path[0],
            true);
      }
    double[][] spots = {
      {1, 300, 514}, {2, 492, 86}, {1, 755, 449}, {2, 31, 239}
    };
    for (double[] spot : spots) paint(spot[1], spot[2], 14, (int) spot[0], true);
  }
}
