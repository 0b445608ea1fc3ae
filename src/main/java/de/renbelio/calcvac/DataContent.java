package de.renbelio.calcvac;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Pressure (mbar) and flow (nbar l/s) profiles along the line, one pair per gas, over the
 * positions in x_trace (m), with the sections, markers and links that PlotView draws.
 */
class DataContent {
    ArrayList<DataTrace> p_traces = new ArrayList<DataTrace>();
    ArrayList<DataTrace> q_traces = new ArrayList<DataTrace>();
    DataTrace x_trace = new DataTrace(0);
    double pmin, pmax, qmin, qmax;
    ArrayList<Label> labels = new ArrayList<Label>();
    ArrayList<Twiss> lattice = new ArrayList<Twiss>();

    /**
     * Steady molecular flow, d/dx(c dp/dx) - s p + q = 0 with closed ends, per gas mass of
     * interest (with none, each pump's default speed): finite volumes on an even grid of nplot
     * points, no closer than resolution metres, with half cells at the ends. The links couple
     * grid points and are solved for exactly in a small system beside the tridiagonal one. A gas
     * that is pumped nowhere has no steady state and gets no trace.
     */
    static DataContent calculate(VacFile vf, int nplot, double resolution) {
        DataContent d = new DataContent();
        ArrayList<VacFile.Section> secs = vf.sections;
        int ns = secs.size();
        double length = 0;
        for (VacFile.Section s : secs) length += s.len;
        if (!(length > 0)) return d;
        int n = Math.max(2, Math.min(nplot, (int) (length / resolution) + 1));
        double h = length / (n - 1);

        // Per section: resistance per metre and outgassing; per node: its half cells.
        double[] rc = new double[ns], qs = new double[ns];
        for (int k = 0; k < ns; k++) {
            rc[k] = 1 / secs.get(k).conductance;
            qs[k] = secs.get(k).outgassing;
        }
        double[] g = new double[n], ql = new double[n], q = new double[n];
        for (int i = 0; i < n; i++) {
            if (i < n - 1) g[i] = 1 / integral(secs, rc, i * h, (i + 1) * h);
            ql[i] = integral(secs, qs, i * h - h / 2, i * h);
            q[i] = ql[i] + integral(secs, qs, i * h, i * h + h / 2);
        }
        int nl = vf.links.size();
        int[] nd = new int[2 * nl];  // the grid points of the link ends: pos1 at 2k, pos2 at 2k+1
        for (int j = 0; j < 2 * nl; j++) nd[j] = node(vf.links.get(j / 2)[j % 2], h, n);

        ArrayList<Integer> gases = new ArrayList<Integer>();
        for (int m : VacFile.mols_of_interest) if (m > 0) gases.add(m);
        if (gases.isEmpty()) gases.add(0);
        for (int m : gases) {
            double[] sp = new double[ns];
            for (int k = 0; k < ns; k++) {
                int i = secs.get(k).pump == null ? -1 : vf.find_pump(secs.get(k).pump);
                sp[k] = i < 0 ? 0 : vf.pumps.get(i).speed(m);
            }
            double[] sl = new double[n], diag = new double[n];
            double stotal = 0;
            for (int i = 0; i < n; i++) {
                sl[i] = integral(secs, sp, i * h - h / 2, i * h);
                double si = sl[i] + integral(secs, sp, i * h, i * h + h / 2);
                stotal += si;
                diag[i] = si + g[i] + (i > 0 ? g[i - 1] : 0);
            }
            if (!(stotal > 0)) continue;

            // The links' conductances go into the diagonal, so that each part of the line that
            // a link joins stays solvable by itself; their cross terms couple the pressures y at
            // the 2 nl link ends: p = z + sum_j C_j w_j y_partner(j), solved as a small system.
            for (int j = 0; j < 2 * nl; j++) diag[nd[j]] += vf.links.get(j / 2)[2];
            double[] z = solve(g, diag, q);
            double[][] w = new double[2 * nl][];
            for (int j = 0; j < 2 * nl; j++) {
                double[] e = new double[n];
                e[nd[j]] = 1;
                w[j] = solve(g, diag, e);
            }
            double[][] a = new double[2 * nl][2 * nl + 1];
            for (int i = 0; i < 2 * nl; i++) {
                a[i][i] = 1;
                for (int j = 0; j < 2 * nl; j++) a[i][j ^ 1] -= vf.links.get(j / 2)[2] * w[j][nd[i]];
                a[i][2 * nl] = z[nd[i]];
            }
            double[] y = gauss(a);
            double[] p = z.clone();
            for (int j = 0; j < 2 * nl; j++)
                for (int i = 0; i < n; i++) p[i] += vf.links.get(j / 2)[2] * w[j][i] * y[j ^ 1];

            // Flow towards +x at each node: through the face on its left and its left half cell.
            double[] flow = new double[n];
            for (int i = 1; i < n; i++) flow[i] = g[i - 1] * (p[i - 1] - p[i]) + ql[i] - sl[i] * p[i];

            String name = m == 0 ? "default" : m < Gas.moles.length && !Gas.moles[m].isEmpty() ? Gas.moles[m] : "" + m;
            DataTrace pt = new DataTrace(n), qt = new DataTrace(n);
            pt.name = qt.name = name;
            pt.unit = "mbar";
            qt.unit = "nbar l/s";
            for (int i = 0; i < n; i++) {
                pt.add(p[i]);
                qt.add(flow[i] * 1e6);
            }
            for (int k = 0; k < nl; k++) {
                Link l = new Link();
                l.pos1 = vf.links.get(k)[0];
                l.pos2 = vf.links.get(k)[1];
                l.pressure = (p[nd[2 * k]] + p[nd[2 * k + 1]]) / 2;
                l.flow = vf.links.get(k)[2] * (p[nd[2 * k + 1]] - p[nd[2 * k]]);
                pt.links.add(l);
                qt.links.add(l);
            }
            if (d.p_traces.isEmpty()) {
                for (int k = 0; k < ns; k++) {
                    VacFile.Section s = secs.get(k);
                    Twiss t = new Twiss();
                    t.name = s.name;
                    t.pos = s.pos;
                    t.len = s.len;
                    t.conductance = s.conductance / s.len;
                    t.pspeed = sp[k] * s.len;
                    t.flow = flow[node(s.pos + s.len, h, n)];
                    d.lattice.add(t);
                }
            }
            d.p_traces.add(pt);
            d.q_traces.add(qt);
        }
        if (d.p_traces.isEmpty()) return d;

        d.x_trace = new DataTrace(n);
        for (int i = 0; i < n; i++) d.x_trace.add(i * h);
        for (VacFile.Section mk : vf.markers) {
            Label l = new Label();
            l.name = mk.name;
            l.idx = node(mk.pos, h, n);
            d.labels.add(l);
        }
        d.pmin = d.qmin = Double.MAX_VALUE;
        d.pmax = d.qmax = -Double.MAX_VALUE;
        for (int t = 0; t < d.p_traces.size(); t++) {
            // The two traces of one gas in one colour, the gases spread over the hues.
            d.p_traces.get(t).color = d.q_traces.get(t).color =
                    Color.HSVToColor(new float[]{360f * t / d.p_traces.size(), 1, 1});
            d.pmin = Math.min(d.pmin, d.p_traces.get(t).ymin);
            d.pmax = Math.max(d.pmax, d.p_traces.get(t).ymax);
            d.qmin = Math.min(d.qmin, d.q_traces.get(t).ymin);
            d.qmax = Math.max(d.qmax, d.q_traces.get(t).ymax);
        }
        return d;
    }

