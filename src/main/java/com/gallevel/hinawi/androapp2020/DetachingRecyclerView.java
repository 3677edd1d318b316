/*
 * A RecyclerView that detaches its adapter whenever it leaves the window, so a screen that is torn
 * down does not keep the adapter and its item views attached to the list.
 */
package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    // Drops the adapter on detach so its views can be released and recycled.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
