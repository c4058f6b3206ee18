/*
 * Measures the drawer as its handle plus its content rather than the full height given, and treats
 * the drawer as vertical. The handle is measured first so the content can be limited to the height
 * that remains.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * The reader's bottom drawer: a vertical SlidingDrawer as tall as its handle and content, where the
 * stock one insists on filling its parent.
 */
public class WrappingSlidingDrawer extends SlidingDrawer {

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // With 800 available and a handle 60 high, the content gets at most 740 and exactly the
        // full width. A handle taller than the space leaves 0.
        int available = Math.max(0, heightSize - handle.getMeasuredHeight());
        content.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST));
        setMeasuredDimension(widthSize, handle.getMeasuredHeight() + content.getMeasuredHeight());
    }
}
