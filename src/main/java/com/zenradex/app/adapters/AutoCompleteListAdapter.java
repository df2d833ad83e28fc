/*
 * Supplies up to five suggestion rows for an autocomplete dropdown, each showing a suggestion with
 * the part matching the typed word in bold. The list size, typed word and text size are all fixed
 * at construction, and each row view is reused when one is offered.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenradex.app.R;

import java.util.ArrayList;

public class AutoCompleteListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> autoCompleteList;
    private String currentWord;
    LayoutInflater lInflater;
    RelativeLayout relativeLayout;
    TextView listElement;
    /**
     * Captured from the list in the constructor, so later changes to the list do not change
     * getCount.
     */
    int listSize;
    /**
     * Applied to each row in pixels.
     */
    float textSize;

    public AutoCompleteListAdapter(Context context, ArrayList<String> autoCompleteList, String currentWord, float textSize){
        this.context = context;
        this.autoCompleteList = autoCompleteList;
        this.currentWord = currentWord;
        lInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listSize = autoCompleteList.size();
        this.textSize = textSize;
    }

    @Override
    public int getCount() {

        // Caps the dropdown at five rows; a list of 8 suggestions still shows 5.
        return listSize <= 5 ? listSize : 5;

    }

    @Override
    public Object getItem(int position) {
        return autoCompleteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.autocomplete_listview_item, parent, false);
        }
        relativeLayout = (RelativeLayout)view.findViewById(R.id.relative_layout);

        listElement = (TextView)view.findViewById(R.id.list_content);
        listElement.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        String elementText = autoCompleteList.get(position);
        SpannableStringBuilder styledResults = new SpannableStringBuilder(elementText);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Finds the typed word ignoring case and bolds that many characters from the first match.
        // Example: for the suggestion Hello World and the word wor, the match starts at 6 and
        // characters 6 to 9, Wor, turn bold.
        int boldStartIndex = autoCompleteList.get(position).toLowerCase().indexOf(currentWord.toLowerCase());
        styledResults.setSpan(boldSpan, boldStartIndex, boldStartIndex + currentWord.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        listElement.setText(styledResults);

        return view;
    }
}
