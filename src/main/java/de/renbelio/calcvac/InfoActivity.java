package de.renbelio.calcvac;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

/** The app's name and version with the release notes. */
public class InfoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        ((TextView) findViewById(R.id.ueberschrift)).setText(getString(R.string.app_name) + " " + version);
        ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(Help.getreleasenotes(getAssets())));
    }
}
