/*
 * Looks up manual entries in the app's assets and returns them as HTML text. getonlinehelp scans
 * the .sec files under "manual" whose name starts with the query's first character. From each
 * heading line that contains the query it collects lines until a ##### line, escaping HTML
 * characters and wrapping examples in pre blocks. getreleasenotes escapes the whole release notes
 * file the same way. Both methods turn newlines into br tags.
 */
package de.renbelio.calcvac;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class Help {
    private static final String TAG = Help.class.getSimpleName();

    /**
     * inputtext must hold at least one character, because charAt(0) is read from it.
     */
    public static String getonlinehelp(AssetManager assets, String inputtext) {
        // The search compares case-sensitively, so uppercasing means only uppercase text in file
        // names and entries can match.
        inputtext=inputtext.toUpperCase(Locale.US);
        String[] files;
        try
        {
            files = assets.list("manual");
        }
        catch (IOException e)
        {
            return "ERROR:" + e.toString();
        }
        String result = "sorry, nothing found.";
        // A file with a matching entry replaces result, so the last such file decides the output.
        for (String file : files) {
            // Only the first character of the file name is compared; for example, the query SIN
            // scans every .sec file beginning with S.
            if (file.charAt(0) == inputtext.charAt(0) && file.endsWith(".sec")) {
                try {
                    InputStream is = assets.open("manual/" + file);
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String text = "";
                    boolean found = false;
                    boolean exampleopen = false;
                    String line;
                    while ((line = in.readLine()) != null) {
                        // The unescaped line is kept so that a query containing characters such as
                        // < still matches its heading.
                        String raw = line;
                        // tausche Sonderzeichen aus.
                        line = line.replace("&", "&amp;").replace("\"", "&quot;").replace("\\$", "$");
                        line = line.replace("<", "&lt;");
                        line = line.replace(">", "&gt;");
                        // Beginnt's wo mit "Command" und hat's gesuchte Agument?
                        if ((line.startsWith("Command:")   && raw.contains(inputtext)) ||
                            (line.startsWith("Function:")  && raw.contains(inputtext)) ||
                            (line.startsWith("Operator:")  && raw.contains(inputtext)) ||
                            (line.startsWith("Variable:")  && raw.contains(inputtext))) {
                                // Capture starts at the heading line itself, which the last branch
                                // appends; several matching entries in one file are all appended.
                                found = true;
                        }
                        // The pre block stays open until the entry's ##### line or the end of the
                        // file.
                        if (found && (line.startsWith("EXAMPLE:") || line.startsWith("EXAMPLES:"))) {
                            text += line + "\n";
                            text += "<pre>";
                            exampleopen=true;
                        } else if (found && line.startsWith("#####")) {
                            // Ende des Eintrags, weiter nach dem naechsten Treffer suchen
                            if (exampleopen) text += "</pre>\n";
                            text += "<hr>\n";
                            found = false;
                            exampleopen = false;
                        } else if (found) {
                            text += line + "\n";
                        }
                    }
                    in.close();
                    // Closes an example that runs to the end of the file.
                    if (exampleopen) text += "</pre>\n";
                    is.close();
                    // A file that yields no text leaves the earlier result in place.
                    if (!text.isEmpty()) result = text;
                } catch (Exception e){
                    Log.e(TAG, e.toString());
                }
            }
        }

        // This runs after the pre tags are added, so lines inside examples also end with br.
        result=result.replace("\n", "<br>");
        // A literal \hline marker in the text becomes a horizontal rule.
        result=result.replace("\\hline","<hr>");
        return result;
    }

    /**
     * If reading fails, the exception is logged and the default message is returned, after the
     * same br and rule replacements.
     */
    public static String getreleasenotes(AssetManager assets) {
        String result = "sorry, nothing found.";
        try {
            InputStream is = assets.open("manual/RELEASE_NOTES");
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String text = "";
            String line;
            while ((line = in.readLine()) != null) {
                // tausche Sonderzeichen aus.
                line = line.replace("&", "&amp;").replace("\"", "&quot;").replace("\\$", "$");
                line = line.replace("<", "&lt;");
                line = line.replace(">", "&gt;");
                text += line + "\n";
            }
            in.close();
            is.close();
            result = text;
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }

        result=result.replace("\n", "<br>");
        result=result.replace("\\hline","<hr>");
        return result;
    }
}
