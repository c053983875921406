/*
 * Translates user-visible Czech text to English at display time through one static lookup table.
 * The static initializer fills EN once, with the Czech text as key and the English text as value.
 * use() later sets the english flag, either from an explicit choice or from the device locale. t()
 * reads both and returns the English value only when the flag is on and the exact Czech string is
 * a key. Until use() runs the flag stays false, so every t() call returns its argument unchanged,
 * and the flag is the only state that changes after class initialization.
 */
package cz.rensato.kulickovaarena.engine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Anglické překlady textů. Klíčem je český text, který se jinak zobrazí beze změny.
 * Co v mapě není, zůstává česky.
 */
public final class L {

    /**
     * Volatile, so a language change made by use() on one thread is seen by the next t() or
     * english() call on any other thread without locking. Starting at false means Czech is shown
     * until use() is first called.
     */
    private static volatile boolean english = false;
    /**
     * Lookups go by the exact Czech string. Any difference in spacing, punctuation, case,
     * diacritics or line breaks makes the lookup miss, and t() then falls back to the Czech text.
     * HashMap is unsynchronized, but every put sits in the static initializer. The JVM completes
     * class initialization before any thread can reach t(), so readers see the fully filled map.
     */
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // --- nápověda a průvodce ---
        EN.put("Začátek zápasu", "Match start");
        // Literal pieces joined with + form one compile-time constant, so the key is the whole
        // paragraph with the pieces run together. The trailing space at the end of each piece is
        // part of the key. Dropping one would change the key, t() would miss, and the Czech
        // paragraph would show in English mode.
        EN.put("Oba hráči dostanou stejný počet polí v souvislém území. "
                        + "Počáteční hranice se losuje vodorovně, svisle nebo šikmo. "
                        + "Při počítání plochy se vynechávají pevné zdi.",
                "Both players get the same number of tiles in one connected territory. "
                        + "The starting border is drawn horizontally, vertically or diagonally. "
                        + "Solid walls are left out when the area is counted.");
        // Headings and the paragraphs under them are separate keys, each looked up on its own. A
        // heading still translates even when the paragraph below it no longer matches its key.
        EN.put("Postav zbraň", "Build a weapon");
        // Numbers, symbols and punctuation inside a long key must match the text passed to t()
        // character for character. If the Czech wording is edited in one place but not the other,
        // this entry stops matching and the paragraph falls back to Czech.
        EN.put("Přetáhni kartu z dolního pásu na hřiště. Zelený rámeček označuje platné "
                        + "místo, červený místo, kde položení neprojde. Zbraň musí celým "
                        + "půdorysem stát na volných polích tvé barvy. Vlastní směr zadáš "
                        + "klepnutím na kartu a tahem po hřišti. Pole pod zbraní si drží "
                        + "barvu, dokud stojí. Zásah soupeřovou kuličkou ubere bod "
                        + "výdrže a poslední zásah zbraň odstraní.",
                "Drag a card from the bottom strip onto the field. A green frame marks a "
                        + "valid spot, a red one a spot where it cannot go. The whole "
                        + "footprint of a weapon must stand on free tiles of your colour. "
                        + "To set your own direction, tap the card and drag across the "
                        + "field. Tiles under a weapon keep their colour while it stands. "
                        + "A hit from an enemy marble takes one point of durability and "
                        + "the last hit removes the weapon.");
        EN.put("Změň směr střelby", "Change the firing direction");
        EN.put("Klepni na postavenou kuličkovou zbraň své barvy a potom na místo, kam "
                        + "má mířit. Můžeš také táhnout přímo ze zbraně. Další výstřel už "
                        + "použije nový směr. Druhé klepnutí na stejnou zbraň míření zruší.",
                "Tap one of your marble weapons and then the spot it should aim at. "
                        + "You can also drag straight from the weapon. The next shot uses "
                        + "the new direction. Tapping the same weapon again cancels aiming.");
        // Two different Czech keys, "Hra ve dvou" here and "Dva hráči" in the menu section, map to
        // the same English value. Only keys must be unique, so values may repeat freely.
        EN.put("Hra ve dvou", "Two players");
        EN.put("Každý hráč přetahuje karty ze svého pásu: modří dole, oranžoví nahoře. "
                        + "Při hře klepnutím určí hráče poslední výběr karty. Pokud mají "
                        + "oba vybraný útok a klepnou na obarvené pole, zahraje se karta "
                        + "majitele pole.",
                "Each player drags cards from their own strip: blue at the bottom, "
                        + "orange at the top. When tapping, the player is chosen by the "
                        + "last card selected. If both have an attack selected and tap a "
                        + "coloured tile, the card of the tile owner is played.");
        EN.put("Síla kuliček", "Marble power");
        EN.put("Přes vlastní barvu projede kulička volně a od vlastních zbraní se odráží. "
                        + "Na každém prázdném nebo soupeřově poli spotřebuje bod síly a "
                        + "pole obarví. Kulička zmizí, když vyčerpá sílu nebo jí od výstřelu "
                        + "uplyne životnost.",
                "A marble rolls freely across its own colour and bounces off its own "
                        + "weapons. On every empty or enemy tile it spends one point of "
                        + "power and paints the tile. The marble disappears when its power "
                        + "runs out or its lifetime ends.");
        EN.put("Minové pole", "Minefield");
        // The figures in this paragraph, 10 seconds and a 4 × 4 square, are plain prose. The map
        // stores only strings, so if those quantities change elsewhere, both the key and the value
        // here must be edited by hand to stay correct.
        EN.put("Na vlastních polích uvnitř kruhu nastražíš miny na 10 sekund. "
                        + "Soupeřova kulička nebo Válečník při kontaktu s minou odpálí "
                        + "nálož a hned zmizí. Výbuch obarví čtverec 4 × 4 barvou "
                        + "majitele miny. Vlastní kuličky a Válečníci projíždějí volně.",
                "Mines are set on your own tiles inside the circle for 10 seconds. "
                        + "An enemy marble or Raider touching a mine sets it off and "
                        + "disappears at once. The blast paints a 4 × 4 square in the "
                        + "colour of the mine owner. Your own marbles and Raiders pass "
                        + "freely.");
        EN.put("Vzdušný boj a Booster", "Air combat and Booster");
        EN.put("Vrtulník útočí na soupeřovy vrtulníky a stavby. Protiletadlový kanón "
                        + "míří na soupeřovy vrtulníky. Booster zdvojnásobí sílu kuliček "
                        + "vypálených vlastními zbraněmi ve své oblasti, která začíná na "
                        + "velikosti 10 × 10 polí. Po zničení smete stavby, jednotky, miny "
                        + "a střely obou hráčů v téže oblasti.",
                "The Helicopter attacks enemy helicopters and buildings. The Anti-Air "
                        + "Gun targets enemy helicopters. The Booster doubles the power "
                        + "of marbles fired by your own weapons in its area, which starts "
                        + "at 10 × 10 tiles. When destroyed it sweeps away buildings, "
                        + "units, mines and shots of both players in that area.");
        EN.put("Hospodař s elixírem", "Manage your elixir");
        // The value rewrites the Czech decimal comma "1,8" as "1.8". Numbers embedded in these
        // sentences are therefore localized by the translation itself, not by any number
        // formatting.
        EN.put("Kapka u karty ukazuje její cenu v elixíru. Elixír se doplňuje po jednom "
                        + "bodu za 1,8 s až do 10. Zahraná karta jde na konec balíčku a do "
                        + "ruky přijde další, kterou vidíš v okénku Další.",
                "The drop on a card shows its elixir cost. Elixir refills by one "
                        + "point every 1.8 s up to 10. A played card goes to the end of "
                        + "the deck and the card shown in the Next slot comes into your "
                        + "hand.");
        EN.put("Obarvi větší část arény", "Paint more of the arena");
        // The key must keep the space before each percent sign, as in "99 %", exactly as the
        // caller passes it. The English value keeps the same spacing.
        EN.put("Při obsazení 99 % hratelné plochy ukazatel zobrazí 100 % a zápas ihned "
                        + "skončí. Jinak se hraje tři minuty. Když je rozdíl nejvýš pět "
                        + "procentních bodů, hraje se ještě jedna minuta. Shodné skóre na "
                        + "jejím konci znamená remízu.",
                "When 99 % of the playable area is taken, the meter shows 100 % and "
                        + "the match ends at once. Otherwise a match lasts three "
                        + "minutes. If the difference is five percentage points or less, "
                        + "one more minute is played. An equal score at its end is a "
                        + "draw.");
        EN.put("Rozšiřuj balíček", "Grow your deck");
        EN.put("Za dokončené zápasy získáváš žetony. Ve Zbrojnici za ně pořizuješ "
                        + "karty a vylepšuješ je až na úroveň 10. V Odměnách můžeš "
                        + "vyzvednout bonusy za splněné úkoly.",
                "Finished matches earn you tokens. In the Armory you buy cards with "
                        + "them and upgrade them up to level 10. In Rewards you can "
                        + "claim bonuses for completed tasks.");
        EN.put("Ochranný štít", "Protective shield");
        // Different texts on the same topic each need their own key. This shield description and
        // the card descriptions further down are matched independently of one another.
        EN.put("Štít pohltí zásahy před poškozením stavby nebo bojové jednotky. "
                        + "Autodestrukce, exploze Boosteru a zásah Válečníka minou ničí "
                        + "přímo.",
                "A shield absorbs hits before a building or combat unit is damaged. "
                        + "Self-Destruct, a Booster explosion and a Raider hitting a "
                        + "mine destroy directly.");

