/*
 * Builds the about screen: a heading from the app name and PreferencesActivity.applicationVersion,
 * and the text that Help.getreleasenotes returns from the app's assets, rendered from HTML.
 */
package de.renbelio.calcvac;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/** The app's name and version with the release notes. */
public class InfoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        ((TextView) findViewById(R.id.ueberschrift)).setText(getString(R.string.app_name) + " " + PreferencesActivity.applicationVersion(this));
        ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(Help.getreleasenotes(getAssets())));
    }
}
