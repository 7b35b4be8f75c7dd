/*
 * Starts the MIDlet once in a headless MicroEmulator with an in-memory record store and drives it
 * with key presses. Screen and game fields are read by reflection, and await polls for each
 * change. All tests share that one running MIDlet, so results carry over: test03 deals and saves
 * first, and test07 and test09 each win a game, giving test10 its three pages. test20 to test22
 * try the rules on a SolitaireCanvas with arrays of its own.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Drives the MIDlet in one headless MicroEmulator as a player does; tests run in name order
// and each job ends back in the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireTest
{
    /**
     * Codes sent to the canvas for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Distinct screens passed on the way to the first menu, with repeats in a row dropped: screens
     * 2, 2, 3 are kept as 2, 3.
     */
    static final Vector<Integer> screensSeen = new Vector<>();
    static long startMillis;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (TextRenderer.canvas == null) {
            long started = System.currentTimeMillis();
            // Skipped when a canvas already exists, so the emulator is started only once per JVM.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "TextRenderer"});
            // The condition records screen IDs while it polls, so the order seen before the menu
            // (stateId 3, phase 2) is kept for test01.
            await("main menu", () -> {
                GameScreen screen = screen();
                if (screen != null && (screensSeen.isEmpty() || screensSeen.lastElement() != screen.stateId)) {
                    screensSeen.add(screen.stateId);
                }
                return screen != null && screen.stateId == 3 && screen.phase == 2;
            });
            startMillis = System.currentTimeMillis() - started;
        }
    }

    /**
     * Reads a field declared on the runtime class itself, private ones included. Any reflection
     * failure becomes an AssertionError, which fails the test.
     */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static GameScreen screen() {
        // Null until startApp has made the canvas, so await conditions can poll before then.
        return TextRenderer.canvas == null ? null : (GameScreen) field(TextRenderer.canvas, "gameScreen");
    }

    static SolitaireCanvas game() {
        return (SolitaireCanvas) field(TextRenderer.canvas, "solitaire");
    }

    /**
     * Polls every 5 ms for up to 15 s and fails naming what was awaited; a condition already true
     * returns at once.
     */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void press(int key) {
        // Press and release come together, so no key is held; tests that hold a key call
        // keyPressed and keyReleased apart.
        TextRenderer.canvas.keyPressed(key);
        TextRenderer.canvas.keyReleased(key);
    }

    static GameScreen menu() {
        await("main menu", () -> screen() != null && screen().stateId == 3 && screen().phase == 2);
        return screen();
    }

    static void open(int item) {
        GameScreen menu = menu();
        // Steps one row per press towards item, then fires on it.
        while (menu.selectedIndex != item) {
            press(menu.selectedIndex < item ? DOWN : UP);
        }
        press(FIRE);
    }

    // fire in the game: the next frame acts on it
    static void fire(SolitaireCanvas game) {
        press(FIRE);
        // Waits until promptState is back at 0, which the tests take as the frame having acted on
        // the key.
        await("fire handled", () -> game.promptState == 0);
    }

    static void move(SolitaireCanvas game, int from, int to) {
        // The cursor is set directly instead of with arrow keys; a fire at from and a fire at to
        // make one move, as test05 shows.
        game.cursor = from;
        fire(game);
        game.cursor = to;
        fire(game);
    }

    static SolitaireCanvas playing(int item) {
        open(item);
        // The game shows state 0 first; one fire leads to state 2, where play happens.
        await("the game", () -> game() != null && game().state == 0);
        SolitaireCanvas game = game();
        press(FIRE);
        await("play", () -> game.state == 2);
        return game;
    }

    static void saveAndLeave() {
        // Two right soft key presses, then a wait for the main menu; test03 checks that
        // Settings.available is true afterwards.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        menu();
    }

    // sets the live game's board: columns, foundations, waste
    static void board(byte[][] columns, byte[] foundations, byte... waste) {
        // Writes into the live game from Settings, so the running canvas plays this board;
        // wasteIndex -1 means no waste card is turned yet.
        Settings game = Settings.getGame();
        lay(game.tableau, columns);
        System.arraycopy(foundations, 0, game.foundations, 0, 4);
        // Zeroed first so that no card of the old waste is left past the new ones.
        Arrays.fill(game.waste, (byte) 0);
        System.arraycopy(waste, 0, game.waste, 0, waste.length);
        Settings.wasteCount = waste.length;
        Settings.wasteIndex = -1;
    }

    static void lay(byte[][] tableau, byte[]... columns) {
        for (int i = 0; i < 7; i++) {
            // Each column is cleared before copying, so columns not given end up empty; cards fill
            // from index 0, where deal puts the face-down ones.
            Arrays.fill(tableau[i], (byte) 0);
            if (i < columns.length) {
                System.arraycopy(columns[i], 0, tableau[i], 0, columns[i].length);
            }
        }
    }

    static byte[] cards(int... cards) {
        byte[] bytes = new byte[cards.length];
        for (int i = 0; i < cards.length; i++) {
            bytes[i] = (byte) cards[i];
        }
        return bytes;
    }

    static byte[][] snapshot() {
        // Nine cloned arrays: seven columns, then foundations and waste, so later play cannot
        // change them; Arrays.deepEquals compares two snapshots.
        byte[][] copy = new byte[9][];
        for (int i = 0; i < 7; i++) {
            copy[i] = Settings.getGame().tableau[i].clone();
        }
        copy[7] = Settings.getGame().foundations.clone();
        copy[8] = Settings.getGame().waste.clone();
        return copy;
    }

    // a board for the rules: a SolitaireCanvas of its own arrays
    static SolitaireCanvas rules(byte[]... columns) {
        // The canvas gets arrays of its own, so rule methods run without touching the live board;
        // wasteCount and wasteIndex are static in Settings and stay shared.
        SolitaireCanvas game = new SolitaireCanvas();
        game.tableau = new byte[7][20];
        game.foundations = new byte[4];
        game.waste = new byte[24];
        lay(game.tableau, columns);
        return game;
    }

    @Test
    public void test01StartReachesMenu() throws Exception {
        // the splash lasts one frame and then its time, before the intro
        assertEquals(Arrays.asList(2, 3), screensSeen.subList(screensSeen.size() - 2, screensSeen.size()));
        assertTrue(startMillis >= GameScreen.splashMillis + GameScreen.introMillis);
        GameScreen menu = menu();
        assertEquals(5, ((String[]) field(menu, "menuLabels")).length);
        // Items 0 and 2 start disabled. Fire on item 0 must leave the same menu object in phase 2,
        // checked after 300 ms.
        assertArrayEquals(new boolean[] {false, true, false, true, true}, (boolean[]) field(menu, "menuEnabled"));
        assertEquals(0, menu.selectedIndex);
        press(FIRE);
        Thread.sleep(300);
        assertSame(menu, screen());
        assertEquals(2, menu.phase);
    }

    @Test
    public void test02MenuMovesAndOpens() {
        GameScreen menu = menu();
        press(DOWN);
        press(DOWN);
        assertEquals(2, menu.selectedIndex);
        press(UP);
        assertEquals(1, menu.selectedIndex);
        // Six downs from row 1 stop at row 4, so the selection does not wrap; up then selects row
        // 3, which opens the about screen (state 7).
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(4, menu.selectedIndex);
        press(UP);
        press(FIRE);
        await("about", () -> screen() != null && screen().stateId == 7 && screen().phase == 2);
        press(FIRE);
        menu();
    }

    @Test
    public void test03NewGameDealsAndAsksOnceSaved() {
        // The memory record store starts empty, so nothing is saved and item 1 opens the game
        // without a question.
        assertFalse(Settings.available);
        open(1);
        await("the game at once", () -> game() != null);
        Settings deal = Settings.getGame();
        boolean[] seen = new boolean[64];
        for (int i = 0; i < 7; i++) {
            for (int k = 0; k < 20; k++) {
                byte card = deal.tableau[i][k];
                // Column i holds i face-down cards (above 64), then one face-up card, then zeros,
                // as deal lays them.
                assertTrue("column " + i + " card " + k, k < i ? card > 64 : k == i ? card > 0 && card < 64 : card == 0);
                if (k <= i) {
                    // card & 63 drops the face-down bit so both kinds index one table; waste cards
                    // are face up and are used as they are.
                    assertFalse(seen[card & 63]);
                    seen[card & 63] = true;
                }
            }
        }
        for (byte card : deal.waste) {
            assertFalse(seen[card]);
            seen[card] = true;
        }
        // Every suit's 1..13 is seen and nothing else, so 52 cards: in each block of 16, indices
        // 0, 14 and 15 stay unseen.
        for (int card = 0; card < 64; card++) {
            assertEquals(card % 16 >= 1 && card % 16 <= 13, seen[card]);
        }
        assertEquals(24, Settings.wasteCount);
        assertEquals(-1, Settings.wasteIndex);
        saveAndLeave();
        assertTrue(Settings.available);

        open(1);
        // With a saved game, item 1 asks first (screen 9). The right soft key declines and keeps
        // the board; the left one deals anew and adds one to gamesPlayed.
        await("the question", () -> screen() != null && screen().stateId == 9);
        press(SOFT_RIGHT);
        menu();
        byte[][] before = snapshot();
        int played = Settings.gamesPlayed;
        open(1);
        await("the question", () -> screen() != null && screen().stateId == 9);
        press(SOFT_LEFT);
        await("a new game", () -> game() != null);
        assertEquals(played + 1, Settings.gamesPlayed);
        assertFalse(Arrays.deepEquals(before, snapshot()));
        saveAndLeave();
    }

    @Test
    public void test04ContinueBringsTheSavedGameBack() {
        SolitaireCanvas game = playing(0);
        // Fire at cursor 1 turns the waste: from -1 the first card, index 0, shows.
        game.cursor = 1;
        fire(game);
        assertEquals(0, Settings.wasteIndex);
        saveAndLeave();
        byte[][] saved = snapshot();
        int played = Settings.gamesPlayed;

        // what was written is read back over a changed game, as after a restart
        Settings.getGame().tableau[3][0] = 0;
        Settings.getGame().waste[0] = 0;
        Settings.wasteIndex = 5;
        Settings.gamesPlayed = 99;
        TextRenderer.gameNumber = 7;
        // Every field changed above returns to its saved value; gameNumber is 1, as no game has
        // been won by this point.
        TextRenderer.applySettings();
        assertTrue(Arrays.deepEquals(saved, snapshot()));
        assertEquals(0, Settings.wasteIndex);
        assertEquals(played, Settings.gamesPlayed);
        assertEquals(1, TextRenderer.gameNumber);

        game = playing(0);
        // Continuing shows the saved columns on the game's board.
        assertTrue(Arrays.deepEquals(Arrays.copyOf(saved, 7), game.tableau));
        assertEquals(0, Settings.wasteIndex);
        saveAndLeave();
    }

    @Test
    public void test05PlayMovesByTheRules() {
        SolitaireCanvas game = playing(0);
        // hearts 0, diamonds 16, spades 32, clubs 48; 64 face down
        board(new byte[][] {cards(64 | 51, 40), cards(9), cards(), cards(61, 12), cards(17), cards(38)},
              cards(5, 0, 0, 0), cards(23, 34));
        // The board above has column 0 with a face-down clubs 3 under spades 8, hearts 9 in column
        // 1 and column 2 empty. Column 3 holds clubs king with hearts queen, column 4 diamonds ace
        // and column 5 spades 6. Hearts are built to 5, and the waste holds diamonds 7 and spades
        // 2.
        Settings board = Settings.getGame();

        // From 9, up gives 1; right twice gives 4; down then left gives 11.
        game.cursor = 9;
        press(UP);
        assertEquals(1, game.cursor);
        press(RIGHT);
        press(RIGHT);
        assertEquals(4, game.cursor);
        press(DOWN);
        press(LEFT);
        assertEquals(11, game.cursor);

        // With two waste cards, fires at cursor 1 step wasteIndex to 0, then 1, then back to -1
        // after the last card, then 0 again.
        game.cursor = 1;
        fire(game);
        fire(game);
        assertEquals(1, Settings.wasteIndex);
        fire(game);
        assertEquals(-1, Settings.wasteIndex);
        fire(game);
        assertEquals(0, Settings.wasteIndex);

        // Spades 8 goes onto hearts 9; fire on column 0 then turns the face-down 3 (64 | 51) up to
        // 51.
        move(game, 9, 10);
        assertArrayEquals(cards(9, 40, 0), Arrays.copyOf(board.tableau[1], 3));
        game.cursor = 9;
        fire(game);
        assertEquals(51, board.tableau[0][0]);
        // Diamonds 7 from the waste (cursor 2) goes onto spades 8, leaving one waste card. Fire at
        // cursor 13 sends diamonds ace to foundation 1.
        move(game, 2, 10);
        assertEquals(23, board.tableau[1][2]);
        assertEquals(1, Settings.wasteCount);
        game.cursor = 13;
        fire(game);
        assertEquals(17, board.foundations[1]);
        assertEquals(0, board.tableau[4][0]);
        // Clubs king with its queen moves to empty column 2, emptying column 3. Hearts 5 then
        // comes back from the foundation (cursor 4) onto spades 6, leaving hearts at 4.
        move(game, 12, 11);
        assertArrayEquals(cards(61, 12, 0), Arrays.copyOf(board.tableau[2], 3));
        assertEquals(0, board.tableau[3][0]);
        move(game, 4, 14);
        assertArrayEquals(cards(38, 5), Arrays.copyOf(board.tableau[5], 2));
        assertEquals(4, board.foundations[0]);

        byte[][] before = snapshot();
        // Clubs 3 onto column 2, topped by the hearts queen, is refused and the board stays as it
        // was.
        move(game, 9, 11);
        assertTrue(Arrays.deepEquals(before, snapshot()));
        saveAndLeave();
    }

    @Test
    public void test06HoldingFireSendsCardsUp() {
        SolitaireCanvas game = playing(0);
        // Hearts ace and 2 sit in columns 0 and 1, spades king in column 2. While fire is held at
        // cursor 12, both hearts go up and promptState is 4; on release it returns to 0 and the
        // king stays.
        board(new byte[][] {cards(1), cards(2), cards(45)}, cards(0, 0, 0, 0));
        game.cursor = 12;
        TextRenderer.canvas.keyPressed(FIRE);
        await("auto-play", () -> Settings.getGame().foundations[0] == 2);
        assertEquals(4, game.promptState);
        TextRenderer.canvas.keyReleased(FIRE);
        await("auto-play ends", () -> game.promptState == 0);
        assertEquals(45, Settings.getGame().tableau[2][0]);
        saveAndLeave();
    }

    @Test
    public void test07WinningCountsAndShowsThePicture() {
        SolitaireCanvas game = playing(0);
        // Only the hearts ace is left, with the other suits at their kings (29, 45, 61). Putting
        // it up wins: state 4, one more win, gameNumber 2 and so pageCount 2.
        board(new byte[][] {cards(1)}, cards(0, 29, 45, 61));
        int won = Settings.gamesWon;
        game.cursor = 9;
        fire(game);
        await("game over", () -> game.state == 4);
        assertEquals(won + 1, Settings.gamesWon);
        assertEquals(2, TextRenderer.gameNumber);
        assertEquals(2, TextRenderer.pageCount);
        // Fire shows the picture (state 5); a second fire leads to the next game, whose waste is
        // full again at 24.
        press(FIRE);
        assertEquals(5, game.state);
        assertNotNull(game.pictureImage.image);
        press(FIRE);
        await("the next game's intro", () -> game.state == 0);
        assertEquals(24, Settings.wasteCount);
        saveAndLeave();
    }

    @Test
    public void test08GameMenuPausesSavesAndOpensOnHide() {
        SolitaireCanvas game = playing(0);
        // The left soft key toggles between play (2) and the game's menu (3); hideNotify brings up
        // the menu on a later frame.
        press(SOFT_LEFT);
        assertEquals(3, game.state);
        press(SOFT_LEFT);
        assertEquals(2, game.state);
        TextRenderer.canvas.hideNotify();
        await("the game's menu", () -> game.state == 3);
        press(SOFT_LEFT);
        assertEquals(2, game.state);
        saveAndLeave();
    }

    @Test
    public void test09HiddenKeysUnlockTestColumnAndWin() {
        menu();
        // This key sequence on the main menu sets cheatUnlocked. In play, fire then lays a test
        // column of one hearts king, and key 42 wins at once.
        for (int key : new int[] {42, 54, 57, 54, 57, 42}) {
            press(key);
        }
        assertTrue(GameScreen.cheatUnlocked);
        SolitaireCanvas game = playing(0);
        press(FIRE);
        await("the test column", () -> Settings.getGame().tableau[0][0] == 13 && Settings.getGame().tableau[0][1] == 0);
        int won = Settings.gamesWon;
        press(42);
        assertEquals(4, game.state);
        assertEquals(won + 1, Settings.gamesWon);
        press(FIRE);
        press(FIRE);
        await("the next game's intro", () -> game.state == 0);
        saveAndLeave();
    }

    @Test
    public void test10GalleryTurnsPagesOfGamesWon() {
        // Wins in test07 and test09 made gameNumber 3, so pageCount is 3; the gallery opens on
        // page 1.
        assertEquals(3, TextRenderer.pageCount);
        open(2);
        await("gallery", () -> screen() != null && screen().stateId == 6);
        GameScreen gallery = screen();
        assertEquals(1, gallery.pageIndex);
        Image first = gallery.backgrounds[0].image;
        // Right from page 2 goes back to 1 and left from 1 goes to 2, so paging wraps. After a
        // turn, backgrounds[1] is cleared and backgrounds[0] gets a new image.
        press(RIGHT);
        assertEquals(2, gallery.pageIndex);
        await("page 2", () -> gallery.backgrounds[1] == null && gallery.backgrounds[0].image != first);
        press(RIGHT);
        assertEquals(1, gallery.pageIndex);
        press(LEFT);
        assertEquals(2, gallery.pageIndex);
        press(FIRE);
        menu();
    }

    @Test
    public void test11AboutScrollsAndSlidesBack() {
        open(3);
        await("about", () -> screen() != null && screen().stateId == 7 && screen().phase == 2);
        GameScreen about = screen();
        assertTrue(about.listItems.length > 1);
        assertTrue(about.maxScroll > 0);
        // Holding down drives listOffset below minus one step; holding up brings it back to
        // exactly 0, where it stops.
        TextRenderer.canvas.keyPressed(DOWN);
        await("scrolled down", () -> about.listOffset < -GameScreen.scrollStep);
        TextRenderer.canvas.keyReleased(DOWN);
        TextRenderer.canvas.keyPressed(UP);
        await("scrolled up", () -> about.listOffset == 0);
        TextRenderer.canvas.keyReleased(UP);
        // Fire starts phase 1 before the menu returns.
        press(FIRE);
        assertEquals(1, about.phase);
        menu();
    }

    @Test
    public void test20PlaceCardRules() {
        // Column 0 holds hearts 9, column 1 a face-down spades 9, column 2 is empty and column 3
        // holds spades 8. On hearts 9, diamonds 8 (24) is refused by colour, spades 7 (39) by
        // rank, and spades 8 fits.
        SolitaireCanvas game = rules(cards(9), cards(64 | 41), cards(), cards(40));
        assertFalse("same colour", game.placeCard(9, (byte) 24));
        assertFalse("rank", game.placeCard(9, (byte) 39));
        assertTrue(game.placeCard(9, (byte) 40));
        assertEquals(40, game.tableau[0][1]);
        // Nothing goes on a face-down card, and an empty column takes only a king (45). A
        // foundation takes an ace first (33), then that suit's 2 (34), and not another suit's 2
        // (50).
        assertFalse("face down", game.placeCard(10, (byte) 8));
        assertFalse("not a king on an empty column", game.placeCard(11, (byte) 12));
        assertTrue(game.placeCard(11, (byte) 45));
        assertFalse("foundation needs the ace", game.placeCard(4, (byte) 34));
        assertTrue(game.placeCard(4, (byte) 33));
        assertFalse("other suit", game.placeCard(4, (byte) 50));
        assertTrue(game.placeCard(4, (byte) 34));
        assertEquals(34, game.foundations[2]);
    }

    @Test
    public void test21RunsMoveWholeOrInPart() {
        // a face-down 5, then black 9, red 8, black 7 on column 0
        SolitaireCanvas game = rules(cards(64 | 5, 41, 8, 39), cards(40), cards(10), cards(57));
        // The three face-up cards descend 9, 8, 7 in alternating colours.
        assertEquals(3, game.runLength(0));
        game.selected = 9;
        game.cursor = 10;
        // On spades 8, neither the whole run nor its tail from hearts 8 or spades 7 fits. On clubs
        // 9 (57), hearts 8 and spades 7 move while spades 9 stays over the face-down 5.
        assertFalse("black 7 on black 8", game.moveSequence());
        game.cursor = 12;
        assertTrue(game.moveSequence());
        assertArrayEquals(cards(57, 8, 39, 0), Arrays.copyOf(game.tableau[3], 4));
        assertArrayEquals(cards(64 | 5, 41, 0), Arrays.copyOf(game.tableau[0], 3));
        game.selected = 11;
        game.cursor = 13;
        // Hearts 10 alone is refused for empty column 4.
        assertFalse("only a king to an empty column", game.moveSequence());
    }

    @Test
    public void test22WasteAndWinning() {
        SolitaireCanvas game = rules();
        System.arraycopy(cards(1, 2, 3, 4), 0, game.waste, 0, 4);
        Settings.wasteCount = 4;
        Settings.wasteIndex = 1;
        // removeCard at the waste (cursor 2) returns card 2 from wasteIndex 1. It shifts later
        // cards down, steps wasteIndex back to 0 and lowers wasteCount by one.
        assertEquals(2, game.removeCard(2));
        assertArrayEquals(cards(1, 3, 4, 0), Arrays.copyOf(game.waste, 4));
        assertEquals(0, Settings.wasteIndex);
        assertEquals(3, Settings.wasteCount);
        // A game counts as won only with no waste left and no face-down card; three waste cards
        // mean not won.
        assertFalse(game.isWon());
        Settings.wasteCount = 0;
        assertTrue(game.isWon());
        game.tableau[6][0] = 64 | 13;
        assertFalse(game.isWon());
    }

    @Test
    public void test23ColumnsFitTheScreen() {
        for (int down = 0; down <= 6; down++) {
            for (int up = 1; up <= 13; up++) {
                int[] y = SolitaireCanvas.offsets[down][up];
                // For 0..6 face-down cards of 4 pixels each and 1..13 face-up ones, the last
                // card's y plus 20 stays within canvasHeight, and the y values rise strictly.
                assertTrue(down + "/" + up, 4 * down + y[up - 1] + 20 <= SolitaireCanvas.canvasHeight);
                for (int k = 1; k < up; k++) {
                    assertTrue(down + "/" + up, y[k] > y[k - 1]);
                }
            }
        }
    }

    @Test
    public void test24TextIsMeasuredCentredAndWrapped() {
        int glyph = TextRenderer.font.width;
        // A null Graphics only measures: 5 characters times the glyph width, with nothing drawn.
        assertEquals(5 * glyph, TextRenderer.drawText(null, "Hello", 10000, 0));
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        TextRenderer.drawText(g, "I", 10000, 0);
        int[] row = new int[176];
        // Row 4 is scanned from the left for the first lit pixel, which must sit where a centred
        // glyph starts: half of canvas width minus one glyph.
        image.getRGB(row, 0, 176, 0, 4, 176, 1);
        int left = 0;
        while ((row[left] & 0xFFFFFF) == 0) {
            left++;
        }
        assertEquals((TextRenderer.canvas.getWidth() - glyph) / 2, left);

        String text = "a few words and some more words to wrap";
        // Every line fits in 10 glyphs, and joining with single spaces gives the text back, so no
        // word was cut or lost.
        String[] lines = TextRenderer.instance.wrapText(text, 10 * glyph);
        for (String line : lines) {
            assertTrue(line, TextRenderer.drawText(null, line, 0, 0) <= 10 * glyph);
        }
        assertEquals(text, String.join(" ", lines));
        assertTrue(lines.length > 3);
    }

    @Test
    public void test25SpriteModesAndMissingResource() {
        Sprite plain = Sprite.load("/k20.hex");
        Sprite upsideDown = Sprite.load("/k20.hex", 1024);
        Sprite inverted = Sprite.load("/k20.hex", 4096);
        // w is the whole strip, taken as 52 frames wide; mark is row 1, column 1.
        int w = plain.width * 52;
        int[] a = new int[w * plain.height], b = new int[a.length], c = new int[a.length];
        plain.image.getRGB(a, 0, w, 0, 0, w, plain.height);
        upsideDown.image.getRGB(b, 0, w, 0, 0, w, plain.height);
        inverted.image.getRGB(c, 0, w, 0, 0, w, plain.height);
        int mark = w + 1;
        assertNotEquals(0, a[mark] >>> 24);
        // Flipping moves row 1 to row height - 2, and the flipped image is transparent at row 1.
        // Inverting with 4096 flips the colour bits and keeps alpha, since bit 64 is not set.
        assertEquals(a[mark], b[(plain.height - 2) * w + 1]);
        assertEquals(0, b[mark] >>> 24);
        assertEquals(a[mark] ^ 0xFFFFFF, c[mark]);
        // A resource that cannot be read leaves image null, with no exception thrown.
        assertNull(Sprite.load("/k12.hex").image);
    }

    @Test
    public void test99ExitEndsTheMidlet() {
        // Item 4 ends the MIDlet, after which the emulator holds no context for it; the test's
        // name makes it run last.
        open(4);
        await("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(TextRenderer.instance) == null);
    }
}
