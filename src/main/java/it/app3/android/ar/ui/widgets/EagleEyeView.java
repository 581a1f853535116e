/*
 * Draws labelled balloons for a set of geo points over a camera-style view and reports taps on
 * them. The owner sets the field-of-view angles, calls init with the visible depth and eye
 * altitude, then feeds points through setPoints and orientation through the angle setters. Each
 * onDraw projects every point's eye-relative longitude and altitude to screen pixels, asks the
 * point drawer to render it, and stores the rotated corners the drawer returns. onTouchEvent then
 * tests taps against those corners. The points list is the shared state, and every access to it
 * here locks on the list itself.
 */
package it.app3.android.ar.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import it.app3.android.ar.EagleEyePoint;
import it.app3.android.ar.ui.widgets.EagleEyeViewPointDrawer.EagleEyePointView;
import it.app3.android.log.Log;

import java.util.ArrayList;
import java.util.List;

public class EagleEyeView extends View {
    protected final static String TAG = EagleEyeView.class.getSimpleName();
    /**
     * When set, the screen axes swap: x follows altitude and y follows longitude, and the density
     * is taken from the height instead of the width.
     */
    protected boolean isPortrait = false;

    /**
     * Pixels per metre, derived in init and onSizeChanged; the vertical value is always set equal
     * to the horizontal one.
     */
    protected double densityH;
    protected double densityV;

    /**
     * Full field-of-view angles in radians; init passes half of each to Math.tan.
     */
    protected double angleH;
    protected double angleV;
    protected double eyeAltitudeMt;
    protected double azimuthAngle = 0.0d;
    protected double rollAngle = 0.0d;
    protected double pitchAngle = 0.0d;
    protected double maxLatitudeMt;
    protected double maxLongitudeMt;
    protected double maxAltitudeMt;

    /**
     * One entry per point, holding the touch area where it was last drawn; setPoints rebuilds the
     * list and every draw replaces each entry.
     */
    protected List<EagleEyePointView> points = new ArrayList<EagleEyeViewPointDrawer.EagleEyePointView>();

    protected Paint paint = new Paint();
    protected EagleEyePointClickListener listener;
    protected EagleEyeViewPointDrawer pointDrawer;

    public EagleEyeView(Context context) {
        super(context);
        pointDrawer = createEagleEyeViewPointDrawer(context);
    }

