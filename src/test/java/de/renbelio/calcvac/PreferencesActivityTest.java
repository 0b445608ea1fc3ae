/*
 * Checks that edits to the EditTextPreferences of PreferencesActivity reach the static
 * MainActivity.nplot and resolution. Out-of-range or fractional entries are adjusted, and empty or
 * non-numeric entries are ignored. The summary shows the text as typed. The stored values come
 * back on the next MainActivity start. The about entries open the manual's web page or
 * InfoActivity with the release notes.
 */
package de.renbelio.calcvac;

import static de.renbelio.calcvac.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void changedSettingsReachTheCalculationByTheirRulesAndShowAsSummary() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        EditTextPreference numpoints = (EditTextPreference) prefs.findPreference("prefs_numpoints");
        EditTextPreference resolution = (EditTextPreference) prefs.findPreference("prefs_resolution");
        // With nothing stored yet, the summary shows the default point count of 3072.
        assertEquals("3072", numpoints.getSummary());
        numpoints.setText("10");
        // An entry of 10 comes out as 32 points.
        assertEquals(32, MainActivity.nplot);
        numpoints.setText("100.7");
        resolution.setText("-1");
        // "100.7" is cut to 100 points, and a resolution of -1 becomes 1e-3.
        assertEquals(100, MainActivity.nplot);
        assertEquals(1e-3, MainActivity.resolution, 0);
        // The summary keeps the text as typed, not the adjusted number.
        assertEquals("100.7", numpoints.getSummary());
        resolution.setText("0.5");

        // A stored setting holds after a restart.
        MainActivity.nplot = 0;
        // The file does not exist, yet the start still loads the settings.
        start(new File(tmp.getRoot(), "none.vac"));
        assertEquals(100, MainActivity.nplot);
        assertEquals(0.5, MainActivity.resolution, 0);

        // A cleared or non-numeric entry keeps the values before.
        numpoints.setText("");
        // Neither "" nor "fine" is a number, so both values stay as they were.
        resolution.setText("fine");
        assertEquals(100, MainActivity.nplot);
        assertEquals(0.5, MainActivity.resolution, 0);
    }

    @Test
    public void aboutEntriesOpenTheirPageAndTheVersionTheReleaseNotes() {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Calls the click handler directly with the entry. The manual entry's summary holds the
        // address that is opened.
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("about_manual"));
        Intent page = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(prefs.findPreference("about_manual").getSummary().toString()), page.getData());

        // The version entry shows 1.0, and the same number appears in the InfoActivity heading.
        assertEquals("1.0", prefs.findPreference("about_version").getSummary());
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("about_version"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
        assertEquals("Calcvac 1.0", ((TextView) info.findViewById(R.id.ueberschrift)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.description)).getText().toString().startsWith("Release notes"));
    }
}
