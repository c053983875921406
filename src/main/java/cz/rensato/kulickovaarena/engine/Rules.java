/*
 * Static rule book for the marble arena: board geometry, tables for cards, marbles, structures,
 * units, devices and maps, and the formulas that scale each stat by card rank. Static initializers
 * fill insertion-ordered maps in source order, and the public id lists are copied from those maps
 * only after they are filled, so declarations and blocks must keep their relative order. The id
 * lookups return null for unknown ids, while the rank formulas read the tables directly and expect
 * a known id. cardStats gathers the scaled values into labelled rows, and describeCard joins those
 * rows after the card text.
 */
package cz.rensato.kulickovaarena.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members; every lookup map is filled once during class initialization and is
 * only read afterwards.
 */
public final class Rules {
    /**
     * The private constructor means the class cannot be instantiated.
     */
    private Rules() {}

    /**
     * The board is a grid of CELL-pixel tiles: 34 × 24 = 816 and 25 × 24 = 600, so WIDTH and
     * HEIGHT must stay COLS × CELL and ROWS × CELL for tileAt, tileX and tileY to map back and
     * forth exactly.
     */
    public static final int WIDTH = 816;
    public static final int HEIGHT = 600;
    public static final int CELL = 24;
    public static final int COLS = 34;
    public static final int ROWS = 25;
    /**
     * 34 × 25 = 850 tiles, indexed row by row from 0 to 849 by tileAt.
     */
    public static final int TILES = COLS * ROWS;
    public static final double MATCH_TIME = 180.0;
    public static final double EXTRA_TIME = 60.0;
    public static final double MAX_ELIXIR = 10.0;
    public static final int HAND_SIZE = 4;
    public static final int BLAST_SIZE = 4;
    public static final int PIT_SIZE = 2;
    public static final int MAX_CARD_LEVEL = 10;
    public static final double MINE_DURATION = 10.0;
    public static final double PIT_REACH = 72.0;
    public static final double MINEFIELD_RADIUS = 73.0;
    public static final int TERRITORY_WIN_PERCENT = 99;
    public static final int MINELAYER_LOAD = 5;
    public static final int MORTAR_MARBLES = 10;
    public static final int BOOST_SIZE = 10;
    public static final double[] SWARM_ANGLES = new double[10];
    static {
        for (int i = 0; i < SWARM_ANGLES.length; i++)
            SWARM_ANGLES[i] = ((i * 5) - 22.5) * Math.PI / 180.0;
    }

    /**
     * Card type codes; each value is also the index of its label in TYPE_NAMES.
     */
    public static final int ATTACK = 0, DEFENSE = 1, OBSTACLE = 2;
    public static final String[] TYPE_NAMES = {"Útok", "Obrana", "Překážka"};

