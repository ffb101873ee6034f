/*
 * Parses and rewrites CFI strings with a small hand-written scanner. parse reads the text once
 * through Scanner, building a parent Path and, for a range, start and end Paths whose steps and
 * offsets are already stored as normalised strings. It then moves the leading steps shared by
 * start and end into the parent. toString prints a Cfi back, normalizeCfi chains parse and
 * serialize, and extractCfi finds a CFI inside a larger reference without parsing it.
 */
package com.talbeza.bookreader.container.cfi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for EPUB Canonical Fragment Identifiers: {@code epubcfi(path)} and the range form
 * {@code epubcfi(parent,start,end)}. Parsing normalises a CFI: integers and numbers lose leading
 * and trailing zeros, and the steps that the start and end of a range share move into the parent
 * path, so two spellings of one location give the same string.
 */
public final class CfiParser {

    private static final String PREFIX = "epubcfi(";
    /**
     * The characters that must be escaped with '^' inside an assertion; a '^' followed by any
     * other character is rejected.
     */
    private static final String SPECIAL_CHARS = "^[](),;=";

    private CfiParser() {
    }

    /**
     * A parsed CFI. start and end are null unless it is a range.
     */
    public static final class Cfi {
        @NonNull
        final Path parent;
        @Nullable
        final Path start;
        @Nullable
        final Path end;

        Cfi(@NonNull Path parent, @Nullable Path start, @Nullable Path end) {
            this.parent = parent;
            this.start = start;
            this.end = end;
        }

        public boolean isRange() {
            return start != null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(PREFIX);
            parent.appendTo(sb);
            // The range parts are written only when both are present. parse always sets both or
            // neither.
            if (start != null && end != null) {
                start.appendTo(sb.append(','));
                end.appendTo(sb.append(','));
            }
            return sb.append(')').toString();
        }
    }

    /**
     * Steps (each possibly reached through an indirection "!") and an optional terminal offset.
     */
    static final class Path {
        /**
         * Each entry is one whole step as text, such as "/4[ch1]" or "!/2", so appendTo only
         * concatenates them.
         */
        final List<String> steps = new ArrayList<>();
        @Nullable
        String offset;

        void appendTo(StringBuilder sb) {
            for (String step : steps) {
                sb.append(step);
            }
            if (offset != null) {
                sb.append(offset);
            }
        }
    }

