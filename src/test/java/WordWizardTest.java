/*
 * Drives the real WordWizard MIDlet inside a headless MicroEmulator, started once and kept in the
 * static wizard field that RulesTest also uses. Helpers read and write private fields by
 * reflection, feed commands straight into commandAction, and poll the Display until the expected
 * screen is current. Game tests go through newGame, which walks from the main menu to the puzzles
 * list to the canvas and holds the clock; they then rig dice letters and press keys. Each test
 * ends on the main menu because the next newGame waits for it there. The sound and exit tests
 * start a new MIDlet and store it in wizard.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One test a job, driving the real WordWizard as MicroEmulator runs it from the built JAD's properties. */
public class WordWizardTest {

    /**
     * Shared by every test and by RulesTest; replaced whenever a test restarts the MIDlet.
     */
    static WordWizard wizard;

    /** Starts the MIDlet in the emulator and waits for the main menu, after both splash screens. */
    static WordWizard start() throws Exception {
        // File-based record stores under the temporary user.home let a setting written by one
        // MIDlet be read by the next start() in this JVM, and --propertiesjad feeds the built
        // JAD's properties to the MIDlet.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "WordWizard",
                "--propertiesjad", new File("target/WordWizard.jad").getAbsolutePath()});
        // The bridge reports the MIDlet that Headless just launched; the cast assumes it is a
        // WordWizard.
        WordWizard w = (WordWizard) MIDletBridge.getCurrentMIDlet();
        waitFor(w, w.mainMenu);
        return w;
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        // A fresh home keeps the emulator's record stores apart from the user's.
        System.setProperty("user.home", Files.createTempDirectory("wordwizard").toString());
        System.setProperty("java.awt.headless", "true");
        // Guards against a second launch when both test classes run their @BeforeClass in one JVM.
        if (wizard == null) {
            wizard = start();
        }
    }

    /**
     * Polls every 50 ms for up to 200 rounds, about ten seconds, then asserts, so a screen that
     * never appears fails here rather than in a later step.
     */
    static Displayable waitFor(WordWizard w, Displayable d) throws InterruptedException {
        for (int i = 0; i < 200 && current(w) != d; i++) {
            Thread.sleep(50);
        }
        assertSame(d, current(w));
        return d;
    }

    static Displayable current(WordWizard w) {
        return Display.getDisplay(w).getCurrent();
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not in a superclass.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /**
     * Selecting the index and then sending SELECT_COMMAND acts as if the user picked that row.
     */
    static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        wizard.commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Looks the Command up in the wizard's private field of that name and fires it against the
     * given screen.
     */
    static void command(String name, Displayable d) throws Exception {
        wizard.commandAction((Command) get(wizard, name), d);
    }

    /** Starts a game at the given level of the puzzles list and returns its canvas, with the clock held. */
    static BoggleCanvas newGame(int level) throws Exception {
        waitFor(wizard, wizard.mainMenu);
        select(wizard.mainMenu, 0);
        List puzzles = (List) get(wizard, "puzzlesMenu");
        waitFor(wizard, puzzles);
        select(puzzles, level);
        BoggleCanvas canvas = (BoggleCanvas) get(wizard, "gameCanvas");
        waitFor(wizard, canvas);
        Thread.sleep(100); // lets showNotify run before the clock is held
        // Holding the clock keeps timeLeft from moving while the test asserts on it or rigs the
        // board.
        canvas.setPaused(true);
        return canvas;
    }

    /**
     * Waits about five seconds for an Alert; if none is current by then, the cast throws, or null
     * comes back when no screen is current.
     */
    static Alert alert() throws InterruptedException {
        for (int i = 0; i < 100 && !(current(wizard) instanceof Alert); i++) {
            Thread.sleep(50);
        }
        return (Alert) current(wizard);
    }

    static Die[][] dice(BoggleCanvas canvas) throws Exception {
        return (Die[][]) get(canvas, "dice");
    }

    static Die selected(BoggleCanvas canvas) throws Exception {
        return (Die) get(canvas, "selectedDie");
    }

    /**
     * getKeyCode turns the game action into the device's key code, so the tests do not depend on
     * the emulator's key layout.
     */
    static void key(BoggleCanvas canvas, int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Sets the faces of the top row, left to right. */
    static void topRow(BoggleCanvas canvas, String a, String b, String c, String d) throws Exception {
        Die[] row = dice(canvas)[0];
        row[0].letters = a;
        row[1].letters = b;
        row[2].letters = c;
        row[3].letters = d;
    }

    /** From the top-left die, fires on each of the first n dice of the top row. */
    static void chainTopRow(BoggleCanvas canvas, int n) throws Exception {
        // Walks to the top-left die first, so the result does not depend on where the cursor
        // stood; for n = 3 it fires on (0,0), (0,1) and (0,2).
        while (selected(canvas).row > 0) {
            key(canvas, Canvas.UP);
        }
        while (selected(canvas).col > 0) {
            key(canvas, Canvas.LEFT);
        }
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                key(canvas, Canvas.RIGHT);
            }
            key(canvas, Canvas.FIRE);
        }
    }

    /**
     * Paints into an off-screen image of the canvas's size, so tests can read pixels back.
     */
    static Image paint(BoggleCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    @Test
    public void startShowsMainMenuAfterSplashes() {
        assertTrue(wizard.initialized);
        assertSame(wizard.mainMenu, current(wizard));
        assertEquals("Word Wizard", wizard.mainMenu.getTitle());
        assertEquals(4, wizard.mainMenu.size());
        assertEquals("New game", wizard.mainMenu.getString(0));
        assertEquals("Help", wizard.mainMenu.getString(2));
        assertEquals("About", wizard.mainMenu.getString(3));
    }

    @Test
    public void eachLevelStartsAFreshTimedGame() throws Exception {
        // Time for each level of the puzzles list, in seconds.
        int[] seconds = {180, 120, 60};
        Die[][] previous = null;
        for (int level = 0; level < 3; level++) {
            BoggleCanvas canvas = newGame(level);
            assertEquals(seconds[level], get(canvas, "initialTime"));
            // One second of slack covers a tick that may land before newGame holds the clock.
            assertTrue(seconds[level] - (Integer) get(canvas, "timeLeft") <= 1);
            assertFalse(canvas.gameOver);
            Die[][] dice = dice(canvas);
            assertEquals(4, dice.length);
            assertEquals(4, dice[0].length);
            // Each new game builds a new dice array rather than reusing the last one.
            assertNotSame(previous, dice);
            previous = dice;
            // Quitting returns to the main menu, where the next newGame waits.
            command("quitCommand", canvas);
        }
        // The timer bar is gridHeight * timeLeft / initialTime pixels high, filled green from the bottom.
        BoggleCanvas canvas = newGame(0);
        set(canvas, "timeLeft", 90);
        Image image = paint(canvas);
        int x = (Integer) get(canvas, "boardX") - (Integer) get(canvas, "charWidth") / 2 - 4 + 1;
        int bottom = (Integer) get(canvas, "boardY") + (Integer) get(canvas, "gridHeight");
        // With timeLeft at 90 of 180, the bar fills half the grid: h = gridHeight * 90 / 180. Two
        // pixels above the bottom must be green, and two pixels above the bar's top must not be.
        int h = (Integer) get(canvas, "gridHeight") * 90 / 180;
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, bottom - 2, 1, 1);
        assertEquals(0x00ff32, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, x, bottom - h - 2, 1, 1);
        assertNotEquals(0x00ff32, pixel[0] & 0xffffff);
        command("quitCommand", canvas);
    }

    @Test
    public void directionAndNumberKeysMoveTheCursor() throws Exception {
        BoggleCanvas canvas = newGame(0);
        Die[][] dice = dice(canvas);
        key(canvas, Canvas.UP); // refused at the top edge
        assertSame(dice[0][0], selected(canvas));
        key(canvas, Canvas.RIGHT);
        assertSame(dice[0][1], selected(canvas));
        // 2 on the top row and 4 on the left column are refused at the edge.
        int[] keys = {'8', '9', '7', '1', '3', '2', '4', '2', '4', '6', '9'};
        // Row and column of the cursor after each key. Traced from (0,1): 8 goes down, 9
        // down-right, 7 down-left, 1 up-left, 3 up-right, 2 up, 4 left and 6 right.
        int[][] cells = {{1, 1}, {2, 2}, {3, 1}, {2, 0}, {1, 1}, {0, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 1}, {1, 2}};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            assertSame("key " + (char) keys[i], dice[cells[i][0]][cells[i][1]], selected(canvas));
        }
        // Only the selected die may carry the current flag after all those moves.
        int currents = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                currents += dice[row][col].current ? 1 : 0;
            }
        }
        assertEquals(1, currents);
        assertTrue(selected(canvas).current);
        command("quitCommand", canvas);
    }

    @Test
    public void chainsOfAdjacentDiceAreSubmittedAsWords() throws Exception {
        BoggleCanvas canvas = newGame(0);
        topRow(canvas, "T", "E", "A", "S");
        Die[][] dice = dice(canvas);
        Vector chain = (Vector) get(canvas, "chain");
        Vector words = (Vector) get(canvas, "foundWords");

        chainTopRow(canvas, 2);
        key(canvas, Canvas.FIRE); // two dice are too short a word
        assertEquals(2, chain.size());
        key(canvas, Canvas.RIGHT);
        key(canvas, Canvas.FIRE);
        key(canvas, Canvas.FIRE); // fire on a chained die submits
        assertEquals(0, chain.size());
        assertFalse(dice[0][0].selected);
        assertEquals("TEA", words.elementAt(0));

        // Fires on T, E and A again, and the FIRE below submits TEA a second time.
        chainTopRow(canvas, 3);
        key(canvas, Canvas.FIRE);
        assertEquals(1, words.size()); // a repeated word is kept once

        key(canvas, Canvas.FIRE); // starts a chain on A
        canvas.keyPressed('4');
        canvas.keyPressed('4');
        canvas.keyPressed('8'); // now at row 1, col 0: not next to A
        // Firing on a die that is not next to the chain's last die drops the whole chain and
        // starts no new one.
        key(canvas, Canvas.FIRE);
        assertEquals(0, chain.size());
        assertFalse(dice[0][2].selected);
        assertFalse(dice[1][0].selected);

        // A QU face counts as two letters, as the words QUITE and QUITQU below show.
        dice[0][0].letters = "QU";
        dice[0][1].letters = "I";
        dice[0][2].letters = "T";
        dice[0][3].letters = "E";
        chainTopRow(canvas, 4); // QU+I+T+E reaches MaxLetters and submits itself
        assertEquals("QUITE", words.elementAt(1));
        assertEquals(0, chain.size());
        dice[0][3].letters = "QU";
        chainTopRow(canvas, 4); // a QU die taking QU+I+T past MaxLetters submits the chain too
        assertEquals("QUITQU", words.elementAt(2));
        assertEquals(0, chain.size());

        // The tap below aims at the die's centre, using the x, y, width and height that the paint
        // leaves on it.
        paint(canvas);
        Die die = dice[2][1];
        // A tap both moves the cursor to the die and starts a chain with it.
        canvas.pointerPressed(die.x + die.width / 2, die.y + die.height / 2);
        assertSame(die, selected(canvas));
        assertTrue(die.current);
        assertTrue(die.selected);
        assertEquals(1, chain.size());
        command("quitCommand", canvas);
    }

    @Test
    public void timeOutScoresTheWords() throws Exception {
        // Level 2 is the 60-second game.
        BoggleCanvas canvas = newGame(2);
        // Submits TEA, CATS and ZZZ in turn; ZZZ is kept in the list but scored as not found.
        topRow(canvas, "T", "E", "A", "Z");
        chainTopRow(canvas, 3);
        key(canvas, Canvas.FIRE);
        topRow(canvas, "C", "A", "T", "S");
        chainTopRow(canvas, 4);
        key(canvas, Canvas.FIRE);
        topRow(canvas, "Z", "Z", "Z", "Z");
        chainTopRow(canvas, 3);
        key(canvas, Canvas.FIRE);
        set(canvas, "timeLeft", 1);
        canvas.setPaused(false);
        Alert result = alert();
        assertTrue(canvas.gameOver);
        // TEA scores 1 and CATS 2 for a total of 3; ZZZ is listed with an X and no points.
        assertEquals("You scored 3 points!\n1) TEA (1)\n2) CATS (2)\n3)X ZZZ\n", result.getString());
        assertEquals("Game over", result.getTitle());
        // Leaves the result screen so later tests start at the main menu.
        Display.getDisplay(wizard).setCurrent(wizard.mainMenu);
    }

    @Test
    public void menuPausesAndContinueResumesTheSameGame() throws Exception {
        BoggleCanvas canvas = newGame(0);
        Die[][] dice = dice(canvas);
        set(canvas, "timeLeft", 100);
        // The menu command pauses the game and shows the main menu with Continue in place of New
        // game.
        command("menuCommand", canvas);
        waitFor(wizard, wizard.mainMenu);
        assertEquals("Continue", wizard.mainMenu.getString(0));
        // A second and a half without a tick shows that the clock is paused while the menu is up.
        Thread.sleep(1500);
        assertEquals(100, get(canvas, "timeLeft")); // the clock stood still meanwhile
        select(wizard.mainMenu, 0);
        waitFor(wizard, canvas);
        // One tick may pass after resuming, so 99 is still accepted.
        assertTrue((Integer) get(canvas, "timeLeft") >= 99);
        // The same dice array shows that Continue resumed the game instead of starting another.
        assertSame(dice, dice(canvas));
        // Once the game is back on screen, the first item reads New game again.
        assertEquals("New game", wizard.mainMenu.getString(0));

        command("quitCommand", canvas);
        waitFor(wizard, wizard.mainMenu);
        select(wizard.mainMenu, 0);
        List puzzles = (List) get(wizard, "puzzlesMenu");
        waitFor(wizard, puzzles);
        // Back from the puzzles list returns to the main menu without starting a game.
        command("backCommand", puzzles);
        waitFor(wizard, wizard.mainMenu);
    }

    @Test
    public void soundSettingFlipsAndIsReadOnTheNextStart() throws Exception {
        BoggleCanvas canvas = (BoggleCanvas) get(wizard, "gameCanvas");
        // The label names the action, so Sound off shows while sound is on.
        assertEquals("Sound off", wizard.mainMenu.getString(1));
        select(wizard.mainMenu, 1);
        assertEquals("Sound on", wizard.mainMenu.getString(1));
        assertFalse(canvas.getSoundEnabled());
        RecordStore store = RecordStore.openRecordStore("sound", false);
        // Turning sound off writes 0 as the first byte of record 1 in the sound store.
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();

        WordWizard first = wizard;
        // A second start reads that record, so the new MIDlet shows the same setting.
        wizard = start();
        try {
            assertNotSame(first, wizard);
            assertEquals("Sound on", wizard.mainMenu.getString(1));
            assertFalse(((BoggleCanvas) get(wizard, "gameCanvas")).getSoundEnabled());
        } finally {
            // Turns sound back on even if an assertion failed, so later tests find the starting
            // setting.
            select(wizard.mainMenu, 1);
        }
        assertEquals("Sound off", wizard.mainMenu.getString(1));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        BoggleCanvas canvas = (BoggleCanvas) get(wizard, "gameCanvas");
        select(wizard.mainMenu, 2);
        Alert help = alert();
        assertEquals("Help", help.getTitle());
        String text = help.getString();
        assertTrue(text, text.startsWith("Find words of 3 to 5 letters"));
        // The key names come from the canvas, so the text must have had its placeholders filled
        // with this device's names.
        assertTrue(text, text.contains("Move with " + canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)) + ", "
                + canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)) + ", " + canvas.getKeyName(canvas.getKeyCode(Canvas.UP))
                + " and " + canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)) + ","));
        assertTrue(text, text.contains("Press " + canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)) + " to add"));
        assertTrue(text, text.contains("\nYou can also tap"));
        // No placeholder brace or escaped newline may survive into the shown text.
        assertFalse(text, text.contains("{") || text.contains("\\n"));

        // Dismisses the help Alert before choosing About.
        Display.getDisplay(wizard).setCurrent(wizard.mainMenu);
        waitFor(wizard, wizard.mainMenu);
        select(wizard.mainMenu, 3);
        Alert about = alert();
        assertEquals("About", about.getTitle());
        assertTrue(about.getString(), about.getString().startsWith("Word Wizard\n"));
        assertTrue(about.getString(), about.getString().contains("\nversion 1.0.0\n"));
        Display.getDisplay(wizard).setCurrent(wizard.mainMenu);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        WordWizard running = wizard;
        running.commandAction((Command) get(running, "exitCommand"), running.mainMenu);
        // Polls for about five seconds until the bridge stops reporting this MIDlet as current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == running; i++) {
            Thread.sleep(50);
        }
        assertNotSame(running, MIDletBridge.getCurrentMIDlet());
        wizard = start(); // for the tests after this one
    }
}
