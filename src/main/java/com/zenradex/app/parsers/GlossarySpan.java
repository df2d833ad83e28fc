/*
 * When the term is tapped, builds a padded TextView holding the explanation. It wraps that view in
 * a focusable PopupWindow as wide as the given layout and shows it at the layout's left edge. The
 * vertical position comes from getTermBottom. getTermBottom finds the text line that holds this
 * span's start and returns that line's bottom in window coordinates; if it cannot, it uses the
 * bottom of the whole widget.
 */
package com.zenradex.app.parsers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenradex.app.R;

/**
 * A glossary term in a lesson text: a tap shows the term's explanation in a popup as wide as the
 * lesson's layout, just below the line of the term. A tap on the popup or beside it closes it.
 */
public class GlossarySpan extends android.text.style.ClickableSpan {

    private final Context context;
    private final LinearLayout layout;
    private final String text;

    public GlossarySpan(Context context, LinearLayout layout, String text) {
        this.context = context;
        this.layout = layout;
        this.text = text;
    }

    @Override
    public void onClick(View widget) {
        // Nothing is shown without a layout, or while the layout has no window token (it is not
        // attached), because showAtLocation anchors the popup to that layout's window.
        if (layout == null || layout.getWindowToken() == null)
            return;

        // Converts 12dp to pixels for the padding; at density 3 that is 36px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        TextView content = new TextView(context);
        content.setText(text);
        content.setTextColor(Color.WHITE);
        content.setBackgroundColor(ContextCompat.getColor(context, R.color.app_primary_color));
        content.setPadding(padding, padding, padding, padding);

        // The popup is focusable and outside-touchable, so a touch beside it dismisses it. The
        // transparent background lets the TextView's own color show.
        final PopupWindow popup = new PopupWindow(content, layout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        int[] layoutLocation = new int[2];
        layout.getLocationInWindow(layoutLocation);
        // Both coordinates are window coordinates: x is the layout's left edge and y is just under
        // the term's line.
        popup.showAtLocation(layout, Gravity.TOP | Gravity.START, layoutLocation[0], getTermBottom(widget));
    }

    /**
     * Returns the window y of the bottom of the text line that holds this span, or the bottom of
     * the widget when that line can't be found.
     */
    private int getTermBottom(View widget) {
        int[] widgetLocation = new int[2];
        widget.getLocationInWindow(widgetLocation);
        int bottom = widgetLocation[1] + widget.getHeight();

        if (widget instanceof TextView) {
            TextView textView = (TextView) widget;
            Layout textLayout = textView.getLayout();
            CharSequence shown = textView.getText();
            // getSpanStart gives -1 when this span is not in the shown text; the widget's bottom
            // is then kept.
            int start = shown instanceof Spanned ? ((Spanned) shown).getSpanStart(this) : -1;
            if (textLayout != null && start >= 0) {
                int line = textLayout.getLineForOffset(start);
                // Text top in the window, plus top padding, plus the line's bottom, minus
                // scrolling. For example, a widget at y 400 with top padding 16, line bottom 120
                // and scrollY 0 gives 536.
                bottom = widgetLocation[1] + textView.getTotalPaddingTop()
                        + textLayout.getLineBottom(line) - textView.getScrollY();
            }
        }
        return bottom;
    }
}
