/*
 * Spinner adapter that shows a language name with an optional icon. The closed spinner and its
 * drop-down share one binding routine.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.R;

public class LanguageSpinnerAdapter extends ArrayAdapter<String> {

    private int resource;
    private String[] languages;
    private Integer[] icons;

    public LanguageSpinnerAdapter(Context context, int resource, String[] languages, Integer[] icons) {
        // android.R.id.text1 tells ArrayAdapter which TextView in the row layout holds the text.
        super(context, resource, android.R.id.text1, languages);
        this.resource = resource;
        this.languages = languages;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    private View bindView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        TextView name = (TextView) view.findViewById(android.R.id.text1);
        // The layout may have no icon view, in which case icons are ignored.
        ImageView icon = (ImageView) view.findViewById(R.id.language_icon);

        name.setText(languages[position]);
        if (icon != null) {
            // Icons are optional per row: a null array, a shorter array or a null entry hides the
            // icon. GONE removes its space, so the name is not indented.
            if (icons != null && position < icons.length && icons[position] != null) {
                icon.setImageResource(icons[position]);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
