/*
 * Shows the pumps of the vacuum file chosen in MainActivity as a table and lets the user add, edit
 * and delete them through numbered managed dialogs. onStart rebuilds vacfile from
 * MainActivity.mChosenFile and redraws the table with updateTable. A click on a row stores the
 * pump name from its first cell in mSelectedElement and opens dialog 1 (edit); a long click opens
 * dialog 2 (edit or delete). onPrepareDialog fills dialog 1 with one input row per molecule, and
 * its OK button reads the rows back into a Spectrum, passes it to vacfile, reloads and redraws.
 * resetview keeps the row painted blue so that the cancel paths can paint it black again.
 */
package de.renbelio.calcvac;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class PumpEditorActivity extends Activity {

    private static final String TAG = PumpEditorActivity.class.getSimpleName();
    ScaleGestureDetector mscalegd;
    EditText pump_name, pump_default;
    TableLayout mtable;
    String mSelectedElement;    //name of selected pump
    /**
     * Row last painted blue by a click or long click; updateTable sets it back to null because the
     * old rows are discarded there.
     */
    View resetview = null;
    TableLayout pump_table, legende;
    ArrayList<Integer> mol_interest;
    /**
     * Maps a list position in dialog 7 to the matching index in Gas.moles, since empty names are
     * left out of the list.
     */
    static Integer[] tab;
    /**
     * Entries shown in dialog 7, parallel to tab; both arrays are filled when that dialog is
     * created.
     */
    static Item[] items; //non-static inner class
    /**
     * Replaced in every onStart.
     */
    public static VacFile vacfile;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spectrum layout must contain the legende and spectable views looked up below.
        this.setContentView(R.layout.spectrum);
        ActionBar action = this.getActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
            action.setTitle(R.string.pump_editor);
        }

        legende = findViewById(R.id.legende);
        mtable = findViewById(R.id.spectable);

        mtable.setFocusable(true);
        mtable.setFocusableInTouchMode(true);  //enable touch
        // The listener returns true, so it consumes every touch that reaches the table view
        // itself. Events go to the scale detector only while it is set and no gesture is in
        // progress.
        mtable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //forward event (detector may not be set):
                if (mscalegd != null && !mscalegd.isInProgress()) mscalegd.onTouchEvent(event);
                return true;
            }
        });
    }   //on create

    @Override
    public void onStart() {
        //called on start or when coming back from other activity
        super.onStart();
        // Re-reading on every start means the table shows whatever file MainActivity.mChosenFile
        // names when this activity returns to the front.
        vacfile = new VacFile(MainActivity.mChosenFile);
        updateTable();

    }   //on start

    //creates the Menu in top right:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pumpeditmenu, menu);
        return true;    //true = show menu
    }

    //what to do when clicking on one of the menu items:
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addpump:
                // The "new_" prefix marks a pump that has not been saved yet, and onPrepareDialog
                // picks its title and button text by that prefix. For example, with 3 pumps the
                // name is "new_3", which appears as the editable default name.
                mSelectedElement = "new_" + vacfile.pumps.size();
                // Managed dialogs are built once per id in onCreateDialog, and onPrepareDialog
                // runs before every showing, so per-selection data has to be set there.
                showDialog(1);
                break;
            case R.id.addpredefined:
                // No branch in onCreateDialog handles id 8, so the final else builds it: the
                // description and impressum dialog.
                showDialog(8);
                break;
            case R.id.selectmol:
                startActivity(new Intent(getApplicationContext(), MolChooserActivity.class));
                break;
            case R.id.pe_options_help:
                this.showDialog(9);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Also returned for ids that match no case.
        return true;    //item actions are complete here ->don't continue
    }   //on option items selected


    @Override
    //creates the dialogs:
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        // The views of dialog 1 are kept in fields because onPrepareDialog and the click handler
        // of dialog 7 use them later. Dialog 7 is opened only from a button inside dialog 1, so
        // pump_table is already set by then.
        if (id == 1) {  //dialog add/edit pump:
            d = new Dialog(this);
            d.setTitle(R.string.create_pump);
            d.setCancelable(true);
            d.setCanceledOnTouchOutside(true);
            d.setContentView(R.layout.pumpdialog);
            pump_name = d.findViewById(R.id.pump_name);
            pump_default = d.findViewById(R.id.pump_default);
            pump_table = d.findViewById(R.id.pump_table);
            Button add_species = d.findViewById(R.id.Button_add_species);
            add_species.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(7);
                }
            });
        } else if (id == 2) {   //select between edit or delete
            // Delete is matched by its text, while edit and cancel are matched by the positions 0
            // and 2.
            final String[] mitem = {"edit", "delete", "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mSelectedElement);
            builder.setIcon(R.drawable.pumpe);
            //LongClick -> Dialog -> edit or delete:
            builder.setItems(mitem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    Log.d(TAG, "Item #" + item + "was clicked");
                    if (item == 0) {
                        showDialog(1);
                    } else if (mitem[item].equalsIgnoreCase("delete")) {
                        showDialog(6);  //popup Dialog "Are you sure?"
                    } else if (item == 2 && resetview != null) {
                        resetview.setBackgroundColor(Color.BLACK);
                    }
                }
            });
            // builder.show() creates the dialog and displays it at once, inside creation.
            d = builder.show();
            d.setCanceledOnTouchOutside(false);
        } else if (id == 6) {    //dialog delete pump:
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setTitle(getResources().getString(R.string.message_really_delete));
            // The message is built here and again in onPrepareDialog, because the reused dialog
            // must name the current selection each time.
            alert_box.setMessage(String.format(getResources().getString(R.string.message_delete_elem), mSelectedElement));
            alert_box.setPositiveButton(getResources().getString(R.string.word_proceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    vacfile.delete_pump(mSelectedElement);
                    // Reload must come before updateTable, because updateTable draws from
                    // vacfile.pumps.
                    vacfile.reload();
                    updateTable();
                    mtable.invalidate();
                }
            });

            alert_box.setNeutralButton(getResources().getString(R.string.word_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (resetview != null) resetview.setBackgroundColor(Color.BLACK);
                }
            });
            d = alert_box.create();
            d.setCanceledOnTouchOutside(false);
        } else if (id == 7) {   //Dialog select molecule -> add mol row
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_gas);
            builder.setIcon(R.drawable.gas);
            //Read available gas names:
            int j = 0;
            // Two passes: the first counts the non-empty names to size the arrays, and the second
            // fills them. For example, moles {"", "A", "", "B"} gives j = 2 and tab = {1, 3}.
            for (int i = 0; i < Gas.moles.length; i++)
                if (Gas.moles[i].isEmpty() == false) j++;
            tab = new Integer[j];
            items = new Item[j];

            j = 0;
            for (int i = 0; i < Gas.moles.length; i++)
                if (Gas.moles[i].isEmpty() == false) {
                    tab[j] = i;
                    items[j] = new Item(Gas.moles[i], R.drawable.atom);
                    j++;
                }

            // Each entry is shown through Item.toString, and getView adds the Item's icon to the
            // left of the text.
            ListAdapter adapter = new ArrayAdapter<Item>(
                    this,
                    android.R.layout.select_dialog_item,
                    android.R.id.text1,
                    items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    //Use super class to create the View
                    View v = super.getView(position, convertView, parent);
                    TextView tv = v.findViewById(android.R.id.text1);
                    //Put the image on the TextView
                    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                    //Add margin between image and text (support various screen densities)
                    tv.setCompoundDrawablePadding(pix(5));
                    return v;
                }
            };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // tab[item] turns the list position back into the Gas.moles index, which
                    // becomes the row's number label. Colour 2 (magenta) marks rows added by hand,
                    // and the empty value leaves the hint visible.
                    TableRow o_row = give_row(tab[item], "", 2);
                    pump_table.addView(o_row);
                }
            });
            d = builder.create();
        } else if (id == 9) {
            d = Tools.scrollableDialog(this,"Info",getResources().getString(R.string.pumpedithelpdialog));
        } else {
            d = Tools.scrollableDialog(this,"",
                    getResources().getString(R.string.description)
                            + getResources().getString(R.string.impressum));
        }
        return d;
    }   //dialog

    /**
     * Builds one editable row: a label "mol: " and a value field. The OK handler in
     * onPrepareDialog reads the number back by splitting the label at the first colon; for
     * example, mol 18 gives "18: ", which parses back to 18. Colour 0 (yellow) marks stored spec
     * entries, 1 (cyan) marks molecules of interest missing from the pump, and 2 (magenta) marks
     * rows added in dialog 7. Any other value keeps the default colour.
     */
    TableRow give_row(int mol, String value, int color) {
        TableRow o_row = new TableRow(this);

        TextView molnames = new TextView(this);
        molnames.setText("" + mol + ": ");
        molnames.setTextSize(pix(16));

        if (color == 0) molnames.setTextColor(Color.YELLOW);
        else if (color == 1) molnames.setTextColor(Color.CYAN);
        else if (color == 2) molnames.setTextColor(Color.MAGENTA);
        o_row.addView(molnames);
        EditText et_value = new EditText(this);
        et_value.setHint("[l/s/m] or factor");
        //parse to text:
        et_value.setText(value);
        o_row.addView(et_value);

        o_row.setEnabled(true);

        return o_row;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == 1) {  //addition/edition dialog
            //pump table filled
            Button ok, cancel; //OK & Cancel buttons

            // The title and the button text both depend only on the "new_" prefix of the
            // selection.
            if (mSelectedElement.startsWith("new_"))
                d.setTitle(R.string.create_pump);
            else
                d.setTitle(R.string.edit_pump);

            ok = d.findViewById(R.id.Button_OKapply);
            cancel = d.findViewById(R.id.Button_cancel);

            if (mSelectedElement.startsWith("new_"))
                ok.setText(R.string.word_add);
            else
                ok.setText(R.string.word_apply);

            pump_name.setText(mSelectedElement);
            // The dialog object is reused, so the rows from the previous pump must be removed
            // before refilling.
            pump_table.removeAllViews();

            // A negative index is handled as a new pump.
            int index = vacfile.find_pump(mSelectedElement);

            if (index < 0) {//new pump
                pump_default.setText("0.0");
                for (int i = 0; i < VacFile.mols_of_interest.size(); i++) {
                    int mol = VacFile.mols_of_interest.get(i);
                    // Entries of 0 or below in mols_of_interest get no row.
                    if (mol > 0) {
                        TableRow o_row = give_row(mol, "", 1);
                        pump_table.addView(o_row);
                    }
                }
            } else {    //edit pump
                pump_default.setText("" + vacfile.pumps.get(index).s_default);
                // The stored spec entries come first, in yellow. Then each molecule of interest
                // that is not among them gets an empty cyan row, found by a linear search of the
                // spec list.
                for (int j = 0; j < vacfile.pumps.get(index).spec.size(); j++) {
                    TableRow o_row = give_row(vacfile.pumps.get(index).spec.get(j).mol, "" + vacfile.pumps.get(index).spec.get(j).value, 0);
                    pump_table.addView(o_row);
                }
                //check all masses of interest and add if not already in the table:
                for (int i = 0; i < VacFile.mols_of_interest.size(); i++) {
                    int mol = VacFile.mols_of_interest.get(i);
                    boolean found = false;
                    for (int j = 0; j < vacfile.pumps.get(index).spec.size(); j++) {
                        if (mol == vacfile.pumps.get(index).spec.get(j).mol)
                            found = true;
                    }
                    if (found == false && mol > 0) {
                        TableRow o_row = give_row(mol, "", 1);
                        pump_table.addView(o_row);
                    }
                }
            }   //edit pump


            // The listeners are set again on every preparation of the reused dialog.
            cancel.setOnClickListener(new View.OnClickListener() { //close dialog:
                @Override
                public void onClick(View v) {
                    dismissDialog(1);   //close the dialog
                    if (resetview != null) resetview.setBackgroundColor(Color.BLACK);
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Spectrum tmp = new Spectrum();
                    tmp.name = pump_name.getText().toString();
                    try {
                        // An empty or non-numeric default becomes 0.
                        tmp.s_default = Double.parseDouble(pump_default.getText().toString());
                    } catch (NumberFormatException e) {
                        tmp.s_default = 0;
                    }
                    Log.d(TAG, "Childs: " + pump_table.getChildCount());
                    // Each row with a non-empty value becomes one spec entry, and text that is not
                    // a number is stored as 0. For example, label "18: " with "2.5" gives
                    // add_spec(18, 2.5), and with "abc" it gives add_spec(18, 0).
                    if (pump_table.getChildCount() > 0) {
                        for (int i = 0; i < pump_table.getChildCount(); i++) {
                            TableRow row = (TableRow) pump_table.getChildAt(i);
                            TextView textView = (TextView) row.getChildAt(0);
                            EditText editText = (EditText) row.getChildAt(1);
                            String value_string = editText.getText().toString();
                            if (!value_string.isEmpty()) {
                                double value = 0;
                                try {
                                    value = Double.parseDouble(value_string);
                                } catch (NumberFormatException e) {
                                    //invalid number: value stays 0
                                }
                                // split(":", 2)[0] keeps only the number before the first colon of
                                // a label written by give_row.
                                tmp.add_spec(Integer.parseInt(textView.getText().toString().split(":", 2)[0]), value);
                            }
                        }
                    }

                    // Order matters: the dialog closes first, then the file is reloaded before the
                    // table is redrawn from it.
                    vacfile.set_pump(tmp);
                    dismissDialog(1);
                    vacfile.reload();
                    updateTable();
                    mtable.invalidate();
                }
            });
        }//edit pump table

        else if (id == 2) {  //dialog selector edit/delete
            // The title is refreshed here because the dialog is created only once.
            AlertDialog alertDialog = (AlertDialog) d;
            alertDialog.setTitle(mSelectedElement);

        } else if (id == 6) {   //delete pump

            AlertDialog alertDialog = (AlertDialog) d;
            alertDialog.setMessage(String.format(getResources().getString(R.string.message_delete_elem), mSelectedElement));
        }
    }   //on prepare dialog

    //load current data in data Table:
    private void updateTable() {
        TableRow o_row;

        // The three parameter objects are identical, 100 by 50 dp each, and are shared by all
        // cells of one column type.
        TableRow.LayoutParams LP_ShortColumn = new TableRow.LayoutParams(pix(100),
                pix(50));
        TableRow.LayoutParams LP1 = new TableRow.LayoutParams(pix(100), pix(50));
        TableRow.LayoutParams LP2 = new TableRow.LayoutParams(pix(100), pix(50));

        if (mtable != null) mtable.removeAllViews();

        //create table header:
        o_row = new TableRow(this);
        resetview = null;

        legende.removeAllViews();

        for (int i = 0; i < 3; i++) {
            TextView names = new TextView(this);

            if (i == 0) {
                names.setLayoutParams(LP_ShortColumn);
                names.setText(R.string.word_pump);
            } else if (i == 1) {
                names.setLayoutParams(LP1);
                names.setText(R.string.word_default);
            } else {
                names.setLayoutParams(LP2);
                names.setText("m: pump speed");
            }
            o_row.addView(names);
        }
        legende.addView(o_row);
        //header 2
        o_row = new TableRow(this);
        for (int i = 0; i < 3; i++) {
            TextView names = new TextView(this);
            if (i == 0) {
                names.setLayoutParams(LP_ShortColumn);
                names.setText(R.string.word_name);
            } else if (i == 1) {
                names.setLayoutParams(LP1);
                names.setText("[l/s/m]");
            } else {
                names.setLayoutParams(LP2);
                names.setText("[l/s/m]");
            }
            o_row.addView(names);
        }
        legende.addView(o_row);

        for (int i = 0; i < vacfile.pumps.size(); i++) {
            o_row = new TableRow(this);

            // The loop runs spec.size() + 2 times, so the third branch covers every j from 2 on.
            for (int j = 0; j < vacfile.pumps.get(i).spec.size() + 2; j++) {
                TextView names = new TextView(this);
                names.setTextColor(Color.YELLOW);
                if (j == 0) {
                    names.setLayoutParams(LP_ShortColumn);
                    names.setText(vacfile.pumps.get(i).name);
                } else if (j == 1) {
                    names.setLayoutParams(LP1);
                    names.setText("" + vacfile.pumps.get(i).s_default);
                } else if (j - 2 < vacfile.pumps.get(i).spec.size()) {
                    names.setLayoutParams(LP2);
                    names.setText("" + vacfile.pumps.get(i).spec.get(j - 2).mol + ": " + vacfile.pumps.get(i).spec.get(j - 2).value);
                }
                // The listeners are set on every cell because a clickable cell takes the touch
                // itself. The handlers therefore use getParent to reach the row.
                names.setLongClickable(true);
                names.setEnabled(true);
                names.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        TableRow row = (TableRow) v.getParent();
                        row.setBackgroundColor(Color.BLUE);
                        resetview = row;
                        TextView elname = (TextView) row.getChildAt(0);
                        // The first cell holds the pump name, which find_pump and delete_pump
                        // later use to look up the pump.
                        mSelectedElement = elname.getText().toString();
                        showDialog(2);
                        return true;   //true=consumed, no click follows
                    }
                });
                names.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TableRow row = (TableRow) v.getParent();
                        row.setBackgroundColor(Color.BLUE);
                        resetview = row;
                        TextView elname = (TextView) row.getChildAt(0);
                        mSelectedElement = elname.getText().toString();
                        showDialog(1);
                    }
                });

                o_row.addView(names);
            }
            // The row-level listeners repeat the cell handlers for touches that land on the row
            // outside its cells.
            o_row.setLongClickable(true);
            o_row.setEnabled(true);
            o_row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TableRow row = (TableRow) v;
                    row.setBackgroundColor(Color.BLUE);
                    resetview = row;
                    TextView elname = (TextView) row.getChildAt(0);
                    mSelectedElement = elname.getText().toString();
                    showDialog(2);
                    return true;   //true=consumed, no click follows
                }
            });
            o_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TableRow row = (TableRow) v;
                    row.setBackgroundColor(Color.BLUE);
                    resetview = row;
                    TextView elname = (TextView) row.getChildAt(0);
                    mSelectedElement = elname.getText().toString();
                    showDialog(1);  //display dialog -> prepare dialog adds parameters
                }
            });

            if (mtable != null)
                mtable.addView(o_row);
        }
    }   //update table


    /**
     * Converts dp to pixels, rounding to the nearest integer by adding 0.5 before truncating. For
     * example, at density 1.5, pix(5) = (int) 8.0 = 8 and pix(100) = (int) 150.5 = 150.
     */
    private int pix(int val) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) ((val * metrics.density) + 0.5f);
    }

    //list entry with text and icon
    public class Item {
        public String text;
        public int icon;

        /**
         * The Integer icon is unboxed here, so passing null would throw a NullPointerException.
         */
        Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
