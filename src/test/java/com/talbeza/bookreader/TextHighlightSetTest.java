/*
 * Checks how a TextHighlightSet encodes its highlights to a JSON array and decodes them back. One
 * highlight with a range CFI and half-transparent red is added together with its text, and each
 * field of the encoded entry is checked. Then an entry with no ranges is appended and the whole
 * array is decoded.
 */
package com.talbeza.bookreader;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextHighlightSetTest {

    @Test
    public void highlightsEncodeToJsonAndDecodeBack() throws Exception {
        TextHighlight highlight = new TextHighlight("h1", "epubcfi(/6/4!/4,/2/1:0,/2/1:5)", "normal",
                Color.argb(128, 255, 0, 0));
        TextHighlightSet set = new TextHighlightSet();
        set.add(highlight, "One");

        JSONArray json = new JSONArray(set.toString());
        JSONObject entry = json.getJSONObject(0);
        assertEquals(1, entry.getInt("format"));
        assertEquals("h1", entry.getString("id"));
        assertEquals("normal", entry.getString("type"));
        assertEquals("One", entry.getString("text"));
        // Alpha 128 is written as 128/255 rounded to six places, 0.501961.
        assertEquals("rgba(255,0,0,0.501961)", entry.getString("color"));
        // The stored range is the normalised CFI, with the shared steps moved into the parent, not
        // the string passed in.
        assertEquals("epubcfi(/6/4!/4/2/1,:0,:5)", entry.getJSONArray("ranges").getString(0));

        // An entry without ranges is skipped; the others still decode.
        json.put(new JSONObject("{\"id\":\"h2\",\"color\":\"rgba(0,0,0,1)\"}"));
        List<TextHighlight> decoded = new TextHighlightSet(json).getHighlights();
        assertEquals(1, decoded.size());
        // Equality after decoding shows the normalised range and the colour string map back to the
        // same highlight.
        assertEquals(highlight, decoded.get(0));
    }
}