    /** The grid point nearest to pos. */
    private static int node(double pos, double h, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.round(pos / h)));
    }

    /** The integral over [a, b] of the value per section f (0 outside the line). */
    private static double integral(ArrayList<VacFile.Section> secs, double[] f, double a, double b) {
        double sum = 0;
        for (int k = 0; k < secs.size(); k++) {
            VacFile.Section s = secs.get(k);
            double w = Math.min(b, s.pos + s.len) - Math.max(a, s.pos);
            if (w > 0) sum += w * f[k];
        }
        return sum;
    }

    /** Solves the system a x = b, b in the last column of a, by elimination with partial pivoting. */
    private static double[] gauss(double[][] a) {
        int n = a.length;
        for (int k = 0; k < n; k++) {
            int max = k;
            for (int i = k + 1; i < n; i++) if (Math.abs(a[i][k]) > Math.abs(a[max][k])) max = i;
            double[] t = a[k];
            a[k] = a[max];
            a[max] = t;
            for (int i = k + 1; i < n; i++) {
                double r = a[i][k] / a[k][k];
                for (int j = k; j <= n; j++) a[i][j] -= r * a[k][j];
            }
        }
        double[] x = new double[n];
        for (int k = n - 1; k >= 0; k--) {
            x[k] = a[k][n];
            for (int j = k + 1; j < n; j++) x[k] -= a[k][j] * x[j];
            x[k] /= a[k][k];
        }
        return x;
    }

    /** Solves -g[i-1] p[i-1] + diag[i] p[i] - g[i] p[i+1] = r[i] by tridiagonal elimination. */
    private static double[] solve(double[] g, double[] diag, double[] r) {
        int n = diag.length;
        double[] c = new double[n], p = new double[n];
        double b = diag[0];
        p[0] = r[0] / b;
        c[0] = -g[0] / b;
        for (int i = 1; i < n; i++) {
            b = diag[i] + g[i - 1] * c[i - 1];
            p[i] = (r[i] + g[i - 1] * p[i - 1]) / b;
            c[i] = -g[i] / b;
        }
        for (int i = n - 2; i >= 0; i--) p[i] -= c[i] * p[i + 1];
        return p;
    }
}
