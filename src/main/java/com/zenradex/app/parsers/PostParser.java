package com.zenradex.app.parsers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.zenradex.app.R;

/**
 * Turns a post or comment message into display text: web addresses and e-mail addresses become
 * links in the app's color (the message views open them through LinkMovementMethod).
 */
public class PostParser {

    public static CharSequence parse(Context context, String message) {
        // A null message shows as empty text.
        if (message == null)
            return "";

        SpannableStringBuilder text = new SpannableStringBuilder(message);
        // addLinks returns true only when it found a link; otherwise the text is returned without
        // spans.
        if (Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES)) {
            int linkColor = ContextCompat.getColor(context, R.color.app_primary_color);
            for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
                // Exclusive-exclusive: text later typed at either edge of a link is not colored.
                text.setSpan(new ForegroundColorSpan(linkColor), text.getSpanStart(link), text.getSpanEnd(link),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
