/*
 * Checks the rules behind the game against the running MIDlet: word lookup on the shared game
 * canvas, locale fallback and menu uppercasing in LocalizedStrings, and the static replaceAll and
 * readLine helpers of BoggleCanvas. The emulator and wizard come from WordWizardTest, and bundle
 * changes the microedition.locale property only for the length of one getBundle call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: dictionary lookup, string bundles and the text utilities. */
public class RulesTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Reuses the shared start, which launches the emulator only while WordWizardTest.wizard is
        // still null.
        WordWizardTest.startEmulator();
    }

    @Test
    public void findWordsSearchesEveryBatchAndSkipsOverLongEntries() throws Exception {
        BoggleCanvas canvas = (BoggleCanvas) WordWizardTest.get(WordWizardTest.wizard, "gameCanvas");
        // ABACI opens the first batch of 250, AWED ends it, AWES opens the second, ZOOS is alone in the last.
        Vector found = canvas.findWords(new String[] {"ZOOS", "AWES", "QQQ", "AWED", "ABACI"}, 5);
        // QQQ is the one word not found, so four of the five come back even though they were
        // passed in reverse order.
        assertEquals(4, found.size());
        assertTrue(found.contains("ABACI") && found.contains("AWED") && found.contains("AWES") && found.contains("ZOOS"));

        // With a limit of 3, CATS is longer than the limit and is passed over, leaving TEA.
        found = canvas.findWords(new String[] {"CATS", "TEA"}, 3);
        assertEquals(1, found.size());
        assertEquals("TEA", found.elementAt(0));
        assertEquals(0, canvas.findWords(new String[0], 5).size());
    }

    /**
     * Restores the old locale in finally so a failing lookup cannot leak it into later tests; an
     * unset property is cleared instead, since System.setProperty rejects a null value.
     */
    static LocalizedStrings bundle(String locale, String baseName, boolean uppercaseMenus) {
        String saved = System.getProperty("microedition.locale");
        System.setProperty("microedition.locale", locale);
        try {
            return LocalizedStrings.getBundle(baseName, uppercaseMenus);
        } finally {
            if (saved == null) {
                System.clearProperty("microedition.locale");
            } else {
                System.setProperty("microedition.locale", saved);
            }
        }
    }

    @Test
    public void bundlesFallBackFromLocaleToLanguageToDefault() {
        // The locale uses a hyphen: es-MX reaches the bundle whose which reads es_MX, es-AR falls
        // back to the language, and fr-FR falls back to the default.
        assertEquals("es_MX", bundle("es-MX", "Fallback", false).getString("which"));
        assertEquals("es", bundle("es-AR", "Fallback", false).getString("which"));
        LocalizedStrings fallback = bundle("fr-FR", "Fallback", false);
        assertEquals("default", fallback.getString("which"));
        assertEquals("1+1=2", fallback.getString("sum"));
        assertNull(fallback.getString("# default"));
        assertNull(fallback.getString("after")); // a blank line ends the file

        // Only menu keys are uppercased: menu.newGame becomes NEW GAME while title keeps its case.
        LocalizedStrings upper = bundle("de", "WordWizardStrings", true);
        assertEquals("NEW GAME", upper.getString("menu.newGame"));
        assertEquals("Word Wizard", upper.getString("title"));
        assertNull(LocalizedStrings.getBundle(null, false));
    }

    @Test
    public void replaceAllReplacesEachMatchOnce() {
        assertEquals("a7b7", BoggleCanvas.replaceAll("a{0}b{0}", "{0}", "7"));
        assertEquals("x{0}y", BoggleCanvas.replaceAll("x{0}y", "{1}", "7"));
        // The inserted text is not searched again, so a replacement that holds the pattern cannot
        // loop.
        assertEquals("{0}{0}", BoggleCanvas.replaceAll("{0}", "{0}", "{0}{0}"));
        assertNull(BoggleCanvas.replaceAll(null, "{0}", "7"));
        assertEquals("a{0}", BoggleCanvas.replaceAll("a{0}", null, "7"));
        assertEquals("a{0}", BoggleCanvas.replaceAll("a{0}", "{0}", null));
    }

    @Test
    public void readLineDropsCarriageReturnsAndStopsAtTheEnd() {
        // The lone 0xE9 byte comes back as the char U+00E9, and the last line ends at end of
        // stream without a newline.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {'o', 'n', 'e', '\r', '\n', 't', (byte) 0xE9});
        StringBuffer line = new StringBuffer();
        BoggleCanvas.readLine(in, line);
        assertEquals("one", line.toString());
        line.setLength(0);
        BoggleCanvas.readLine(in, line);
        assertEquals("t\u00e9", line.toString());
        line.setLength(0);
        BoggleCanvas.readLine(null, line);
        assertEquals("", line.toString());
    }
}