    /**
     * LinkedHashMap keeps registration order, which CARD_IDS later copies; registering an id a
     * second time would replace the card but keep its first position.
     */
    private static final Map<String, Card> CARDS = new LinkedHashMap<String, Card>();
    static {
        // Arguments are id, display name, base elixir cost, type code and unlock value.
        card("roll", "Kutálka", 2, ATTACK, 0,
                "Střílí po jedné kuličce v nastaveném směru. Kuličky se odrážejí od stěn i vlastních zbraní.");
        card("heavy", "Těžkoň", 5, ATTACK, 0,
                "Střílí těžké koule, které při srážce odstrčí lehčí kuličky.");
        card("swarm", "Roj", 3, ATTACK, 0,
                "Kulomet přejíždí v rozsahu 45° tam a zpět a střílí po krocích 5°.");
        card("spiral", "Vrtule", 4, ATTACK, 1,
                "Střílí kuličky, které opisují rozšiřující se spirálu.");
        card("blast", "Kamikadze", 4, ATTACK, 2,
                "Od zdi a vlastní stavby se odrazí. Na soupeřově barvě, při zásahu jeho stavby nebo na konci životnosti vybuchne a zabere čtverec 4 × 4 polí.");
        card("sling", "Prak", 4, ATTACK, 1,
                "Přehodí kuličku přes arénu. Při dopadu obarví políčko, odrazí se a pokračuje v běžném kutálení.");
        card("minelayer", "Minovník", 4, ATTACK, 2,
                "Klade miny na náhodných volných soupeřových polích a po vyložení nákladu zmizí. Výbuch miny obarví čtverec 4 × 4.");
        card("raiders", "Válečníci", 5, ATTACK, 3,
                "Tři pohybliví vetřelci útočí 14 s na soupeřovy stavby. Zásah miny je zničí okamžitě.");
        card("helicopter", "Vrtulník", 5, ATTACK, 3,
                "Přelétá arénu a střílí na soupeřovy vrtulníky a stavby.");
        card("barracks", "Kasárna", 5, ATTACK, 3,
                "Pravidelně vysílají Válečníky. Ti přebírají úroveň kasáren.");
        card("rocketbase", "Raketová základna", 6, ATTACK, 3,
                "Pálí rakety na náhodná soupeřova pole. Při dopadu obarví čtverec 4 × 4 polí.");
        card("mortar", "Minomet", 5, ATTACK, 3,
                "Střílí na náhodná soupeřova pole. Střela se při dopadu rozpadne na kuličky, které se rozletí do všech směrů.");
        card("antiair", "Protiletadlový kanón", 4, DEFENSE, 3,
                "Automaticky střílí na soupeřovy vrtulníky do vzdálenosti sedmi polí.");
        card("booster", "Booster", 5, DEFENSE, 3,
                "Zdvojnásobí sílu kuliček vypálených vlastními zbraněmi v okolí. Po zničení ve stejné oblasti smete stavby, jednotky, miny a střely.");
        card("selfdestruct", "Autodestrukce", 7, DEFENSE, 3,
                "Zničí stavby obou hráčů po celé aréně a náhodně obarví pole pod nimi. S úrovní roste šance na tvoji barvu.");
        card("minefield", "Minové pole", 3, DEFENSE, 0,
                "Na svá pole uvnitř kruhu položíš miny. Soupeřova kulička nebo Válečník minu odpálí a zmizí. Výbuch obarví čtverec 4 × 4 barvou majitele miny.");
        card("magnet", "Magnet", 4, DEFENSE, 1, "Přitahuje soupeřovy kuličky, které vjedou do kruhu.");
        card("freeze", "Mrazák", 3, DEFENSE, 3,
                "Dokud kruh trvá, zastavuje v něm kuličky obou hráčů.");
        card("wall", "Zeď", 2, OBSTACLE, 0,
                "Odráží kuličky. Klepnutím položíš vodorovnou zeď, tahem ji natočíš podle směru tahu.");
        card("spring", "Trampolína", 3, OBSTACLE, 0,
                "Při vjezdu do kruhu zrychlí kuličku ve směru jejího pohybu.");
        card("switch", "Výhybka", 2, OBSTACLE, 2,
                "Při vjezdu do kruhu stočí kuličku podle šipky. Klepnutím na vlastní výhybku ji otočíš o 90°.");
        card("pit", "Díra", 4, OBSTACLE, 3,
                "Potřebuje volné místo 2 × 2 a přitahuje soupeřovy kuličky z oblasti 6 × 6 polí. Kulička u ústí spadne dovnitř.");
    }

    /** Délka vektoru (x, y) se škálováním zabraňujícím přetečení a podtečení. */
    public static double hypot(double x, double y) {
        // Divides both components by the larger one so each lies in [0, 1] and their squares
        // cannot overflow or underflow, then multiplies the root back. Infinity is tested before
        // NaN, so an infinite component wins even when the other one is NaN. Example: (3, 4)
        // scales to (0.75, 1), the squares sum to 1.5625, the root is 1.25, and 1.25 times 4 gives
        // 5.
        x = Math.abs(x);
        y = Math.abs(y);
        if (Double.isInfinite(x) || Double.isInfinite(y))
            return Double.POSITIVE_INFINITY;
        if (Double.isNaN(x) || Double.isNaN(y))
            return Double.NaN;
        double largest = Math.max(x, y);
        // Both components are zero; returning here avoids dividing by zero.
        if (largest == 0)
            return 0;
        double x1 = x / largest;
        double y1 = y / largest;
        /* Kompenzovaný součet podle Kahanova algoritmu. */
        double sum = 0, compensation = 0;
        double[] terms = {x1 * x1, y1 * y1};
        for (double term : terms) {
            double holding = sum;
            double adjusted = term - compensation;
            sum = holding + adjusted;
            // compensation keeps the rounding error lost in this addition, and the next pass
            // subtracts it from its term before adding.
            compensation = (sum - holding) - adjusted;
        }
        return Math.sqrt(sum) * largest;
    }

