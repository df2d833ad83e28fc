/*
 * Adapts three parallel string arrays (names, extensions and colours) into a list of code-language
 * rows. The names array sets the row count.
 */
package com.zenradex.app.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenradex.app.R;

public class CodeLanguageSelectionAdapter extends BaseAdapter {

    private String[] names;
    private String[] extensions;
    private String[] colors;

    public CodeLanguageSelectionAdapter(String[] names, String[] extensions, String[] colors) {
        this.names = names;
        this.extensions = extensions;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_code_language_selection_adapter_item, parent, false);
        }
        TextView extensionView = (TextView) view.findViewById(R.id.code_language_extension);
        TextView nameView = (TextView) view.findViewById(R.id.code_language_name);

        nameView.setText(names[position]);
        // Extensions and colours may be shorter than names. Missing extensions show as empty text,
        // and a missing colour leaves the tint as it is.
        extensionView.setText(position < extensions.length ? extensions[position] : "");
        if (position < colors.length) {
            ViewCompat.setBackgroundTintList(extensionView,
                    ColorStateList.valueOf(Color.parseColor(colors[position])));
        }
        return view;
    }
}
