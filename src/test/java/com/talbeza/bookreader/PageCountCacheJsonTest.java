/*
 * Round-trips a PageCountCache through CacheEncoder and CacheDecoder. A cache with every field set
 * is encoded into a JSON document whose "pagecache" array holds one object per cache. The test
 * pins the exact short key and value written for each field, checks that the version is accepted,
 * and checks that decoding and then encoding gives back the same string. A sparse entry then shows
 * the defaults decode fills in.
 */
package com.talbeza.bookreader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageCountCacheJsonTest {

    @Test
    public void pageCountCacheEncodesToJsonAndDecodesBack() throws Exception {
        PageCountCache cache = new PageCountCache();
        cache.setPageWidth(600);
        cache.setPageHeight(800);
        cache.setSpacing(12);
        cache.setOrientation(ScreenOrientation.LANDSCAPE);
        cache.setTwoPageSpread(true);
        cache.setSynthesisType(SynthesisType.JOIN_CENTER);
        cache.setPageCount(20);
        cache.setFontFamily(FontFamily.SERIF);
        cache.setScaleFactor(1.5f);
        cache.setVertical(true);
        cache.setTopMargin(1);
        cache.setBottomMargin(2);
        cache.setLeftMargin(3);
        cache.setRightMargin(4);
        cache.setLabel("p{}");
        cache.setPageIndexes(new int[] {3, 7});

        String json = CacheEncoder.encode(new PageCountCache[] {cache});
        JSONObject entry = new JSONObject(json).getJSONArray("pagecache").getJSONObject(0);
        // Comparing the whole object string pins both the key each setter maps to and the value
        // forms: enums in lower case, the scale factor as 1.5, and the page indexes as an array.
        assertEquals("{\"width\":600,\"height\":800,\"is\":12,\"do\":\"landscape\",\"tps\":true,\"st\":\"join_center\","
                + "\"fs\":20,\"ff\":\"serif\",\"lh\":1.5,\"ruby\":true,\"mt\":1,\"mb\":2,\"ml\":3,\"mr\":4,"
                + "\"uss\":\"p{}\",\"pn\":[3,7]}", entry.toString());
        assertTrue(CacheDecoder.isValidVersion(json));
        // Equal strings mean decode restores every field that encode writes.
        assertEquals(json, CacheEncoder.encode(CacheDecoder.decode(json)));

        // Missing keys take their defaults, "pn" included.
        PageCountCache[] sparse = CacheDecoder.decode("{\"version\":101,\"pagecache\":[{\"width\":600,\"height\":800}]}");
        assertEquals(1, sparse.length);
        // A missing page count decodes as 16, and missing page indexes decode as an empty array
        // rather than null.
        assertEquals(16, sparse[0].getPageCount());
        assertEquals(0, sparse[0].getPageIndexes().length);
    }
}
