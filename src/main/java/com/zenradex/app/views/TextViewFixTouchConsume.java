/*
 * Lets a TextView with clickable spans sit inside clickable parents. LocalLinkMovementMethod
 * handles taps on spans and, when the widget is a TextViewFixTouchConsume, sets linkHit if the tap
 * landed on a span. onTouchEvent clears the flag, lets the TextView run its movement method, and
 * returns the flag instead of the superclass result. Only that movement method ever sets the flag,
 * so without it installed through setMovementMethod no touch is consumed.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose clickable spans work without it eating the other touches: a touch that hits no
 * link is left to the parent views (for example the list item the text is in).
 */
public class TextViewFixTouchConsume extends TextView {

    private boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is cleared for each event, so a hit on an earlier event does not carry over to
        // this one.
        linkHit = false;
        super.onTouchEvent(event);
        // Returning false for an ACTION_DOWN that misses a link hands the rest of the gesture to
        // the parents, so this view only sees the UP of gestures that began on a link.
        return linkHit;
    }

    /**
     * Clicks the span under the finger; touches elsewhere are not consumed.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {

        private static LocalLinkMovementMethod instance;

        /**
         * One shared instance is created on first use; it holds no per-widget state, because the
         * flag lives in the widget.
         */
        public static LocalLinkMovementMethod getInstance() {
            if (instance == null)
                instance = new LocalLinkMovementMethod();
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Moves and other actions only scroll through Touch; links react to down and up alone.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
                return Touch.onTouchEvent(widget, buffer, event);

            ClickableSpan span = findSpan(widget, buffer, event);
            // Off a link, any highlighted span selection is cleared, Touch still handles the
            // event, and the event is reported as not consumed.
            if (span == null) {
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }

            // UP clicks the span; DOWN only selects its range, which highlights the link while it
            // is pressed.
            if (action == MotionEvent.ACTION_UP)
                span.onClick(widget);
            else
                Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));

            if (widget instanceof TextViewFixTouchConsume)
                ((TextViewFixTouchConsume) widget).linkHit = true;
            return true;
        }

        private static ClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout == null)
                return null;

            // The touch point is turned into layout coordinates by removing the padding and adding
            // the scroll offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            // getOffsetForHorizontal snaps to the nearest character, so a tap in the empty space
            // past a short line would hit its last span; for example, a line ending at x=120
            // tapped at x=300 returns no span.
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line))
                return null;

            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
            // When several spans overlap the offset, the first one returned by getSpans is used.
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
