package de.renbelio.calcvac;

import java.util.ArrayList;

/**
 * A pump: its pumping speed per metre (l/s/m), by default and per gas mass.
 */
class Spectrum {
    String name = "";
    double s_default;
    ArrayList<Entry> spec = new ArrayList<Entry>();

    static class Entry {
        int mol;
        double value;
    }

    void add_spec(int mol, double value) {
        Entry e = new Entry();
        e.mol = mol;
        e.value = value;
        spec.add(e);
    }

    /** The speed for this gas mass, else the default. */
    double speed(int mol) {
        for (Entry e : spec) if (e.mol == mol) return e.value;
        return s_default;
    }
}
