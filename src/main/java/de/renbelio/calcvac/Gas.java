package de.renbelio.calcvac;

/**
 * Names of the gases by their mass number; masses without a known gas hold "".
 */
class Gas {
    static final String[] moles = new String[45];
    static {
        java.util.Arrays.fill(moles, "");
        moles[2] = "H2";
        moles[4] = "He";
        moles[16] = "CH4";
        moles[18] = "H2O";
        moles[28] = "N2/CO";
        moles[32] = "O2";
        moles[40] = "Ar";
        moles[44] = "CO2";
    }
}
