/*
 * Lets the user choose the gas masses to calculate, with one check box for each named mass in
 * Gas.moles. Loading the chosen file first refills the static VacFile.mols_of_interest from its
 * MOLS line. Each change then rewrites the file at once, so MainActivity's next onStart uses the
 * new choice.
 */
package de.renbelio.calcvac;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * A check box for each gas that Gas.moles names; checking or clearing one changes
 * VacFile.mols_of_interest and saves the chosen file.
 */
public class MolChooserActivity extends Activity {
    private VacFile vacfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.molecule);
        ActionBar action = getActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
            action.setTitle(R.string.molecule_mass_chooser);
        }
        // This must come before the boxes are built, because reload clears and refills the static
        // list that setChecked reads below.
        vacfile = new VacFile(MainActivity.mChosenFile);
        LinearLayout boxes = findViewById(R.id.checkBoxes);
        for (int i = 0; i < Gas.moles.length; i++) {
            if (Gas.moles[i].isEmpty()) continue;
            // Boxed as Integer so that remove below takes the object: ArrayList.remove with an int
            // would remove by position, e.g. remove(28) would drop the 29th element.
            final Integer mol = i;
            CheckBox box = new CheckBox(this);
            box.setText(mol + ": " + Gas.moles[i]);
            box.setChecked(VacFile.mols_of_interest.contains(mol));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) VacFile.mols_of_interest.add(mol);
                    else VacFile.mols_of_interest.remove(mol);
                    // save puts the MOLS line where the first one stood, or at the top, so every
                    // tick rewrites the whole file.
                    vacfile.save();
                }
            });
            boxes.addView(box);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
