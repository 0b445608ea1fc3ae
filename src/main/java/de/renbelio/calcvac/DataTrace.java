/*
 * Stores a series of doubles in a fixed-size array and keeps statistics on them: the smallest and
 * largest value with their indices, and the largest and smallest step between neighbouring points.
 * add updates these statistics as each value arrives, while calc_minmax rebuilds them by scanning
 * all stored points. calc_hist sorts values into 256 bins between ymin and ymax, so those must be
 * current before it is called. clear resets every field, including an empty links list.
 */
package de.renbelio.calcvac;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

class DataTrace {
	private static final String TAG = DataTrace.class.getSimpleName();
	/**
	 * Capacity of the array made by the no-argument constructor; add never grows the array, so
	 * callers must stay within it.
	 */
	private static final int MAX_ANZDATA = 100000;
	String name;
	String unit;
	int color;
	public double[] y;
	int anzdata;			// Anzahl Datenpunkte
	double ymin;
	double ymax;
    // Abstand Datenpunkt zu vorigen
    double deltamax;
    double deltamin;
	int idxmin;
	int idxmax;
	public ArrayList<Link> links;
	/**
	 * size fixes the capacity; clear then sets every other field to its start value.
	 */
	DataTrace(int size) {
        y = new double[size];
        clear();
    }
    DataTrace() {
        y = new double[MAX_ANZDATA];
        clear();
    }
    public void clear() {
        name = "";
        unit = "";
        color = Color.BLUE;
        anzdata = 0;
        // Start values for the search; the first value appended replaces them.
        ymin=9999;
        ymax=-9999;
        deltamin=9999;
        deltamax=-9999;
        idxmin=0;
        idxmax=0;
        links = new ArrayList<Link>();
    }
    /**
     * Keeps all statistics current for each value, so calc_minmax is only needed after y is
     * written directly. Example: adding 3, 7, 5 gives ymin 3 at index 0, ymax 7 at index 1,
     * deltamax 4 and deltamin 2.
     */
    public void add(double in) {
        if (anzdata > 0) {
            // Berechne den Abstand des aktuellen Datenpunktes zum Vorherigen
            double d = Math.abs(in - y[anzdata - 1]);
            if (d > deltamax) {
                deltamax = d;
            }
            if (d < deltamin) {
                deltamin = d;
            }
        }
        // The anzdata==0 test lets the first value set both extremes even when it lies outside the
        // start values.
        if (in<ymin || anzdata==0) {ymin=in;idxmin=anzdata;}
        if (in>ymax || anzdata==0) {ymax=in;idxmax=anzdata;}
        y[anzdata++]=in;
    }
    /**
     * Rescans the first anzdata entries; on an empty trace only the start values remain and the
     * indices are left unchanged.
     */
    public void calc_minmax() {
        ymin = 9999;
        ymax = -9999;
        deltamin = 9999;
        deltamax = -9999;
        if (anzdata > 0) {
            double d;
            for (int i = 0; i < anzdata; i++) {
                d = y[i];
                if (i > 0) {
                    // Abstand des aktuellen Datenpunktes zum Vorherigen
                    double t = Math.abs(d - y[i - 1]);
                    if (t > deltamax) {
                        deltamax = t;
                    }
                    if (t < deltamin) {
                        deltamin = t;
                    }
                }
                if (d < ymin || i == 0) {
                    ymin = d;
                    idxmin = i;
                }
                if (d > ymax || i == 0) {
                    ymax = d;
                    idxmax = i;
                }
            }
        }
    }
    // Histogramm berechnen.
    public DataTrace calc_hist() {
        // One bin per value 0 to 255; the bin counts are held in y, so the histogram is itself a
        // DataTrace.
        DataTrace hist = new DataTrace(256);
        hist.anzdata=256;
        Log.d(TAG, "calc_hist: ymin=" +ymin + " ymax=" + ymax);

        if (anzdata>0) {
            double d;
            for (int i=0;i<anzdata;i++) {
                int idx;
                // Maps ymin to bin 0 and values below ymax toward 255; for example, with ymin 0
                // and ymax 10, the value 5 gives 127.5, which is cut to bin 127.
                d = ((y[i] - ymin) / (ymax - ymin)) * 255;
                idx = (int) d;
                hist.y[idx]++;
            }
            // Afterwards hist.ymax is the largest bin count and hist.idxmax is its bin.
            hist.calc_minmax();
        }
        return hist;
    }
}
