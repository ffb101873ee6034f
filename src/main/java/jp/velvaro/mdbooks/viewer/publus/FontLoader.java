/*
 * Copies the bundled font files from the assets folder mdb/viewer/fonts/ into fonts/ under the
 * app's files directory, at most once per process. fontFamilyNames lines up with fontFileNames by
 * index, pairing each file with its family name.
 */
package jp.velvaro.mdbooks.viewer.publus;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

class FontLoader {

    private static boolean fontsLoaded = false;

    private static final String[] fontFileNames = new String[]{
        "ipaexg.ttf",
        "ipaexm.ttf"
    };
    protected static final String[] fontFamilyNames = new String[]{
        "IPAexGothic",
        "IPAexMincho"
    };

    public static void copyFonts( Context context ) {
        if ( fontsLoaded ) return;
        // The flag is set before copying, so a font that fails to copy is not retried until the
        // process restarts.
        fontsLoaded = true;
        for ( String fontFileName : fontFileNames ) {
            try {
                File file = new File( context.getFilesDir(), "fonts/" + fontFileName );
                // A file already present is kept, so assets are copied only when the file is
                // absent.
                if ( !file.exists() ) {
                    AssetManager assets = context.getAssets();
                    InputStream is = assets.open( "mdb/viewer/fonts/" + fontFileName);
                    FileUtils.copyInputStreamToFile(is, file);
                }
            } catch (IOException e) {
                // An IOException for one font is logged, and the loop goes on to the next font.
                e.printStackTrace();
            }
        }
    }

}
