/*
 * Shows and edits the fixed-scale settings of the plot tool's two y axes. onCreate fills two check
 * boxes and six number fields from the default shared preferences, and the OK button writes them
 * back and closes the screen. Each view id is paired with its preference key by array index, so
 * CHECKS with CHECKKEYS and FIELDS with FIELDKEYS must keep the same length and order.
 */
package de.renbelio.calcvac;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Fixed scales for the Y1 and Y2 axes of the plot tool, stored under the keys that
 * PlottoolActivity.updatePlot reads.
 */
public class CalibrationActivity extends Activity {
    private static final int[] CHECKS = {R.id.fixscale1, R.id.fixscale2};
    private static final String[] CHECKKEYS = {"fixscale1", "fixscale2"};
    private static final int[] FIELDS = {R.id.minscale1, R.id.maxscale1, R.id.stepscale1,
            R.id.minscale2, R.id.maxscale2, R.id.stepscale2};
    private static final String[] FIELDKEYS = {"minscale1", "maxscale1", "stepscale1",
            "minscale2", "maxscale2", "stepscale2"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration);
        setTitle(R.string.plot_clibration_settings);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < CHECKS.length; i++)
            ((CheckBox) findViewById(CHECKS[i])).setChecked(prefs.getBoolean(CHECKKEYS[i], false));
        // A key that was never saved shows as "0.0", since getFloat falls back to 0 and "" + float
        // formats it that way.
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) findViewById(FIELDS[i])).setText("" + prefs.getFloat(FIELDKEYS[i], 0));
        findViewById(R.id.okbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                for (int i = 0; i < CHECKS.length; i++)
                    editor.putBoolean(CHECKKEYS[i], ((CheckBox) findViewById(CHECKS[i])).isChecked());
                for (int i = 0; i < FIELDS.length; i++) {
                    try {
                        // Float.parseFloat also takes forms such as "1e-9", so such text is stored
                        // as typed; an empty field is left out while the check boxes are still
                        // written.
                        editor.putFloat(FIELDKEYS[i], Float.parseFloat(((EditText) findViewById(FIELDS[i])).getText().toString()));
                    } catch (NumberFormatException e) {
                        // no number: the stored value stays
                    }
                }
                // apply makes the new values readable from the preferences at once and writes them
                // to disk in the background.
                editor.apply();
                finish();
            }
        });
    }
}
