/*
 * Finds where a mention being typed starts and ends in a Spanned text and decides whether it is a
 * valid mention, for the spyglass Tokenizer interface. Every limit and character set comes from a
 * MoovzTokenizerConfig that is read on each call. findTokenStart walks back from the cursor over
 * up to MAX_NUM_KEYWORDS words, and findTokenEnd walks forward to the next word-breaking char.
 * Both stay inside a window from getSearchStartIndex and getSearchEndIndex, which stops at
 * existing MentionSpans and line separators. isValidMention then checks the text between the two
 * indexes by its length and its leading explicit char.
 */
package com.fentenex.moovz.tokenization;

import android.text.Spanned;
import android.text.TextUtils;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

public class MoovzTokenizer implements Tokenizer {

    /**
     * Fields are read at each call, so changes to the config's non-final fields take effect at
     * once.
     */
    private final MoovzTokenizerConfig mConfig;

    /**
     * Uses the Builder defaults: one word at most, "@" and "#" as explicit chars, and space,
     * period and the platform line separator as word breaks.
     */
    public MoovzTokenizer() {
        this(new MoovzTokenizerConfig.Builder().build());
    }

    public MoovzTokenizer(MoovzTokenizerConfig config) {
        mConfig = config;
    }

    /**
     * @return the index in {@param text} where the mentionable token enclosing the specified cursor position starts,
     * spanning up to MAX_NUM_KEYWORDS words.
     */
    @Override
    public int findTokenStart(Spanned text, int cursor) {
        // Tokens never reach back past an earlier mention or the start of the current line.
        int searchStart = getSearchStartIndex(text, cursor);
        int MAX_NUM_KEYWORDS = mConfig.MAX_NUM_KEYWORDS;
        int tokenStart = cursor;

        // First collect the word the cursor is in or just after; for "hi @bob" with cursor 7 this
        // stops at 3, the index just after the space.
        while (tokenStart > searchStart && !isWordBreakingChar(text.charAt(tokenStart - 1))) {
            tokenStart--;
        }

        // Each further pass adds one preceding word, so with the default MAX_NUM_KEYWORDS of 1
        // this loop does not run; with 2, "a @bob smith" and cursor 12 moves from 7 to 2, giving
        // "@bob smith".
        for(int i = 0; i < MAX_NUM_KEYWORDS - 1; i++) {
            // Step over a single word breaking char; two in a row end the search
            if (tokenStart > searchStart && isWordBreakingChar(text.charAt(tokenStart - 1))) {
                tokenStart--;
            }
            if (tokenStart > searchStart && isWordBreakingChar(text.charAt(tokenStart - 1))) {
                break;
            }
            while (tokenStart > searchStart && !isWordBreakingChar(text.charAt(tokenStart - 1))) {
                tokenStart--;
            }
        }

        // Trims breaking chars left at the front when the search hit its bound or a double break;
        // isExplicitChar is false in this class, so a leading '@' or '#' stays in the token for
        // isValidMention to check.
        while (tokenStart < cursor
                && (isWordBreakingChar(text.charAt(tokenStart))
                || isExplicitChar(text.charAt(tokenStart)))) {

            tokenStart++;
        }

        return tokenStart;
    }

    /**
     * @return the index in {@param text} of the first invalid character at or after {@param start}.
     */
    @Override
    public int findTokenEnd(Spanned text, int start) {
        // The scan never passes a following mention or the end of the current line.
        int searchEnd = getSearchEndIndex(text, start);
        int tokenEnd = start;

        // For "hi @bob there" from start 3 this returns the space at 7; with no break before
        // searchEnd the result is searchEnd itself.
        while (tokenEnd >= 0 && tokenEnd < searchEnd) {
            if (isWordBreakingChar(text.charAt(tokenEnd))) {
                return tokenEnd;
            }
            tokenEnd++;
        }

        return tokenEnd;
    }

    /**
     * Checks if a String of elements from within the query bounds is a valid mention.
     *
     * @return true if the element bounded String is a valid mention, false otherwise
     */
    @Override
    public boolean isValidMention(Spanned text, int start, int end) {
        CharSequence candidate = text.subSequence(start, end);
        if (TextUtils.isEmpty(candidate)) {
            return false;
        }

        int THRESHOLD_PRIMARY = mConfig.THRESHOLD_PRIMARY;
        int THRESHOLD_SECONDARY = mConfig.THRESHOLD_SECONDARY;
        String EXPLICIT_CHAR_PRIMARY = mConfig.EXPLICIT_CHAR_PRIMARY;
        String EXPLICIT_CHAR_SECONDARY = mConfig.EXPLICIT_CHAR_SECONDARY;

        // Any word-breaking char inside rules the candidate out, whatever its length.
        boolean hasWordBreakingChar = containsWordBreakingChar(candidate);
        if (candidate.length() < THRESHOLD_PRIMARY || hasWordBreakingChar) {
            return false;
        }
        else {
            // The secondary char needs the longer THRESHOLD_SECONDARY length; with defaults "#abc"
            // passes, "#ab" falls through to the primary check and fails, and "@a" passes at
            // length 2.
            if ((candidate.length() >= THRESHOLD_SECONDARY) && candidate.toString().startsWith(EXPLICIT_CHAR_SECONDARY)) {
                return true;
            }
            else {
                return candidate.toString().startsWith(EXPLICIT_CHAR_PRIMARY);
            }
        }
    }

