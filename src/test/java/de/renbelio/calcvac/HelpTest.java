/*
 * Checks, under Robolectric, the help lookup that reads its entries from the app's assets. Each
 * keyword of the .vac format must have an entry that opens with "Command: KEYWORD " and holds an
 * example block. A term without an entry gets the fixed reply "sorry, nothing found.". A term
 * containing "<" still finds its entry, whose text shows the angle brackets HTML-escaped.
 */
package de.renbelio.calcvac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void eachKeywordOfTheVacFileHasItsEntryWithAnExample() {
        for (String keyword : new String[]{"MOLS", "PUMP", "SECTION", "MARKER", "LINK"}) {
            // The keyword is passed in lower case, yet the entry must name it in upper case.
            String help = Help.getonlinehelp(assets, keyword.toLowerCase());
            assertTrue(help, help.startsWith("Command: " + keyword + " "));
            // matches() must cover the whole text. "[^#]*" allows no '#' anywhere, the example
            // must use the keyword followed by a space, and the entry must end with the closing
            // pre and hr tags.
            assertTrue(help, help.matches("Command: [^#]*EXAMPLE:<br><pre>[^#]*" + keyword + " [^#]*</pre><br><hr><br>"));
        }
    }

    @Test
    public void keywordWithoutEntryAnswersNothingFound() {
        assertEquals("sorry, nothing found.", Help.getonlinehelp(assets, "MASS"));
        assertEquals("sorry, nothing found.", Help.getonlinehelp(assets, "XYZ"));
    }

    @Test
    public void termWithAngleBracketFindsItsEntry() {
        // The typed "<" does not stop the lookup, and the returned entry shows it escaped as
        // "&lt;".
        String help = Help.getonlinehelp(assets, "link <");
        assertTrue(help, help.startsWith("Command: LINK &lt;pos1&gt;"));
    }
}
