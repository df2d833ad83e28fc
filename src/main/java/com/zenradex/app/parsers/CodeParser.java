package com.zenradex.app.parsers;

import prettify.parser.Prettify;

/**
 * Syntax decoration by google-code-prettify's rules (java-prettify), shared by every highlighter.
 */
public class CodeParser {

    /**
     * Created lazily. Because getInstance is synchronized, concurrent first calls still share one
     * instance.
     */
    private static CodeParser instance;

    /**
     * One Prettify serves every Decorator this instance hands out.
     */
    private final Prettify prettify = new Prettify();

    private CodeParser() {
    }

    public static synchronized CodeParser getInstance() {
        if (instance == null)
            instance = new CodeParser();
        return instance;
    }

    /**
     * The decorator for a file extension; an unknown or missing extension is guessed from the source.
     */
    public Decorator langHandlerForExtension(String extension, String source) {
        // Each call returns a new Decorator around the lexer Prettify picks for the extension.
        return new Decorator(prettify.langHandlerForExtension(extension, source));
    }

    public static class Decorator {

        private final Prettify.CreateSimpleLexer lexer;

        private Decorator(Prettify.CreateSimpleLexer lexer) {
            this.lexer = lexer;
        }

        /**
         * Fills the job's decorations: start positions alternating with style names ("kwd", "str", ...).
         */
        public void decorate(Job job) {
            lexer.decorate(job);
        }
    }

    public static class Job extends prettify.parser.Job {

        public Job(int basePos, String sourceCode) {
            super(basePos, sourceCode);
        }
    }
}