    /**
     * Null gives false, as does any text for which parse throws IllegalArgumentException.
     */
    public static boolean isValid(@Nullable String cfi) {
        if (cfi == null) {
            return false;
        }
        try {
            parse(cfi);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @throws IllegalArgumentException when cfi is not a well-formed {@code epubcfi(...)}.
     */
    @NonNull
    public static Cfi parse(@NonNull String cfi) {
        // Whitespace around the CFI is trimmed. Whitespace inside it stops the path and makes the
        // next expected character fail.
        Scanner scanner = new Scanner(cfi.trim());
        scanner.expect(PREFIX);
        Path parent = scanner.path(false);
        Path start = null;
        Path end = null;
        // A comma after the parent path switches to the range form. Both local paths must then
        // follow, and each needs a step or an offset.
        if (scanner.accept(',')) {
            start = scanner.path(true);
            scanner.expectChar(',');
            end = scanner.path(true);
        }
        scanner.expectChar(')');
        // Text after the closing parenthesis makes the whole string invalid instead of being
        // dropped.
        if (!scanner.atEnd()) {
            throw scanner.error();
        }
        if (start != null) {
            // Only the range form checks this; a plain CFI keeps its terminal offset in the
            // parent.
            if (parent.offset != null) {
                throw new IllegalArgumentException("range parent with an offset: " + cfi);
            }
            // Steps shared by start and end belong to the parent.
            while (!start.steps.isEmpty() && !end.steps.isEmpty()
                    && start.steps.get(0).equals(end.steps.get(0))
                    && (start.steps.size() > 1 || start.offset != null)
                    && (end.steps.size() > 1 || end.offset != null)) {
                // A step moves only while each side keeps a step or an offset afterwards. For
                // epubcfi(/6/4,/2/1:3,/2/3:0) the shared /2 moves, giving
                // epubcfi(/6/4/2,/1:3,/3:0), and the loop stops because /1 and /3 differ. Start
                // /2:3 with end /2:5 gives epubcfi(/6/4/2,:3,:5).
                parent.steps.add(start.steps.remove(0));
                end.steps.remove(0);
            }
        }
        return new Cfi(parent, start, end);
    }

    /**
     * The form handed to the renderer.
     */
    @NonNull
    public static String format(@NonNull Cfi cfi) {
        return cfi.toString();
    }

    /**
     * The form stored with highlights and bookmarks.
     */
    @NonNull
    public static String serialize(@NonNull Cfi cfi) {
        return format(cfi);
    }

    /**
     * Returns the {@code epubcfi(...)} part of a reference such as {@code #epubcfi(...)} or
     * {@code chapter.xhtml#epubcfi(...)}, or the reference itself when it holds no complete one.
     */
    @NonNull
    public static String extractCfi(@NonNull String reference) {
        int begin = reference.indexOf(PREFIX);
        if (begin < 0) {
            return reference;
        }
        int depth = 0;
        // Looks for the ')' that closes the CFI. A '^' skips the next character and brackets are
        // counted. For "ch.xhtml#epubcfi(/6/4[x^)y]!/2)" the result is "epubcfi(/6/4[x^)y]!/2)".
        for (int i = begin + PREFIX.length(); i < reference.length(); i++) {
            char c = reference.charAt(i);
            if (c == '^') {
                i++;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == ')' && depth == 0) {
                return reference.substring(begin, i + 1);
            }
        }
        // No closing ')' was found, so the whole reference comes back rather than a partial CFI.
        return reference;
    }

    /**
     * The normalised form of cfi, or cfi unchanged when it does not parse.
     */
    @NonNull
    public static String normalizeCfi(@NonNull String cfi) {
        try {
            // For example, "epubcfi(/006/04:010)" becomes "epubcfi(/6/4:10)".
            return serialize(parse(cfi));
        } catch (IllegalArgumentException e) {
            return cfi;
        }
    }

    private static final class Scanner {
        private final String text;
        /**
         * The index of the next unread character; every read method advances it, and error()
         * reports it.
         */
        private int pos;

        Scanner(String text) {
            this.text = text;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("invalid CFI at " + pos + ": " + text);
        }

        boolean accept(char c) {
            if (!atEnd() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expectChar(char c) {
            if (!accept(c)) {
                throw error();
            }
        }

        void expect(String s) {
            if (!text.startsWith(s, pos)) {
                throw error();
            }
            pos += s.length();
        }

        /**
         * local_path = { ["!"] step } [ ["!"] offset ]. The parent path needs at least one step.
         */
        Path path(boolean local) {
            Path path = new Path();
            while (true) {
                // mark restores the position when neither a step nor an offset follows. A '!' read
                // just before that point makes the path invalid.
                int mark = pos;
                String redirect = accept('!') ? "!" : "";
                if (accept('/')) {
                    path.steps.add(redirect + "/" + integer() + assertion());
                } else if (!atEnd() && ":~@".indexOf(text.charAt(pos)) >= 0) {
                    path.offset = redirect + offset();
                    break;
                } else {
                    pos = mark;
                    if (!redirect.isEmpty()) {
                        throw error();
                    }
                    break;
                }
            }
            // The parent needs a step, while a local path may be only an offset, as in ",:3".
            if (!local && path.steps.isEmpty()) {
                throw error();
            }
            if (local && path.steps.isEmpty() && path.offset == null) {
                throw error();
            }
            return path;
        }

        private String offset() {
            StringBuilder sb = new StringBuilder();
            // A ':' offset ends right after its optional assertion, so in ":3~2" the "~2" is left
            // unread and fails at the next expected character.
            if (accept(':')) {
                sb.append(':').append(integer()).append(assertion());
                return sb.toString();
            }
            // '~' and '@x:y' may each appear, in that order, and at least one of them is required.
            if (accept('~')) {
                sb.append('~').append(number());
            }
            if (accept('@')) {
                sb.append('@').append(number());
                expectChar(':');
                sb.append(':').append(number());
            }
            if (sb.length() == 0) {
                throw error();
            }
            return sb.append(assertion()).toString();
        }

        private String integer() {
            int begin = pos;
            while (!atEnd() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            if (begin == pos) {
                throw error();
            }
            // BigInteger drops leading zeros: "007" becomes "7" and "000" becomes "0".
            return new BigInteger(text.substring(begin, pos)).toString();
        }

        private String number() {
            int begin = pos;
            while (!atEnd() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                // Only digits and dots are read, so signs and exponents never reach BigDecimal.
                // Inputs such as ".", "1..2" or nothing at all throw NumberFormatException and
                // become a CFI error.
                BigDecimal value = new BigDecimal(text.substring(begin, pos)).stripTrailingZeros();
                // "2.50" becomes "2.5". "100" strips to 1E+2, which toPlainString writes back as
                // "100". A zero of any scale, such as "0.00", is forced to "0".
                return value.signum() == 0 ? "0" : value.toPlainString();
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        /**
         * An optional "[...]" kept as written; special characters inside must be escaped with "^".
         */
        private String assertion() {
            if (!accept('[')) {
                return "";
            }
            // begin points at the '[' already read, so the returned text includes both brackets.
            int begin = pos - 1;
            while (!atEnd()) {
                char c = text.charAt(pos++);
                if (c == '^') {
                    // A '^' must be followed by one of SPECIAL_CHARS, and both characters are kept
                    // as written.
                    if (atEnd() || SPECIAL_CHARS.indexOf(text.charAt(pos)) < 0) {
                        throw error();
                    }
                    pos++;
                } else if (c == ']') {
                    return text.substring(begin, pos);
                } else if (c == '[' || c == '(' || c == ')' || c == '^') {
                    throw error();
                }
            }
            // Reaching the end without a ']' means the assertion was never closed.
            throw error();
        }
    }
}
