/*
 * Renders one point as a balloon. An inflated layout is filled with the point's name and measured
 * at its natural size. It is drawn into a bitmap, which is drawn onto the target canvas rotated
 * and anchored at its bottom centre. drawPoint returns the point paired with the balloon's four
 * on-screen corners, which EagleEyeView uses for tap testing. One inflated view is reused for
 * every point, so all calls share its state.
 */
package it.app3.android.ar.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.app3.android.ar.EagleEyePoint;
import it.app3.android.ar.R;

public class EagleEyeViewPointDrawer {
    protected final static String TAG = EagleEyeViewPointDrawer.class.getSimpleName();
    protected Paint paint = new Paint();
    protected TextView titleTextView;
    protected View view;

    public EagleEyeViewPointDrawer(Context context) {
        paint.setAntiAlias(true);

        prepareView(context);
    }

    protected void prepareView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.ar_balloon, null);
        titleTextView = (TextView) view.findViewById(R.id.balloon_item_title);
    }

    protected Bitmap getDrawing() {
        // UNSPECIFIED in both directions lets the layout take its natural size, which becomes the
        // bitmap's size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                     View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);

        return b;
    }

    protected void prepareContents(EagleEyePoint point) {
        titleTextView.setText(point.getName());
    }

    protected EagleEyePointView drawPoint(Canvas canvas, EagleEyePoint point, int x, int y, float rotation) {

        float area[] = null;
        prepareContents(point);
        Bitmap bmp = getDrawing();
        if (bmp != null) {
            RectF position = new RectF();
            // The balloon's bottom centre sits at (x, y): a 120x60 bitmap at (360, 300) gets left
            // 300 and top 240.
            position.left = x - (bmp.getWidth() / 2);
            position.top = y - bmp.getHeight();
            position.bottom = y;
            position.right = x + bmp.getWidth() / 2;

            // Corners clockwise from top-left in bitmap space, as x,y pairs; the polygon test
            // relies on this order.
            area = new float[]{0, 0, bmp.getWidth(), 0, bmp.getWidth(), bmp.getHeight(), 0, bmp.getHeight()};
            Matrix m = new Matrix();
            // Rotates about the bottom centre by minus (rotation - PI/2) in degrees: a rotation of
            // PI/2 gives 0, upright, while 0 gives 90. Translating after rotating keeps the pivot
            // in bitmap coordinates.
            m.preRotate((float)-Math.toDegrees(rotation - (Math.PI / 2)), bmp.getWidth() / 2, bmp.getHeight());
            m.postTranslate(position.left, position.top);
            canvas.drawBitmap(bmp, m, paint);
            // The same matrix maps the corners to canvas pixels, so the touch area matches what
            // was drawn.
            m.mapPoints(area);            
        }
        bmp.recycle();
        return new EagleEyePointView(point, area);
    }

    /**
     * Pairs a point with its last drawn corners; area is null until the point has been drawn.
     */
    public static class EagleEyePointView {
        EagleEyePoint point;
        float[] area;

        public EagleEyePointView(EagleEyePoint point, float[] area) {
            this.point = point;
            this.area = area;
        }
    }
}