    /**
     * max is applied last, so when low exceeds high the result is always low; for example,
     * clamp(5, 10, 0) returns 10.
     */
    public static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    public static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Linear interpolation with amount left unclamped: 0 gives a, 1 gives b, and values outside
     * [0, 1] extrapolate.
     */
    public static double mix(double a, double b, double amount) {
        return a + (b - a) * amount;
    }

    /**
     * Floors pixel coordinates to a column and a row and clamps points off the board onto the edge
     * tiles. Example: (100, 50) gives column 4 and row 2, so the index is 2 × 34 + 4 = 72.
     */
    public static int tileAt(double x, double y) {
        int column = clamp((int) Math.floor(x / CELL), 0, COLS - 1);
        int row = clamp((int) Math.floor(y / CELL), 0, ROWS - 1);
        return row * COLS + column;
    }

    /**
     * Returns the pixel centre of a tile. For index 72, column 72 % 34 = 4 gives (4 + 0.5) × 24 =
     * 108, and tileY takes row 72 / 34 = 2, giving 60.
     */
    public static double tileX(int index) {
        return (index % COLS + 0.5) * CELL;
    }

    public static double tileY(int index) {
        return (index / COLS + 0.5) * CELL;
    }

    /**
     * Returns {column, row, size} for a BLAST_SIZE square that starts two tiles before the rounded
     * tile coordinate, clamped so the whole square stays on the board. Example: (100, 50) rounds
     * to 4 and 2, giving {2, 0, 4}; x = 810 rounds to 34, and the start of 32 is clamped to 30.
     */
    public static int[] blastArea(double x, double y) {
        int column = clamp((int) Math.round(x / CELL) - (BLAST_SIZE / 2), 0, COLS - BLAST_SIZE);
        int row = clamp((int) Math.round(y / CELL) - (BLAST_SIZE / 2), 0, ROWS - BLAST_SIZE);
        return new int[] {column, row, BLAST_SIZE};
    }

    /**
     * The side is BOOST_SIZE tiles grown by 2 % per rank above 1, centred on (x, y): rank 1 gives
     * 240 px, and rank 10 gives 240 × 1.18 = 283.2 px.
     */
    public static Rect boosterArea(double x, double y, int rank) {
        double size = BOOST_SIZE * CELL * (1 + (rank - 1) * 0.02);
        return new Rect(x - size / 2, y - size / 2, size, size);
    }

    /**
     * Interpolates from 43 px at progress 0 to 112 px at progress 1; progress 0.5 gives 77.5.
     */
    public static double spiralRadius(double progress) {
        return mix(43.0, 112.0, progress);
    }

    private static void card(String id, String name, int cost, int type, int unlock, String description) {
        CARDS.put(id, new Card(id, name, cost, type, unlock, description));
    }

    public static Card card(String id) {
        return CARDS.get(id);
    }

    public static boolean isCard(String id) {
        return CARDS.containsKey(id);
    }

    /**
     * A null walls argument becomes an empty array, so MapInfo.walls is never null. centerWall is
     * stored as given and may be null, and pads is an empty array when no Pad is passed.
     */
    private static void map(String id, String name, String shortName, String description, double friction,
            int[][] walls, int[] centerWall, Pad... pads) {
        MAPS.put(id, new MapInfo(id, name, shortName, description, friction, walls == null ? new int[0][] : walls,
                centerWall, pads));
    }

    public static MapInfo map(String id) {
        return MAPS.get(id);
    }

    public static boolean isMap(String id) {
        return MAPS.containsKey(id);
    }

    /**
     * Marbles with base power 1 never scale. Others gain one point per rank up to rank 3: heavy
     * (5) is 5 at rank 1 and 7 from rank 3 on. The id must be in MARBLES, because stats is
     * dereferenced without a check.
     */
    public static int marblePower(String id, int rank) {
        MarbleStats stats = MARBLES.get(id);
        if (stats.power != 1) return stats.power + Math.min(3, rank) - 1;
        return 1;
    }

