/*
 * A RecyclerView that gives up its adapter whenever it leaves a window.
 */
package com.mivorio.dev733682.app835404;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Swapping in a null adapter, with existing views removed and recycled, drops this view's
        // hold on the old adapter and its views once the window is gone.
        this.swapAdapter(null, true);
    }
}
