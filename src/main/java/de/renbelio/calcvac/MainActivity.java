/*
 * Start activity whose static fields hold state that other screens read: the chosen file path, the
 * grid settings and the last calculated data. onCreate applies the saved settings and picks the
 * file once. onStart runs again each time the activity returns to the front, so it rereads the
 * file and recalculates, and changes that other screens wrote to the file show up on return.
 */
package de.renbelio.calcvac;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * The start: reads the chosen .vac file on every start, calculates its pressure profiles into
 * data and shows a status; the menu opens the plot tool, the pump editor and the settings.
 */
public class MainActivity extends Activity {
    /**
     * Replaced on each onStart; it starts empty, so there are no traces before the first
     * calculation.
     */
    static DataContent data = new DataContent();
    static String mChosenFile;
    /**
     * nplot is the upper bound on grid points and resolution the smallest spacing in metres;
     * calculate takes whichever gives fewer points, but never fewer than two.
     */
    static int nplot = 3072;
    static double resolution = 0.001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Runs before the first onStart, so what it applies is in place for the first calculation.
        PreferencesActivity.applySettings(PreferenceManager.getDefaultSharedPreferences(this));
        Uri uri = getIntent().getData();
        // A file opened through an intent uses its data URI's path; otherwise the default is
        // calcvac.vac in the app's external files directory.
        mChosenFile = uri != null ? uri.getPath() : new File(getExternalFilesDir(null), "calcvac.vac").getPath();
    }

    @Override
    public void onStart() {
        super.onStart();
        VacFile vacfile = new VacFile(mChosenFile);
        data = DataContent.calculate(vacfile, nplot, resolution);
        String status = mChosenFile + "\n";
        // calculate leaves x_trace empty when it makes no traces: for an empty or unreadable file,
        // a line of zero length, or gases that are pumped nowhere.
        if (data.x_trace.anzdata == 0) status += getString(R.string.message_nothing_to_do);
        else {
            status += String.format(Locale.US, "%d sections, %d pumps, %d points\n",
                    vacfile.sections.size(), vacfile.pumps.size(), data.x_trace.anzdata);
            // %.3g gives three significant digits, e.g. 5e-9 as 5.00e-09, and Locale.US keeps the
            // point as the decimal separator.
            for (DataTrace t : data.p_traces)
                status += String.format(Locale.US, "%s: %.3g .. %.3g mbar\n", t.name, t.ymin, t.ymax);
        }
        ((TextView) findViewById(R.id.status)).setText(status);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.vdl_options_plottool:
            startActivity(new Intent(this, PlottoolActivity.class));
            return true;
        case R.id.pumping:
            startActivity(new Intent(this, PumpEditorActivity.class));
            return true;
        case R.id.vdl_options_preferences:
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        case R.id.vdl_options_finish:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
