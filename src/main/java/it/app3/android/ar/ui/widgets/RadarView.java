/*
 * Draws a round radar of nearby points seen from above, turned against the device roll. init and
 * onSizeChanged set a pixels-per-metre scale so that maxLatitude metres reach the edge of the
 * circle. onDraw paints the background, axes and rings, then a dot for each point that passes the
 * range checks. setPoints copies the point list in, and both writing and drawing lock on that
 * list.
 */
package it.app3.android.ar.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import it.app3.android.ar.EagleEyePoint;
import it.app3.android.ar.EagleEyeSight;

import java.util.ArrayList;
import java.util.List;

public class RadarView extends View {
    protected final static String TAG = RadarView.class.getSimpleName();
    /**
     * Portrait maps latitude to x and longitude to y; landscape swaps them and mirrors both axes.
     */
    protected boolean isPortrait = false;
    protected double maxLatitude;
    protected double density;
    protected float rollAngle;
    protected Paint paint = new Paint();
    protected List<EagleEyePoint> points = new ArrayList<EagleEyePoint>();

    public RadarView(Context context) {
        super(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void enablePortraitMode() {
        isPortrait = true;
    }
    

    public void init(double maxLatitude) {
        this.maxLatitude = maxLatitude;
        // Example: a 200 px wide view with maxLatitude 500 gives 200 / 1000 = 0.2 px per metre.
        this.density = getWidth() / (2 * maxLatitude);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed from the new width, using the maxLatitude stored by init.
        this.density = w / (2 * this.maxLatitude);
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the radar.
     */
    public void setPoints(List<EagleEyePoint> points) {
        synchronized (this.points) {
            this.points.clear();
            this.points.addAll(points);
        }
    }

    public void setRollAngle(double rollAngle) {
        // Stored in degrees because Canvas.rotate takes degrees.
        this.rollAngle = (float)Math.toDegrees(rollAngle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Turns the whole drawing around its centre by minus the roll; on Android a positive angle
        // turns clockwise, so this turns it counterclockwise by the roll.
        canvas.rotate(-rollAngle, getWidth() / 2f, getHeight() / 2f);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Alpha 140 of 255 gives a translucent dark disc; the radius is half the width less 2 px,
        // so the 2 px stroke stays inside the view.
        paint.setColor(Color.argb(140, 0, 0, 0));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, ((float)getWidth() / 2) - 2, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(140, 0, 0, 0));
        paint.setStrokeWidth(2);
        canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
        // Rings with radii of 0.5, 0.33 and 0.165 of the width, each inset by 2 px.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() * 0.5f) - 2, paint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() * 0.33f) - 2, paint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() * 0.165f) - 2, paint);

        paint.setStyle(Paint.Style.FILL);
        synchronized (points) {
            for (EagleEyePoint p : points) {
                // A point is drawn if it has no distance limit or lies within its limit, and its
                // planar distance from the eye is under maxLatitude minus 0.02. Since maxLatitude
                // times density equals half the width, the drawn dots fall inside the outer
                // circle; other points are skipped.
                if ((p.getMaxDistanceMt() == EagleEyeSight.INFINITE_DISTANCE || p.getEyeDistanceMt() <= p.getMaxDistanceMt()) && Math.sqrt(Math.pow(p.getEyeLatitude(), 2) + Math.pow(p.getEyeLongitude(), 2)) < maxLatitude - 0.02) {
                    // Hidden points are still plotted, in light gray instead of their own colour.
                    if (p.isVisible()) {
                        paint.setColor(p.getColor());
                    } else {
                        paint.setColor(Color.LTGRAY);
                    }
                    int x, y;
                    // Landscape example with a 200x200 view and density 0.2: latitude 250 m gives
                    // 50 + 100 = 150, which is mirrored to y = 50.
                    if (isPortrait) {
                        x = (int) (p.getEyeLatitude() * density) + getWidth() / 2;
                        y = (int) (p.getEyeLongitude() * density) + getHeight() / 2;
                    } else {
                        x = (int) (p.getEyeLongitude() * density) + getWidth() / 2;
                        y = (int) (p.getEyeLatitude() * density) + getHeight() / 2;
                        x = getWidth() - x;
                        y = getHeight() - y;
                    }
                    canvas.drawCircle(x, y, 3, paint);
                }
            }
        }
    }
}
