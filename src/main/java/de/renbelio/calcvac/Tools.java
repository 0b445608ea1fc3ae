package de.renbelio.calcvac;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

class Tools {
    /** A dialog with the title and the text, rendered as HTML, in a scroll view. */
    static Dialog scrollableDialog(Context context, String title, String text) {
        TextView tv = new TextView(context);
        tv.setText(Html.fromHtml(text));
        tv.setPadding(24, 24, 24, 24);
        ScrollView sv = new ScrollView(context);
        sv.addView(tv);
        return new AlertDialog.Builder(context).setTitle(title).setView(sv)
                .setPositiveButton(R.string.word_ok, null).create();
    }
}
