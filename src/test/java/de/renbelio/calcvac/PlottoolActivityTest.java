/*
 * Opens the plot tool the way a user does: it starts MainActivity on a .vac file, clicks the plot
 * tool menu item and builds PlottoolActivity from the intent that click started. PlotView's
 * private range fields are read by reflection. The tests cover the ranges worked out from the
 * calculated data, which traces draw under each axis switch, fling and double-tap gestures, and
 * calibration and preference changes applied when the activity comes back to the foreground. They
 * also cover saving a PNG and the help and about dialogs. draw() records one colour per drawLines
 * call by overriding that method on a Canvas.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlottoolActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<PlottoolActivity> controller;
    private PlottoolActivity plottool;
    private PlotView plot;

    @Before
    public void openPlotToolFromTheStart() throws IOException {
        // One mass gives one pressure trace, and two valid sections give two lattice entries.
        // Sections of 4 and 6.5 end at 10.5, and the expected xmax is 11.
        MainActivity main = start(write(tmp, "MOLS 28", "PUMP ion 10", "SECTION a 4 100 1e-8 ion",
                "MARKER m", "SECTION b 6.5 100 1e-6", "LINK 1 9 5"));
        shadowOf(main).clickMenuItem(R.id.vdl_options_plottool);
        controller = Robolectric.buildActivity(PlottoolActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        plottool = controller.get();
        plot = (PlotView) plottool.findViewById(R.id.mainplot);
    }

    private double field(String name) {
        // Reads a private field of the plot view through reflection, unboxed as a Double. A
        // renamed field makes this fail at run time.
        return ReflectionHelpers.<Double>getField(plot, name);
    }

    /** Draws the plot and returns the colours of its trace lines. */
    private List<Integer> draw() {
        List<Integer> colors = new ArrayList<>();
        // The bitmap has the view's laid-out size. The override does not call super, so trace
        // lines are only recorded, not drawn, while every other drawing call runs as usual.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLines(float[] pts, int offset, int count, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    private static void touch(PlotView view, int action, long time, float x) {
        // The down time is 0 and y is always 100, so only the x position and the event time vary
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    @Test
    public void showsTheDataWithTheRangesThatPlotViewWorksOut() {
        DataContent data = MainActivity.data;
        assertEquals(1, data.p_traces.size());
        assertEquals(2, data.lattice.size());
        assertEquals(0, field("xmin"), 0);
        assertEquals(11, field("xmax"), 0);
        // y1 is rounded out to whole decades. For example, pmin 2e-9 gives floor(-8.7) = -9, so
        // y1min = 1e-9, and pmax 3e-8 gives -8 + 1, so y1max = 1e-7.
        double decade = Math.floor(Math.log10(data.pmin));
        assertEquals(Math.pow(10, decade), field("y1min"), 0);
        assertEquals(Math.pow(10, Math.floor(Math.log10(data.pmax)) + 1), field("y1max"), 0);
        // y2 is rounded out to hundredths. For example, qmin 0.123 gives 0.12 and qmax 0.123 gives
        // (12 + 1) / 100 = 0.13.
        assertEquals(Math.floor(100 * data.qmin) / 100, field("y2min"), 0);
        assertEquals((Math.floor(100 * data.qmax) + 1) / 100, field("y2max"), 0);
        // These are the defaults: lattice and links are drawn, labels are not.
        assertTrue(plot.dolattice && plot.dolinks && !plot.dolabels);
    }

    @Test
    public void eachAxisDrawsItsTracesOnlyWhenEnabledAndLabelsDrawWithoutTraces() {
        int color = MainActivity.data.p_traces.get(0).color;
        // The one trace draws once for each enabled axis, both times in its own colour.
        assertEquals(Arrays.asList(color, color), draw());
        plot.setY1Enable(false);
        assertEquals(Arrays.asList(color), draw());
        plot.setY2Enable(false);
        assertEquals(Arrays.asList(), draw());

        // Labels are drawn with one or both trace lists empty. The only check is that draw() does
        // not throw.
        plot.setLabelEnable(true);
        plot.setTraces_y2(new ArrayList<DataTrace>());
        draw();
        plot.setTraces_y1(new ArrayList<DataTrace>());
        draw();
    }

    @Test
    public void flingMovesByItsOwnDistanceAndDoubleTapWithoutDataResets() {
        draw();
        // The window is narrowed to 8..10, a width of 2, before the gesture.
        plot.setXRange(8, 10);
        // Down at x = 100, moves to 120, 140 and 160 at 10, 20 and 30 ms, then up: a drag of 60 px
        // at 2 px per ms to the right.
        touch(plot, MotionEvent.ACTION_DOWN, 0, 100);
        for (int t = 10; t <= 30; t += 10) touch(plot, MotionEvent.ACTION_MOVE, t, 100 + 2 * t);
        touch(plot, MotionEvent.ACTION_UP, 30, 160);
        double xmin = field("xmin");
        // The drag alone already moved the window to lower x, that is, the content follows the
        // finger to the right.
        assertTrue(xmin < 8);
        // Idling the main looper runs the fling steps that were posted after release.
        shadowOf(Looper.getMainLooper()).idle();
        // About 100 px of a view some hundred px wide, on a window 2 wide.
        assertTrue(field("xmin") < xmin);
        assertTrue(field("xmin") > xmin - 2);
        // The fling shifts the window without changing its width of 2.
        assertEquals(2, field("xmax") - field("xmin"), 1e-5);

        // The new view has no data and is not laid out.
        PlotView empty = new PlotView(plottool);
        // xmin is set away from 0 so that the reset can be seen.
        ReflectionHelpers.setField(empty, "xmin", 5.0);
        touch(empty, MotionEvent.ACTION_DOWN, 0, 100);
        touch(empty, MotionEvent.ACTION_UP, 50, 100);
        // A second press 150 ms after the first, at the same point, counts as a double tap and
        // resets xmin to 0.
        touch(empty, MotionEvent.ACTION_DOWN, 150, 100);
        assertEquals(0, ReflectionHelpers.<Double>getField(empty, "xmin"), 0);
    }

    @Test
    public void calibrationAndSettingsApplyOnReturn() {
        shadowOf(plottool).clickMenuItem(R.id.vdl_options_calibration);
        // The intent is kept so that the calibration can be opened again at the end.
        Intent intent = shadowOf(plottool).getNextStartedActivity();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        ((CheckBox) calibration.findViewById(R.id.fixscale1)).setChecked(true);
        ((EditText) calibration.findViewById(R.id.minscale1)).setText("1e-12");
        ((EditText) calibration.findViewById(R.id.maxscale1)).setText("1e-6");
        ((EditText) calibration.findViewById(R.id.stepscale1)).setText("2");
        ((EditText) calibration.findViewById(R.id.minscale2)).setText("none");
        // The y1 scale is fixed at 1e-12..1e-6 with step 2, while y2's minimum is the non-numeric
        // "none".
        calibration.findViewById(R.id.okbutton).performClick();
        assertTrue(calibration.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(plottool);
        // The non-numeric y2 minimum is not stored at all.
        assertFalse(prefs.contains("minscale2"));
        // commit() writes at once, so these values are in place before the activity is brought
        // back.
        prefs.edit().putBoolean("lattice", false).putBoolean("label", true).commit();

        // Drives the plot tool back through restart and resume, as on return from the calibration.
        // The checks below depend on settings being read at that point.
        controller.pause().stop().restart().start().resume();
        // The expected values are float literals: the stored scale comes back at float precision,
        // so the double 1e-12 would not match exactly.
        assertEquals(1e-12f, field("y1min"), 0);
        assertEquals(1e-6f, field("y1max"), 0);
        assertEquals(2, field("ystep"), 0);
        assertFalse(plot.dolattice);
        assertTrue(plot.dolabels);
        // Opened again, the calibration shows the stored values.
        calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        assertTrue(((CheckBox) calibration.findViewById(R.id.fixscale1)).isChecked());
        // The step shows as "2.0", so it is stored as a number and formatted back.
        assertEquals("2.0", ((EditText) calibration.findViewById(R.id.stepscale1)).getText().toString());
    }

    @Test
    public void saveWritesThePlotAsPng() throws IOException {
        shadowOf(plottool).clickMenuItem(R.id.menu_savebitmap);
        // The picture goes to the public Downloads folder, where exactly one file is expected.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Diagram-.*\\.png"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // These are the first four bytes of the PNG signature.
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
        // Both dialogs show a ScrollView whose first child is the TextView. Any other layout makes
        // the casts fail.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return ((TextView) ((ScrollView) dialog.getView()).getChildAt(0)).getText().toString();
    }
}
