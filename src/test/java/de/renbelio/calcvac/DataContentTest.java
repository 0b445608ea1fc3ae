/*
 * Checks DataContent.calculate against cases with known answers. Each case is written to a
 * temporary .vac file through MainActivityTest.write and read back by VacFile, so the parser runs
 * too. Robolectric supplies the Android classes the code touches, such as Log and Color.
 */
package de.renbelio.calcvac;

import static de.renbelio.calcvac.MainActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The calculation against cases worked out by hand. */
@RunWith(RobolectricTestRunner.class)
public class DataContentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes a new file, and building its VacFile resets the static masses of interest.
     */
    private DataContent calculate(int nplot, double resolution, String... lines) throws IOException {
        return DataContent.calculate(new VacFile(write(tmp, lines).getPath()), nplot, resolution);
    }

    @Test
    public void uniformlyPumpedLineHasPressureQOverSAndNoFlow() throws IOException {
        DataContent d = calculate(3072, 0.001, "PUMP ion 4", "SECTION a 3 100 2e-8 ion", "SECTION b 2 10 2e-8 ion");
        // 5 m at 0.001 m would allow 5001 points, so nplot caps the grid at 3072.
        assertEquals(3072, d.x_trace.anzdata);
        assertEquals(5.0, d.x_trace.ymax, 1e-12);
        // Speed 4 and outgassing 2e-8 per metre everywhere give p = 2e-8 / 4 = 5e-9 at every
        // point, so there is no gradient and no flow.
        assertEquals(5e-9, d.p_traces.get(0).ymin, 1e-17);
        assertEquals(5e-9, d.p_traces.get(0).ymax, 1e-17);
        assertEquals(0, d.q_traces.get(0).ymin, 1e-9);
        assertEquals(0, d.q_traces.get(0).ymax, 1e-9);
        Twiss b = d.lattice.get(1);
        assertEquals("b", b.name);
        assertEquals(3.0, b.pos, 0);
        // The lattice divides by length and multiplies speed by it: 10 / 2 = 5 and 4 * 2 = 8.
        assertEquals(5.0, b.conductance, 1e-12);
        assertEquals(8.0, b.pspeed, 1e-12);

        // Values beyond the search's start values count as well.
        d = calculate(32, 0.001, "PUMP ion 1", "SECTION a 1 100 2e4 ion");
        // p = 2e4 / 1 = 2e4 mbar everywhere, and pmin must pick that value up.
        assertEquals(2e4, d.p_traces.get(0).ymin, 1e-6);
        assertEquals(2e4, d.pmin, 1e-6);
    }

    @Test
    public void outgassedGasLeavesThroughThePumpsSoTheFlowsBalance() throws IOException {
        // 1 m unpumped (closed end at 0) outgasses 1e-7 mbar l/s into 1 m pumped at 10 l/s/m.
        DataContent d = calculate(101, 0.001, "PUMP ion 10", "SECTION leak 1 20 1e-7",
                "MARKER end", "SECTION pumped 1 20 0 ion");
        double[] p = d.p_traces.get(0).y;
        // Length 2 with 101 points gives h = 0.02, so x = 1 is node 50; all 1e-7 outgassed in the
        // first metre passes there, and nothing passes the closed far end.
        assertEquals(1e-7, d.lattice.get(0).flow, 1e-15);
        assertEquals(0, d.lattice.get(1).flow, 1e-20);
        // Flows are stored times 1e6, so 1e-7 mbar l/s becomes 0.1 nbar l/s.
        assertEquals(1e-7 * 1e6, d.q_traces.get(0).y[50], 1e-12);
        assertEquals(0, d.q_traces.get(0).y[0], 0);
        // Unpumped and uniformly outgassing: p(0) - p(1) = q L^2 / 2c.
        assertEquals(1e-7 / 40, p[0] - p[50], 1e-15);
        assertEquals("end", d.labels.get(0).name);
        assertEquals(50, d.labels.get(0).idx);
        double pumped = 0;
        // Trapezoid sum over the pumped metre: speed 10 per metre, 0.02 m per cell, half weights
        // at both ends, matching the half cells of the solver.
        for (int i = 50; i <= 100; i++) pumped += 10 * 0.02 * (i == 50 || i == 100 ? 0.5 : 1) * p[i];
        assertEquals(1e-7, pumped, 1e-15);
    }

    @Test
    public void linkTakesTheGasAcrossAWall() throws IOException {
        // The wall (nearly no conductance) closes the leak off; the link carries its gas out.
        DataContent d = calculate(301, 0.001, "PUMP ion 10", "SECTION leak 1 20 1e-7",
                "SECTION wall 1 1e-9 0", "SECTION pumped 1 20 0 ion", "LINK 0.5 2.5 2");
        double[] p = d.p_traces.get(0).y;
        Link link = d.p_traces.get(0).links.get(0);
        assertEquals(link, d.q_traces.get(0).links.get(0));
        // h = 0.01 puts 0.5 at node 50 and 2.5 at node 250; flow is C (p2 - p1) with C = 2, so all
        // 1e-7 leaving the leak shows as negative.
        assertEquals(-1e-7, link.flow, 1e-15);
        assertEquals(-1e-7, 2 * (p[250] - p[50]), 1e-15);
        assertEquals((p[50] + p[250]) / 2, link.pressure, 0);
        // With the wall nearly closed, no gas passes x = 1 (node 100) or node 200 at x = 2.
        assertEquals(0, d.lattice.get(0).flow, 1e-15);
        assertEquals(0, d.q_traces.get(0).y[200], 1e-9);
    }

    @Test
    public void eachGasGetsItsOwnTraceAndAnUnpumpedGasNone() throws IOException {
        // Mass 0 is left out by calculate; mass 2 at speed 5 gives 1e-8 / 5 = 2e-9, mass 28 at the
        // default 10 gives 1e-9, and mass 44 at speed 0 gets no trace.
        DataContent d = calculate(100, 0.001, "MOLS 2 28 44 0", "PUMP ion 10 2:5 44:0",
                "SECTION a 1 100 1e-8 ion");
        assertEquals(2, d.p_traces.size());
        assertEquals("H2", d.p_traces.get(0).name);
        assertEquals(2e-9, d.p_traces.get(0).ymax, 1e-17);
        assertEquals("N2/CO", d.q_traces.get(1).name);
        assertEquals(1e-9, d.p_traces.get(1).ymax, 1e-17);
        assertEquals(d.p_traces.get(1).color, d.q_traces.get(1).color);
        assertNotEquals(d.p_traces.get(0).color, d.p_traces.get(1).color);
        assertEquals(1e-9, d.pmin, 1e-17);
        assertEquals(2e-9, d.pmax, 1e-17);

        // With the only gas unpumped, calculate returns before filling x_trace.
        d = calculate(100, 0.001, "MOLS 44", "PUMP ion 10 44:0", "SECTION a 1 100 1e-8 ion");
        assertEquals(0, d.p_traces.size());
        assertEquals(0, d.x_trace.anzdata);
    }

    @Test
    public void gridIsNoFinerThanTheResolution() throws IOException {
        // 1 m at 0.1 m gives (int)(1 / 0.1) + 1 = 11 points; at 5 m, 0 + 1 is raised to the floor
        // of 2; at 0.001 m, nplot = 32 caps the grid.
        assertEquals(11, calculate(3072, 0.1, "PUMP ion 1", "SECTION a 1 1 1 ion").x_trace.anzdata);
        assertEquals(2, calculate(3072, 5, "PUMP ion 1", "SECTION a 1 1 1 ion").x_trace.anzdata);
        assertEquals(32, calculate(32, 0.001, "PUMP ion 1", "SECTION a 1 1 1 ion").x_trace.anzdata);
    }
}