    /**
     * Only power-1 marbles gain life, 0.5 s per rank up to rank 3: roll goes from 6.6 s to 7.6 s,
     * while heavy stays at 7.5 s.
     */
    public static double marbleLife(String id, int rank) {
        MarbleStats stats = MARBLES.get(id);
        return stats.life + (stats.power == 1 ? (Math.min(3, rank) - 1) * 0.5 : 0);
    }

    /**
     * Rank 5 and rank 10 each take one elixir off the base cost, and the result never drops below
     * 1. A cost-5 card costs 3 at rank 10; a cost-2 card costs 1.
     */
    public static int elixirCost(String id, int rank) {
        int cost = CARDS.get(id).cost;
        return Math.max(1, cost - (rank >= 5 ? 1 : 0) - (rank >= 10 ? 1 : 0));
    }

    /**
     * Divides the base interval by 1 plus 4.5 % per rank above 1; roll's 1.35 s becomes 1.35 /
     * 1.405 ≈ 0.961 s at rank 10.
     */
    public static double fireInterval(double base, int rank) {
        return base / (1 + (rank - 1) * 0.045);
    }

    /**
     * Adds 3.5 % per rank above 1, giving 1.315 at rank 10.
     */
    public static double speedFactor(int rank) {
        return 1 + (rank - 1) * 0.035;
    }

    /**
     * Integer division: ranks 1–3 give 0, ranks 4–7 give 1, and ranks 8–11 give 2.
     */
    public static int shieldPoints(int rank) {
        return rank / 4;
    }

    /**
     * One extra mine every second rank: 5 at ranks 1 and 2, and 9 at ranks 9 and 10.
     */
    public static int mineLoad(int rank) {
        return MINELAYER_LOAD + (rank - 1) / 2;
    }

    /**
     * Starts at 0.5 and adds 2.5 % per rank above 1, reaching 0.725 at rank 10.
     */
    public static double reclaimChance(int rank) {
        return 0.5 + (rank - 1) * 0.025;
    }

    /**
     * Ranks 6 and 10 each add one bonus step. Mortar adds two marbles per step on top of
     * MORTAR_MARBLES, giving 14 at rank 10; every other id starts at 1, giving 3 at rank 10.
     */
    public static int marbleCount(String id, int rank) {
        int bonus = (rank >= 6 ? 1 : 0) + (rank >= 10 ? 1 : 0);
        return id.equals("mortar") ? MORTAR_MARBLES + bonus * 2 : 1 + bonus;
    }

    /** První položkou je dosah podle typu karty, druhou délka trvání v sekundách. */
    public static double[] cardArea(String id, int rank) {
        // Minefield radius grows 7 px for each of the first two ranks above 1 and 3 px per rank
        // after that, with a fixed MINE_DURATION: 73 px at rank 1, 87 at rank 3, 111 at rank 10.
        // Other devices gain 3 px and 1 s per rank above 1, except that wall and pit keep their
        // radius and freeze keeps its duration. Magnet at rank 4 gives {114, 12}. Ids that are
        // neither minefield nor a device return null.
        int bonus = rank - 1;
        if (id.equals("minefield"))
            return new double[] {MINEFIELD_RADIUS + Math.min(bonus, 2) * 7 + Math.max(0, bonus - 2) * 3, MINE_DURATION};
        DeviceStats stats = DEVICES.get(id);
        if (stats == null) return null;
        double area = stats.radius + (id.equals("wall") || id.equals("pit") ? 0 : bonus * 3);
        double duration = stats.duration + (id.equals("freeze") ? 0 : bonus);
        return new double[] {area, duration};
    }

    /**
     * Rounds to the given number of decimals, prints whole results without a fraction, and strips
     * trailing zeros otherwise. Locale.ROOT fixes a point as the separator before the swap to a
     * comma when L.english() is false. With digits 2, 3.0 becomes "3" and 1.204 becomes "1.2".
     */
    public static String number(double value, int digits) {
        double factor = Math.pow(10, digits);
        double rounded = Math.round(value * factor) / factor;
        String text;
        if (rounded == Math.rint(rounded))
            text = String.valueOf((long) rounded);
        else {
            text = String.format(Locale.ROOT, "%." + digits + "f", rounded);
            // Stripping cannot reach the point, because a value whose fraction rounds to all zeros
            // already took the whole-number branch.
            while (text.endsWith("0"))
                text = text.substring(0, text.length() - 1);
        }
        return L.english() ? text : text.replace('.', ',');
    }

