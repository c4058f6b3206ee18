/*
 * Reads a rotation angle from the view's styled attributes once, at construction, and wraps the
 * normal TextView drawing in a canvas rotation about the view's centre.
 */
package com.welderel.selrino.android.shop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welderel.selrino.android.R;

/**
 * A TextView drawn turned about its centre by its rotationAngle attribute (degrees).
 */
public class RotatedTextView extends TextView {

    private float mRotationAngle;

    public RotatedTextView(Context context) {
        super(context);
    }

    public RotatedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Left at 0 the text draws upright; the one-argument constructor skips this read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotatedTextView);
        mRotationAngle = a.getFloat(R.styleable.RotatedTextView_rotationAngle, 0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore confine the rotation to this view's drawing; measurement and touch
        // areas stay unrotated.
        canvas.save();
        canvas.rotate(mRotationAngle, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
