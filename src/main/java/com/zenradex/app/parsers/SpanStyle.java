package com.zenradex.app.parsers;

/**
 * A color to apply to the text between start (inclusive) and end (exclusive).
 */
public class SpanStyle {

    private final int start;
    private final int end;
    private final int color;

    /**
     * E.g. start 4, end 9 colors the five characters at indexes 4 to 8.
     */
    public SpanStyle(int start, int end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getColor() {
        return color;
    }
}
