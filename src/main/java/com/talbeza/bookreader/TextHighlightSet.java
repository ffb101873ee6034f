/*
 * Stores highlights as a list of JSON objects in insertion order. add turns a TextHighlight and
 * its text into an object with format, id, type, text, color and ranges, replacing any earlier
 * entry with the same id. getHighlights rebuilds TextHighlight objects from the entries and drops
 * any that lack an id, a color or a first range, or whose color fails to parse. toString writes
 * all entries out as a JSON array string, and the JSONArray constructor reads that same shape
 * back.
 */
package com.talbeza.bookreader;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TextHighlightSet {

    private List<JSONObject> entries;

    TextHighlightSet() {
        this.entries = new ArrayList<>();
    }

    /**
     * Elements that are not objects are skipped. Entries are taken as they are, with no field
     * checks and no removal of duplicate ids, so getHighlights does the filtering later.
     */
    TextHighlightSet(@NonNull JSONArray jsonArray) {
        this();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            if (obj != null) {
                addEntry(obj);
            }
        }
    }

    void add(@NonNull TextHighlight highlight, @NonNull String text) {
        // Removing by id first keeps at most one entry per id among the entries added through this
        // method.
        removeById(highlight.id); // Remove entry with the same id.
        JSONArray rangesArray = new JSONArray();
        try {
            JSONObject encodedHighlight = new JSONObject();
            encodedHighlight.put("format", highlight.format);
            encodedHighlight.put("id", highlight.id);
            encodedHighlight.put("type", highlight.type);
            encodedHighlight.put("text", text);
            // The color is stored as an rgba() string, which parseColor turns back into an int in
            // getHighlights.
            encodedHighlight.put("color", formatColor(highlight.color));
            // Only one range is stored, and getHighlights reads only element 0.
            rangesArray.put(highlight.ranges);
            encodedHighlight.put("ranges", rangesArray);
            addEntry(encodedHighlight);
        } catch (JSONException e) {
            // Should not happen.
            throw new RuntimeException(e);
        }
    }

    private void addEntry(@NonNull JSONObject entry) {
        this.entries.add(entry);
    }

    void removeById(@NonNull String id) {
        Iterator<JSONObject> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            JSONObject obj = iterator.next();
            // optString with a null default means an entry without an id never matches.
            if (id.equals(obj.optString("id", null))) {
                iterator.remove();
            }
        }
    }

    @NonNull
    public ArrayList<TextHighlight> getHighlights() {
        final ArrayList<TextHighlight> result = new ArrayList<>();
        for (JSONObject obj : this.entries) {
            String id = obj.optString("id", null);
            String type = obj.optString("type", "normal"); // set type normal if not found.
            String formattedColor = obj.optString("color", null);
            JSONArray rangesarray = obj.optJSONArray("ranges");
            String range = rangesarray != null ? rangesarray.optString(0, null) : null;
            if (id == null || formattedColor == null || range == null) {
                // omit if required info is lacking.
                continue;
            }
            // An entry whose color string cannot be parsed is dropped as well.
            Integer color = parseColor(formattedColor);
            if (color != null) {
                TextHighlight textHighlight = new TextHighlight(id, range, type, color);
                result.add(textHighlight);
            }
        }
        return result;
    }

    @NonNull
    private JSONArray toJsonArray() {
        final JSONArray arr = new JSONArray();
        for (JSONObject obj : this.entries) {
            arr.put(obj);
        }
        return arr;
    }

    @Override
    @NonNull
    public String toString() {
        return toJsonArray().toString();
    }

    @Nullable
    private static Integer parseColor(@NonNull String rgba) {
        try {
            String stripped = rgba.replaceAll(" ", "");
            String[] rgb = stripped
                    .substring(stripped.indexOf("(") + 1, stripped.indexOf(")"))
                    .split(",");
            int r = Integer.valueOf(rgb[0]);
            int g = Integer.valueOf(rgb[1]);
            int b = Integer.valueOf(rgb[2]);
            // Example: "rgba(255, 0, 128, 0.5)" loses its spaces, gives the parts 255, 0, 128 and
            // 0.5, and alpha (int)(0.5*255)=127. Fewer than four parts, or a missing ")", throws
            // an IndexOutOfBoundsException and returns null.
            int a = (int) (Double.parseDouble(rgb[3]) * 255);
            return Color.argb(a, r, g, b);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }

    @NonNull
    private static String formatColor(int color) {
        // Locale.US keeps '.' as the decimal point, so the comma split in parseColor still works.
        // Example: 0xFF336699 becomes "rgba(51,102,153,1.000000)".
        return String.format(
                Locale.US,
                "rgba(%d,%d,%d,%f)",
                Color.red(color),
                Color.green(color),
                Color.blue(color),
                Color.alpha(color) / 255.0f);
    }
}
