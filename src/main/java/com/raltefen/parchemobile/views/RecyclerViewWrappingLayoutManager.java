/*
 * Measures a RecyclerView so that it wraps its items. onMeasure has measureChild obtain and
 * measure every adapter item, then sums their sizes along the orientation and takes the cross size
 * from the first item only. A spec with mode EXACTLY then replaces either total. The shared
 * childSizes array carries each child's result from measureChild back to onMeasure.
 */
package com.raltefen.parchemobile.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerViewWrappingLayoutManager extends LinearLayoutManager {

    /**
     * Output slot for measureChild, holding width at index 0 and height at index 1, both with
     * margins included. The same array is reused for every item.
     */
    private int[] childSizes = new int[2];

    public RecyclerViewWrappingLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;

        // Every item is bound and measured here, so the cost grows with getItemCount. Example,
        // horizontal with items of 100x40, 120x50 and 80x30: width becomes 300 and height stays
        // 40, taken from item 0 only.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, widthSpec, heightSpec, childSizes);

            if (getOrientation() == HORIZONTAL) {
                width+= childSizes[0];
                height = i == 0 ? childSizes[1] : height;
            }
            else {
                height+= childSizes[1];
                width = i == 0 ? childSizes[0] : width;
            }
        }

        // EXACTLY replaces the summed size with the spec size, and falling into the empty cases
        // does nothing more. AT_MOST and UNSPECIFIED therefore keep the sum. With an EXACTLY width
        // of 400, the 300 above becomes 400.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);

    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {

        View view;

        try {
            view = recycler.getViewForPosition(position);
            // When no view is produced, dimensions is left as it was, so onMeasure adds the
            // previous item's sizes again.
            if (view == null) {
                return;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }

        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

        // Resolves the child's layout width against the parent spec minus horizontal padding, the
        // same way ViewGroup does for its own children.
        final int widthSpecUsed = ViewGroup.getChildMeasureSpec(widthSpec,
                getPaddingRight() + getPaddingLeft(),
                lp.width);
        final int heightSpecUsed = ViewGroup.getChildMeasureSpec(heightSpec,
                getPaddingBottom() + getPaddingTop(),
                lp.height);

        view.measure(widthSpecUsed, heightSpecUsed);

        // Measured size including margins
        dimensions[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        dimensions[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

        // The measured view is handed back to the recycler so that it can be reused.
        recycler.recycleView(view);
    }

}
