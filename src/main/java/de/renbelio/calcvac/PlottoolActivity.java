/*
 * Shows the shared data set MainActivity.data in a PlotView with a non-time x axis, and lets the
 * menu open help and about dialogs, the preferences and calibration screens, or save the plot as a
 * PNG. onCreate wires the view and does a first automatic scaling. onStart then rereads the
 * display switches and axis scales from the default shared preferences and redraws through
 * updatePlot, so changes made in the preferences screen apply when the user comes back. The plot
 * field is set in onCreate and used by every later step.
 */
package de.renbelio.calcvac;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlottoolActivity extends Activity{
    /**
     * Set once in onCreate; onStart, updatePlot and savebitmap all rely on it being present
     * already.
     */
    private PlotView plot;
    private static final String TAG = "CALCVAC Plottool";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.plottool);

	// Get the plotview by its id.
	plot = findViewById(R.id.mainplot);
	plot.setTimeX(false);
	// Get textsize.
	TextView tv = findViewById(R.id.dummyTextView);
	plot.setTextsize(tv.getTextSize());

	// This first pass makes every axis automatic; onStart runs right after and may replace the y
	// scales with fixed ones from the preferences.
	plot.setData(MainActivity.data);
	plot.setAutoRangeX();
	plot.setAutoGridX();
	plot.setAutoRangeY1();
	plot.setAutoGridY1();
	plot.setAutoRangeY2();
	plot.setAutoGridY2();
	ActionBar actionBar = getActionBar();
	if (actionBar != null) {
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle(getResources().getString(R.string.word_plottooltitle));
	}

    }
    @Override
    public void onStart() {
	super.onStart();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	// Read on every start, not only in onCreate, so switches changed in PreferencesActivity take
	// effect when this screen is visible again. Defaults: histograms, events and labels off; grid,
	// links and lattice on.
	plot.setHistEnable(prefs.getBoolean("histograms", false));
	plot.setGridEnable(prefs.getBoolean("grid", true));
	plot.setEventEnable(prefs.getBoolean("event", false));
	plot.setLabelEnable(prefs.getBoolean("label", false));
	plot.setLinksEnable(prefs.getBoolean("links", true));
	plot.setLatticeEnable(prefs.getBoolean("lattice", true));
	updatePlot(MainActivity.data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.plottoolmenu, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.vdl_options_about:
	    // The ids 0 and 1 must match the cases in onCreateDialog, which showDialog calls to build
	    // each dialog on first use.
	    showDialog(0);
	    return true;
	case R.id.vdl_options_help:
	    showDialog(1);
	    return true;
	case R.id.vdl_options_finish:
	    finish();
	    return true;
	case R.id.vdl_options_preferences:
	    startActivity(new Intent(this, PreferencesActivity.class));
	    return true;
	case R.id.vdl_options_calibration:
	    startActivity(new Intent(this, CalibrationActivity.class));
	    return true;
	case R.id.menu_savebitmap:
	    savebitmap();
	    return true;
	// The up arrow, enabled in onCreate, closes this screen just like the finish item.
	case android.R.id.home:
	    finish();
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }
    @Override
    protected Dialog onCreateDialog(int id) {
	if (id == 1) {
	    return Tools.scrollableDialog(this, "", getResources().getString(R.string.plottoolhelpdialog));
	} else if (id == 0) {
	    return Tools.scrollableDialog(this, "", (getResources().getString(R.string.description) + getResources().getString(R.string.impressum)));
	} else {
	    // Any other id yields no dialog.
	    return null;
	}
    }

    /**
     * Each y axis is chosen on its own: with its fix flag set, the stored min, max and step are
     * used; otherwise range and grid are automatic. The x axis is always automatic. The stored
     * floats default to 0, so a set flag with no stored values passes 0 and 0 as the range. Ranges
     * are set before grids, and postInvalidate queues the redraw.
     */
    private void updatePlot(DataContent datacontent)
    {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	// Get scales.
	boolean fixscale1 = prefs.getBoolean("fixscale1", false);
	float minscale1 = prefs.getFloat("minscale1", 0);
	float maxscale1 = prefs.getFloat("maxscale1", 0);
	float gridscale1 = prefs.getFloat("stepscale1", 0);
	boolean fixscale2 = prefs.getBoolean("fixscale2", false);
	float minscale2 = prefs.getFloat("minscale2", 0);
	float maxscale2 = prefs.getFloat("maxscale2", 0);
	float gridscale2 = prefs.getFloat("stepscale2", 0);
	plot.setData(datacontent);
	plot.setAutoRangeX();
	if (fixscale1) plot.setY1Range(minscale1,maxscale1);
	else plot.setAutoRangeY1();
	if (fixscale2) plot.setY2Range(minscale2,maxscale2);
	else plot.setAutoRangeY2();
	plot.setAutoGridX();
	if (fixscale1) plot.setYGrid(gridscale1);
	else plot.setAutoGridY1();
	if (fixscale2) plot.setY2Grid(gridscale2);
	else plot.setAutoGridY2();
	plot.postInvalidate();	
    }
    /**
     * Saves the plot as a PNG file in the public downloads directory.
     */
    public void savebitmap () {
	Date currentDate = new Date();
	// Locale.US keeps the digits ASCII whatever the device locale. The name has one-second
	// resolution, so two saves in the same second share a name, and the second replaces the first
	// because the stream opens with append false.
	String dateText = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(currentDate);
	String filename = "Diagram-"+dateText+ ".png"; 
	FileOutputStream fos = null;
	File file;
	try {
	    // The mkdirs result is ignored; if the folder cannot be made, opening the stream throws
	    // and the catch below reports it.
	    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    root.mkdirs();
	    file = new File(root, filename);

	    fos = new FileOutputStream(file, false);
	    Bitmap bitmap= View2Bitmap(this.plot);
	    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
	    fos.flush();
	    Toast.makeText(getApplicationContext(), String.format("File %s saved.", file.getAbsolutePath()),  Toast.LENGTH_LONG).show();
	} catch (Throwable e) {
	    Log.e(TAG,"open/save. ",e);
	    Toast.makeText(getApplicationContext(), "Saving failed: " + e, Toast.LENGTH_LONG).show();
	} finally {
	    // The stream is closed on both paths; it stays null when opening failed, hence the check.
	    try {
		if (fos != null) fos.close();
	    } catch (IOException ioe) {
		Log.e(TAG,"fos.close ",ioe);
	    }
	}
    }
    /**
     * Turns on the view's drawing cache, takes the cache bitmap, draws the view onto it again
     * through a Canvas and returns that same cache bitmap rather than a separate copy.
     */
    public static Bitmap View2Bitmap(View view){
	Log.d(TAG, "width=" + view.getLayoutParams().width);
	view.setDrawingCacheEnabled(true);
	Bitmap b = view.getDrawingCache();
	Canvas c = new Canvas(b);  
	view.draw(c);
	return b;
    }
}
