package de.renbelio.calcvac;

/**
 * A pipe between two positions of the line, with the mean pressure (mbar) at its ends and its flow
 * (mbar l/s), negative when gas goes from pos1 to pos2.
 */
class Link {
    double pos1, pos2, flow, pressure;
}
