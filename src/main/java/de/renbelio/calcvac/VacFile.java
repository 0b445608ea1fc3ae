/*
 * Parses a .vac file into pumps, sections, markers, links and the masses of interest, and writes
 * the masses and pumps back while every other line stays as read. The raw lines are kept so that
 * save can rewrite records in place. reload parses them in order with a running position: each
 * section starts where the previous one ended, and each marker sits at that position.
 * mols_of_interest is static, so the VacFile built or reloaded last sets the list the whole app
 * shares.
 */
package de.renbelio.calcvac;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A .vac file: one record per line (MOLS, PUMP, SECTION, MARKER, LINK), fields separated by
 * blanks, '#' starts a comment. A line that cannot be read is skipped, and writing keeps it.
 */
class VacFile {
    private static final String TAG = VacFile.class.getSimpleName();
    static ArrayList<Integer> mols_of_interest = new ArrayList<Integer>();
    ArrayList<Spectrum> pumps = new ArrayList<Spectrum>();
    ArrayList<Section> sections = new ArrayList<Section>();
    ArrayList<Section> markers = new ArrayList<Section>();  // name and pos only
    ArrayList<double[]> links = new ArrayList<double[]>();  // pos1, pos2, conductance
    private final String path;
    /**
     * The file as last read or written; save builds its output from these lines, not from the
     * parsed lists alone.
     */
    private final ArrayList<String> lines = new ArrayList<String>();

    static class Section {
        String name, pump;
        double pos, len, conductance, outgassing;
    }

    VacFile(String path) {
        this.path = path;
        reload();
    }

    void reload() {
        lines.clear();
        pumps.clear();
        sections.clear();
        markers.clear();
        links.clear();
        mols_of_interest.clear();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = in.readLine()) != null) lines.add(line);
        } catch (IOException e) {
            Log.d(TAG, "read " + path + ": " + e);   // a missing file reads as empty
        }
        double pos = 0;
        // A blank line splits to [""], so f[0] matches no keyword and the line is ignored without
        // a warning.
        for (String line : lines) {
            String[] f = fields(line);
            try {
                if (f[0].equals("MOLS")) mols_of_interest.addAll(mols(f));
                else if (f[0].equals("PUMP")) pumps.add(pump(f));
                else if (f[0].equals("SECTION")) {
                    Section s = new Section();
                    s.name = f[1];
                    s.len = Double.parseDouble(f[2]);
                    s.conductance = Double.parseDouble(f[3]);
                    s.outgassing = Double.parseDouble(f[4]);
                    s.pump = f.length > 5 ? f[5] : null;
                    // Example: SECTION a 3 ... then SECTION b 2 ... puts a at 0 and b at 3.
                    s.pos = pos;
                    pos += s.len;
                    sections.add(s);
                } else if (f[0].equals("MARKER")) {
                    Section m = new Section();
                    m.name = f[1];
                    m.pos = pos;
                    markers.add(m);
                } else if (f[0].equals("LINK"))
                    links.add(new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            } catch (RuntimeException e) {
                // Missing fields and bad numbers both throw RuntimeExceptions, so one bad record
                // is dropped and the rest still load; a SECTION that fails part way is not added
                // and does not move pos.
                Log.w(TAG, "skipped: " + line);
            }
        }
    }

    private static String[] fields(String line) {
        // A '#' anywhere cuts off the rest of the line, so no name can contain it.
        int hash = line.indexOf('#');
        if (hash >= 0) line = line.substring(0, hash);
        return line.trim().split("\\s+");
    }

    private static ArrayList<Integer> mols(String[] f) {
        ArrayList<Integer> m = new ArrayList<Integer>();
        // One non-integer makes the whole MOLS line fail, so none of its masses are taken.
        for (int i = 1; i < f.length; i++) m.add(Integer.parseInt(f[i]));
        return m;
    }

    private static Spectrum pump(String[] f) {
        Spectrum s = new Spectrum();
        s.name = f[1];
        s.s_default = Double.parseDouble(f[2]);
        for (int i = 3; i < f.length; i++) {
            // Each field after the default is mass:speed, e.g. 44:0 gives mass 44 speed 0; a field
            // without a colon throws and skips the whole pump.
            String[] ms = f[i].split(":");
            s.add_spec(Integer.parseInt(ms[0]), Double.parseDouble(ms[1]));
        }
        return s;
    }

    int find_pump(String name) {
        // The first match wins, so of two PUMP records with one name only the first is used or
        // replaced.
        for (int i = 0; i < pumps.size(); i++) if (pumps.get(i).name.equals(name)) return i;
        return -1;
    }

    void set_pump(Spectrum pump) {
        int i = find_pump(pump.name);
        if (i >= 0) pumps.set(i, pump);
        else pumps.add(pump);
        // A pump with a new name is appended and ends up at the end of the file.
        save();
    }

    void delete_pump(String name) {
        int i = find_pump(name);
        if (i >= 0) pumps.remove(i);
        save();
    }

    /**
     * Writes the masses of interest and the pumps in place of their records, new ones at the end,
     * and every other line as it was.
     */
    void save() {
        ArrayList<String> out = new ArrayList<String>();
        ArrayList<String> written = new ArrayList<String>();
        boolean molswritten = false;
        for (String line : lines) {
            String[] f = fields(line);
            try {
                if (f[0].equals("MOLS")) {
                    // Parsed only so that a MOLS line that cannot be read throws and is kept as
                    // text, the same as in reload.
                    mols(f);
                    // All readable MOLS lines fold into one, written where the first of them
                    // stood.
                    if (!molswritten) out.add(molsline());
                    molswritten = true;
                    continue;
                }
                if (f[0].equals("PUMP")) {
                    int i = find_pump(pump(f).name);
                    // A pump that delete_pump removed is no longer found, so its record is
                    // dropped; a later record with the same name is dropped too.
                    if (i >= 0 && !written.contains(f[1])) out.add(pumpline(pumps.get(i)));
                    written.add(f[1]);
                    continue;
                }
            } catch (RuntimeException e) {
                // not a record that was read: kept as it is
            }
            out.add(line);
        }
        // With no MOLS line in the file and no masses, nothing is written; otherwise the new line
        // goes at the top.
        if (!molswritten && !mols_of_interest.isEmpty()) out.add(0, molsline());
        for (Spectrum p : pumps) if (!written.contains(p.name)) out.add(pumpline(p));
        try (PrintWriter w = new PrintWriter(new FileWriter(path))) {
            for (String line : out) w.println(line);
        } catch (IOException e) {
            Log.e(TAG, "write " + path, e);
        }
        lines.clear();
        // Later saves work from the text just written, so replaced records are found again by
        // name.
        lines.addAll(out);
    }

    private static String molsline() {
        String s = "MOLS";
        for (int m : mols_of_interest) s += " " + m;
        return s;
    }

    private static String pumpline(Spectrum p) {
        String s = "PUMP " + p.name + " " + p.s_default;
        // Doubles are written through Double.toString, e.g. 10.0 and 44:0.0, which reload parses
        // back to the same values.
        for (Spectrum.Entry e : p.spec) s += " " + e.mol + ":" + e.value;
        return s;
    }
}