        // --- hlavní nabídka ---
        EN.put("Kuličková ar\u00e9na", "Marble Arena");
        EN.put("NA\u010cÍTÁNÍ AR\u00c9NY", "LOADING ARENA");
        EN.put("Verze ", "Version ");
        // The dashes here are the same dash character on both sides and are part of the key.
        // Passing a plain hyphen instead would miss.
        EN.put("— HRA O PLOCHU —", "— TERRITORY BATTLE —");
        // A single word is its own key, separate from the two-word title a few lines above. A
        // caller that draws the title as two pieces can translate each piece on its own.
        EN.put("Kuličková", "Marble");
        EN.put("aréna", "Arena");
        EN.put("Postav zbraně a obarvi víc arény než soupeř.", "Build weapons and paint more of the arena than your rival.");
        // The play symbol and the two spaces after it belong to the key and are kept in the value.
        // The caller must pass the whole label, not just the words.
        EN.put("▶  HRÁT ZÁPAS", "▶  PLAY MATCH");
        EN.put("Náhodná mapa", "Random map");
        EN.put("Dva hráči", "Two players");
        EN.put("Proti počítači", "Against computer");
        EN.put("Zbrojnice", "Armory");
        EN.put("Nákup a vylepšení karet", "Buy and upgrade cards");
        EN.put("Odměny a bonusy", "Rewards and bonuses");
        EN.put("K vyzvednutí ", "Ready to claim ");
        EN.put("Přehled odměn", "Reward overview");
        EN.put("Nastavení", "Settings");
        EN.put("Soupeř, ikony, mapa a reklamy", "Rival, icons, map, language, ads");
        EN.put("Pravidla", "Rules");
        EN.put("Stavba, míření a elixír", "Building, aiming and elixir");
        EN.put("Tvoje výbava", "Your gear");
        // A key with a leading or trailing space is a fragment that sits next to a number or a
        // name. For example, a count of 12 followed by t(" karet") reads "12 cards" in English.
        EN.put(" karet", " cards");
        EN.put("Dokončené zápasy ", "Finished matches ");
        // Fragments compose left to right. "Dokončené zápasy " + 7 + " · výhry proti PC " + 3
        // becomes "Finished matches 7 · wins vs CPU 3" when each literal piece is passed through
        // t() separately.
        EN.put(" · výhry proti PC ", " · wins vs CPU ");
        // Even a mostly Latin key needs its own entry, because a lookup never matches part of a
        // string. Only a whole-key match replaces the word "verze".
        EN.put("Example Games · verze ", "Example Games · version ");
        // --- výbava a upgrady ---
        EN.put("Výbava", "Gear");
        EN.put("Upravit balíček", "Edit deck");
        EN.put("Všechny", "All");
        EN.put("Vlastním", "Owned");
        EN.put("K nákupu", "To buy");
        EN.put("V této skupině nejsou žádné karty.", "There are no cards in this group.");
        EN.put("ZAMČENO", "LOCKED");
        // Keys are case-sensitive. "úroveň " and the capitalized "ÚROVEŇ " a few lines below are
        // distinct entries, and each value keeps the matching case.
        EN.put("úroveň ", "level ");
        EN.put("k nákupu", "to buy");
        EN.put("Půdorys ", "Footprint ");
        EN.put(" polí", " tiles");
        EN.put("ÚROVEŇ ", "LEVEL ");
        EN.put("★ Maximální úroveň", "★ Maximum level");
        EN.put("Vylepšit na ", "Upgrade to ");
        EN.put("Koupit", "Buy");
        EN.put("Chybí ", "Missing ");
        EN.put(" žetonů", " tokens");
        // This separator-wrapped fragment is a different key from "úroveň " above. Each
        // surrounding form used in the text needs its own entry.
        EN.put(" · úroveň ", " · level ");
        EN.put(" přidána do zbrojnice.", " added to the armory.");
        // --- sestavení balíčku ---
        EN.put("Kolekce", "Collection");
        // "Modří" here and "Modří " with a trailing space further down are two distinct keys.
        // Which one matches depends on whether the caller's text includes the space.
        EN.put("Modří", "Blue");
        EN.put("Oranžoví", "Orange");
        EN.put("Vyber šest karet v pořadí, v jakém je chceš v balíčku. "
                + "Začneš s prvními čtyřmi.", "Pick six cards in the order you want them in the deck. "
                + "You start with the first four.");
        EN.put("Uložit balíček", "Save deck");
        EN.put("Modří ", "Blue ");
        // This key starts with the "/6" counter suffix. t("Modří ") + 4 + t("/6 · oranžoví ") + 2
        // therefore reads "Blue 4/6 · orange 2".
        EN.put("/6 · oranžoví ", "/6 · orange ");
        EN.put(" / 6 vybraných", " / 6 selected");
        EN.put("Balíček uložen.", "Deck saved.");
        EN.put("Nejdřív odeber jednu kartu.", "Remove a card first.");
        // --- odměny ---
        EN.put("Žetony za hraní", "Tokens for playing");
        EN.put("Žetony za zápas se připíšou po jeho dokončení. Bonus vyzvedneš po "
                + "splnění úkolu.", "Match tokens are added when the match ends. Claim a bonus once "
                + "its task is done.");
        EN.put("První odměnu získáš po dokončení běžného zápasu.", "You get your first reward after finishing a regular match.");
        EN.put("Poslední odměna +", "Last reward +");
        EN.put("Bonusové úkoly", "Bonus tasks");
        EN.put("Po vyzvednutí odměny hned přibude další úkol stejného druhu s vyšším "
                + "cílem a větší odměnou.", "Once you claim a reward, a new task of the same kind "
                + "appears with a higher goal and a bigger reward.");
        EN.put("Vyzvednout", "Claim");
        EN.put("Plní se…", "In progress…");
        // This fragment follows a token count. The sentence break and the second sentence are part
        // of the same key.
        EN.put(" žetonů. Přibyl nový úkol.", " tokens. A new task was added.");
        // --- nastavení ---
        EN.put("Před zápasem", "Before the match");
        EN.put("SOUPEŘ", "RIVAL");
        EN.put("Počítač", "Computer");
        EN.put("SADA IKON", "ICON SET");
        EN.put("Arkáda", "Arcade");
        EN.put("Technická", "Technical");
        EN.put("Náhodná", "Random");
        EN.put("Každý zápas jiná", "New one each match");
        // The key starts with a space, so it only matches when appended to a preceding sentence
        // that ends without one.
        EN.put(" Zvolená mapa platí pro jeden zápas, potom se mapy zase losují.",
                " The chosen map is used for one match, then maps are drawn at random again.");
        EN.put("Každý zápas se hraje na náhodně vylosované mapě. Když nějakou zvolíš, "
                + "odehraje se na ní jeden zápas.", "Every match is played on a randomly drawn map. If you choose one, the "
                + "next match is played on it.");
        EN.put("Souhlas s personalizovanými reklamami", "Consent to personalised ads");
        EN.put("Otevře nastavení souhlasu Google", "Opens Google consent settings");
        EN.put("Reklamy podle zájmů", "Ads based on interests");
        EN.put("Jen obecné reklamy", "General ads only");
        // --- pravidla ---
        EN.put("Pravidla hry", "Game rules");
        EN.put("Přetáhněte karty ze svých pásů na hřiště.",
                "Drag cards from your strips onto the field.");
        EN.put("Přetáhni kartu z dolního pásu na hřiště.",
                "Drag a card from the bottom strip onto the field.");
        EN.put("Prodloužení · hraje se ještě jedna minuta.",
                "Overtime · one more minute.");
        // These uppercase labels are separate keys from the mixed-case "Modří" and "Oranžoví".
        // Upper-casing a string before calling t() would hit these entries, not the others.
        EN.put("MODŘÍ", "BLUE");
        EN.put("ORANŽOVÍ", "ORANGE");
        EN.put("POČÍTAČ", "COMPUTER");
        EN.put("PRODLOUŽENÍ", "OVERTIME");
        EN.put("DALŠÍ", "NEXT");
        EN.put("VŠE", "ALL");
        EN.put("ZÁPAS", "MATCH");
        EN.put("Pauza", "Pause");
        EN.put("Pokračovat", "Continue");
        EN.put("Ukončit", "Quit");
        EN.put("KONEC ZÁPASU", "MATCH OVER");
        EN.put("Další zápas", "Next match");
        EN.put("Hlavní menu", "Main menu");
        EN.put("Test karet · mimo postup a odměny", "Card test · no progress or rewards");
        // The newline is part of the key. A fragment that ends a line must be passed with its \n
        // to match, and the value keeps the \n.
        EN.put(" žetonů\n", " tokens\n");
        EN.put("Remíza", "Draw");
        EN.put("Modří vyhráli", "Blue wins");
        EN.put("Oranžoví vyhráli", "Orange wins");
        EN.put("Vítězství!", "Victory!");
        EN.put("Porážka", "Defeat");
        EN.put(" % oranžoví", " % orange");
        EN.put("Míření zrušeno.", "Aiming cancelled.");
        EN.put("Modří · ", "Blue · ");
        EN.put("Oranžoví · ", "Orange · ");
        EN.put("Nejdřív vyber kartu nebo ji přetáhni na hřiště.", "Pick a card first or drag it onto the field.");
        EN.put(" · Klepni do směru střelby.", " · Tap in the firing direction.");
        EN.put(" · Směr střelby nastaven.", " · Firing direction set.");
        EN.put("Výhybka otočena o 90°.", "Switch turned by 90°.");
        EN.put("Vyber kartu.", "Pick a card.");
        // Word order differs between the languages, and the fragment pair absorbs that. "Na kartu
        // " + name + " se ještě doplňuje elixír." becomes "Elixir for " + name + " is still
        // refilling." The card name stays in the same slot.
        EN.put("Na kartu ", "Elixir for ");
        EN.put(" se ještě doplňuje elixír.", " is still refilling.");
        EN.put(" střílí", " fires");
        // The lowercase team names are yet another pair of keys, separate from the capitalized and
        // uppercase forms above.
        EN.put("modří", "blue");
        EN.put("oranžoví", "orange");
        // --- karty ---
        EN.put("Útok", "Attack");
        EN.put("Obrana", "Defense");
        EN.put("Překážka", "Obstacle");
        // Card names are plain keys. A name translates only when passed alone, not when embedded
        // in a longer sentence that has no key of its own.
        EN.put("Kutálka", "Roller");
        EN.put("Střílí po jedné kuličce v nastaveném směru. Kuličky se odrážejí od stěn i vlastních zbraní.", "Fires one marble at a time in the set direction. Marbles bounce off walls and your own weapons.");
        EN.put("Těžkoň", "Heavyweight");
        EN.put("Střílí těžké koule, které při srážce odstrčí lehčí kuličky.", "Fires heavy balls that push lighter marbles aside on impact.");
        EN.put("Roj", "Swarm");
        EN.put("Kulomet přejíždí v rozsahu 45° tam a zpět a střílí po krocích 5°.", "A machine gun that sweeps back and forth across 45° and fires in 5° steps.");
        EN.put("Vrtule", "Spinner");
        EN.put("Střílí kuličky, které opisují rozšiřující se spirálu.", "Fires marbles that trace a widening spiral.");
        EN.put("Kamikadze", "Kamikaze");
        EN.put("Od zdi a vlastní stavby se odrazí. Na soupeřově barvě, při zásahu jeho stavby nebo na konci životnosti vybuchne a zabere čtverec 4 × 4 polí.", "Bounces off walls and your own buildings. On the enemy colour, when it hits an enemy building or at the end of its lifetime it explodes and takes a 4 × 4 square.");
        EN.put("Prak", "Slingshot");
        EN.put("Přehodí kuličku přes arénu. Při dopadu obarví políčko, odrazí se a pokračuje v běžném kutálení.", "Lobs a marble across the arena. On landing it paints the tile, bounces and keeps rolling.");
        EN.put("Minovník", "Minelayer");
        EN.put("Klade miny na náhodných volných soupeřových polích a po vyložení nákladu zmizí. Výbuch miny obarví čtverec 4 × 4.", "Lays mines on random free enemy tiles and disappears once its load is used. A mine blast paints a 4 × 4 square.");
        // Only the plural card name "Válečníci" is a key here. The singular "Válečník" appears
        // only inside prose, so passing it alone to t() would return it unchanged.
        EN.put("Válečníci", "Raiders");
        EN.put("Tři pohybliví vetřelci útočí 14 s na soupeřovy stavby. Zásah miny je zničí okamžitě.", "Three fast intruders attack enemy buildings for 14 s. A mine destroys them at once.");
        EN.put("Vrtulník", "Helicopter");
        EN.put("Přelétá arénu a střílí na soupeřovy vrtulníky a stavby.", "Flies across the arena and fires at enemy helicopters and buildings.");
        EN.put("Kasárna", "Barracks");
        EN.put("Pravidelně vysílají Válečníky. Ti přebírají úroveň kasáren.", "Regularly send out Raiders, who take over the barracks level.");
        EN.put("Raketová základna", "Rocket Base");
        EN.put("Pálí rakety na náhodná soupeřova pole. Při dopadu obarví čtverec 4 × 4 polí.", "Fires rockets at random enemy tiles. On impact they paint a 4 × 4 square.");
        EN.put("Minomet", "Mortar");
        EN.put("Střílí na náhodná soupeřova pole. Střela se při dopadu rozpadne na kuličky, které se rozletí do všech směrů.", "Fires at random enemy tiles. On impact the shell breaks into marbles that scatter in all directions.");
        EN.put("Protiletadlový kanón", "Anti-Air Gun");
        EN.put("Automaticky střílí na soupeřovy vrtulníky do vzdálenosti sedmi polí.", "Automatically fires at enemy helicopters within seven tiles.");
        EN.put("Zdvojnásobí sílu kuliček vypálených vlastními zbraněmi v okolí. Po zničení ve stejné oblasti smete stavby, jednotky, miny a střely.", "Doubles the power of marbles fired by your own weapons nearby. When destroyed it sweeps away buildings, units, mines and shots in the same area.");
        EN.put("Autodestrukce", "Self-Destruct");
        EN.put("Zničí stavby obou hráčů po celé aréně a náhodně obarví pole pod nimi. S úrovní roste šance na tvoji barvu.", "Destroys the buildings of both players across the whole arena and randomly paints the tiles under them. Higher levels raise the chance of your colour.");
        // This short minefield description is a separate key from the longer help paragraph on the
        // same topic. Changing one never affects the other.
        EN.put("Na svá pole uvnitř kruhu položíš miny. Soupeřova kulička nebo Válečník minu odpálí a zmizí. Výbuch obarví čtverec 4 × 4 barvou majitele miny.", "Lays mines on your tiles inside the circle. An enemy marble or Raider sets a mine off and disappears. The blast paints a 4 × 4 square in the mine owner's colour.");
        EN.put("Přitahuje soupeřovy kuličky, které vjedou do kruhu.", "Pulls in enemy marbles that roll into the circle.");
        EN.put("Mrazák", "Freezer");
        EN.put("Dokud kruh trvá, zastavuje v něm kuličky obou hráčů.", "While the circle lasts, it stops the marbles of both players inside it.");
        EN.put("Zeď", "Wall");
        EN.put("Odráží kuličky. Klepnutím položíš vodorovnou zeď, tahem ji natočíš podle směru tahu.", "Bounces marbles. Tap to place a horizontal wall, drag to turn it in the drag direction.");
        EN.put("Trampolína", "Trampoline");
        EN.put("Při vjezdu do kruhu zrychlí kuličku ve směru jejího pohybu.", "Speeds up a marble entering the circle in its direction of travel.");
        EN.put("Výhybka", "Switch");
        EN.put("Při vjezdu do kruhu stočí kuličku podle šipky. Klepnutím na vlastní výhybku ji otočíš o 90°.", "Turns a marble entering the circle along the arrow. Tap your own switch to turn it by 90°.");
        EN.put("Díra", "Pit");
        EN.put("Potřebuje volné místo 2 × 2 a přitahuje soupeřovy kuličky z oblasti 6 × 6 polí. Kulička u ústí spadne dovnitř.", "Needs a free 2 × 2 spot and pulls in enemy marbles from a 6 × 6 area. A marble at the mouth falls in.");
        // --- mapy ---
        EN.put("Hřiště", "Field");
        EN.put("Rovný povrch", "Flat surface");
        EN.put("Rovná plocha s předvídatelnými odrazy. Dobrá mapa na první zápas.", "A flat surface with predictable bounces. A good map for a first match.");
        EN.put("Kopce", "Hills");
        EN.put("Dva svahy", "Two slopes");
        EN.put("Kuličky zpomalují do kopce a zrychlují ze svahu. Při rozjezdu počítej se sklonem.", "Marbles slow down uphill and speed up downhill. Allow for the slope when you aim.");
        EN.put("Led", "Ice");
        EN.put("Nízké tření", "Low friction");
        EN.put("Kuličky ztrácejí rychlost pomalu a po odrazu dojedou dál.", "Marbles lose speed slowly and roll further after a bounce.");
        EN.put("Řeka", "River");
        EN.put("Proud a vymývání", "Current and wash-out");
        EN.put("Proud unáší kuličky doprava a barva na vodě po chvíli zmizí.", "The current carries marbles to the right and paint on the water fades after a while.");
        EN.put("Bludiště", "Maze");
        EN.put("Pevné stěny", "Solid walls");
        EN.put("Pevné stěny tvoří úzké průjezdy a odrážejí kuličky. Jejich plocha se nepočítá do skóre.", "Solid walls form narrow passages and bounce marbles. Their area does not count towards the score.");
        EN.put("Rozptýlené bloky", "Scattered blocks");
        EN.put("Pevné bloky stojí střídavě v cestě. Kuličku můžeš vést mezerou nebo ji odrazit kolem bloku.", "Solid blocks stand in the way in turn. Guide a marble through a gap or bounce it around a block.");
        EN.put("Odrazový park", "Bounce Park");
        EN.put("Trampolíny", "Trampolines");
        EN.put("Vestavěné trampolíny zrychlují kuličky obou hráčů v jejich směru jízdy.", "Built-in trampolines speed up the marbles of both players in their direction of travel.");
        EN.put("Výhybny", "Junction");
        EN.put("Směrové šipky", "Direction arrows");
        EN.put("Pevné výhybky stočí kuličky podle šipek. Jejich směr patří k mapě.", "Fixed switches turn marbles along their arrows. Their direction belongs to the map.");
        EN.put("Rychlodráha", "Speedway");
        EN.put("Zrychlovací pásy", "Speed lanes");
        EN.put("Dva pásy ženou kuličky opačnými směry. Ve směru šipky kulička nabere rychlost.", "Two lanes push marbles in opposite directions. A marble gains speed in the direction of the arrow.");
        EN.put("Propasti", "Chasms");
        EN.put("Jámy", "Pits");
        EN.put("Vestavěné jámy stahují kuličky obou barev z oblasti 6 × 6 polí. Miř do mezer nebo využij odraz od okraje.", "Built-in pits pull in marbles of both colours from a 6 × 6 area. Aim for the gaps or bounce off the edge.");
        // --- štítky ---
        EN.put("Elixír", "Elixir");
        EN.put("Rychlost", "Speed");
        EN.put("Výdrž", "Durability");
        EN.put("Štít", "Shield");
        EN.put("Kuličky", "Marbles");
        EN.put("Síla střely", "Shot power");
        EN.put("Životnost střely", "Shot lifetime");
        EN.put("Náklad", "Load");
        // This fragment follows a number, giving for example "5 mines" in English.
        EN.put(" min", " mines");
        EN.put("Šance na tvou barvu", "Chance of your colour");
        EN.put("Oblast", "Area");
        EN.put("Dosah", "Reach");
        // Czech uses different plural forms after different counts, so " pole" here and " polí" in
        // the gear section are two keys that both map to " tiles".
        EN.put(" pole", " tiles");
        EN.put("Trvání", "Duration");
        EN.put(" Půdorys ", " Footprint ");
        // --- úkoly odměn ---
        EN.put("Dokončení zápasu", "Match finished");
        EN.put("Výhra nad počítačem", "Win against computer");
        EN.put("Remíza s počítačem", "Draw against computer");
        EN.put("Alespoň 60 % plochy", "At least 60 % of the area");
        EN.put("Vytrvalec", "Stayer");
        // Bare words without surrounding spaces, like this and the similar counters below, match
        // only when passed exactly alone. They are separate from the spaced fragments used
        // elsewhere.
        EN.put("zápasů", "matches");
        EN.put("Vítěz", "Winner");
        EN.put("výher", "wins");
        EN.put("Zbrojíř", "Gunsmith");
        EN.put("nákupů", "purchases");
        EN.put("Sběratel žetonů", "Token Collector");
        EN.put("žetonů", "tokens");
        EN.put("Dobyvatel", "Conqueror");
        EN.put("Sbírka", "Collection");
        EN.put("karet", "cards");
        EN.put("Dokonči první běžný zápas.", "Finish your first regular match.");
        // "Dokonči celkem " + 10 + " běžných zápasů." becomes "Finish a total of 10 regular
        // matches." when both fragments go through t().
        EN.put("Dokonči celkem ", "Finish a total of ");
        EN.put(" běžných zápasů.", " regular matches.");
        EN.put("Poprvé poraz počítač.", "Beat the computer for the first time.");
        // "Poraz počítač celkem " + 5 + "×." becomes "Beat the computer 5 times.". The value for
        // "×." adds a leading space because the Czech sign attaches directly to the number.
        EN.put("Poraz počítač celkem ", "Beat the computer ");
        EN.put("×.", " times.");
        EN.put("Kup nebo vylepši kartu ve Zbrojnici.", "Buy or upgrade a card in the Armory.");
        EN.put("Kup nebo vylepši karty celkem ", "Buy or upgrade cards a total of ");
        EN.put("Získej celkem ", "Earn a total of ");
        EN.put(" žetonů za zápasy a bonusy.", " tokens from matches and bonuses.");
        EN.put("Obarvi v zápase aspoň 60 % plochy.", "Paint at least 60 % of the area in a match.");
        // "Obarvi aspoň 60 % plochy v " + 3 + " zápasech." becomes "Paint at least 60 % of the
        // area in 3 matches." when both pieces are passed through t().
        EN.put("Obarvi aspoň 60 % plochy v ", "Paint at least 60 % of the area in ");
        EN.put(" zápasech.", " matches.");
        EN.put("Nasbírej ", "Collect ");
        EN.put(" různých karet.", " different cards.");
        // --- umísťovací zprávy ---
        EN.put("Celý půdorys karty se musí vejít do arény.", "The whole footprint of the card must fit inside the arena.");
        EN.put("Vyber místo uvnitř arény.", "Pick a spot inside the arena.");
        EN.put("V aréně zatím nejsou žádné stavby.", "There are no buildings in the arena yet.");
        EN.put("Tady je překážka. Vyber volné místo.", "There is an obstacle here. Pick a free spot.");
        EN.put("Půdorys zasahuje do překážky.", "The footprint overlaps an obstacle.");
        EN.put("Půdorys překrývá jinou zbraň.", "The footprint overlaps another weapon.");
        EN.put("Všechna pole pod kartou musí mít tvoji barvu.", "All tiles under the card must be your colour.");
        EN.put("Tady stojí zbraň. Vyber volné místo.", "A weapon stands here. Pick a free spot.");
        EN.put("Překážky a ochrany potřebují rozestup.", "Obstacles and defences need some space between them.");
        EN.put("Minové pole musí zasáhnout tvoji barvu.", "The minefield must cover some of your colour.");
        EN.put("Karta není v ruce.", "The card is not in your hand.");
        EN.put("Počkej, až se doplní elixír.", "Wait for the elixir to refill.");
        // These uppercase labels are distinct keys from any mixed-case words with the same
        // spelling.
        EN.put("JAZYK", "LANGUAGE");
        EN.put("Podle telefonu", "Phone default");
        EN.put("REKLAMY", "ADS");
        EN.put("MAPA", "MAP");
        EN.put("TY", "YOU");
        EN.put("PARAMETR", "STAT");
        // --- dlaždice a dialogy ---
        EN.put("Video za žetony · dnes zbývá ", "Video for tokens · left today ");
        EN.put("Zítra", "Tomorrow");
        EN.put("▶ Sledovat", "▶ Watch");
        EN.put("Načítá se…", "Loading…");
        EN.put("Počítač má stejné úrovně karet jako ty. Výhra +25 žetonů navíc.",
                "The computer has the same card levels as you. A win gives +25 extra tokens.");
        EN.put("Počítač hraje pomaleji a míří méně přesně.", "The computer plays slower and aims less accurately.");
        EN.put("Vyvážený soupeř.", "A balanced rival.");
        EN.put("ZVUK A VIBRACE", "SOUND AND VIBRATION");
        EN.put("Zvuky", "Sounds");
        EN.put("Výstřely, výbuchy a tlačítka", "Shots, explosions and buttons");
        EN.put("Hudba", "Music");
        EN.put("Hudba v menu i během zápasu", "Music in the menu and during matches");
        EN.put("Vibrace", "Vibration");
        EN.put("Při stavbě a výbuchu", "When building and on explosions");
        // "Lehká", "Střední" and "Těžká" map to "Easy", "Normal" and "Hard". The English value
        // sits in the same order as the key, independent of the order in the source.
        EN.put("Lehká", "Easy");
        EN.put("Těžká", "Hard");
        EN.put("Střední", "Normal");
        // --- návod ---
        EN.put("Výuka proběhne v příštím zápase", "Tutorial runs in the next match");
        EN.put("Zopakovat výuku", "Replay tutorial");
        EN.put("Výuka proběhne v příštím zápase proti počítači.", "The tutorial will run in your next match against the computer.");
        EN.put("▶ Video: dvojnásobná odměna", "▶ Video: double reward");
        EN.put("Video se načítá…", "Video is loading…");
        EN.put("Odměna zdvojnásobena videem", "Reward doubled by video");
        EN.put("Hotovo", "Done");
        EN.put("Přeskočit", "Skip");
        EN.put("Výhra na těžkou obtížnost", "Win on hard difficulty");
        // Each tutorial step is one full key, including its step counter and the separator after
        // it. A caller must pass the whole line.
        EN.put("Výuka 1/4 · Přetáhni kartu z dolního pásu na modrá políčka. Zelený rámeček znamená, že ji tam můžeš postavit.", "Tutorial 1/4 · Drag a card from the bottom strip onto the blue tiles. A green frame means you can build it there.");
        EN.put("Výuka 2/4 · Klepni na postavenou zbraň a potom tam, kam má střílet. Věž se otočí a kuličky poletí tím směrem.", "Tutorial 2/4 · Tap your weapon and then where it should fire. The turret turns and the marbles fly that way.");
        EN.put("Výuka 3/4 · Kapka na kartě je cena v elixíru. Až se doplní, postav další kartu, třeba zeď nebo minové pole.", "Tutorial 3/4 · The drop on a card is its elixir cost. When it refills, build another card, such as a wall or a minefield.");
        EN.put("Výuka 4/4 · Vyhrává, kdo má na konci víc arény. Hodně štěstí!", "Tutorial 4/4 · Whoever owns more of the arena at the end wins. Good luck!");
    }

    /**
     * The private constructor stops instances from being created outside the class, so all access
     * goes through the static members.
     */
    private L() {}

    /** Nastaví jazyk: "cs" češtinu, "en" angličtinu, jinak podle jazyka telefonu (čeština i pro slovenštinu). */
    public static void use(String choice) {
        // Only the exact lowercase codes "cs" and "en" force a language. Null, "", "CS" or any
        // other value falls through to the device locale, because "cs".equals(null) returns false
        // rather than throwing.
        if ("cs".equals(choice)) english = false;
        else if ("en".equals(choice)) english = true;
        else {
            // getLanguage() returns the language code of the JVM default locale in lowercase, or
            // an empty string when none is set. The locale is read on every call, so calling use()
            // again re-evaluates it.
            String phone = Locale.getDefault().getLanguage();
            // English is chosen for every language except Czech and Slovak. A Slovak locale gives
            // false, a German one gives true, and an empty code also gives true.
            english = !"cs".equals(phone) && !"sk".equals(phone);
        }
    }

    /**
     * Returns the same flag that t() reads. It is false until use() has chosen English.
     */
    public static boolean english() {
        return english;
    }

    /** Vrací překlad, jinak výchozí text. */
    public static String t(String czech) {
        // Null comes back as null in both modes. In Czech mode the same reference is returned with
        // no map lookup at all.
        if (!english || czech == null) return czech;
        // HashMap.get compares by String.equals, so only a key identical to the argument is found.
        // No trimming or case folding happens.
        String value = EN.get(czech);
        // A miss returns the Czech argument, so text without an entry still shows rather than a
        // blank label. In English mode, t("Koupit") gives "Buy", while a string not in EN comes
        // back unchanged.
        return value != null ? value : czech;
    }
}
