/*
 * Wraps one bitmap with a single GL texture id slot, which is uploaded through Ramen on demand and
 * deleted later. An id of 0 means no texture is loaded, so a load with an id already set, or a
 * delete with none set, does nothing. The static helpers apply this to several textures and skip
 * null entries.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;

abstract class BitmapTexture {
    private final Bitmap bitmap;
    /**
     * One-element array handed to the Ramen upload and delete calls; getTextureId reads index 0.
     */
    private final int[] textureIds = new int[1];

    BitmapTexture(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @NonNull
    Canvas getCanvas() {
        return new Canvas(bitmap);
    }

    @NonNull
    Bitmap getBitmap() {
        return bitmap;
    }

    void loadTexture(@NonNull GL10 gl) {
        if (getTextureId() != 0) {
            return;
        }
        Ramen.uploadTexture(gl, textureIds, 0, bitmap);
    }

    void deleteTexture(@NonNull GL10 gl) {
        if (getTextureId() == 0) {
            return;
        }
        Ramen.deleteTextures(gl, textureIds);
    }

    int getTextureId() {
        return textureIds[0];
    }

    int getWidth() {
        return bitmap.getWidth();
    }

    static void loadTextures(@NonNull GL10 gl, @NonNull BitmapTexture... textures) {
        for (BitmapTexture texture : textures) {
            if (texture != null) {
                texture.loadTexture(gl);
            }
        }
    }

    static void deleteTextures(@NonNull GL10 gl, @NonNull BitmapTexture... textures) {
        for (BitmapTexture texture : textures) {
            if (texture != null) {
                texture.deleteTexture(gl);
            }
        }
    }
}
