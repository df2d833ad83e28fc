/*
 * Places every adapter item view in one horizontal LinearLayout inside the scroll view. The only
 * view reuse is passing the existing child at the same index as the adapter's convertView.
 * populate rebuilds the row when setAdapter is called and on each notification the observer
 * receives. setSelection marks the chosen child with setSelected and posts a smooth scroll that
 * centers it.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of an adapter's item views that scrolls sideways; the selected item is marked and scrolled into view.
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout itemContainer;
    private ListAdapter adapter;
    /**
     * -1 means no selection; an index past the last child marks nothing and does not scroll.
     */
    private int selection = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Setting the same adapter again keeps the current views and selection.
        if (this.adapter == adapter)
            return;
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        // All views are cleared so the previous adapter's views are never passed to the new
        // adapter as convertViews.
        selection = -1;
        itemContainer.removeAllViews();
        populate();
    }

    public void setSelection(int position) {
        selection = position;
        updateSelection();
        // Posted so the scroll runs after pending layout, since the child's left edge and width
        // are needed.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToSelection();
            }
        });
    }

    private void populate() {
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View convertView = i < itemContainer.getChildCount() ? itemContainer.getChildAt(i) : null;
            View view = adapter.getView(i, convertView, itemContainer);
            // If the adapter returned the convertView, that child stays; otherwise the new view
            // replaces the child at index i.
            if (view != convertView) {
                if (convertView != null)
                    itemContainer.removeViewAt(i);
                itemContainer.addView(view, i);
            }
        }
        // Drops children left over from a longer list; for 5 children and a count of 3, index 3 is
        // removed twice.
        while (itemContainer.getChildCount() > count)
            itemContainer.removeViewAt(count);
        // New or replaced views get the selection mark again.
        updateSelection();
    }

    private void updateSelection() {
        for (int i = 0; i < itemContainer.getChildCount(); i++)
            itemContainer.getChildAt(i).setSelected(i == selection);
    }

    private void scrollToSelection() {
        if (selection < 0 || selection >= itemContainer.getChildCount())
            return;
        View child = itemContainer.getChildAt(selection);
        // Scrolls so the child's center meets the view's center. For a child at left 600 with
        // width 200 in a 400-wide view, target is 600 + 100 - 200 = 500; a negative target becomes
        // 0.
        int target = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
        smoothScrollTo(Math.max(0, target), 0);
    }
}
