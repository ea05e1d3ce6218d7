/*
 * A RecyclerView that drops its adapter each time it is detached from a window; the constructors
 * only pass through, so it can be created in code or inflated from XML.
 */
package com.galladex.umahkhoir;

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

    // Releases the adapter once the view leaves the window.
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the current item views instead of
        // keeping them.
        swapAdapter(null, true);
    }
}
