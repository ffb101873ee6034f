/*
 * Carries a highlight in the Highlight shape, built either by copying another Highlight or from a
 * reader TextHighlight plus its text. Lombok @Data generates the accessors, equality and toString
 * for the five fields. KeepClassMembers keeps those members from being stripped or renamed by
 * ProGuard. The page id lives as the only element of ranges, and getPageId reads it back.
 */
package jp.velvaro.mdbooks.viewer.publus;

import android.graphics.Color;

import com.talbeza.bookreader.TextHighlight;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.velvaro.mdbooks.viewer.model.Highlight;

import lombok.Data;

import proguard.annotation.KeepClassMembers;

@Data
@KeepClassMembers
class EpubHighlight implements Highlight {
    Long format;
    String id;
    String text;
    String color;
    List<String> ranges;

    public EpubHighlight( Highlight src ) {
        this.format = src.getFormat();
        this.id = src.getId();
        this.text = src.getText();
        this.color = src.getColor();
        this.ranges = new ArrayList<>();
        // The source's page id is stored as the single range entry.
        this.ranges.add(src.getPageId());
    }

    public EpubHighlight( TextHighlight textHighlight, String text ) {
        // Highlights built from the reader get format 1.
        this.format = 1l;
        this.id = textHighlight.id;
        this.text = text;
        // Turns the packed ARGB int into a CSS colour with alpha scaled to 0..1; opaque red
        // 0xFFFF0000 gives "rgba(255,0,0,1.000000)".
        this.color = String.format(Locale.US, "rgba(%d,%d,%d,%f)",
            Color.red(textHighlight.color), Color.green(textHighlight.color), Color.blue(textHighlight.color), Color.alpha(textHighlight.color) / 255f);
        this.ranges = new ArrayList<>();
        this.ranges.add(textHighlight.ranges);
    }

    /**
     * Page index, creation date and memo are not carried, so they are always null.
     */
    @Override public Long getPageIndex() { return null; }
    @Override public String getPageId() { return this.ranges.get(0); }
    @Override public Date getCreatedDate() { return null; }
    @Override public String getMemo() { return null; }
}