    /**
     * Collects rows in a LinkedHashMap, so the order of the puts below is the display order. Each
     * row is added only when it applies to the id: structures and units share the interval and hp
     * logic, marble-firing cards add marble rows, and reach and duration come from cardArea.
     */
    public static Map<String, String> cardStats(String id, int rank) {
        Map<String, String> rows = new LinkedHashMap<String, String>();
        rows.put(L.t("Elixír"), String.valueOf(elixirCost(id, rank)));
        StructureStats structure = STRUCTURES.get(id);
        UnitStats unit = UNITS.get(id);
        // A structure interval takes precedence over a unit interval. A unit with interval 0, such
        // as minelayer, and an infinite interval, such as booster's, produce no interval row.
        double interval = structure != null ? structure.interval : (unit != null ? unit.interval : Double.NaN);
        if (unit != null && unit.interval == 0) interval = Double.NaN;
        if (!Double.isNaN(interval) && !Double.isInfinite(interval))
            rows.put("Interval", number(fireInterval(interval, rank), 3) + " s");
        if (MARBLES.containsKey(id) || UNITS.containsKey(id) || id.equals("mortar") || id.equals("rocketbase") ||
                id.equals("antiair") || id.equals("barracks"))
            rows.put(L.t("Rychlost"), "+" + number((speedFactor(rank) - 1) * 100, 1) + " %");
        int hp = structure != null ? structure.hp : (unit != null ? unit.hp : 0);
        if (hp > 0) rows.put(L.t("Výdrž"), String.valueOf(hp));
        // && binds tighter than ||, so the shield row appears for anything with hp and for every
        // device except freeze.
        if (hp > 0 || DEVICES.containsKey(id) && !id.equals("freeze"))
            rows.put(L.t("Štít"), String.valueOf(shieldPoints(rank)));
        if (MARBLES.containsKey(id) || id.equals("mortar")) {
            // Mortar counts its own marbles through marbleCount but takes power and life from the
            // swarm marble, so rank 1 shows 10 marbles, power 1 and a life of 4.4 s.
            String shot = id.equals("mortar") ? "swarm" : id;
            rows.put(L.t("Kuličky"), String.valueOf(marbleCount(id, rank)));
            rows.put(L.t("Síla střely"), String.valueOf(marblePower(shot, rank)));
            rows.put(L.t("Životnost střely"), number(marbleLife(shot, rank), 1) + " s");
        }
        if (id.equals("minelayer")) rows.put(L.t("Náklad"), mineLoad(rank) + L.t(" min"));
        if (id.equals("selfdestruct"))
            rows.put(L.t("Šance na tvou barvu"), number(reclaimChance(rank) * 100, 1) + " %");
        if (id.equals("booster")) {
            // Converts the booster width to tiles: 10 at rank 1 and 11.8 at rank 10.
            String cells = number(boosterArea(0, 0, rank).w / CELL, 1);
            rows.put(L.t("Oblast"), cells + " × " + cells + L.t(" polí"));
        }
        double[] area = cardArea(id, rank);
        if (area != null) {
            // Wall and pit get only the duration row, because their radius does not scale.
            if (!id.equals("wall") && !id.equals("pit"))
                rows.put(L.t("Dosah"), number(area[0] / CELL, 2) + L.t(" pole"));
            rows.put(L.t("Trvání"), number(area[1], 1) + " s");
        }
        return rows;
    }

    /**
     * Starts from the card text passed through L.t, adds the square footprint for structures (3 ×
     * 3 for heavy), and then appends every cardStats row as label and value separated by " · ".
     * The id must be a registered card, because card(id) is dereferenced directly.
     */
    public static String describeCard(String id, int rank) {
        StringBuilder description = new StringBuilder(L.t(card(id).description));
        StructureStats structure = STRUCTURES.get(id);
        if (structure != null)
            description.append(L.t(" Půdorys ")).append(structure.size).append(" × ").append(structure.size)
                    .append('.');
        description.append(' ');
        boolean first = true;
        for (Map.Entry<String, String> row : cardStats(id, rank).entrySet()) {
            if (!first) description.append(" · ");
            description.append(row.getKey()).append(' ').append(row.getValue());
            first = false;
        }
        return description.toString();
    }

