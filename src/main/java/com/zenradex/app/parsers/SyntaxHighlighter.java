/*
 * Turns a piece of source code into colored ranges for display. parse asks the shared CodeParser
 * for the handler matching a file extension and lets it decorate a job over the whole code. It
 * then turns the resulting decorations into SpanStyle entries by looking each style name up in the
 * current color map. The constructor installs the light map, and setTheme can swap in the dark one
 * for every later parse call.
 */
package com.zenradex.app.parsers;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyntaxHighlighter {

    private final static int THEME_LIGHT = 1;
    private final static int THEME_DARK = 2;

    private CodeParser codeParser;
    /**
     * Maps a style name to a color; setTheme replaces the whole map and nothing edits it in place.
     */
    private Map<String, Integer> colors;

    public SyntaxHighlighter(){
        codeParser = CodeParser.getInstance();
        setTheme(THEME_LIGHT);
    }

    /**
     * For example, decorations [0, "kwd", 6, "pln"] over a 10-character string give spans 0-6 in
     * the kwd color and 6-10 in the pln color.
     */
    public List<SpanStyle> parse(String extension, String code){
        CodeParser.Job job = new CodeParser.Job(0, code);

        codeParser.langHandlerForExtension(extension, code).decorate(job);
        List<Object> decorations = job.getDecorations();

        // Decorations alternate between a start position and a style name;
        // a span ends where the next one starts, or at the end of the code.
        List<SpanStyle> spans = new ArrayList<>();
        for (int i = 0, sz = decorations.size(); i < sz; i+=2){
            String style = (String) decorations.get(i+1);
            // An unknown style yields no span, so the text from its start to the next decoration
            // is left uncolored.
            if (!colors.containsKey(style))
                continue;

            // The last pair has no successor, so it runs to code.length().
            int end = (i+2 < sz) ? (Integer) decorations.get(i+2) : code.length();
            int start =  (Integer)decorations.get(i);
            int color = colors.get(style);

            spans.add(new SpanStyle(start,end, color));
        }

        return spans;
    }

    /**
     * A value other than the two constants falls to default and keeps the current map.
     */
    public void setTheme(int theme) {
        switch (theme) {
            case THEME_LIGHT:
                colors = createLightTheme();
                break;

            case THEME_DARK:
                colors = createDarkTheme();
                break;

            default:
                break;
        }
    }

    /**
     * Both theme maps define the same sixteen style names, so switching themes never drops a style
     * that parse would color. Color.parseColor throws IllegalArgumentException on a string it
     * cannot read.
     */
    private Map<String, Integer> createLightTheme() {
        Map<String, Integer> map = new HashMap<>();
        map.put("pln",   Color.parseColor("#4d4d4c"));
        map.put("str",   Color.parseColor("#718c00"));
        map.put("kwd",   Color.parseColor("#8959a8"));
        map.put("com",   Color.parseColor("#8e908c"));
        map.put("typ",   Color.parseColor("#4271ae"));
        map.put("lit",   Color.parseColor("#004444"));
        map.put("pun",   Color.parseColor("#4d4d4c"));
        map.put("tag",   Color.parseColor("#000080"));
        map.put("dec",   Color.parseColor("#333333"));
        map.put("atn",   Color.parseColor("#008080"));
        map.put("atv",   Color.parseColor("#D46C12"));
        map.put("nocode", Color.parseColor("#000000"));
        map.put("opn",   Color.parseColor("#4d4d4c"));
        map.put("clo",   Color.parseColor("#4d4d4c"));
        map.put("var",   Color.parseColor("#c82829"));
        map.put("fun",   Color.parseColor("#4271ae"));
        return map;
    }

    private Map<String, Integer> createDarkTheme(){
        Map<String, Integer> map = new HashMap<>();
        map.put("pln",   Color.parseColor("#eeeeee"));
        map.put("str",   Color.parseColor("#99cc99"));
        map.put("kwd",   Color.parseColor("#cc99cc"));
        map.put("com",   Color.parseColor("#999999"));
        map.put("typ",   Color.parseColor("#6699cc"));
        map.put("lit",   Color.parseColor("#f99157"));
        map.put("pun",   Color.parseColor("#cccccc"));
        map.put("tag",   Color.parseColor("#f2777a"));
        map.put("dec",   Color.parseColor("#f99157"));
        map.put("atn",   Color.parseColor("#f99157"));
        map.put("atv",   Color.parseColor("#66cccc"));
        map.put("nocode", Color.parseColor("#000000"));
        map.put("opn",   Color.parseColor("#cccccc"));
        map.put("clo",   Color.parseColor("#cccccc"));
        map.put("var",   Color.parseColor("#f2777a"));
        map.put("fun",   Color.parseColor("#6699cc"));
        return map;
    }
}