    /**
     * Checks if a character is in the set of word breaking chars.
     */
    @Override
    public boolean isWordBreakingChar(char c) {
        // Linear scan of the configured set; each char of a multi-char line separator counts as a
        // break on its own.
        String WORD_BREAK_CHARS = mConfig.WORD_BREAK_CHARS;
        for (int i = 0; i < WORD_BREAK_CHARS.length(); i++) {
            if (c == WORD_BREAK_CHARS.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isExplicitChar(char c) {
        return false;
    }

    public boolean isExplicit(CharSequence charSequence, int pos) {
        return false;
    }

    /**
     * Appends no characters to the token when terminating. Can be overridden if this behaviour is required.
     * @return the input in token
     */
    @Override
    public Spanned terminateToken(Spanned text) {
        return text;
    }

    /**
     * Checks if the sequence contains any word breaking char.
     */
    public boolean containsWordBreakingChar(CharSequence s) {
        // Null and empty input both give false, as TextUtils.isEmpty covers both.
        if (!TextUtils.isEmpty(s)) {
            for (int i = 0; i < s.length(); i++) {
                if (isWordBreakingChar(s.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    protected int getSearchStartIndex(Spanned text, int cursor) {
        // An out-of-range cursor is treated as 0.
        if (cursor < 0 || cursor > text.length()) {
            cursor = 0;
        }

        // Bound is the latest MentionSpan end at or before the cursor, so text inside an existing
        // mention is not scanned again.
        int searchLeftBound = 0;
        MentionSpan[] mentionSpans = text.getSpans(0, text.length(), MentionSpan.class);
        for (MentionSpan span : mentionSpans) {
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd > searchLeftBound && spanEnd <= cursor) {
                searchLeftBound = spanEnd;
            }
        }

        String sub = text.toString().substring(0, cursor);
        // Index just after the last line separator before the cursor; for text ab, newline, cd and
        // cursor 5 this is 2 + 1 = 3.
        int start = sub.contains(mConfig.LINE_SEPARATOR) ? (sub.lastIndexOf(mConfig.LINE_SEPARATOR) + 1) : 0;

        // The larger bound is the one nearer the cursor, so it wins.
        searchLeftBound = Math.max(searchLeftBound, start);
        return searchLeftBound;
    }

    protected int getSearchEndIndex(Spanned text, int cursor) {
        if (cursor < 0 || cursor > text.length()) {
            cursor = 0;
        }

        // Mirrors getSearchStartIndex: the earliest MentionSpan start at or after the cursor caps
        // the search.
        int searchRightBound = text.length();
        MentionSpan[] mentionSpans = text.getSpans(0, text.length(), MentionSpan.class);
        for (MentionSpan span : mentionSpans) {
            int spanStart = text.getSpanStart(span);
            if (spanStart < searchRightBound && spanStart >= cursor) {
                searchRightBound = spanStart;
            }
        }

        String sub = text.toString().substring(cursor, text.length());
        // indexOf is relative to sub, so cursor is added back; for text ab, newline, cd and cursor
        // 1 this gives 1 + 1 = 2.
        int end = sub.contains(mConfig.LINE_SEPARATOR) ? (sub.indexOf(mConfig.LINE_SEPARATOR) + cursor) : text.length();

        searchRightBound = Math.min(searchRightBound, end);
        return searchRightBound;
    }

    /**
     * Walks left from cursor - 1 to the nearest explicit char and is true only when that char
     * opens the text or follows a word-breaking char; false when no explicit char is found.
     */
    protected boolean hasWordBreakingCharBeforeExplicitChar(Spanned text, int cursor) {
        CharSequence sub = text.subSequence(0, cursor);
        int startIndex = cursor - 1;
        while (startIndex >= 0 && startIndex < sub.length()) {
            if (isExplicitChar(sub.charAt(startIndex))) {
                return startIndex == 0 || isWordBreakingChar(sub.charAt(startIndex - 1));
            }
            startIndex--;
        }
        return false;
    }
}
