package de.renbelio.calcvac;

/**
 * One section of the line: start and length (m), conductance and pumping speed (l/s) and the flow
 * towards +x at its end (mbar l/s).
 */
class Twiss {
    String name;
    double pos, len, conductance, pspeed, flow;
}
