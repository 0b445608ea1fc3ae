package de.renbelio.calcvac;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (README): runs MainActivity opened with the .vac file named by -Dvac and
 * prints what its main screen shows. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        File file = new File(System.getProperty("vac", "calcvac.vac")).getAbsoluteFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        System.out.println(((TextView) main.findViewById(R.id.status)).getText());
    }
}