    /**
     * The centre line of the water is a sine with one full period across WIDTH, swinging 42 px
     * around y = 300; at x = 204, a quarter of the width, it lies at 342. StrictMath gives the
     * same result on every platform.
     */
    public static double waterCenter(double x) {
        return 300 + 42 * StrictMath.sin(x / WIDTH * Math.PI * 2);
    }

    /**
     * A point is in water when it lies less than 51 px from the centre line, so the band is 102 px
     * tall.
     */
    public static boolean inWater(double x, double y) {
        return Math.abs(y - waterCenter(x)) < 51;
    }

    public static MarbleStats marble(String id) {
        return MARBLES.get(id);
    }

    public static boolean isMarble(String id) {
        return MARBLES.containsKey(id);
    }

    public static StructureStats structure(String id) {
        return STRUCTURES.get(id);
    }

    public static boolean isStructure(String id) {
        return STRUCTURES.containsKey(id);
    }

    public static UnitStats unit(String id) {
        return UNITS.get(id);
    }

    public static boolean isUnit(String id) {
        return UNITS.containsKey(id);
    }

    public static DeviceStats device(String id) {
        return DEVICES.get(id);
    }

    public static boolean isDevice(String id) {
        return DEVICES.containsKey(id);
    }

    /**
     * These maps must stay declared above the static block that fills them, because initializers
     * run in source order and the block would otherwise find them null.
     */
    private static final Map<String, MarbleStats> MARBLES = new LinkedHashMap<String, MarbleStats>();
    private static final Map<String, StructureStats> STRUCTURES = new LinkedHashMap<String, StructureStats>();
    private static final Map<String, UnitStats> UNITS = new LinkedHashMap<String, UnitStats>();
    private static final Map<String, DeviceStats> DEVICES = new LinkedHashMap<String, DeviceStats>();

    static {
        // Arguments are radius, power, speed, life, mass, interval, size and hp; a power of 1
        // selects the life-scaling path in marblePower and marbleLife.
        MARBLES.put("roll", new MarbleStats(10, 1, 320, 6.6, 1.00, 1.35, 1, 3));
        MARBLES.put("heavy", new MarbleStats(16, 5, 195, 7.5, 4.00, 2.40, 3, 10));
        MARBLES.put("swarm", new MarbleStats(6.5, 1, 275, 4.4, 0.55, 0.27, 2, 6));
        MARBLES.put("spiral", new MarbleStats(11, 3, 275, 6.3, 1.10, 1.875, 2, 6));
        MARBLES.put("blast", new MarbleStats(11, 2, 360, 6.0, 1.20, 3.15, 2, 6));
        MARBLES.put("sling", new MarbleStats(8, 1, 620, 3.0, 1.00, 3.00, 2, 6));

        // Each marble card is also registered as a structure with the same size, hp and interval
        // and a range of 0, so structure lookups work for every marble launcher.
        for (Map.Entry<String, MarbleStats> entry : MARBLES.entrySet()) {
            MarbleStats marble = entry.getValue();
            STRUCTURES.put(entry.getKey(), new StructureStats(marble.size, marble.hp, marble.interval, 0));
        }
        STRUCTURES.put("barracks", new StructureStats(2, 6, 2.00, 0));
        STRUCTURES.put("rocketbase", new StructureStats(3, 10, 7.50, 0));
        STRUCTURES.put("mortar", new StructureStats(2, 6, 6.00, 0));
        // A range of 168 px is 7 tiles of 24 px, matching the seven fields in the antiair card
        // text.
        STRUCTURES.put("antiair", new StructureStats(2, 6, 0.90, 168));
        STRUCTURES.put("booster", new StructureStats(2, 6, Double.POSITIVE_INFINITY, 0));

        // Arguments are count, speed, life, interval, hp, range and radius. Minelayer's interval
        // of 0 and hp of 0 keep those rows out of cardStats.
        UNITS.put("minelayer", new UnitStats(1, 315, Double.POSITIVE_INFINITY, 0, 0, 0, 0));
        UNITS.put("raiders", new UnitStats(3, 33.75, 14, 0.75, 3, 0, 9));
        UNITS.put("helicopter", new UnitStats(1, 34.5, Double.POSITIVE_INFINITY, 1.23, 5, 96, 0));

        // Arguments are radius in pixels and duration in seconds; these are the base values that
        // cardArea scales by rank.
        DEVICES.put("magnet", new DeviceStats(105, 9));
        DEVICES.put("freeze", new DeviceStats(84, 3));
        DEVICES.put("wall", new DeviceStats(48, 16));
        DEVICES.put("spring", new DeviceStats(24, 12));
        DEVICES.put("switch", new DeviceStats(25, 16));
        DEVICES.put("pit", new DeviceStats(20, 14));
    }

