/*
 * A horizontal LinearLayout that inflates R.layout.actionbar and keeps two SquareLayout slots, one
 * on the left and one on the right, each holding a single button. Both constructors call initView,
 * so the slots exist before any button method runs. Creating a button first empties its slot, so
 * each slot keeps only the newest button. Image buttons make the slot square and fill it, while
 * text buttons turn squaring off and take only the width they need. Text can be changed later only
 * on text buttons, and removing a button empties the slot.
 */
package biz.welnorix.jecoguides.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import biz.welnorix.jecoguides.R;

public class ActionBar extends LinearLayout {
    protected LayoutInflater inflater;
    protected SquareLayout layoutLeft;
    protected SquareLayout layoutRight;
    /**
     * Kept so initView can get the inflater and the create methods can build styled buttons after
     * construction.
     */
    protected Context context;

    public ActionBar(Context context) {
        super(context);

        this.context = context;

        initView();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initView();
    }

    /**
     * Must run before any create, set or remove call, because those methods use layoutLeft and
     * layoutRight, which start out null. The inflate call passes no parent, and the added child
     * gets its own params: full width, height that wraps its content.
     */
    public void initView() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.actionbar, null);

        addView(v.findViewById(R.id.actionbar_layout), new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The casts assume these ids are SquareLayout views in the actionbar layout; any other
        // view type throws ClassCastException here.
        layoutLeft = (SquareLayout)v.findViewById(R.id.actionbar_button_left_layout);
        layoutRight = (SquareLayout)v.findViewById(R.id.actionbar_button_right_layout);
    }

    // Create left or right image button

    public View createLeftButton(int iconResourceId, View.OnClickListener listener) {
        return createButton(iconResourceId, listener, layoutLeft);
    }

    public View createRightButton(int iconResourceId, View.OnClickListener listener) {
        return createButton(iconResourceId, listener, layoutRight);
    }

    /**
     * The ImageButton takes the theme's imageButtonActionBarStyle. Calling this twice on one side
     * replaces the first button, and the returned view lets the caller keep or change it.
     */
    private View createButton(int iconResourceId, View.OnClickListener listener, SquareLayout layout) {
        ImageButton button = new ImageButton(context, null, R.attr.imageButtonActionBarStyle);
        button.setImageResource(iconResourceId);
        button.setOnClickListener(listener);

        layout.removeAllViews();
        layout.setMustSquare(true);
        layout.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        return button;
    }

    // Create left or right text button

    public View createLeftButton(String text, View.OnClickListener listener) {
        return createButton(text, listener, layoutLeft);
    }

    public View createRightButton(String text, View.OnClickListener listener) {
        return createButton(text, listener, layoutRight);
    }

    /**
     * Turning squaring off lets the slot grow with the text, because the button wraps its width
     * but fills the height.
     */
    private View createButton(String text, View.OnClickListener listener, SquareLayout layout) {
        Button button = new Button(context, null, R.attr.buttonActionBarStyle);
        button.setText(text);
        button.setOnClickListener(listener);

        layout.removeAllViews();
        layout.setMustSquare(false);
        layout.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        return button;
    }

    // Set text of button

    public void setLeftButtonText(String text) {
        setButtonText(text, layoutLeft);
    }

    public void setRightButtonText(String text) {
        setButtonText(text, layoutRight);
    }

    /**
     * Acts only when the slot's first child is a Button; ImageButton is not a Button subclass, so
     * after an image button is created, or on an empty slot, this call does nothing.
     */
    private void setButtonText(String text, SquareLayout layout) {
        if (layout.getChildCount() > 0 &&
                layout.getChildAt(0) instanceof Button) {
            Button button = (Button)layout.getChildAt(0);
            button.setText(text);
        }
    }

    // Remove Button

    public void removeLeftButton() {
        removeButton(layoutLeft);
    }

    public void removeRightButton() {
        removeButton(layoutRight);
    }

    /**
     * Only the children are removed; the slot keeps whatever setMustSquare value the last create
     * call gave it.
     */
    private void removeButton(SquareLayout layout) {
        layout.removeAllViews();
    }
}
