/*
 * Runs CfiParser over EPUB CFI strings. isValid rejects a missing epubcfi( wrapper, an unclosed
 * parenthesis, a non-numeric step, and text outside brackets. normalizeCfi, format and serialize
 * rewrite numbers and ranges into one canonical form, and extractCfi pulls the CFI out of a
 * fragment.
 */
package com.talbeza.bookreader.container.cfi;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CfiParserTest {

    @Test
    public void parsesValidatesNormalisesAndFormatsALocation() {
        // Inside brackets a caret escapes the next character, so "^]" is a literal bracket, not
        // the end of the assertion.
        assertTrue(CfiParser.isValid("epubcfi(/6/4[chap01ref]!/4[body01]/10[para05]/3:10[x^]y;s=b])"));
        assertFalse(CfiParser.isValid("/6/4!/4"));
        assertFalse(CfiParser.isValid("epubcfi(/6/4!/4"));
        assertFalse(CfiParser.isValid("epubcfi(/6/a)"));
        // The "b]" after the closed "[a]" lies outside any bracket, so the string is rejected.
        assertFalse(CfiParser.isValid("epubcfi(/6/4[a]b])"));

        // Leading zeros are dropped from both steps and offsets.
        assertEquals("epubcfi(/6/4!/4/2/1:3)", CfiParser.normalizeCfi("epubcfi(/06/4!/4/2/1:03)"));
        // Temporal and spatial values lose trailing zeros: 23.50 becomes 23.5 and 50.0 becomes 50.
        assertEquals("epubcfi(/6/4!/4~23.5@50:30)",
                CfiParser.format(CfiParser.parse("epubcfi(/6/4!/4~23.50@50.0:30)")));
        // Input that does not parse is returned unchanged.
        assertEquals("garbage", CfiParser.normalizeCfi("garbage"));

        // A range: the steps shared by start and end belong to the parent, whichever way written.
        String range = CfiParser.serialize(CfiParser.parse("epubcfi(/6/4!/4,/2/1:0,/2/1:5)"));
        assertEquals("epubcfi(/6/4!/4/2/1,:0,:5)", range);
        assertEquals(range, CfiParser.serialize(CfiParser.parse("epubcfi(/6/4!/4/2,/1:0,/1:5)")));
        assertTrue(CfiParser.parse(range).isRange());

        // The leading "#" is dropped; a string with no CFI comes back as it was.
        assertEquals("epubcfi(/6/2[a^]b]!/4:1)", CfiParser.extractCfi("#epubcfi(/6/2[a^]b]!/4:1)"));
        assertEquals("chapter.xhtml", CfiParser.extractCfi("chapter.xhtml"));
    }
}
