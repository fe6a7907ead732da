/*
 * Holds the settings MoovzTokenizer reads: the line separator, the minimum lengths for the two
 * explicit chars, how many words a token may span, and the word-breaking chars. Instances come
 * only from Builder, since the constructor is private. Builder starts from defaults, and each
 * setter returns the builder so calls can be chained before build.
 */
package com.fentenex.moovz.tokenization;

public class MoovzTokenizerConfig {
    public final String LINE_SEPARATOR;
    /**
     * Minimum length, explicit char included, of a candidate starting with EXPLICIT_CHAR_PRIMARY;
     * not final, so it can be changed after build.
     */
    public int THRESHOLD_PRIMARY;
    /**
     * Minimum length, explicit char included, of a candidate starting with
     * EXPLICIT_CHAR_SECONDARY.
     */
    public int THRESHOLD_SECONDARY;
    /**
     * Number of words findTokenStart may join; 1 or less keeps only the word at the cursor.
     */
    public int MAX_NUM_KEYWORDS;
    /**
     * Matched with startsWith, so both explicit strings may be longer than one char.
     */
    public final String EXPLICIT_CHAR_PRIMARY;
    public final String EXPLICIT_CHAR_SECONDARY;
    /**
     * Each char of this string breaks words on its own, in any order.
     */
    public final String WORD_BREAK_CHARS;

    private MoovzTokenizerConfig(
        String lineSeparator, int THRESHOLD_PRIMARY, int THRESHOLD_SECONDARY, int MAX_NUM_KEYWORDS, String explicitCharPrimary, String explicitCharSecondary, String wordBreakChars) {
            this.LINE_SEPARATOR = lineSeparator;
            this.THRESHOLD_PRIMARY = THRESHOLD_PRIMARY;
            this.THRESHOLD_SECONDARY = THRESHOLD_SECONDARY;
            this.MAX_NUM_KEYWORDS = MAX_NUM_KEYWORDS;
            this.EXPLICIT_CHAR_PRIMARY = explicitCharPrimary;
            this.EXPLICIT_CHAR_SECONDARY = explicitCharSecondary;
            this.WORD_BREAK_CHARS = wordBreakChars;
    }

    public static class Builder {
        private String lineSeparator = System.getProperty("line.separator");
        private int THRESHOLD_PRIMARY = 2;
        private int THRESHOLD_SECONDARY = 4;
        private int MAX_NUM_KEYWORDS = 1;
        private String explicitCharPrimary = "@";
        private String explicitCharSecondary = "#";
        /**
         * Built from the platform separator when the builder is created, so setLineSeparator
         * leaves it unchanged; set both when changing the separator.
         */
        private String wordBreakChars = " ." + System.getProperty("line.separator");

        public Builder setLineSeparator(String lineSeparator) {
            this.lineSeparator = lineSeparator;
            return this;
        }

        public Builder setThresholdPrimary(int THRESHOLD_PRIMARY) {
            this.THRESHOLD_PRIMARY = THRESHOLD_PRIMARY;
            return this;
        }

        public Builder setThresholdSecondary(int THRESHOLD_SECONDARY) {
            this.THRESHOLD_SECONDARY = THRESHOLD_SECONDARY;
            return this;
        }

        public Builder setMaxNumKeywords(int MAX_NUM_KEYWORDS) {
            this.MAX_NUM_KEYWORDS = MAX_NUM_KEYWORDS;
            return this;
        }

        public Builder setExplicitCharPrimary(String explicitCharPrimary) {
            this.explicitCharPrimary = explicitCharPrimary;
            return this;
        }

        public Builder setExplicitCharSecondary(String explicitCharSecondary) {
            this.explicitCharSecondary = explicitCharSecondary;
            return this;
        }

        public Builder setWordBreakChars(String wordBreakChars) {
            this.wordBreakChars = wordBreakChars;
            return this;
        }

        public MoovzTokenizerConfig build() {
            return new MoovzTokenizerConfig(lineSeparator, THRESHOLD_PRIMARY, THRESHOLD_SECONDARY, MAX_NUM_KEYWORDS, explicitCharPrimary, explicitCharSecondary, wordBreakChars);
        }
    }
}
