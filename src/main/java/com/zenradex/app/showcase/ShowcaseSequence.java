/*
 * Ordered, named list of showcase items built fluently. Showcase uses the name as its dismissal
 * key and waits the start delay, 350 ms unless changed, before showing the first item.
 */
package com.zenradex.app.showcase;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseSequence {
    private String name;
    private List<ShowcaseItem> items;
    private int startDelay;

    private ShowcaseSequence(String name) {
        this.name = name;
        items = new ArrayList<>();
        startDelay = 350;
    }

    public static ShowcaseSequence create(String name) {
        return new ShowcaseSequence(name);
    }

    public ShowcaseSequence addItem(ShowcaseItem item) {
        items.add(item);
        return this;
    }

    public ShowcaseSequence withStartDelay(int startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public int size() {
        return items.size();
    }

    /**
     * Showcase checks the index against size before calling this.
     */
    public ShowcaseItem get(int index) {
        return items.get(index);
    }

    public int getStartDelay() {
        return startDelay;
    }

    public String getName() {
        return name;
    }

}