    public EagleEyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointDrawer = createEagleEyeViewPointDrawer(context);
    }

    public EagleEyeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pointDrawer = createEagleEyeViewPointDrawer(context);
    }

    /**
     * Called from each constructor, so an override runs before a subclass's own field
     * initializers; an override can supply a different drawer.
     */
    protected EagleEyeViewPointDrawer createEagleEyeViewPointDrawer(Context context) {
        return new EagleEyeViewPointDrawer(context);
    }

    public void enablePortraitMode() {
        isPortrait = true;
    }

    /**
     * Rebuilds the list but keeps the last drawn touch area of any point already shown, so that
     * point stays tappable before the next draw. New points get a null area and cannot be tapped
     * until drawn, and points no longer passed in are dropped. Matched entries are removed from
     * the caller's list, so newPoints is changed by this call.
     */
    public void setPoints(List<EagleEyePoint> newPoints, EagleEyePointClickListener listener) {
        this.listener = listener;
        List<EagleEyePointView> ps = new ArrayList<EagleEyeViewPointDrawer.EagleEyePointView>();
        synchronized (points) {
            // Walks backwards so that removing index i does not shift entries still to be visited;
            // kept points therefore end up in reverse order, ahead of the new ones in their given
            // order.
            for (int i = newPoints.size() - 1; i >= 0; i--) {
                int j = indexOf(newPoints.get(i));
                if (j >= 0) {
                    // If newPoints holds the same point twice, both copies match the same entry
                    // and share its area array.
                    ps.add(new EagleEyePointView(newPoints.get(i), points.get(j).area));
                    newPoints.remove(i);
                }
            }
            points.clear();
            for (int i = 0; i < ps.size(); i++) {
                points.add(ps.get(i));
            }
            for (int i = 0; i < newPoints.size(); i++) {
                points.add(new EagleEyePointView(newPoints.get(i), null));
            }
        }
    }

    // The entry showing the point (same id), or -1: the list holds EagleEyePointViews, not points.
    private int indexOf(EagleEyePoint point) {
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).point.equals(point)) {
                return i;
            }
        }
        return -1;
    }

    public void setHorizontalFocal(double angle) {
        angleH = angle;
    }

    public void setVerticalFocal(double angle) {
        angleV = angle;
    }

    public void setAzimuthAngle(double azimuthAngle) {
        this.azimuthAngle = azimuthAngle;
    }

    public void setRollAngle(double rollAngle) {
        this.rollAngle = rollAngle;
    }

    public void setPitchAngle(double pitchAngle) {
        this.pitchAngle = pitchAngle;
    }

    /**
     * Once all the initial values have been set, calculates
     * the basic information to draw the points
     * 
     * @param maxLatitudeMt
     */
    public void init(double maxLatitudeMt, double eyeAltitudeMt) {
        this.maxLatitudeMt = maxLatitudeMt;

        // Half-width of the view at depth maxLatitudeMt. With angleH = PI/2 and maxLatitudeMt =
        // 100, tan(PI/4) = 1 gives 100 m, and on an 800 px wide view densityH = 800 / 200 = 4 px
        // per metre.
        this.maxLongitudeMt = Math.tan(angleH / 2) * maxLatitudeMt;
        this.maxAltitudeMt = Math.tan(angleV / 2) * maxLatitudeMt;
        this.eyeAltitudeMt = eyeAltitudeMt;

        // The focal angles must be set before this call; if the view has no size yet, getWidth is
        // 0 and the density stays 0 until onSizeChanged recomputes it.
        if (isPortrait) {
            this.densityH = getHeight() / (this.maxLongitudeMt * 2);
        } else {
            this.densityH = getWidth() / (this.maxLongitudeMt * 2);
        }
        this.densityV = this.densityH;
        Log.d(TAG, "maxLatitudeMt: " + maxLatitudeMt);
        Log.d(TAG, "maxLongitudeMt: " + maxLongitudeMt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Same formula as init, rerun with the new size; it reads the maxLongitudeMt stored by
        // init, so the result depends on init having run.
        if (isPortrait) {
            this.densityH = getHeight() / (this.maxLongitudeMt * 2);
        } else {
            this.densityH = getWidth() / (this.maxLongitudeMt * 2);
        }
        this.densityV = this.densityH;
        Log.d(TAG, "density Horizontal: " + densityH);
        Log.d(TAG, "density Vertical: " + densityV);
        Log.d(TAG, "Width: " + getWidth());
        Log.d(TAG, "Height: " + getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // REPLACE sets the clip to the full view bounds instead of intersecting it with any clip
        // already on the canvas.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        synchronized(points) {
            for (int i = 0; i < points.size(); i++) {
                EagleEyePointView pv = points.get(i);
                EagleEyePoint p = pv.point;

                int x, y;
                // In landscape both axes are mirrored around the centre: with width 800, densityH
                // 4 and a projected longitude of 10 m, x = 40 + 400 = 440, then 800 - 440 = 360.
                // Portrait uses altitude for x and longitude for y, with no mirroring.
                if (isPortrait) {
                    x = (int) (densityH * p.getEyePrjAltitudeMt()) + getWidth() / 2;
                    y = (int) (densityV * p.getEyePrjLongitudeMt()) + getHeight() / 2;
                } else {
                    x = (int) (densityH * p.getEyePrjLongitudeMt()) + getWidth() / 2;
                    x = getWidth() - x;
                    y = (int) (densityV * p.getEyePrjAltitudeMt()) + getHeight() / 2;
                    y = getHeight() - y;
                }
                                
                // The entry is swapped for the one the drawer returns, which carries the new touch
                // area; removing and re-adding at i keeps the size fixed, so the loop index stays
                // aligned. rollAngle becomes the balloon's rotation.
                points.remove(i);
                points.add(i, pointDrawer.drawPoint(canvas, p, x, y, (float) rollAngle));
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Only the press is tested; returning false for a press tells Android not to send the rest
        // of that gesture to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            synchronized(points) {
                // Goes from the end, so where balloons overlap, the one drawn last, which lies on
                // top, wins.
                for (int i = points.size() - 1; i >= 0; i--) {
                    float[] area = points.get(i).area;
                    if (area != null) {
                        // area holds four corners as x,y pairs in drawing order; they are split
                        // into separate x and y arrays for the polygon test.
                        float[] vx = {area[0], area[2], area[4], area[6]};
                        float[] vy = {area[1], area[3], area[5], area[7]};
                        if (isInsidePolygon(4, vx, vy, event.getX(), event.getY())) {
                            pointClicked(points.get(i).point);
                            handled = true;
                            break;
                        }
                    }
                }
            }
        }
        return handled;
    }
    
    /**
     * Checks if the point with the coordinates specified as the two array of floats
     * is contained inside the polygon specified
     * @param nvert the number of vertices
     * @param vertx an array of x coordinates [NOTE THAT THE ORDER REALLY MATTERS]
     * @param verty an array of y coordinates [NOTE THAT THE ORDER REALLY MATTERS]
     * @param testx the x value of the point to test
     * @param testy the y value of the point to test
     * @return
     *      true if the point is inside of the polygon
     *      false otherwise
     */
    private boolean isInsidePolygon(int nvert, float[] vertx, float[] verty, float testx, float testy) {
        int i, j;
        boolean c = false;
        // Even-odd ray test: for each edge (j, i) that straddles the horizontal line through
        // testy, it checks whether the crossing lies right of testx and flips c, so an odd count
        // means inside. The straddle check runs first, so the division never runs on a horizontal
        // edge. Example: square (0,0),(10,0),(10,10),(0,10) with test (5,5). Only the vertical
        // edges straddle y=5, crossing at x=0 and x=10, and only 10 lies right of 5, so c flips
        // once and is true.
        for( i = 0, j = nvert - 1; i < nvert; j = i++) {
            if( ( ( verty[i] > testy ) != ( verty[j] > testy ) ) &&
                ( testx < ( vertx[j] - vertx[i] ) * ( testy - verty[i] ) / ( verty[j] - verty[i] ) + vertx[i] )
            ) {
                if(c == false){
                    c = true;
                } else {
                    c = false;
                }
            }
        }
        return c;
    }

    /**
     * Protected so a subclass can react to taps differently; the default forwards to the listener
     * given in setPoints.
     */
    protected void pointClicked(EagleEyePoint point) {
        listener.onClick(point);
    }

    /**
     * Callback for a tapped balloon, registered through setPoints.
     */
    public interface EagleEyePointClickListener {
        void onClick(EagleEyePoint point);
    }
}