    public static final double[][] HILLS = {{237, 416, 156}, {579, 184, 156}};
    public static final double[][] RACING_LANES = {{180, 34, 1}, {420, 34, -1}};
    /**
     * Must be declared above the static block below, because map() writes into it while that block
     * runs.
     */
    private static final Map<String, MapInfo> MAPS = new LinkedHashMap<String, MapInfo>();
    static {
        // Arguments are id, name, short name, description, friction, walls, centre wall and pads;
        // ice uses 0.035 against the 0.21 of most maps.
        map("field", "Hřiště", "Rovný povrch",
                "Rovná plocha s předvídatelnými odrazy. Dobrá mapa na první zápas.", 0.21, null, null);
        map("hills", "Kopce", "Dva svahy",
                "Kuličky zpomalují do kopce a zrychlují ze svahu. Při rozjezdu počítej se sklonem.", 0.25, null, null);
        map("ice", "Led", "Nízké tření",
                "Kuličky ztrácejí rychlost pomalu a po odrazu dojedou dál.", 0.035, null, null);
        map("river", "Řeka", "Proud a vymývání",
                "Proud unáší kuličky doprava a barva na vodě po chvíli zmizí.", 0.21, null, null);
        map("maze", "Bludiště", "Pevné stěny",
                "Pevné stěny tvoří úzké průjezdy a odrážejí kuličky. Jejich plocha se nepočítá do skóre.", 0.21,
                new int[][] {{0, 6, 8, 1}, {11, 6, 7, 1}, {22, 6, 5, 1}, {8, 8, 1, 5}, {17, 0, 1, 4}, {25, 9, 1, 4}},
                new int[] {13, 12, 8, 1});
        map("slalom", "Slalom", "Rozptýlené bloky",
                "Pevné bloky stojí střídavě v cestě. Kuličku můžeš vést mezerou nebo ji odrazit kolem bloku.", 0.21,
                new int[][] {{6, 4, 2, 3}, {15, 5, 3, 2}, {23, 3, 2, 3}, {11, 10, 2, 3}, {21, 9, 3, 2}}, null);
        map("bounce", "Odrazový park", "Trampolíny",
                "Vestavěné trampolíny zrychlují kuličky obou hráčů v jejich směru jízdy.", 0.21, null, null,
                new Pad("spring", 6, 5, 0, 0), new Pad("spring", 14, 8, 0, 0), new Pad("spring", 25, 5, 0, 0),
                new Pad("spring", 28, 10, 0, 0));
        map("junction", "Výhybny", "Směrové šipky",
                "Pevné výhybky stočí kuličky podle šipek. Jejich směr patří k mapě.", 0.21, null, null,
                new Pad("switch", 7, 5, 1, 0), new Pad("switch", 16, 8, 0, 1), new Pad("switch", 25, 6, -1, 0),
                new Pad("switch", 22, 11, 0, -1));
        map("speedway", "Rychlodráha", "Zrychlovací pásy",
                "Dva pásy ženou kuličky opačnými směry. Ve směru šipky kulička nabere rychlost.", 0.21, null, null);
        map("pits", "Propasti", "Jámy",
                "Vestavěné jámy stahují kuličky obou barev z oblasti 6 × 6 polí. Miř do mezer nebo využij odraz od okraje.", 0.21,
                null, null, new Pad("pit", 6, 6, 0, 0), new Pad("pit", 13, 9, 0, 0), new Pad("pit", 20, 5, 0, 0),
                new Pad("pit", 27, 9, 0, 0));
    }

