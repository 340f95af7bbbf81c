/*
 * Runs a word-game MIDlet whose entry points build its screens, switch between them and persist
 * one sound setting. The first startApp shows one or two chained splash screens and starts a
 * thread that runs initScreens, which builds the game canvas, localized strings, commands, the
 * main menu and the puzzles menu. Later startApp calls restore whatever pauseApp saved. Every
 * command from the canvas and both lists lands in commandAction, which identifies list items by
 * comparing their labels with localized strings. The sound flag lives in the canvas, the main menu
 * label and record 1 of the "sound" record store, and setSoundEnabled keeps all three in step.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class WordWizard extends MIDlet implements CommandListener, Runnable {

    static LocalizedStrings strings; //Localized strings
    static Image iconImage;          //Main menu
    static Image soundIcon;          //Main menu

    /**
     * Stays 5 when the property is absent or not a number, since parseInt then throws and the
     * exception is swallowed.
     */
    public static int maxLetters = 5; //Read from the MaxLetters app property

    protected List mainMenu = new List("", List.IMPLICIT);
    private List puzzlesMenu;

    private BoggleCanvas gameCanvas;

    private Command exitCommand, quitCommand, backCommand, selectCommand, menuCommand;

    //Used by startApp to resume the game
    private boolean started;
    /**
     * Set by pauseApp and cleared by the next startApp, so it only ever holds the screen showing
     * at the last pause.
     */
    private Displayable savedScreen;

    // is true if the WordWizard has been initialized
    public boolean initialized;

    /**
     * Runs on the thread started by the first startApp, so screen setup happens while the splash
     * screens are shown.
     */
    public void run() {
        initScreens();
    }

    private void initScreens() {

        gameCanvas = new BoggleCanvas(Display.getDisplay(this), this);

        //Active (action/ok) key appearance.
        boolean enter;
        try {
            // The key name reported for this code is compared with "Send" or "Enter". The result
            // is passed to the string bundle, and any exception from getKeyName counts as false.
            enter=("Send".equals(gameCanvas.getKeyName(-14)) || "Enter".equals(gameCanvas.getKeyName(-14)));
        } catch (Throwable t) {
            enter=false;
        }

        // Loaded before any command or menu item because every label below comes from this bundle.
        strings = LocalizedStrings.getBundle("WordWizardStrings", enter);

        //Icons
        try {
            iconImage = Image.createImage("/icon.png");
        } catch (Throwable t) { }
        try {
            soundIcon = Image.createImage("/icon_sound.png");
        } catch (Throwable t) { }

        Image helpIcon = null;
        try {
            helpIcon = Image.createImage("/icon_help.png");
        } catch (Throwable t) { }

        Image aboutIcon = null;
        try {
            aboutIcon = Image.createImage("/icon_about.png");
        } catch (Throwable t) { }

        try {
            // getAppProperty returns null when the property is missing, and parseInt then throws,
            // so the default survives.
            maxLetters = Integer.parseInt(getAppProperty("MaxLetters"));
        } catch (Exception e) {}

        //Menu
        quitCommand = new Command(strings.getString("menu.quit"), Command.BACK, 4);
        backCommand = new Command(strings.getString("menu.back"), Command.BACK, 5);
        exitCommand = new Command(strings.getString("menu.exit"), Command.EXIT, 99);
        selectCommand = new Command(strings.getString("menu.select"), Command.SCREEN, 3);
        menuCommand = new Command(strings.getString("menu.menu"), Command.SCREEN, 6);

        // load sound information from recordstore (if available)
        try {
            // Passing true creates the store if needed, so the first run reaches the empty branch
            // below.
            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            if (recordStore.getNumRecords() == 0) {
                // An empty store gets the canvas's current setting as its only record. MIDP
                // numbers the first record 1, which is the ID read below and overwritten by
                // setSoundEnabled.
                byte[] record = new byte[1];
                record[0] = (byte) (gameCanvas.getSoundEnabled() ? 1 : 0);
                // the record's starting position should be index 1
                recordStore.addRecord(record, 0, 1);
            } else {
                // Only the first byte matters: 1 enables sound and any other value disables it.
                byte[] record = recordStore.getRecord(1);
                gameCanvas.setSoundEnabled(record[0] == 1);
            }
            recordStore.closeRecordStore();
        } catch (Throwable t) {
        }        

        gameCanvas.setCommandListener(this);
        gameCanvas.addCommand(quitCommand);
        gameCanvas.addCommand(menuCommand);

        mainMenu.setTitle(strings.getString("title"));
        mainMenu.setCommandListener(this);
        mainMenu.addCommand(selectCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.append(strings.getString("menu.newGame"), iconImage);
        // Index 1 always holds the action that flips the current state, so it reads "sound off"
        // while sound is on.
        mainMenu.append(gameCanvas.getSoundEnabled() ? strings.getString("menu.soundOff") : strings.getString("menu.soundOn"), soundIcon);
        mainMenu.append(strings.getString("menu.help"), helpIcon);
        mainMenu.append(strings.getString("menu.about"), aboutIcon);

        puzzlesMenu = new List(strings.getString("puzzlesList.title"), List.IMPLICIT);
        puzzlesMenu.setCommandListener(this);
        puzzlesMenu.addCommand(selectCommand);
        puzzlesMenu.addCommand(backCommand);
        puzzlesMenu.append(strings.getString("menu.startNovice"), null);
        puzzlesMenu.append(strings.getString("menu.startIntermediate"), null);
        puzzlesMenu.append(strings.getString("menu.startAdvanced"), null);

        // Set only after every command, menu and the canvas exist.
        initialized = true;
    }

    public void startApp() {
        // The first call builds the splashes and starts initialization, and later calls come from
        // resuming after pauseApp.
        if (!started) {
            started = true;
            Image splash1Image = null;
            try {
                splash1Image = Image.createImage(Display.getDisplay(this).isColor() ? "/splash_color.png" : "/splash_bw.png");
            } catch (Exception e) {}
            Image splash2Image = null;
            try {
                splash2Image = Image.createImage("/splash2.png");
            } catch (Exception e) {}
            int splash1Color;
            int splash1BwColor;
            int splash2Color;
            // Colours are read as hexadecimal strings. The two splash-1 colours default to "0" and
            // the splash-2 colour defaults to "ffffff".
            splash1Color=Integer.parseInt(this.getAppProperty("Splash1-BG-Color") != null ? this.getAppProperty("Splash1-BG-Color") : "0", 16);
            splash1BwColor=Integer.parseInt(this.getAppProperty("Splash1-BG-BW") != null ? this.getAppProperty("Splash1-BG-BW") : "0", 16);
            splash2Color=Integer.parseInt(this.getAppProperty("Splash2-BG") != null ? this.getAppProperty("Splash2-BG") : "ffffff", 16);
            SplashScreen splash = null;
            // Without the second image, one splash leads straight to the main menu.
            if (splash2Image == null) {
                splash = new SplashScreen(Display.getDisplay(this), mainMenu, splash1Image, null, 2500, Display.getDisplay(this).isColor() ? splash1Color : splash1BwColor, this);
            } else {
                splash = new SplashScreen(Display.getDisplay(this), mainMenu, splash2Image, null, 2500, splash2Color, this);
                // The first splash built is passed where mainMenu went before, so splash1Image
                // shows first, then splash2Image, then the main menu.
                splash = new SplashScreen(Display.getDisplay(this), splash, splash1Image, null, 2500, Display.getDisplay(this).isColor() ? splash1Color : splash1BwColor, this);
            }
            Display.getDisplay(this).setCurrent(splash);
            new Thread(this).start();
        } else {
            // Falls back to the main menu when nothing was saved.
            if (savedScreen != null) {
                Display.getDisplay(this).setCurrent(savedScreen);
            } else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
            savedScreen = null;
        }
    }

    public void pauseApp() {
        // The canvas is still null while the init thread has not created it yet.
        if (gameCanvas != null) {
            gameCanvas.setPaused(true);
        }
        // Remembers the visible screen so that startApp can put it back.
        savedScreen = Display.getDisplay(this).getCurrent(); //Used to resume
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) { //components call here on user action

        if (d == mainMenu && (c == List.SELECT_COMMAND || c == selectCommand)) {
            // Items are matched by label rather than index because index 0 and index 1 change
            // their text at run time.
            String option = mainMenu.getString(mainMenu.getSelectedIndex());
            if (option.equals(strings.getString("menu.newGame"))) {
                Display.getDisplay(this).setCurrent(puzzlesMenu);
            } else if (option.equals(strings.getString("menu.continue"))) {
                // Selecting "continue" resumes the paused game and turns index 0 back into "new
                // game", so the next pick starts a fresh puzzle list.
                gameCanvas.hidden = false;
                Display.getDisplay(this).setCurrent(gameCanvas);
                mainMenu.set(0, strings.getString("menu.newGame"), iconImage);
            } else if (option.equals(strings.getString("menu.soundOff"))) {
                setSoundEnabled(false);
            } else if (option.equals(strings.getString("menu.soundOn"))) {
                setSoundEnabled(true);
            } else if (option.equals(strings.getString("menu.help"))) {
                showHelp();
            } else if (option.equals(strings.getString("menu.about"))) {
                showAbout();
            }
        } else if (d == puzzlesMenu && (c == List.SELECT_COMMAND || c == selectCommand)) {
            String option = puzzlesMenu.getString(puzzlesMenu.getSelectedIndex());
            if (option.equals(strings.getString("menu.startNovice"))) {
                // Each level passes its own number to startGame: novice 180, intermediate 120 and
                // advanced 60.
                gameCanvas.startGame(180);
            } else if (option.equals(strings.getString("menu.startIntermediate"))) {
                gameCanvas.startGame(120);
            } else if (option.equals(strings.getString("menu.startAdvanced"))) {
                gameCanvas.startGame(60);
            }                
            Display.getDisplay(this).setCurrent(gameCanvas);                
        } else if (c == exitCommand) {
            // notifyDestroyed does not make the platform call destroyApp, so it is called here
            // first.
            destroyApp(false);
            notifyDestroyed();            
        } else if (c == quitCommand) {
            Display.getDisplay(this).setCurrent(mainMenu);
        } else if (c == backCommand) {
            Display.getDisplay(this).setCurrent(mainMenu);                
        } else if (c == menuCommand) {
            // A finished game returns to the plain menu. A running one relabels the first item so
            // that it can be resumed.
            if (gameCanvas.gameOver) {
                Display.getDisplay(this).setCurrent(mainMenu);
            } else {
                showContinueMenu();
            }
        }
    }

    protected void showContinueMenu() {
        // Index 0 becomes "continue" until commandAction restores "new game" after that item is
        // chosen.
        mainMenu.set(0, strings.getString("menu.continue"), iconImage);
        Display.getDisplay(this).setCurrent(mainMenu);
    }    

    /**
     * Updates the canvas, flips the menu label at index 1 and overwrites stored record 1. A store
     * failure, such as a missing record, is swallowed, so the on-screen change still happens
     * without being saved.
     */
    private void setSoundEnabled(boolean soundEnabled) {
        gameCanvas.setSoundEnabled(soundEnabled);
        if (soundEnabled) {
            mainMenu.set(1, strings.getString("menu.soundOff"), soundIcon);
        } else {
            mainMenu.set(1, strings.getString("menu.soundOn"), soundIcon);
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("sound", true);
            byte[] record = new byte[1];
            record[0] = (byte) (soundEnabled ? 1 : 0);
            // the record's starting position should be index 1
            recordStore.setRecord(1, record, 0, 1);
            recordStore.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    private void showHelp() {
        Alert alert = new Alert(strings.getString("help.title"));
        alert.setTimeout(Alert.FOREVER);
        String text = strings.getString("help.text");
        // Fills {0} to {5} in the help text. For example, with maxLetters 5 every "{0}" becomes
        // "5", and {1} to {5} become the device names of the keys mapped to left, right, up, down
        // and fire.
        text = BoggleCanvas.replaceAll(text, "{0}", Integer.toString(WordWizard.maxLetters));
        // names of the keys mapped to the game actions
        int keyc = gameCanvas.getKeyCode(Canvas.LEFT);
        text = BoggleCanvas.replaceAll(text, "{1}", gameCanvas.getKeyName(keyc));
        keyc = gameCanvas.getKeyCode(Canvas.RIGHT);
        text = BoggleCanvas.replaceAll(text, "{2}", gameCanvas.getKeyName(keyc));
        keyc = gameCanvas.getKeyCode(Canvas.UP);
        text = BoggleCanvas.replaceAll(text, "{3}", gameCanvas.getKeyName(keyc));
        keyc = gameCanvas.getKeyCode(Canvas.DOWN);
        text = BoggleCanvas.replaceAll(text, "{4}", gameCanvas.getKeyName(keyc));
        keyc = gameCanvas.getKeyCode(Canvas.FIRE);
        text = BoggleCanvas.replaceAll(text, "{5}", gameCanvas.getKeyName(keyc));        
        // Turns the two-character sequence backslash-n in the resource text into real line breaks.
        text = BoggleCanvas.replaceAll(text, "\\n", "\n");
        alert.setString(text);
        Display.getDisplay(this).setCurrent(alert);
    }

    private void showAbout() {
        Alert alert = new Alert(strings.getString("about.title"));
        alert.setTimeout(Alert.FOREVER);
        String text = strings.getString("title");
        StringBuffer about = new StringBuffer(50);
        about.append(text);
        // The lines after the title are fixed text, followed by values read at run time.
        about.append('\n').append("Copyright Sample Games Ltd. 2002");
        about.append('\n').append("www.wordgames.example");
        about.append('\n').append("info@wordgames.example");
        about.append('\n').append("version ").append(getAppProperty("MIDlet-Version"));
        // Shows the platform's reported locale, which is null if the device does not set the
        // property.
        about.append('\n').append("locale ").append(System.getProperty("microedition.locale"));
        alert.setString(about.toString());
        Display.getDisplay(this).setCurrent(alert);
    }    
}
