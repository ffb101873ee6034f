/*
 * Finds a bitmap size limit by querying EGL directly, without creating a GL context or surface.
 * Any failure falls back to a fixed size.
 */
package jp.velvaro.mdbooks.viewer.omf.util;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The largest bitmap side the GPU takes as a texture.
 */
public final class TextureUtil {
    /** The size every OpenGL ES 2 device supports, used when EGL can't be asked. */
    private static final int FALLBACK_SIZE = 2048;

    private TextureUtil() {
    }

    /**
     * Asks EGL for the largest pbuffer side of the default display's configurations.
     */
    public static float getMaxTextureSize() {
        try {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The array receives the EGL major and minor version, which are not used.
            egl.eglInitialize(display, new int[2]);
            int[] count = new int[1];
            // The first call passes no array and only reports how many configurations exist; the
            // second call fills an array of that size.
            egl.eglGetConfigs(display, null, 0, count);
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglGetConfigs(display, configs, count[0], count);
            int max = 0;
            int[] value = new int[1];
            for (EGLConfig config : configs) {
                egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                max = Math.max(max, value[0]);
            }
            egl.eglTerminate(display);
            // With no configurations, or none reporting a width, max stays 0 and the fallback is
            // returned.
            return max > 0 ? max : FALLBACK_SIZE;
        } catch (RuntimeException | LinkageError e) {
            return FALLBACK_SIZE;
        }
    }
}