    /**
     * These copies are made after the static blocks above have filled CARDS and MAPS; moved
     * higher, they would be empty. The lists are unmodifiable and keep registration order.
     */
    public static final List<String> CARD_IDS = Collections.unmodifiableList(
            new ArrayList<String>(CARDS.keySet()));
    /**
     * Every starter card is registered with unlock 0.
     */
    public static final List<String> STARTER = Collections.unmodifiableList(Arrays.asList("roll", "heavy", "swarm",
            "minefield", "wall", "spring"));
    public static final List<String> MAP_IDS = Collections.unmodifiableList(new ArrayList<String>(MAPS.keySet()));

    /**
     * Immutable card definition. cost is the base value that elixirCost lowers by rank, and type
     * is one of ATTACK, DEFENSE or OBSTACLE.
     */
    public static final class Card {
        public final String id;
        public final String name;
        public final int cost;
        public final int type;
        public final int unlock;
        public final String description;

        Card(String id, String name, int cost, int type, int unlock, String description) {
            this.id = id;
            this.name = name;
            this.cost = cost;
            this.type = type;
            this.unlock = unlock;
            this.description = description;
        }
    }

    /**
     * A built-in map device at a tile column and row. dx and dy are both 0 for springs and pits
     * and a single-axis unit step for switches.
     */
    public static final class Pad {
        public final String id;
        public final int col;
        public final int row;
        public final int dx;
        public final int dy;

        Pad(String id, int col, int row, int dx, int dy) {
            this.id = id;
            this.col = col;
            this.row = row;
            this.dx = dx;
            this.dy = dy;
        }
    }

    public static final class MapInfo {
        public final String id;
        public final String name;
        public final String shortName;
        public final String description;
        public final double friction;
        public final int[][] walls;
        public final int[] centerWall;
        public final Pad[] pads;

        MapInfo(String id, String name, String shortName, String description, double friction, int[][] walls,
                int[] centerWall, Pad[] pads) {
            this.id = id;
            this.name = name;
            this.shortName = shortName;
            this.description = description;
            this.friction = friction;
            this.walls = walls;
            this.centerWall = centerWall;
            this.pads = pads;
        }
    }

    /**
     * A power of 1 marks marbles whose life, not power, grows with rank; size, hp and interval are
     * copied into STRUCTURES.
     */
    public static final class MarbleStats {
        public final double radius;
        public final int power;
        public final double speed;
        public final double life;
        public final double mass;
        public final double interval;
        public final int size;
        public final int hp;

        MarbleStats(double radius, int power, double speed, double life, double mass, double interval, int size, int hp) {
            this.radius = radius;
            this.power = power;
            this.speed = speed;
            this.life = life;
            this.mass = mass;
            this.interval = interval;
            this.size = size;
            this.hp = hp;
        }
    }

    /**
     * interval is Double.POSITIVE_INFINITY for booster, which cardStats then skips; range is 0 for
     * every structure except antiair.
     */
    public static final class StructureStats {
        public final int size;
        public final int hp;
        public final double interval;
        public final double range;

        StructureStats(int size, int hp, double interval, double range) {
            this.size = size;
            this.hp = hp;
            this.interval = interval;
            this.range = range;
        }
    }

    /**
     * An interval of 0 suppresses the interval row in cardStats; life is Double.POSITIVE_INFINITY
     * for minelayer and helicopter.
     */
    public static final class UnitStats {
        public final int count;
        public final double speed;
        public final double life;
        public final double interval;
        public final int hp;
        public final double range;
        public final double radius;

        UnitStats(int count, double speed, double life, double interval, int hp, double range, double radius) {
            this.count = count;
            this.speed = speed;
            this.life = life;
            this.interval = interval;
            this.hp = hp;
            this.range = range;
            this.radius = radius;
        }
    }

    /**
     * Holds only base values; cardArea adds the growth per rank.
     */
    public static final class DeviceStats {
        public final double radius;
        public final double duration;

        DeviceStats(double radius, double duration) {
            this.radius = radius;
            this.duration = duration;
        }
    }
}
