/*
 * Turns a MultiAutoCompleteTextView into a tag field. TagTokenizer splits the text at whitespace
 * and commas, so only the word around the cursor is completed, and terminateToken adds a space
 * after a chosen suggestion. Each time the superclass filters that word, performFiltering first
 * passes it to the SuggestionListener. The listener can then load matches and hand them over
 * through setAdapter, which filters again right away so those late results appear.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

/**
 * An input of tags separated by spaces or commas: the tag under the cursor is completed from
 * the adapter, and the suggestion listener hears which tag needs suggestions.
 */
public class TagAutoCompleteView extends MultiAutoCompleteTextView {

    private SuggestionListener suggestionListener;

    public TagAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Completion starts after one typed character.
        setThreshold(1);
        setTokenizer(new TagTokenizer());
    }

    public void setSuggestionListener(SuggestionListener suggestionListener) {
        this.suggestionListener = suggestionListener;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // suggestions arrive after the typing: filter the tag under the cursor again so that they show
        if (adapter != null && hasFocus() && enoughToFilter())
            performFiltering(getText(), KeyEvent.KEYCODE_UNKNOWN);
    }

    @Override
    protected void performFiltering(CharSequence text, int start, int end, int keyCode) {
        // start and end come from the tokenizer. An empty word, with the cursor right after a
        // separator, is not reported to the listener, but the adapter is still filtered.
        if (suggestionListener != null && end > start)
            suggestionListener.onSuggestionRequired(text.subSequence(start, end).toString());
        super.performFiltering(text, start, end, keyCode);
    }

    public interface SuggestionListener {
        void onSuggestionRequired(String query);
    }

    private static class TagTokenizer implements Tokenizer {

        private static boolean isSeparator(char c) {
            return Character.isWhitespace(c) || c == ',';
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Walks left until the character before start is a separator. For example, "java, kot"
            // with the cursor at 9 stops at 6, just after the space, which gives the word "kot".
            int start = cursor;
            while (start > 0 && !isSeparator(text.charAt(start - 1)))
                start--;
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Walks right to the next separator or to the end of the text, so a cursor inside a
            // word covers the whole word.
            int end = cursor;
            while (end < text.length() && !isSeparator(text.charAt(end)))
                end++;
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Text that already ends in a space or a comma is returned as is, so no second
            // separator is added.
            if (text.length() > 0 && isSeparator(text.charAt(text.length() - 1)))
                return text;
            // Spans on the chosen text are copied onto the extended copy so its styling survives;
            // plain text just gets a space, so "kotlin" becomes "kotlin ".
            if (text instanceof Spanned) {
                SpannableString terminated = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, terminated, 0);
                return terminated;
            }
            return text + " ";
        }
    }
}
