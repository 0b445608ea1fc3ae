/*
 * Starts MainActivity under Robolectric as if a user had opened a .vac file with it through an
 * ACTION_VIEW intent. It then checks the static state the start leaves behind (the chosen path and
 * the calculated data) and the status text. The static helpers write and start are shared with the
 * other test classes. Together they build the usual setup: write a file, then start the activity
 * on it. The last test clicks each menu item and checks which activity its intent names.
 */
package de.renbelio.calcvac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A .vac file in the folder with the given lines. */
    static File write(TemporaryFolder folder, String... lines) throws IOException {
        // The name is fixed, so a second call in the same test overwrites the first file.
        File file = new File(folder.getRoot(), "test.vac");
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /** MainActivity started as a user opens the file with it. */
    static MainActivity start(File file) {
        // setup() runs create, start and resume, so the file has been read and calculated before
        // the caller looks at the activity.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
    }

    static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void startCalculatesTheFileAndShowsTheStatus() throws IOException {
        // MOLS lists masses 2 and 28. Both sections use the pump "ion", whose default speed is 10
        // while "2:5" gives mass 2 a speed of 5.
        File file = write(tmp, "MOLS 2 28", "PUMP ion 10 2:5", "SECTION a 1 100 1e-8 ion",
                "SECTION b 1 100 1e-8 ion");
        MainActivity main = start(file);
        assertEquals(file.getPath(), MainActivity.mChosenFile);
        // The two traces match the two masses listed by MOLS.
        assertEquals(2, MainActivity.data.p_traces.size());
        String status = status(main);
        assertTrue(status, status.startsWith(file.getPath()));
        assertTrue(status, status.contains("2 sections, 1 pumps"));
        // Min and max are equal, so both pressures are flat along the line. The H2 value is twice
        // the N2/CO one, just as mass 2 is pumped at half the default speed.
        assertTrue(status, status.contains("H2: 2.00e-09 .. 2.00e-09 mbar"));
        assertTrue(status, status.contains("N2/CO: 1.00e-09 .. 1.00e-09 mbar"));
    }

    @Test
    public void nothingToCalculateWithoutFileSectionsOrPumping() throws IOException {
        // A file that does not exist starts without error and leaves the x trace with no points.
        MainActivity main = start(new File(tmp.getRoot(), "missing.vac"));
        assertTrue(status(main).contains(main.getString(R.string.message_nothing_to_do)));
        assertEquals(0, MainActivity.data.x_trace.anzdata);
        // A file with a section but no pump name also has nothing to calculate.
        main = start(write(tmp, "SECTION a 1 100 1e-8"));
        assertTrue(status(main).contains(main.getString(R.string.message_nothing_to_do)));
    }

    @Test
    public void menuOpensPlotToolPumpEditorAndSettings() throws IOException {
        MainActivity main = start(write(tmp, "PUMP ion 10", "SECTION a 1 100 1e-8 ion"));
        // items and opened are parallel arrays: the menu item at index i must start the activity
        // at the same index.
        int[] items = {R.id.vdl_options_plottool, R.id.pumping, R.id.vdl_options_preferences};
        Class<?>[] opened = {PlottoolActivity.class, PumpEditorActivity.class, PreferencesActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // intent from its own click.
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.vdl_options_finish);
        assertTrue(main.isFinishing());
    }
}
