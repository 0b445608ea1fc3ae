package de.renbelio.calcvac;

import static de.renbelio.calcvac.MainActivityTest.start;
import static de.renbelio.calcvac.MainActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlottoolActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<PlottoolActivity> controller;
    private PlottoolActivity plottool;
    private PlotView plot;

    @Before
    public void openPlotToolFromTheStart() throws IOException {
        MainActivity main = start(write(tmp, "MOLS 28", "PUMP ion 10", "SECTION a 4 100 1e-8 ion",
                "MARKER m", "SECTION b 6.5 100 1e-6", "LINK 1 9 5"));
        shadowOf(main).clickMenuItem(R.id.vdl_options_plottool);
        controller = Robolectric.buildActivity(PlottoolActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        plottool = controller.get();
        plot = (PlotView) plottool.findViewById(R.id.mainplot);
    }

    private double field(String name) {
        return ReflectionHelpers.<Double>getField(plot, name);
    }

    @Test
    public void showsTheDataWithTheRangesThatPlotViewWorksOut() {
        DataContent data = MainActivity.data;
        assertEquals(1, data.p_traces.size());
        assertEquals(2, data.lattice.size());
        assertEquals(0, field("xmin"), 0);
        assertEquals(11, field("xmax"), 0);
        double decade = Math.floor(Math.log10(data.pmin));
        assertEquals(Math.pow(10, decade), field("y1min"), 0);
        assertEquals(Math.pow(10, Math.floor(Math.log10(data.pmax)) + 1), field("y1max"), 0);
        assertEquals(Math.floor(100 * data.qmin) / 100, field("y2min"), 0);
        assertEquals((Math.floor(100 * data.qmax) + 1) / 100, field("y2max"), 0);
        assertTrue(plot.dolattice && plot.dolinks && !plot.dolabels);
    }

    @Test
    public void calibrationAndSettingsApplyOnReturn() {
        shadowOf(plottool).clickMenuItem(R.id.vdl_options_calibration);
        Intent intent = shadowOf(plottool).getNextStartedActivity();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        ((CheckBox) calibration.findViewById(R.id.fixscale1)).setChecked(true);
        ((EditText) calibration.findViewById(R.id.minscale1)).setText("1e-12");
        ((EditText) calibration.findViewById(R.id.maxscale1)).setText("1e-6");
        ((EditText) calibration.findViewById(R.id.stepscale1)).setText("2");
        ((EditText) calibration.findViewById(R.id.minscale2)).setText("none");
        calibration.findViewById(R.id.okbutton).performClick();
        assertTrue(calibration.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(plottool);
        assertFalse(prefs.contains("minscale2"));
        prefs.edit().putBoolean("lattice", false).putBoolean("label", true).commit();

        controller.pause().stop().restart().start().resume();
        assertEquals(1e-12f, field("y1min"), 0);
        assertEquals(1e-6f, field("y1max"), 0);
        assertEquals(2, field("ystep"), 0);
        assertFalse(plot.dolattice);
        assertTrue(plot.dolabels);
        // Opened again, the calibration shows the stored values.
        calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        assertTrue(((CheckBox) calibration.findViewById(R.id.fixscale1)).isChecked());
        assertEquals("2.0", ((EditText) calibration.findViewById(R.id.stepscale1)).getText().toString());
    }

    @Test
    public void saveWritesThePlotAsPng() throws IOException {
        shadowOf(plottool).clickMenuItem(R.id.menu_savebitmap);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Diagram-.*\\.png"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(String.format("File %s saved.", saved[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        shadowOf(plottool).clickMenuItem(R.id.vdl_options_help);
        assertTrue(dialogText().contains("double tap"));
        shadowOf(plottool).clickMenuItem(R.id.vdl_options_about);
        assertTrue(dialogText().contains("pressure and flow profiles"));
        shadowOf(plottool).clickMenuItem(R.id.vdl_options_finish);
        assertTrue(plottool.isFinishing());
    }

    private static String dialogText() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return ((TextView) ((ScrollView) dialog.getView()).getChildAt(0)).getText().toString();
    }
}
