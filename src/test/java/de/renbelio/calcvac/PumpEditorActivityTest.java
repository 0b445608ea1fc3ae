/*
 * Opens PumpEditorActivity from MainActivity's pumping menu on a file with one pump, then works
 * its table and dialogs. Adding, editing and deleting a pump rewrite the PUMP lines of the .vac
 * file and the rows of mtable. Choosing masses in MolChooserActivity rewrites MOLS, and the chosen
 * masses are offered in new-pump dialogs and used in the calculation. The fields mtable,
 * pump_table, pump_name and pump_default are read directly from the activity.
 */
package de.renbelio.calcvac;

import static de.renbelio.calcvac.MainActivityTest.start;
import static de.renbelio.calcvac.MainActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PumpEditorActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File file;
    private ActivityController<PumpEditorActivity> controller;
    private PumpEditorActivity editor;

    @Before
    public void openPumpEditorFromTheStart() throws IOException {
        // There is one mass of interest (28) and one pump, "ion", with default speed 10 and speed
        // 5 for mass 2.
        file = write(tmp, "MOLS 28", "PUMP ion 10 2:5", "SECTION a 1 100 1e-8 ion");
        MainActivity main = start(file);
        shadowOf(main).clickMenuItem(R.id.pumping);
        controller = Robolectric.buildActivity(PumpEditorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        editor = controller.get();
    }

    private static String cell(TableLayout table, int row, int column) {
        // Returns the text of the view at the given column of a table row. Every cell read this
        // way must be a TextView.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /**
     * Column 1 of a species row holds the speed entry field.
     */
    private static void enter(TableLayout table, int row, String value) {
        ((EditText) ((TableRow) table.getChildAt(row)).getChildAt(1)).setText(value);
    }

    @Test
    public void addEditAndDeleteAPumpChangeTheFileAndTheTable() throws IOException {
        // mtable has one row per pump, in file order.
        assertEquals(1, editor.mtable.getChildCount());
        assertEquals("ion", cell(editor.mtable, 0, 0));

        shadowOf(editor).clickMenuItem(R.id.addpump);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, editor.pump_table.getChildCount());
        // A new pump dialog starts with one row for each mass of interest, with its label and no
        // speed entered.
        assertEquals("28: ", cell(editor.pump_table, 0, 0));
        editor.pump_name.setText("neg");
        editor.pump_default.setText("3");
        enter(editor.pump_table, 0, "7");
        dialog.findViewById(R.id.Button_add_species).performClick();
        // The species list offers masses to add. Its first item adds a row for mass 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2: ", cell(editor.pump_table, 1, 0));
        enter(editor.pump_table, 1, "4");
        dialog.findViewById(R.id.Button_OKapply).performClick();
        // The line has the form name, default, then mass:speed pairs, all written as doubles: "3"
        // becomes "3.0".
        assertTrue(Files.readAllLines(file.toPath()).contains("PUMP neg 3.0 28:7.0 2:4.0"));
        assertEquals("neg", cell(editor.mtable, 1, 0));
        // The new pump's row in mtable shows the added mass 2 entry in its fourth column.
        assertEquals("2: 4.0", cell(editor.mtable, 1, 3));

        // Robolectric prepares a managed dialog only when it creates it, Android on every show:
        // removed, the dialog is created and prepared again.
        editor.removeDialog(1);
        // A click on the pump's row opens the dialog again, filled with that pump's values.
        editor.mtable.getChildAt(1).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("3.0", editor.pump_default.getText().toString());
        // The species rows keep their order, with mass 28 first.
        assertEquals("28: ", cell(editor.pump_table, 0, 0));
        editor.pump_default.setText("6");
        dialog.findViewById(R.id.Button_OKapply).performClick();
        // The changed pump is written back with the new default and the same species.
        assertTrue(Files.readAllLines(file.toPath()).contains("PUMP neg 6.0 28:7.0 2:4.0"));
        assertEquals("6.0", cell(editor.mtable, 1, 1));

        // A long press is consumed, so no click follows it on release.
        assertTrue(((TableRow) editor.mtable.getChildAt(1)).getChildAt(0).performLongClick());
        // A long press on the row opens a menu. Item 1 asks to delete the pump by name before
        // doing it.
        assertTrue(editor.mtable.getChildAt(1).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.message_delete_elem, "neg"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the delete finish before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the neg line is gone. The ion line that was left untouched now also appears in the
        // written number format.
        assertEquals(Arrays.asList("MOLS 28", "PUMP ion 10.0 2:5.0", "SECTION a 1 100 1e-8 ion"),
                Files.readAllLines(file.toPath()));
        assertEquals(1, editor.mtable.getChildCount());

        shadowOf(editor).clickMenuItem(R.id.pe_options_help);
        ShadowAlertDialog help = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(((TextView) ((ScrollView) help.getView()).getChildAt(0)).getText().toString()
                .contains("pumping speed per metre"));
    }

    @Test
    public void chosenMassesAreSavedOfferedForANewPumpAndCalculated() throws IOException {
        // The mol menu item opens the mass chooser as a new activity.
        shadowOf(editor).clickMenuItem(R.id.selectmol);
        MolChooserActivity chooser = Robolectric.buildActivity(MolChooserActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        LinearLayout boxes = (LinearLayout) chooser.findViewById(R.id.checkBoxes);
        // There are eight mass check boxes. Box 4 is N2/CO and is checked because the file lists
        // mass 28.
        assertEquals(8, boxes.getChildCount());
        CheckBox n2 = (CheckBox) boxes.getChildAt(4), co2 = (CheckBox) boxes.getChildAt(7);
        assertEquals("28: N2/CO", n2.getText().toString());
        assertTrue(n2.isChecked());
        co2.performClick();
        n2.performClick();
        // Each click writes the file at once: checking box 7 and unchecking box 4 leaves "MOLS
        // 44".
        assertEquals("MOLS 44", Files.readAllLines(file.toPath()).get(0));
        shadowOf(chooser).clickMenuItem(android.R.id.home);
        assertTrue(chooser.isFinishing());

        // After the restart the editor uses the new mass list, so a new pump dialog offers only
        // mass 44.
        controller.pause().stop().restart().start().resume();
        shadowOf(editor).clickMenuItem(R.id.addpump);
        assertEquals(1, editor.pump_table.getChildCount());
        assertEquals("44: ", cell(editor.pump_table, 0, 0));
        start(file);
        // The calculation now makes its single trace for CO2.
        assertEquals("CO2", MainActivity.data.p_traces.get(0).name);
    }
}
