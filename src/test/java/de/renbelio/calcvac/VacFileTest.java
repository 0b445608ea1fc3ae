/*
 * Checks VacFile directly on the .vac text format. set_pump replaces a pump's existing line in
 * place or appends a new one, and delete_pump removes one. All other lines, comments and
 * unreadable PUMP lines included, are written back unchanged. Reading skips lines that do not
 * parse, and a missing file gives no sections. mols_of_interest is static, so reading a file sets
 * it for the whole program.
 */
package de.renbelio.calcvac;

import static de.renbelio.calcvac.MainActivityTest.write;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VacFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setAndDeletePumpKeepTheOtherLines() throws IOException {
        File file = write(tmp, "# line", "PUMP ion 10 2:5", "SECTION a 1 100 1e-8 ion # comment",
                "PUMP bad x", "PUMP getter 50");
        VacFile vf = new VacFile(file.getPath());
        Spectrum ion = new Spectrum();
        ion.name = "ion";
        ion.s_default = 20;
        ion.add_spec(28, 7);
        // "ion" exists, so its line is replaced where it stands. The old 2:5 entry disappears
        // because the new spectrum only holds 28:7.
        vf.set_pump(ion);
        Spectrum neg = new Spectrum();
        neg.name = "neg";
        neg.s_default = 1;
        // "neg" has no line yet, so it is appended at the end of the file.
        vf.set_pump(neg);
        vf.delete_pump("getter");
        assertEquals(Arrays.asList("# line", "PUMP ion 20.0 28:7.0", "SECTION a 1 100 1e-8 ion # comment",
                "PUMP bad x", "PUMP neg 1.0"), Files.readAllLines(file.toPath()));

        VacFile back = new VacFile(file.getPath());
        // "PUMP bad x" is kept in the file but not read as a pump.
        assertEquals(2, back.pumps.size());
        assertEquals(0, back.find_pump("ion"));
        assertEquals(-1, back.find_pump("getter"));
        assertEquals(7, back.pumps.get(0).speed(28), 0);
        // Mass 2 has no entry of its own, so it gets the default speed of 20.
        assertEquals(20, back.pumps.get(0).speed(2), 0);
    }

    @Test
    public void unreadableLinesAreSkipped() throws IOException {
        // Malformed lines are skipped: a MOLS with "x", a section with a non-numeric length, a
        // section with too few fields, a MARKER without a name, a LINK with two numbers and a PUMP
        // with "28:x".
        VacFile vf = new VacFile(write(tmp, "MOLS 2 x", "MOLS 28", "SECTION a 1 100 1e-8",
                "SECTION b one 100 1e-8", "SECTION c 2", "MARKER", "MARKER m", "LINK 1 2",
                "SECTION d 2 100 1e-8 ion", "LINK 0 3 5", "PUMP p 1 28:x").getPath());
        // "MOLS 2 x" is dropped as a whole, not only its bad entry.
        assertEquals(Arrays.asList(28), VacFile.mols_of_interest);
        assertEquals(2, vf.sections.size());
        assertEquals("d", vf.sections.get(1).name);
        // Skipped sections add no length, so d starts at 1, right after a, which has length 1.
        assertEquals(1, vf.sections.get(1).pos, 0);
        assertEquals("ion", vf.sections.get(1).pump);
        assertEquals(1, vf.markers.size());
        // The marker sits at the end of the sections read before it, which is a at 1.
        assertEquals(1, vf.markers.get(0).pos, 0);
        assertEquals(1, vf.links.size());
        assertEquals(0, vf.pumps.size());
        // A file that does not exist gives an empty reader without throwing.
        assertEquals(0, new VacFile(new File(tmp.getRoot(), "none.vac").getPath()).sections.size());
    }
}
