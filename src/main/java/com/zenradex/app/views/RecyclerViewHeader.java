/*
 * Keeps a header view, drawn on top of a RecyclerView, in step with the list's first item.
 * attachTo moves an item decoration and a scroll listener onto the given list and removes them
 * from any list attached before. The decoration reserves the header's current height above adapter
 * position 0, and onSizeChanged makes the list recompute that room when the height changes. On
 * each scroll, follow() shifts the header by the same distance as that item.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A header laid over the top of a RecyclerView that scrolls away with the list: the list keeps
 * room for it above its first item and the header follows that item.
 * Place it after the RecyclerView in a FrameLayout or RelativeLayout, aligned to the top.
 */
public class RecyclerViewHeader extends RelativeLayout {

    private RecyclerView recyclerView;

    /**
     * Only the item at adapter position 0 gets a top offset; before the header is measured,
     * getHeight() is 0 and no room is reserved.
     */
    private final RecyclerView.ItemDecoration spaceDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == 0)
                outRect.top = getHeight();
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            follow();
        }
    };

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeItemDecoration(spaceDecoration);
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(spaceDecoration);
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The list keeps item offsets until invalidateItemDecorations is called, so a new header
        // height only takes effect after it; posting the call runs it after the layout pass that
        // reported the size change.
        if (recyclerView != null && h != oldh) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.invalidateItemDecorations();
                }
            });
        }
    }

    private void follow() {
        View first = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
        if (first != null && recyclerView.getChildAdapterPosition(first) == 0) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // getDecoratedTop includes the reserved offset, so this is where the header's room
            // begins, moved from list coordinates into this view's parent coordinates. For
            // example, with the list and header both at top 0 and the list scrolled by 40px, top
            // is -40 and the header moves up 40px; min(0, top) keeps it from moving below its
            // laid-out place.
            int top = layoutManager.getDecoratedTop(first) + recyclerView.getTop() - getTop();
            setTranslationY(Math.min(0, top));
            setVisibility(VISIBLE);
        } else if (first != null) {
            setTranslationY(-getHeight());
            setVisibility(INVISIBLE);
        } else {
            // With no rows at all, the header rests at its laid-out place.
            setTranslationY(0);
            setVisibility(VISIBLE);
        }
    }
}
