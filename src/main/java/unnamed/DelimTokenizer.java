/*
 * Splits a string into tokens separated by any character of a delimiter set, and serves those
 * tokens as an Enumeration. skipDelims moves an index past delimiters and scanToken moves it past
 * one token. pos carries the scan position between calls. hasMoreTokens stores the start of the
 * next token in nextStart so that nextToken can reuse it instead of scanning again. The public
 * constructors never return delimiters as tokens, and the default set is space, tab, newline,
 * carriage return and form feed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * String tokenizer similar to java.util.StringTokenizer.
 */
public final class DelimTokenizer implements Enumeration
{

    private int pos = 0;

    /**
     * Start of the next token as found by hasMoreTokens, or -1 when nothing is cached.
     */
    private int nextStart = -1;

    private int length;

    private String str;

    private String delims;

    private boolean returnDelims;

    private boolean hasCachedToken = false;

    /**
     * Largest char in delims; any char above it cannot be a delimiter, so the scans skip the
     * indexOf lookup for it; for the default set this is the space.
     */
    private char maxDelim;

    private final void computeMaxDelim() {
        if (delims == null) {
            maxDelim = 0;
            return;
        }

        // find largest delimiter char
        char m = 0;
        for (int i = 0; i < delims.length(); i++) {
            char c = delims.charAt(i);
            if (m < c) {
                m = c;
            }
        }
        maxDelim = m;
    }

    private DelimTokenizer(String str, String delims, boolean returnDelims) {
        this.str = str;
        this.length = str.length();
        this.delims = delims;
        this.returnDelims = returnDelims;
        computeMaxDelim();
    }

    public DelimTokenizer(String str, String delim) {
        this(str, delim, false);
    }

    public DelimTokenizer(String str) {
        this(str, " \t\n\r\f", false);
    }

    private int skipDelims(int start) {
        int position = start;

        // Scanning needs a delimiter set, so a null set fails here even though computeMaxDelim
        // accepted it.
        if (delims == null) {
            throw new NullPointerException();
        }

        for (;;) {
            // if we're done
            if (returnDelims || position >= length) {
                break;
            }

            char c = str.charAt(position);
            // if the char is greater than the maximum delim,
            //    then we're done, it can not be a delim;
            if ((c > maxDelim) || (delims.indexOf(c) < 0)) {
                break;
            }
            position++;

        }
        return position;
    }

    private int scanToken(int start) {
        int position = start;

        for (;;) {
            // if we're done
            if (position >= length) {
                break;
            }

            // get character
            char c = str.charAt(position);

            // if the char is greater than the maximum delim,
            //    then it can not be a delim;
            if ((c > maxDelim) || (delims.indexOf(c) < 0)) {
                position++;
            } else {
                break;
            }

        }

        // With returnDelims on and the scan stopped at its start, the delimiter itself becomes a
        // one-character token.
        if (returnDelims && (start == position)) {
            // get character
            char c = str.charAt(position);
            // We've not moved, so this char is a delimiter.  Return it as a token.
            if ((c <= maxDelim) && (delims.indexOf(c) >= 0)) {
                position++;
            }
        }

        return position;
    }

    public final boolean hasMoreTokens() {
        nextStart = skipDelims(pos);
        if (nextStart < length) {
            return true;
        }
        return false;

    }

    public final String nextToken() {



        // Uses the start cached by hasMoreTokens, otherwise skips delimiters from pos; e.g. for "a
        // b" after "a" (pos 1), skipDelims gives 3, scanToken stops at 4, and the token is "b".
        pos = (nextStart >= 0 && !hasCachedToken) ? nextStart : skipDelims(pos);
        hasCachedToken = false;

        // Clears the cache so a later nextToken without hasMoreTokens rescans from the new pos.
        nextStart = -1;
        if (pos >= length) {
            throw new NoSuchElementException();
        }
        int start = pos;
        pos = scanToken(pos);
        return str.substring(start, pos);
    }

    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public final Object nextElement() {
        return nextToken();
    }

    /**
     * Counts the tokens left by repeating the same skip and scan on a local index, so pos is not
     * moved; e.g. " a b" at pos 0 gives 2.
     */
    public final int countTokens() {
        int count = 0;
        int cur = pos;
        while (cur < length && (cur = skipDelims(cur)) < length) {
            cur = scanToken(cur);
            count++;
        }
        return count;
    }

}
