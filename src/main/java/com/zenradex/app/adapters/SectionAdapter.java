/*
 * Flattens a list of sections into one RecyclerView list in which each section takes one header
 * row followed by its items, so a section with 3 items spans 4 positions. Each change notifies the
 * exact range it touched, unless a batch was opened with startUpdate; in that case finishUpdate
 * sends one full refresh instead.
 */
package com.zenradex.app.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<Section<?>> sections = new ArrayList<>();
    private boolean isUpdating;

    public void startUpdate() {
        isUpdating = true;
    }

    public void finishUpdate() {
        isUpdating = false;
        notifyDataSetChanged();
    }

    public void addSection(Section<?> section) {
        // Read before adding, so it is the position where the new section's header will land.
        int start = getItemCount();
        sections.add(section);
        if (!isUpdating)
            notifyItemRangeInserted(start, 1 + section.getItems().size());
    }

    public void clearSections() {
        sections.clear();
        if (!isUpdating)
            notifyDataSetChanged();
    }

    public void removeLastSection() {
        if (sections.isEmpty())
            return;
        Section<?> section = sections.remove(sections.size() - 1);
        // After the removal getItemCount equals the old start of the removed section, so the
        // removed range begins there and covers its header plus items.
        if (!isUpdating)
            notifyItemRangeRemoved(getItemCount(), 1 + section.getItems().size());
    }

    /**
     * Each section takes off one for its header, then the size of its items, until the position
     * falls inside one. Example with sections of 2 and 1 items: position 3 passes the first
     * section (3 to 2 to 0) and then hits the second header, so the Section itself is returned. A
     * position past the end gives null.
     */
    public Object getItemAtPosition(int position) {
        for (Section<?> section : sections) {
            if (position == 0)
                return section;
            position--;
            List<?> items = section.getItems();
            if (position < items.size())
                return items.get(position);
            position -= items.size();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section<?> section : sections)
            count += 1 + section.getItems().size();
        return count;
    }

    public abstract static class Section<T> {
        public abstract List<T> getItems();
    }
}
