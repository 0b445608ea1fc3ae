/*
 * Draws one shared x trace against two families of y traces on a custom Android View: y1 on a left
 * axis that can be logarithmic, and y2 on a linear right axis. It also draws grid lines, tick
 * labels, axis arrows, named point labels, coloured lattice component bars, link markers and
 * optional histograms. Data arrives through setData or the individual setters, and the
 * setAutoRange* and setAutoGrid* methods derive the visible ranges and tick steps from the traces.
 * onDraw fixes the pixel box that kx, ky and ky2 use to turn data values into canvas coordinates.
 * Touch input reaches a gesture detector and a scale detector: dragging and flinging pan x,
 * pinching zooms x around the fingers, a double tap resets x to its bounds, and a long press
 * re-fits both y axes to the visible x window.
 */
package de.renbelio.calcvac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PlotView extends View
{
    private static final String TAG = PlotView.class.getSimpleName();
    /**
     * Shared paint that onDraw and the trace plotters mutate (style, colour, stroke width,
     * anti-alias); helpers that need a different stroke copy it with new Paint(paint) so their
     * changes do not leak into later drawing.
     */
    private Paint paint;
    private GestureDetector mgd;
    private ScaleGestureDetector mscalegd;
    /**
     * Set in onMeasure and read again from the measured size at the start of every onDraw.
     */
    private int sw,sh;
    /**
     * Plot box in pixels that kx, ky and ky2 map into; onDraw sets it to the whole view (origin
     * 0,0, size sw by sh) before anything is drawn.
     */
    private int bx,by,bw,bh,sy;
    /**
     * Pixel size given to Paint.setTextSize, and also used as the layout unit for arrowheads,
     * label offsets and component bar height.
     */
    private float textsize=16;

    /**
     * The value selects branches in Y1_plottrace and Y2_plottrace; mode 4 runs both the line
     * branch and the thick dot branch.
     */
    private int darstellung=0; //0=Treppe 1=Linie 2=dicke Punkte, 3=Punkte, 4=dicke Punkte und Linie
    /**
     * trace_x holds the x coordinates in its y array and anzdata gives the sample count; hist1 and
     * hist2 are histograms of the last y1 and y2 trace.
     */
    private DataTrace trace_x,hist1,hist2;
    private ArrayList<DataTrace> traces_y1,traces_y2;
    /**
     * Tick spacing per axis in data units, except that on a log y1 axis ystep counts decades:
     * ticks sit at 10^(i*ystep), so ystep 1 gives one tick per power of ten.
     */
    private double xstep=1000,ystep=10,y2step=10;
    private String ey="Pressure [mbar]", ex="Position [m]", ey2 = "Flow [nbar l/s]";
    /**
     * Visible x window; every pan and zoom gesture keeps it inside [xminbound, xmaxbound], and a
     * double tap restores it to those bounds.
     */
    private double xmin=-9999,xmax=9999;
    private double y1min=-99,y1max=100, y2min=-99,y2max=100;
    private double xminbound=0,xmaxbound=32100;
    /**
     * When true, x values are treated as seconds since the epoch and tick labels become clock
     * times and dates.
     */
    private boolean istime=false;

    /**
     * Affects only the y1 axis through ky; ky2 and the y2 ranges are always linear.
     */
    private boolean islogscale=true;
    private boolean dohist=false;
    private boolean dogrid=true;
    public boolean doevents=false;
    public boolean dolabels=false;
    public boolean dolinks=true;
    public boolean dolattice=true;
    public boolean doy1=true;
    public boolean doy2=true;

    /**
     * Holds the pixel x where the last unshifted arrow label text ends; a later zero-width
     * component whose pixel x is left of it gets its label lowered by half a label spacing.
     */
    float sperrpos=-1; //Positon ab der Text nicht mehr überschrieben werden darf, da näheres Label unter dem Teilstück ist.
    ArrayList<Label> labels;
    ArrayList<Twiss> lattice;

    /**
     * None of the setters call invalidate, so their changes appear only on the next onDraw.
     */
    public void setY1Enable(boolean doy1) {this.doy1 = doy1;}
    public void setY2Enable(boolean doy2) {this.doy2 = doy2;}
    public void setHistEnable(boolean dohist) {this.dohist = dohist;}
    public void setGridEnable(boolean dogrid) {this.dogrid = dogrid;}
    public void setEventEnable(boolean doevents) {this.doevents=doevents;}
    public void setLabelEnable(boolean dolabels) {this.dolabels=dolabels;}
    public void setLinksEnable(boolean dolinks) {this.dolinks=dolinks;}
    public void setLatticeEnable(boolean dolattice) {this.dolattice=dolattice;}

    public void setUnit(String ey) {this.ey=ey;}
    public void setTextsize(float size) {this.textsize=size; Log.d(TAG, "Textsize: "+size);}
    public void setDarstellung(int darst) {this.darstellung=darst;}
    public void setTimeX(boolean istime) {this.istime=istime;}
    public void setLabels(ArrayList<Label> labels) {this.labels=labels;}
    public void setLattice(ArrayList<Twiss> lattice) {this.lattice=lattice;}


    public void setTraces_y1(ArrayList<DataTrace> traces_y1) {this.traces_y1 = traces_y1;}

    public void setTraces_y2(ArrayList<DataTrace> traces_y2) {this.traces_y2 = traces_y2;}

    /**
     * Takes references to the content's trace lists, lattice and labels, copies its precomputed y1
     * and y2 limits, and takes the x window from the x trace's ymin and ymax. The x bounds and
     * grid steps are left unchanged, so the autorange and autogrid calls must follow if panning
     * limits should match the data. A histogram is rebuilt only from a non-empty list; when a list
     * is empty the previous histogram stays.
     */
    public void setData(DataContent content) {
        traces_y1 = content.p_traces;
        traces_y2 = content.q_traces;
        trace_x= content.x_trace;
        y1min= content.pmin;
        y2min= content.qmin;
        y1max= content.pmax;
        y2max= content.qmax;
        xmin=trace_x.ymin;
        xmax=trace_x.ymax;
        setLabels(content.labels);
        setLattice(content.lattice);

        //jetzt Histogramme erzeugen
        if(traces_y1.size()>0)
            hist1=traces_y1.get(traces_y1.size()-1).calc_hist(); //letzte Spalte!
        if(traces_y2.size()>0)
            hist2=traces_y2.get(traces_y2.size()-1).calc_hist(); //letzte Spalte!

    }
    public void setXlabel(String xlabel) {this.ex=xlabel;}
    public void setRange(double xmin,double xmax, double y1min,double y1max) {this.xmin=xmin;this.xmax=xmax;this.y1min=y1min;this.y1max=y1max;}
    public void setXRange(double xmin,double xmax) {this.xmin=xmin;this.xmax=xmax;}
    public void setXBounds(double xminbound,double xmaxbound) {this.xminbound=xminbound;this.xmaxbound=xmaxbound;}
    /**
     * setAutoRangeX runs first and also resets the pan and zoom bounds to the new x window.
     */
    public void setAutoRange() {setAutoRangeX();setAutoRangeY1();setAutoRangeY2();}
    /**
     * Widens the data extent to whole units: x from 0.3 to 120.7 gives the window and bounds 0 to
     * 121. It reads trace_x without a null check, unlike the y variants.
     */
    public void setAutoRangeX() {
        if(trace_x.anzdata>0) {
            double xmin = Math.floor(trace_x.ymin), xmax = Math.floor(trace_x.ymax) + 1.0;
            setXRange(xmin, xmax);setXBounds(xmin,xmax);}}
    /**
     * Fits y1 to all data using each trace's stored ymin and ymax. Only positive extremes count,
     * so a log axis never takes the logarithm of zero or of a negative value. On a log axis both
     * ends round outward to decades: min 3.2e-7 gives 10^floor(-6.49)=1e-7, and max 4.5e-3 gives
     * 10^(floor(-2.35)+1)=1e-2. On a linear axis the min is floored and the max floored plus one.
     */
    public void setAutoRangeY1() {
        if(trace_x==null) return;
        if(trace_x.anzdata>0)
        {
            // Start values that any real positive extreme below 99999 will replace.
            double tmin=99999,tmax=-99999;
            for(int ycol=0;ycol<traces_y1.size();ycol++) {
                double min=traces_y1.get(ycol).ymin,max=traces_y1.get(ycol).ymax;
                if (min > 0) tmin=Math.min(tmin, min);
                if (max > 0) tmax=Math.max(tmax, max);
                Log.d(TAG, "Y1 Trace"+ycol+": min="+traces_y1.get(ycol).ymin+" max="+traces_y1.get(ycol).ymax);
            }
            if(islogscale) {
                tmin=Math.pow(10,Math.floor(Math.log10(tmin)));tmax=Math.pow(10,Math.floor(Math.log10(tmax))+1);}
            else {
                tmin=Math.floor(tmin);tmax=Math.floor(tmax)+1;
            }
            Log.d(TAG, "Y1 Autorange/1: tmin="+tmin+" tmax="+tmax);
            setY1Range(tmin,tmax);
        }


    }
    /**
     * Same rounding as the no-argument version, but it scans samples one at a time and keeps only
     * those whose x lies strictly inside (minxrange, maxxrange) and whose y value is positive. It
     * indexes every y1 trace with the x sample index, so each y1 trace needs at least
     * trace_x.anzdata values.
     */
    public void setAutoRangeY1(double minxrange,double maxxrange) {
        if(trace_x==null) return;
        if(trace_x.anzdata>0)
        {
        if(traces_y1.size()>0) {
            double tmin = 99999, tmax = -99999;
            for (int i = 0; i < trace_x.anzdata; i++) {
                if (trace_x.y[i] > minxrange && trace_x.y[i] < maxxrange)
                    for (int ycol = 0; ycol < traces_y1.size(); ycol++) {
                        double val = traces_y1.get(ycol).y[i];
                        if (val > 0) {
                            tmin = Math.min(tmin, val);
                            tmax = Math.max(tmax, val);
                        }
                    }
            }
                if (islogscale) {
                    tmin = Math.pow(10, Math.floor(Math.log10(tmin)));
                    tmax = Math.pow(10, Math.floor(Math.log10(tmax)) + 1);
                } else {
                    tmin = Math.floor(tmin);
                    tmax = Math.floor(tmax) + 1;
                }
            Log.d(TAG, "Y1 Autorange: tmin="+tmin+" tmax="+tmax);
            setY1Range(tmin, tmax);
        }
                }
    }
    /**
     * Fits the linear y2 axis to all traces, keeping negative values, and rounds outward to
     * hundredths: min -0.0347 gives floor(-3.47)/100=-0.04, and max 1.234 gives
     * (floor(123.4)+1)/100=1.24.
     */
    public void setAutoRangeY2() {
        if(trace_x==null) return;
        if(trace_x.anzdata>0)
        {
            double tmin=99999,tmax=-99999;
            for(int ycol=0;ycol<traces_y2.size();ycol++) {
                tmin=Math.min(tmin,traces_y2.get(ycol).ymin);
                tmax=Math.max(tmax,traces_y2.get(ycol).ymax);
            }
            tmin=Math.floor(100*tmin)/100;tmax=(Math.floor(100*tmax)+1)/100;
            // With no y2 traces the sentinels round to tmin 99999 and tmax -99998.99, so the check
            // fails and the previous range stays.
            if(tmax>tmin) setY2Range(tmin,tmax);
        }

    }
    /**
     * Windowed y2 fit over samples with x strictly inside the given range, with the same rounding
     * to hundredths and the same guard that leaves the range unchanged when nothing was found.
     */
    public void setAutoRangeY2(double minxrange,double maxxrange) {
        if(trace_x ==null) return;
        if(traces_y2 ==null) return;
        if(trace_x.anzdata>0 && traces_y2.size()>0)
        {
            double tmin=99999,tmax=-99999;
            for(int i=0;i<trace_x.anzdata;i++) {
                if (trace_x.y[i] > minxrange && trace_x.y[i] < maxxrange)
                    for (int ycol = 0; ycol < traces_y2.size(); ycol++) {
                        tmin = Math.min(tmin, traces_y2.get(ycol).y[i]);
                        tmax = Math.max(tmax, traces_y2.get(ycol).y[i]);
                    }
            }
            tmin=Math.floor(100*tmin)/100;tmax=(Math.floor(100*tmax)+1)/100;
            if(tmax>tmin) setY2Range(tmin,tmax);
        }
    }

    public void setAutoGrid()
    {
        setAutoGridX();setAutoGridY1();setAutoGridY2();
    }
    /**
     * Chooses an x tick step from the window width so that roughly ten to twenty ticks are shown.
     */
    public void setAutoGridX()
    {
        double range=xmax-xmin;
        // Time steps are in seconds: a 4000 s window passes the 3600 limit and stops at 7200,
        // giving ticks every 600 s.
        if(istime)
        {
            if(range <=20) setXGrid(1); //alle 1s
            else if(range <=60) setXGrid(5); //alle 5s
            else if(range <=120) setXGrid(10); //alle 10s
            else if(range <=300) setXGrid(30); //alle 30s
            else if(range <=600) setXGrid(60); //alle 60s
            else if(range <=3600) setXGrid(300); //alle 5min== 12 marks
            else if(range <=7200) setXGrid(600); //alle 10min== 12 marks
            else if(range <=18000) setXGrid(1800); //alle 30min==10 marks
            else if(range <=86400) setXGrid(3600); //alle h == 24 marks
            else if(range <=259200) setXGrid(43200); //alle 12h == 6 marks
            else if(range <=1209600) setXGrid(86400); //alle d == 14 marks
            else setXGrid(604800); //alle w
        }
        else {
            // Numeric steps: a window of 250 falls in the 300 bracket and gives a step of 50, so
            // six ticks.
            if (range <= 1.5) setXGrid(0.1);
            else if (range <= 15) setXGrid(1);
            else if (range <= 50) setXGrid(5);
            else if (range <= 100) setXGrid(10);
            else if (range <= 300) setXGrid(50);
            else if (range <= 1000) setXGrid(100);
            else if (range <= 3000) setXGrid(500);
            else if (range <= 10000) setXGrid(1000);
            else if (range <= 30000) setXGrid(5000);
            else if (range <= 100000) setXGrid(10000);
            else if (range <= 300000) setXGrid(50000);
            else if (range <= 1000000) setXGrid(100000);
            else if (range <= 3000000) setXGrid(500000);
            else if (range <= 10000000) setXGrid(1000000);
            else setXGrid(5000000);
        }
    }

    /**
     * On a log axis the width is measured in decades: 1e-7 to 1e-2 spans 5 decades and falls in
     * the 11 bracket, giving ystep 1, one tick per decade. A linear width of 250 gives ystep 50.
     */
    public void setAutoGridY1()
    {
        double range;
        if(islogscale)
            range=Math.log10(y1max)-Math.log10(y1min);
        else
            range=y1max-y1min;
        if(range <=1.1) setYGrid(0.1);
        else if(range <=3) setYGrid(0.5);
        else if(range <=11) setYGrid(1);
        else if(range <=30) setYGrid(5);
        else if(range <=100) setYGrid(10);
        else if(range <=300) setYGrid(50);
        else if(range <=1000) setYGrid(100);
        else if(range <=3000) setYGrid(500);
        else if(range <=10000) setYGrid(1000);
        else setYGrid(5000);
    }

    /**
     * Small ranges use strict comparisons and ranges from 300 upward use inclusive ones: a width
     * of 0.5 is under 1.0 and gives a step of 0.1.
     */
    public void setAutoGridY2()
    {
        double range=y2max-y2min;
        if(range<0.0015) setY2Grid(0.0001);
        else if(range<0.015) setY2Grid(0.001);
        else if(range<0.15) setY2Grid(0.01);
        else if(range<0.3) setY2Grid(0.05);
        else if(range<1.0) setY2Grid(0.1);
        else if(range<3) setY2Grid(0.5);
        else if(range<10) setY2Grid(1);
        else if(range<30) setY2Grid(5);
        else if(range<100) setY2Grid(10);
        else if(range<=300) setY2Grid(50);
        else if(range<=1000) setY2Grid(100);
        else if(range<=3000) setY2Grid(500);
        else if(range<=10000) setY2Grid(1000);
        else setY2Grid(5000);
    }


    public void setY1Range(double tmin,double tmax) {Log.d(TAG, "Y1range: "+tmin+" "+tmax);this.y1min=tmin;this.y1max=tmax;}
    public void setY2Range(double tmin,double tmax) {Log.d(TAG, "Y2range: "+tmin+" "+tmax);this.y2min=tmin;this.y2max=tmax;}
    public void setGrid(double xgrid,double ygrid) {this.xstep=xgrid;this.ystep=ygrid;}
    public void setXGrid(double xgrid) {this.xstep=xgrid;}
    public void setYGrid(double ygrid) {this.ystep=ygrid;}
    public void setY2Grid(double y2grid) {Log.d(TAG,"Y2grid: "+y2grid);this.y2step=y2grid;}
    /**
     * Only switches the mapping; the y1 range and ystep are not recomputed, so a range meant for a
     * log axis stays in place after switching to linear.
     */
    public void setLogscaleY(boolean scale) {this.islogscale=scale;}

    /**
     * Linear map from the x window onto the box: with xmin 0, xmax 100, bx 0 and bw 500, x=25
     * gives 125; the int cast truncates toward zero.
     */
    private int kx(double x) {return bx+(int)((x-xmin)/(xmax-xmin)*bw);}
    /**
     * Screen y grows downward, so the scaled height is subtracted from the box bottom by+bh.
     */
    private int ky(double y)
    { if(islogscale) {
           // Only positive y is turned into a log10 exponent; zero or a negative y is used
           // unchanged as if it were already an exponent, and a non-positive bound counts as
           // exponent 0.
           if(y>0) y=Math.log10(y);
           double ymin=0,ymax=0;
           if(y1min>0) ymin=Math.log10(y1min);
           if(y1max>0) ymax=Math.log10(y1max);
        // Example: y1 from 1e-7 to 1e-2, bh 500 and by 0; y=1e-5 becomes -5, (−5+7)/5=0.4 of the
        // height, so 200 px up from the bottom, which is pixel 300.
        return by+bh-(int)((y-ymin)/(ymax-ymin)*bh);
      } else
        return by+bh-(int)((y-y1min)/(y1max-y1min)*bh);
    }
    /**
     * Linear mapping for the y2 axis, applied whether or not y1 is on a log scale.
     */
    private int ky2(double y) {return by+bh-(int)((y-y2min)/(y2max-y2min)*bh);}

    public PlotView(Context context) {
        this(context, null);
    }

    public PlotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so both detectors exist before any touch event arrives.
     */
    public PlotView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        mscalegd = new ScaleGestureDetector(context, new MySimpleOnScaleGestureListener());
        setFocusable(true);
        setFocusableInTouchMode(true);

        paint = new Paint();

        // The anonymous listener keeps the fling animation state in its own fields, and each pan
        // it applies changes xmin and xmax on the outer view.
        mgd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private float totalAnimDx;
            private float totalAnimDy;
            private float lastAnimDx;
            private float lastAnimDy;
            private long startTime;
            private long endTime;
            private Interpolator animateInterpolator;
            // Returning true claims the gesture, so the detector goes on to deliver scroll and
            // fling events for it.
            @Override
            public boolean onDown(MotionEvent e) {
                return  true;
            }

            // Re-fits both y axes to the samples inside the current x window and recomputes their
            // tick steps, leaving x unchanged.
            @Override
            public void onLongPress(MotionEvent e) {
                    setAutoRangeY1(xmin,xmax);
                    setAutoRangeY2(xmin,xmax);
                    setAutoGridY1();
                    setAutoGridY2();
                    invalidate();
            }

            // Restores the full x bounds, regrids x, then fits both y axes to all data rather than
            // to a window.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                xmin =xminbound;
                xmax =xmaxbound;
                setAutoGridX();
                setAutoRangeY1();
                setAutoRangeY2();
                setAutoGridY1();
                setAutoGridY2();

                invalidate();
                return false;
            }

            // Converts a pixel shift into data units through the window width: with bw 500 and a
            // window from 20 to 120, a 50 px drag gives dx 10 and a window from 10 to 110. The
            // clamp keeps the window width and stops at a bound, so from 0 to 100 the same drag
            // gives dx 0. The vertical shift is accepted but not used.
            public void onMove(float dxBase, float dyBase) {
                float dx=dxBase/bw*(float)(xmax-xmin);
                if(xmin-dx<xminbound) dx=(float)(xmin-xminbound);
                else if(xmax-dx > xmaxbound) dx=(float)(xmax-xmaxbound);
                xmin -=dx;xmax -=dx;
                invalidate();
            }

            // Moves only the left edge back to its bound, so the window width changes while xmax
            // stays where it was.
            public void onResetLocation() {
                xmin =xminbound;
                invalidate();
            }

            // Records the total distance and the end time, then hands the first step to the view's
            // message queue, so all steps run on the UI thread between frames.
            void onAnimateMove(float dx, float dy, long duration) {
                animateInterpolator = new OvershootInterpolator();
                startTime = System.currentTimeMillis();
                endTime = startTime + duration;
                totalAnimDx = dx;
                totalAnimDy = dy;
                lastAnimDx = lastAnimDy = 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                      onAnimateStep();
                    }
                });
            }

            // Re-posts itself until the elapsed fraction reaches 1. Each step passes the change of
            // the interpolated distance since the last step to onMove.
            private void onAnimateStep() {
                long curTime = System.currentTimeMillis();
                // Elapsed fraction of the duration; it can exceed 1 on the last step because a
                // step runs whenever the queue reaches it.
                float percentTime = (float) (curTime - startTime)
                        / (float) (endTime - startTime);
                float percentDistance = animateInterpolator
                        .getInterpolation(percentTime);
                float curDx = percentDistance * totalAnimDx;
                float curDy = percentDistance * totalAnimDy;
                // Only the change since the previous step is passed on, so the partial moves add
                // up to the interpolated total; onMove clamps each step on its own, so a bound can
                // absorb part of the motion.
                onMove(curDx - lastAnimDx, curDy - lastAnimDy);
                lastAnimDx = curDx;
                lastAnimDy = curDy;

                if (percentTime < 1.0f) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onAnimateStep();
                        }
                    });
                }
            }


            // distanceX is the previous finger position minus the current one, so the negated
            // value follows the finger: a drag to the right shifts the window toward lower x.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onMove(-distanceX,-distanceY); //Vorzeichen für linear
                return true;
            }

            // Turns the fling velocity into an animated pan: 2000 px/s gives 0.1*2000/2 = 100 px
            // spread over 100 ms.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                final float distanceTimeFactor = 0.1f;
                final float totalDx = distanceTimeFactor * velocityX / 2; //Vorzeichen für linear
                final float totalDy = distanceTimeFactor * velocityY / 2;
                onAnimateMove(totalDx, totalDy, (long) (1000 * distanceTimeFactor));
                return false;
            }

        });
    }

    /**
     * Accepts whatever size the parent offers in EXACTLY and AT_MOST mode alike, and falls back to
     * 256 px per side only when the parent leaves a dimension unspecified.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED )sw =256;
        else sw =widthSize;

        if (heightMode == MeasureSpec.UNSPECIFIED ) sh = 256;
        else sh = heightSize;
        setMeasuredDimension(sw, sh);
    }

    /**
     * Draws one lattice component as a coloured bar near the bottom of the plot, with its name
     * inside or on an arrow label, and an arrow when its flow is not negligible. Components
     * entirely outside the x window are skipped.
     */
    void drawcomponent(Canvas canvas, Twiss comp, int nr)
    {
        if(comp.pos +comp.len < xmin) return;
        if(comp.pos >= xmax) return;
        //Balken unten mit Namen
        float ycompbar=sh-sh/20-5-textsize;
        // Label spacing is at least two text heights, so on short views the labels do not crowd
        // together.
        float ydist=Math.max(sh/20,textsize*2); //Abstand der Labels
        float xstart,xend;
        xstart=kx(comp.pos);
        xend=kx(comp.pos+comp.len);
        Paint tpaint=new Paint(paint);
        tpaint.setAntiAlias(true);
        tpaint.setStrokeCap(Paint.Cap.ROUND);
        tpaint.setStrokeWidth(1);
        // The conductance test comes first, so a component with conductance below 0.001 is drawn
        // in the pipe colour even if it also has a pumping speed.
        if(comp.conductance<0.001) tpaint.setColor(Color.argb(150,255,0,0)); //pipe
        else if(comp.pspeed>0) tpaint.setColor(Color.argb(150,0,255,0)); //Pumpe
        else tpaint.setColor(Color.argb(150,0,255,255)); //leckr
        tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(xstart,ycompbar,xend,ycompbar+textsize+5,tpaint);
        //Label:
        tpaint.setColor(Color.argb(200,255,255,0)); //gelb
        String name=comp.name;
        // Equal ends mean the component maps to one pixel column, for example zero length or less
        // than a pixel at the current zoom, so the name goes on an arrow label.
        if(xstart==xend) //zu klein, dann von unten ein Label mit Pfeil
        {
            float yzusatz=0;
            // Lowers this label by half a spacing when its pixel x is left of where the previous
            // unshifted label text ended.
            if(xstart < sperrpos) yzusatz=ydist/2; //sonst durch Nachbarlabels überdeckt
            canvas.drawLine(xstart,ycompbar,xstart,ycompbar-ydist+yzusatz,tpaint);
            canvas.drawLine(xstart,ycompbar-ydist+yzusatz,xstart+ydist,ycompbar-ydist+yzusatz,tpaint);
            canvas.drawText(comp.name,xstart+ydist,ycompbar-ydist+yzusatz+textsize/2,tpaint);
            // Only unshifted labels advance sperrpos, so the labels alternate between two heights
            // instead of each one stepping further down.
            if(yzusatz==0) sperrpos=xstart+ydist+tpaint.measureText(name);
            tpaint.setStrokeWidth(8);
            canvas.drawPoint(xstart,ycompbar,tpaint); //grosser Punkt
        }
        else {
            //prüfen ob passt, sonst nicht anzeigen.
            float wname=tpaint.measureText(name);
            // The name is centred in the bar only when it fits; otherwise it is left out.
            float wkomponente=xend-xstart;
            if(wname<wkomponente)
                canvas.drawText(name,xstart+(wkomponente-tpaint.measureText(name))/2,ycompbar+textsize,tpaint);
        }

        //Flows markieren:
        if(Math.abs(comp.flow)>5e-10)
        {
            // A 20 px arrow centred on the bar's right end, pointing right for positive flow and
            // left for negative flow.
            xstart=xend-10;xend=xend+10;
            canvas.drawLine(xstart,ycompbar+textsize+10,xend,ycompbar+textsize+10,tpaint);
            if(comp.flow>0)
            {
                canvas.drawLine(xend-5,ycompbar+textsize+10-3,xend,ycompbar+textsize+10,tpaint);
                canvas.drawLine(xend-5,ycompbar+textsize+10+3,xend,ycompbar+textsize+10,tpaint);
            }
            else
            {
                canvas.drawLine(xstart,ycompbar+textsize+10,xstart+5,ycompbar+textsize+10-3,tpaint);
                canvas.drawLine(xstart,ycompbar+textsize+10,xstart+5,ycompbar+textsize+10+3,tpaint);
            }
        }
    }

    //mode: 0=Leitwertpunkte, 1=fluss
    void drawlink(Canvas canvas, Link link, int nr, int mode, int color)
    {
        // Marks a link's two x positions with thick dots and joins them with a thin line. Mode 1
        // plots the link's flow on the y2 axis with its value and a direction arrow; mode 0 plots
        // its pressure on the y1 axis with the index nr. The line is drawn only if at least one
        // end lies inside the x window.
        Paint tpaint=new Paint(paint);
        tpaint.setAntiAlias(true);
        tpaint.setColor(color);
        Paint lpaint=new Paint(tpaint);
        tpaint.setStrokeCap(Paint.Cap.ROUND);
        tpaint.setStrokeWidth(8);
        lpaint.setStrokeWidth(1);
        lpaint.setTextSize(textsize);
        boolean somethingtodraw=false;
        // The flow is negated and multiplied by 1e6 before mapping onto the y2 axis: a flow of
        // -2e-6 is placed at y2 value 2.
        int yqflow=ky2(-link.flow*1e6);
        float xa,xb;
        xa=kx(link.pos1);
        xb=kx(link.pos2);
        if(link.pos1>=xmin && link.pos1<xmax)
        {
            if(mode==1) canvas.drawPoint(xa,yqflow,tpaint);
            if(mode==0) canvas.drawPoint(xa,ky(link.pressure),tpaint);
            somethingtodraw=true;
        }
        if(link.pos2>=xmin && link.pos2<xmax)
        {
            if(mode==1) canvas.drawPoint(xb,yqflow,tpaint);
            if(mode==0) canvas.drawPoint(xb,ky(link.pressure),tpaint);
            somethingtodraw=true;
        }
        if(somethingtodraw)
        {
            // Clamps both ends to the pixel columns 0 to bw so that a link reaching past the
            // window runs to the plot edge.
            if(xa<0) xa=0; //Zeichnen bis zum Bildrand
            if(xb<0) xb=0;
            if(xa>bw) xa=bw;
            if(xb>bw) xb=bw;
            if(mode==1) //Fluss
            {
                canvas.drawLine(xa,yqflow,xb,yqflow,lpaint); //erst Linie, dann Text(überschreibt)
                // The text is drawn after the line so it lies on top, centred between the two ends
                // and showing the absolute flow.
                canvas.drawText(""+Math.abs(link.flow),xa+(xb-xa-lpaint.measureText(""+Math.abs(link.flow)))/2,yqflow+textsize,lpaint);
                lpaint.setColor(Color.argb(200,255,255,0)); //gelb
                // For flows above 1e-9 in size, a 20 px arrow sits half a text height above the
                // line at its midpoint; negative flow points toward xb and positive flow toward
                // xa.
                if(Math.abs(link.flow)>1e-9) {
                    float xm = xa + (xb - xa) / 2;
                    canvas.drawLine(xm-10,yqflow-textsize/2,xm+10,yqflow-textsize/2,lpaint);
                    if(link.flow<0) //gehen auf die Seite "xb"
                    {
                        canvas.drawLine(xm+10-5,yqflow-textsize/2-3,xm+10,yqflow-textsize/2,lpaint);
                        canvas.drawLine(xm+10-5,yqflow-textsize/2+3,xm+10,yqflow-textsize/2,lpaint);
                    }
                    else
                    {
                        canvas.drawLine(xm-10,yqflow-textsize/2,xm-10+5,yqflow-textsize/2-3,lpaint);
                        canvas.drawLine(xm-10,yqflow-textsize/2,xm-10+5,yqflow-textsize/2+3,lpaint);
                    }
                }
            }
            // Only link.pressure is used, so the pressure marker is always a horizontal line.
            if(mode==0) //Leitwert
            {
                double pressure = link.pressure; //nur 1 Punkt.
                canvas.drawLine(xa,ky(pressure),xb,ky(pressure),lpaint);
                canvas.drawText("#"+nr, xa+ (xb-xa-lpaint.measureText("#"+ nr))/2,ky(pressure)+textsize,lpaint);
            }
        }
    }

    /**
     * Marks sample label.idx of the first y1 trace with a dot and writes the label's name rotated
     * upright. When a y2 trace exists and its value there is positive, a vertical line joins the
     * two dots. label.idx indexes trace_x and both traces directly, so it must lie inside all of
     * them.
     */
    void drawlabel(Canvas canvas, Label label)
    {
        if(traces_y1.isEmpty()) return;
        double[] y1data = traces_y1.get(0).y;
        double[] y2data = traces_y2.isEmpty() ? null : traces_y2.get(0).y;
        Paint tpaint=new Paint(paint);
        tpaint.setAntiAlias(true);
        tpaint.setColor(Color.WHITE);
        Paint lpaint=new Paint(tpaint);
        tpaint.setStrokeCap(Paint.Cap.ROUND);
        tpaint.setStrokeWidth(8);
        lpaint.setStrokeWidth(1);
        lpaint.setTextSize(textsize);
        // Only labels whose x value lies in the window [xmin, xmax) are drawn.
        if(trace_x.y[label.idx] >=xmin && trace_x.y[label.idx] <xmax)
        {
            float xa, yamin, yamax;
            xa = kx(trace_x.y[label.idx]);
            yamin = ky(y1data[label.idx]);
            yamax = yamin;
            canvas.drawPoint(xa, ky(y1data[label.idx]), tpaint);
            if(y2data !=null && y2data[label.idx] >0) {
                canvas.drawLine(xa, ky(y1data[label.idx]), xa, ky2(y2data[label.idx]), lpaint);
                canvas.drawPoint(xa, ky2(y2data[label.idx]), tpaint);
                yamin = Math.min(ky2(y2data[label.idx]), yamin);
                yamax = Math.max(ky2(y2data[label.idx]), yamax);
            }
            canvas.save();//save the original canvas
            // After rotating by -90 degrees around (xa, yamax), canvas x runs upward on screen and
            // canvas y runs to the right. The x offset therefore centres the text along the span
            // from yamax up to yamin, and +textsize puts the baseline just right of the vertical
            // line.
            canvas.rotate(-90, xa, yamax); //zentriert!
            canvas.drawText(label.name, xa+(yamax-yamin-lpaint.measureText(label.name)) / 2, yamax + textsize, lpaint);
            // Undoes the rotation so later drawing uses normal coordinates.
            canvas.restore();//restore the rotated
        }
    }

    /**
     * Paints in layers, each over the earlier ones: background and border, x ticks and labels, y1
     * and y2 ticks, axes with arrows, axis titles, traces, point labels, lattice bars, and
     * histograms last.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The size is read again on every frame, so kx, ky and ky2 follow the current view size.
        sw  =getMeasuredWidth();
        sh  =getMeasuredHeight();

        bw  =sw;
        bh  =sh;
        bx=0;
        by=0;
        canvas.drawColor(Color.BLACK);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textsize);

        // The width of the two-letter sample "yY" serves as the approximate text height for label
        // placement.
        int textheight=(int)paint.measureText("yY");

        paint.setStrokeWidth(0);
        //border:
        canvas.drawRect(bx,by,bx+bw-1,by+bh-1,paint);
        Log.d(TAG,"OnDraw: xmin="+xmin+" xmax="+xmax);
        String lastdate="";int lastlabelend=0;
        int i;
        // Walks every tick index whose multiple of xstep falls between the window ends: xmin 12.3,
        // xmax 57.8 and xstep 5 give i from 2 to 11, so values 10 to 55. Value 10 gets no grid
        // line because lines need a value strictly inside the window.
        for(i=(int)(xmin/xstep);i<(int)(xmax/xstep)+1;i++)
        {
            double val = i*xstep; String markerstr;
            if(dogrid)
            {
                paint.setColor(Color.GRAY);
                if(val>xmin && val<xmax)
                    canvas.drawLine(kx(val),by,kx(val),by+bh,paint);
            }
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            // The short tick marks sit on the y1 zero line, ky(0), rather than on the box edge.
            if (val>xmin && val<xmax)
                canvas.drawLine(kx(val),ky(0)+2,kx(val),ky(0)-2,paint);

            // The tick value becomes milliseconds in the default calendar; windows under 600 s
            // show hh:mm:ss, windows up to one day show hh:mm, and longer windows show only the
            // hour.
            if(istime)
            {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis((long)(val*1000));
                if((xmax-xmin)<600) markerstr=String.format(Locale.US,"%02d:%02d:%02d",c.getTime().getHours(),c.getTime().getMinutes(),c.getTime().getSeconds());
                else if((xmax-xmin)<=86400) markerstr=String.format(Locale.US,"%02d:%02d",c.getTime().getHours(),c.getTime().getMinutes());
                else markerstr=String.format(Locale.US,"%02d",c.getTime().getHours());
                double ylabel;
                ylabel=(ky(0)-textheight<sy+sh-2-textheight?ky(0):sy+sh-2)-textheight; //nicht weiter runter als bis unten, 2 zeilen für zeit
                double ymax=Math.max(by+2*textheight,ylabel);
                if(istime)
                {
                    String mydate = String.format(Locale.US,"%04d-%02d-%02d", c.getTime().getYear() + 1900, c.getTime().getMonth() + 1, c.getTime().getDate());
                    // When the tick's day differs from lastdate, the new date replaces it only if
                    // the previous date text, centred on this tick, would start right of bx; the
                    // string drawn is lastdate in either case.
                    if(!mydate.equals(lastdate)) {
                        if (kx(val) - paint.measureText(lastdate) / 2 > bx)
                            lastdate=mydate;
                        canvas.drawText(lastdate, kx(val) - paint.measureText(lastdate) / 2, (float) ymax, paint);
                    }
                }
            }
            else markerstr=String.format(Locale.US,"%.1f",val);
            // Prevents overlapping numbers: a label is drawn only if its left edge is more than 2
            // px past the end of the last drawn label, so 40 px labels on ticks 30 px apart appear
            // on every other tick.
            if(kx(val)-(int)paint.measureText(markerstr)/2>lastlabelend+2) //kein Überlappen der Zahlen:
            {
                // The baseline goes one text height below the x axis, but is held above the bottom
                // of the view and below the top of the box.
                double ylabel=ky(0)+textheight<sy+sh-2?ky(0)+textheight:sy+sh-2; //nicht weiter runter als bis unten
                double ymax=Math.max(by+textheight,ylabel); //y unten am Rand
                int len = (int)paint.measureText(markerstr);
                canvas.drawText(markerstr, kx(val) - len/2, (float)ymax, paint);
                lastlabelend=kx(val)-len/2+len;
            }
            paint.setAntiAlias(false);
        }

        Log.d(TAG,"OnDraw: y1min="+y1min+" y1max="+y1max+" ystep="+ystep);
        // y1 ticks are drawn only for a positive y1min, since on a log axis the start index comes
        // from log10(y1min).
        if(y1min>0) {
            if(islogscale)
                i=(int)(Math.log10(y1min)/ystep);
            else
                i=(int)(y1min/ystep);
            // With y1 from 1e-7 to 1e-2 and ystep 1, the log bounds give i from -7 to -2, so ticks
            // at 1e-7 through 1e-2; the int cast truncates toward zero, so log10(3e-7) = -6.52
            // starts at 1e-6.
            for(;i<(islogscale?(int)(Math.log10(y1max)/ystep)+1:(int)(y1max/ystep)+1);i++)
            {
                double val=(islogscale?Math.pow(10,i*ystep):i*ystep);
                paint.setColor(Color.argb(160,255,50,50));
                if(dogrid)
                {
                    if(val>y1min && val<y1max)
                        canvas.drawLine(bx,ky(val),bx+bw,ky(val),paint);
                }
                paint.setAntiAlias(true);
                if (val>y1min && val<y1max)
                    canvas.drawLine(kx(0)+2,ky(val),kx(0)-2,ky(val),paint);

                String text;
                // On a log axis each label shows one significant digit; on a linear axis the value
                // is rounded to one decimal.
                if(islogscale) text=String.format(Locale.US,"%3.1g",val);
                else text=""+ Math.round(val*10)/10.0;
                paint.setColor(Color.argb(255,255,50,50));
                canvas.drawText(text,bx+2,ky(val)-1,paint);
                paint.setAntiAlias(false);
            }
        }

        Log.d(TAG,"OnDraw: y2min="+y2min+" y2max="+y2max);
        if(doy2) {
            // y2 ticks follow the same index scheme linearly, with grid lines across the window
            // and labels right-aligned against the right edge.
            for(i=(int)(y2min/y2step);i<(int)(y2max/y2step)+1;i++)
            {
                double val=(i*y2step);
                paint.setColor(Color.argb(128,50,255,50));
                if(dogrid)
                {
                    if(val>y2min && val<y2max)
                        canvas.drawLine(kx(xmin),ky2(val),kx(xmax),ky2(val),paint);
                }
                paint.setAntiAlias(true);
                if(val>y2min && val<y2max)
                    canvas.drawLine(kx(xmax)+2,ky2(val),kx(xmax)-2,ky2(val),paint);

                String text="" + val;
                int len=(int)paint.measureText(text);
                paint.setColor(Color.argb(200,50,255,50));
                canvas.drawText(text,kx(xmax)-len-2,ky2(val) -1,paint);
                paint.setAntiAlias(false);
            }
        }
        paint.setColor(Color.WHITE);
        // An axis line is drawn only when zero lies in the visible range, which the differing
        // signs of the two ends show.
        if(Math.signum(xmin)!=Math.signum(xmax))
            canvas.drawLine(kx(0),ky(y1min),kx(0),ky(y1max),paint);
        if(Math.signum(y1min)!=Math.signum(y1max))
            canvas.drawLine(kx(xmin),ky(0),kx(xmax),ky(0),paint);

        // Each arrowhead is a fan of lines from offsets between -textsize/2 and textsize/2 back to
        // a single tip, which looks like a filled triangle.
        for(i=-(int)textsize/2;i<=textsize/2;i++) {
            if (Math.signum(xmin) != Math.signum(xmax))
                canvas.drawLine(kx(0)+i,ky(y1max)+textsize,kx(0),ky(y1max),paint); //Pfeil ^
            if(Math.signum(y1min)!=Math.signum(y1max))
                canvas.drawLine(kx(xmax)-textsize,ky(0)+i,kx(xmax),ky(0),paint); //Pfeil >
        }


        paint.setAntiAlias(true);
        // The x title sits at the right edge just above the x axis, held inside the view and at
        // least 30 px below the top.
        canvas.drawText(ex,bx+bw-(int)paint.measureText(ex)-2,Math.max((ky(0)-textsize<sy+sh?ky(0)-textsize:sy+sh-3),by+30),paint);
        paint.setColor(Color.argb(255,255,50,50));
        canvas.drawText(ey,Math.max(2,kx(0)),by+15,paint); //bei x0 oder ganz links
        if(doy2) {
            paint.setColor(Color.argb(200,50,255,50));
            canvas.drawText(ey2,Math.max(0,kx(xmax)-(int)paint.measureText(ey2)-8),by+15,paint); //bei xmax oder ganz rechts
        }


        paint.setStrokeWidth(2);

        // Traces are drawn after the grid and axes so they lie on top, with a 2 px stroke left on
        // the shared paint.
        if(traces_y1!=null&&doy1)
        for(int i1=0;i1<traces_y1.size();i1++)
            Y1_plottrace(canvas,traces_y1.get(i1));
        if(traces_y2!=null&&doy2)
        for(int i1=0;i1<traces_y2.size();i1++)
            Y2_plottrace(canvas,traces_y2.get(i1));

        //jetzt: Textstellen für ausgewählte Werte
        if(dolabels&&labels!=null&&labels.size()>0) {
            Log.d(TAG, "Mark "+labels.size()+" Labels.");
            for (int i1 = 0; i1 < labels.size(); i1++)
                drawlabel(canvas,labels.get(i1));
        }
        // Reset before the lattice pass so that label stacking starts again from the left edge on
        // every frame.
        sperrpos=-1;
        if(dolattice&&lattice!=null&&lattice.size()>0) {
            //jetzt die Lattice Bestandteile:
            for (int i1 = 0; i1 < lattice.size(); i1++)
                drawcomponent(canvas, lattice.get(i1), i1);
        }

        if(dohist&&hist1!=null) draw_hist(canvas,hist1,false);
        if(dohist&&hist2!=null) draw_hist(canvas,hist2,true);

        paint.setAntiAlias(false);
    }
    /**
     * Draws a histogram trace as horizontal bars along the chosen y axis. Its anzdata bins split
     * the axis range evenly, and bar length is the count divided by the trace's ymax times 0.3*bw,
     * so the largest bin spans 30% of the width. The y1 version grows from the left edge and the
     * y2 outline from the right edge. Bin edges are spaced linearly in value even when y1 is on a
     * log scale.
     */
    void draw_hist(Canvas canvas, DataTrace dtrace,boolean doy2)
    {
        int dw;float xstart=bx;
        dw=0;
        //1. Histogramm Daten erzeugen:
        //liste von punkten für Rechtecke: 1 Endpunkt links, 1 oben und rechts
        float[] histrect=new float[dtrace.anzdata*8];
        if(doy2)
            xstart=bx+bw;
        if(doy2)paint.setColor(Color.argb(100,0,255,255));
        else paint.setColor(Color.argb(100,255,0,255));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        for(int i=0;i<dtrace.anzdata;i++)
        {
            histrect[dw]=xstart;
            if(doy2)
                histrect[dw+1]=ky2(i*(y2max-y2min)/dtrace.anzdata+y2min);
            else
                histrect[dw+1]=ky(i*(y1max-y1min)/dtrace.anzdata+y1min);
            if(doy2)
                xstart=(float)(bx+bw-(dtrace.y[i]/dtrace.ymax*0.3*bw));
            else xstart=(float)(bx+(dtrace.y[i]/dtrace.ymax*0.3*bw));
            histrect[dw+2]=xstart;
            if(doy2)
                histrect[dw+3]=ky2(i*(y2max-y2min)/dtrace.anzdata+y2min);
            else histrect[dw+3]=ky(i*(y1max-y1min)/dtrace.anzdata+y1min);
            dw=dw+4;
            histrect[dw]=xstart;
            if(doy2)
                histrect[dw+1]=ky2(i*(y2max-y2min)/dtrace.anzdata+y2min);
            else
                histrect[dw+1]=ky(i*(y1max-y1min)/dtrace.anzdata+y1min);
            histrect[dw+2]=xstart;
            if(doy2)histrect[dw+3]=ky2((i+1)*(y2max-y2min)/dtrace.anzdata+y2min);
            else histrect[dw+3]=ky((i+1)*(y1max-y1min)/dtrace.anzdata+y1min);
            dw=dw+4;
            // The filled rectangle is drawn at once, and the outline segments are collected to be
            // drawn in one call after the loop.
            if(doy2)canvas.drawRect(bx,ky2(i*(y2max-y2min)/dtrace.anzdata+y2min),xstart,ky2((i+1)*(y2max-y2min)/dtrace.anzdata+y2min),paint);
            else
                canvas.drawRect(bx,ky(i*(y1max-y1min)/dtrace.anzdata+y1min),xstart,ky((i+1)*(y1max-y1min)/dtrace.anzdata+y1min),paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        if(doy2)paint.setColor(Color.argb(180,0,255,255));
        else paint.setColor(Color.argb(180,255,0,255));
        // dw counts the floats used, which is 8 per bin, so every collected segment is drawn.
        canvas.drawLines(histrect,0,dw,paint);
    }
    /**
     * Plots one y1 trace against trace_x in the style chosen by darstellung, tags it with its name
     * at the maximum, and draws its links in pressure mode. The trace's y array is indexed with
     * trace_x sample indices, so both must be the same length; the x values are assumed to be
     * ascending for the window tests.
     */
    private void Y1_plottrace(Canvas canvas, DataTrace ttrace)
    {
        int trend=trace_x.anzdata;
        // Eight floats per sample cover the stair mode, which adds up to two segments per sample;
        // the line and stair branches exclude each other, and the point branch resets ds0 and
        // reuses the buffer.
        float[] schritte=new float[trend*8]; //mal 2*4=8!
        int ds0=0;
        paint.setColor(ttrace.color);
        //Name bei maxpunkt, wenn innerhalb Darstellung min-max
        float xa=kx(trace_x.y[ttrace.idxmax]);
        float ya=ky(ttrace.ymax);
        // Only the right and bottom edges are checked; the next test keeps the text from falling
        // completely left of the view.
        if(xa<bx+bw && ya<by+bh) //nur anzeigen wenn in Bild auf x und y
        {
            float xzusatz=40;
            if((xa+xzusatz+paint.measureText(ttrace.name))>0) { //Sonst wäre hinter Y-Beschriftung
                Paint tpaint = new Paint(paint);
                tpaint.setColor(Color.argb(200, 200, 200, 200));
                tpaint.setStrokeCap(Paint.Cap.ROUND);
                tpaint.setStrokeWidth(8);
                tpaint.setTextSize(textsize);
                canvas.drawPoint(xa, ya, tpaint);
                tpaint.setStrokeWidth(1);
                canvas.drawLine(xa, ya, xa + 20, ya - 20, tpaint);
                canvas.drawLine(xa + 20, ya - 20, xa + xzusatz, ya - 20, tpaint);
                canvas.drawText(ttrace.name, xa + xzusatz, ya - 20 + textsize / 2, tpaint);
            }
        }
        if(darstellung ==0) //Treppe
        {
            for(int i=0;i<trend;i++) {
                // Samples whose next x is at or left of xmin, and samples at or beyond xmax, add
                // nothing. For x=[0,1,2] and y=[5,7,6] the stair is: a tread from 0 to 1 at 5, a
                // riser at 1 from 5 to 7, a tread from 1 to 2 at 7, and a riser at 2 from 7 to 6.
                if(i!=trend-1 && trace_x.y[i+1]<=xmin) continue; //i muss != trend-1 sein, sonst über grenze raus und I+1=verboten (weil kein Anschluss)
                if(trace_x.y[i]>=xmax) continue;
                if(i>0)
                {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky(ttrace.y[i-1]);
                    schritte[ds0+2]=kx(trace_x.y[i]);
                    schritte[ds0+3]=ky(ttrace.y[i]);
                    ds0=ds0+4;
                }
                if(i<trend-1)
                {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky(ttrace.y[i]);
                    schritte[ds0+2]=kx(trace_x.y[i+1]);
                    schritte[ds0+3]=ky(ttrace.y[i]);
                    ds0=ds0+4;
                }
            }
            canvas.drawLines(schritte,0,ds0,paint);
        }
        //verbundene Linien
        if(darstellung ==1 || darstellung ==4)
        {
            for(int i=0;i<trend;i++) {
                if(i!=trend-1 && trace_x.y[i+1]<=xmin) continue; //i muss != trend-1 sein, sonst über grenze raus und I+1=verboten (weil kein Anschluss)
                if(trace_x.y[i]>=xmax) continue;
                if(i<trend-1)
                {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky(ttrace.y[i]);
                    schritte[ds0+2]=kx(trace_x.y[i+1]);
                    schritte[ds0+3]=ky(ttrace.y[i+1]);
                    ds0=ds0+4;
                }
            }
            canvas.drawLines(schritte,0,ds0,paint);
        }
        //punkte
        if(darstellung ==2 || darstellung ==3 || darstellung ==4)
        {
            // Points use a stricter test than lines: only samples strictly inside the window are
            // drawn.
            ds0=0;
            for(int i=0;i<trend;i++) {
                if(trace_x.y[i]>xmin && trace_x.y[i]<xmax) {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky(ttrace.y[i]);
                    ds0=ds0+2;
                }
            }
            // Mode 3 uses the shared paint with its 2 px stroke; modes 2 and 4 draw 8 px round
            // dots through a copy.
            if(darstellung==3) //Symbol
                canvas.drawPoints(schritte,0,ds0,paint);
            else
            {
                Paint tpaint=new Paint(paint);
                tpaint.setStrokeCap(Paint.Cap.ROUND);
                tpaint.setStrokeWidth(8);
                canvas.drawPoints(schritte,0,ds0,tpaint);
            }

        }
        // Links are numbered by their position in the trace's list and drawn in mode 0 in the
        // trace's colour.
        if(dolinks&&ttrace.links!=null&&ttrace.links.size()>0) {
            for (int i1 = 0; i1 < ttrace.links.size(); i1++)
                drawlink(canvas,ttrace.links.get(i1),i1,0, ttrace.color);
        }
    }
    /**
     * Mirrors Y1_plottrace on the linear y2 axis through ky2, and draws its links in flow mode
     * (mode 1) instead of pressure mode.
     */
    private void Y2_plottrace(Canvas canvas, DataTrace ttrace)
    {
        int trend=trace_x.anzdata;
        float[] schritte=new float[trend*8]; //mal 2*4=8!
        int ds0=0;
        paint.setColor(ttrace.color);
        //Name bei maxpunkt, wenn innerhalb Darstellung min-max
        float xa=kx(trace_x.y[ttrace.idxmax]);
        float ya=ky2(ttrace.ymax);
        if(xa<bx+bw && ya<by+bh)
        {
            float xzusatz=40;
            if((xa+xzusatz+paint.measureText(ttrace.name))>0) //Sonst wäre hinter Y-Beschriftung
            {
                Paint tpaint=new Paint(paint);
                tpaint.setStrokeCap(Paint.Cap.ROUND);
                tpaint.setStrokeWidth(8);
                tpaint.setTextSize(textsize);
                tpaint.setColor(Color.argb(200,200,200,200));
                canvas.drawPoint(xa, ya, tpaint);
                tpaint.setStrokeWidth(1);
                canvas.drawLine(xa, ya, xa +20 , ya-20, tpaint);
                canvas.drawLine(xa +20,ya-20,xa +xzusatz,ya-20, tpaint);
                canvas.drawText(ttrace.name, xa +xzusatz, ya -20+ textsize /2, tpaint);
            }
        }

        if(darstellung ==0) //Treppe
        {
            for(int i=0;i<trend;i++) {
                if(i!=trend-1 && trace_x.y[i+1]<=xmin) continue; //i muss != trend-1 sein, sonst über grenze raus und I+1=verboten (weil kein Anschluss)
                if(trace_x.y[i]>=xmax) continue;
                if(i>0)
                {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky2(ttrace.y[i-1]);
                    schritte[ds0+2]=kx(trace_x.y[i]);
                    schritte[ds0+3]=ky2(ttrace.y[i]);
                    ds0=ds0+4;
                }
                if(i<trend-1)
                {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky2(ttrace.y[i]);
                    schritte[ds0+2]=kx(trace_x.y[i+1]);
                    schritte[ds0+3]=ky2(ttrace.y[i]);
                    ds0=ds0+4;
                }
            }
            canvas.drawLines(schritte,0,ds0,paint);
        }
        //verbundene Linien
        if(darstellung ==1 || darstellung ==4)
        {
            for(int i=0;i<trend;i++) {
                if(i!=trend-1 && trace_x.y[i+1]<=xmin) continue; //i muss != trend-1 sein, sonst über grenze raus und I+1=verboten (weil kein Anschluss)
                if(trace_x.y[i]>=xmax) continue;
                if(i<trend-1)
                {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky2(ttrace.y[i]);
                    schritte[ds0+2]=kx(trace_x.y[i+1]);
                    schritte[ds0+3]=ky2(ttrace.y[i+1]);
                    ds0=ds0+4;
                }
            }
            canvas.drawLines(schritte,0,ds0,paint);
        }
        //punkte
        if(darstellung ==2 || darstellung ==3 || darstellung ==4)
        {
            ds0=0;
            for(int i=0;i<trend;i++) {
                if(trace_x.y[i]>xmin && trace_x.y[i]<xmax) {
                    schritte[ds0]=kx(trace_x.y[i]);
                    schritte[ds0+1]=ky2(ttrace.y[i]);
                    ds0=ds0+2;
                }
            }
            if(darstellung==3) //Symbol
                canvas.drawPoints(schritte,0,ds0,paint);
            else
            {
                Paint tpaint=new Paint(paint);
                tpaint.setStrokeCap(Paint.Cap.ROUND);
                tpaint.setStrokeWidth(8);
                canvas.drawPoints(schritte,0,ds0,tpaint);
            }

        }
        if(dolinks&&ttrace.links!=null&&ttrace.links.size()>0) {
            for (int i1 = 0; i1 < ttrace.links.size(); i1++)
                drawlink(canvas,ttrace.links.get(i1),i1,1, ttrace.color);
        }
    }


    /**
     * Every event goes to the scale detector first and then to the gesture detector, so one pinch
     * can both zoom and pan; returning true keeps the rest of the touch stream coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mscalegd.onTouchEvent(event);
        mgd.onTouchEvent(event);
        return true;
    }

    /**
     * Zooms the x window around the pinch focus and leaves the y axes unchanged.
     */
    public class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float scalefaktor=detector.getScaleFactor();

            // Turns the focus pixel into an x value through the current window: bw 500, window 0
            // to 100 and focus at 250 px give 50.
            double xfocus=detector.getFocusX()/bw*(xmax-xmin)+xmin;
            // Each edge's distance from the focus is divided by the scale factor: a factor of 2
            // turns 0 to 100 into 25 to 75, and a factor below 1 widens the window.
            xmin =xfocus+(xmin-xfocus)/scalefaktor;
            xmax =xfocus+(xmax-xfocus)/scalefaktor;
            // Each edge is clamped on its own without moving the other, so zooming out near a
            // bound shrinks the window there instead of shifting it.
            xmax =Math.min(xmax,xmaxbound);
            xmin =Math.max(xmin,xminbound);

            setAutoGridX();
            invalidate();
            return true;
        }
    }
}
