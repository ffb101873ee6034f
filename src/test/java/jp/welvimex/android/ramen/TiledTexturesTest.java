/*
 * Checks that at sample size 2 every column's tile region of a 1020 by 700 image spans at most 512
 * source pixels, and that the last column ends at the image's right edge, x = 1020.
 */
package jp.welvimex.android.ramen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TiledTexturesTest {

    @Test
    public void sampledTilesCoverTheImageWithinTheirBitmap() {
        // At sample size 2 a 256 px tile covers 512 source pixels and steps by (256 - 4) * 2.
        TiledTextures textures = new TiledTextures("page", new Size(1020, 700), 256, 2);
        int last = textures.getColumns() - 1;
        for (int i = 0; i <= last; i++) {
            assertTrue(textures.getTile(i).region.width() <= 512);
        }
        assertEquals(1020, textures.getTile(last).region.right);
    }
}
