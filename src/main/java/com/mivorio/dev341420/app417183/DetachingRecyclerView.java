/*
 * Drops the adapter when the view is detached; the three constructors pass straight to the
 * platform ones so the view can be built in code or inflated from layout XML.
 */
package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that releases its adapter when it is detached from the window
public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views, so a reattached view
        // stays empty until an adapter is set again.
        this.swapAdapter(null, true);
    }
}
