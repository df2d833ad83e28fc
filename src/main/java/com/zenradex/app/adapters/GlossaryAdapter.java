/*
 * Flattens glossary groups into one RecyclerView list in which each group's header row is followed
 * directly by its term rows. The item class decides the view type, and that type decides which
 * holder is created and bound.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.R;
import com.zenradex.core.models.Glossary;
import com.zenradex.core.models.GlossaryTerm;

import java.util.ArrayList;
import java.util.List;

public class GlossaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TERM = 1;

    private Context context;
    /**
     * Mixed list of Glossary and GlossaryTerm objects in display order, built once in the
     * constructor. For example, groups A with 2 terms and B with none give [A, term, term, B].
     */
    private List<Object> items = new ArrayList<>();

    public GlossaryAdapter(Context context, List<Glossary> glossary) {
        this.context = context;
        // A null glossary gives an empty list, and a group with null terms still adds its header.
        if (glossary != null) {
            for (Glossary group : glossary) {
                items.add(group);
                if (group.getTerms() != null)
                    items.addAll(group.getTerms());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Glossary is treated as a term, so the list must hold only these
        // two types or the cast in onBindViewHolder fails.
        return items.get(position) instanceof Glossary ? TYPE_HEADER : TYPE_TERM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HEADER)
            return new HeaderViewHolder(inflater.inflate(R.layout.view_glossary_adapter_header, parent, false));
        return new TermViewHolder(inflater.inflate(R.layout.view_glossary_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof HeaderViewHolder)
            ((HeaderViewHolder) holder).bind((Glossary) item);
        else
            ((TermViewHolder) holder).bind((GlossaryTerm) item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.glossary_name);
        }

        public void bind(Glossary glossary) {
            name.setText(glossary.getName());
        }
    }

    private static class TermViewHolder extends RecyclerView.ViewHolder {
        private TextView term;
        private TextView text;

        public TermViewHolder(View itemView) {
            super(itemView);
            term = (TextView) itemView.findViewById(R.id.glossary_term);
            text = (TextView) itemView.findViewById(R.id.glossary_text);
        }

        public void bind(GlossaryTerm glossaryTerm) {
            term.setText(glossaryTerm.getTerm());
            text.setText(glossaryTerm.getText());
        }
    }
}
