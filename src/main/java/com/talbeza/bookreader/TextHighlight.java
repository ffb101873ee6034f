/*
 * Holds an immutable text highlight. Its ranges string is normalized when the object is built, so
 * equality and hashing over id, ranges, type and color treat differently written but identical CFI
 * ranges as the same highlight.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;

public class TextHighlight {
    public final int format;
    public final String id;
    public final String ranges;
    public final String type;
    public final int color;

    public TextHighlight(@NonNull String id, @NonNull String ranges, @NonNull String type, int color) {
        // format is always 1 and is left out of both equals and hashCode.
        this.format = 1;

        // The explicit check makes a null argument fail here, before ranges is parsed.
        if (id == null || ranges == null || type == null) {
            throw new NullPointerException();
        }
        this.id = id;
        // Normalize the range to avoid unexpected difference between identical CFI.
        this.ranges = CfiParser.serialize(CfiParser.parse(ranges));
        this.type = type;
        this.color = color;
    }

    @Override
    public int hashCode() {
        // Uses the usual 17/31 combination over the same four fields that equals compares, which
        // keeps hashCode consistent with equals.
        int result = 17;
        result = 31 * result + this.id.hashCode();
        result = 31 * result + this.ranges.hashCode();
        result = 31 * result + this.type.hashCode();
        result = 31 * result + this.color;
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextHighlight)) {
            return false;
        }
        TextHighlight other = (TextHighlight) obj;
        return this.id.equals(other.id) &&
                this.ranges.equals(other.ranges) &&
                this.type.equals(other.type) &&
                this.color == other.color;
    }
}
