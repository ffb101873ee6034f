package jp.welvimex.android.chogazo.core;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * GL stand-in for Robolectric (BookView's host): a GLSurfaceView with no GL thread and no EGL. The
 * renderer runs on the main looper against a GL10/GL11 that draws nothing and hands out texture
 * and buffer ids. The window's surfaceCreated/surfaceChanged become onSurfaceCreated and
 * onSurfaceChanged, queueEvent posts to the main looper and requestRender draws one frame 16 ms
 * later. Registered in src/test/resources/robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlSurfaceView extends ShadowSurfaceView {
    private static final long FRAME_MILLIS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GL10 gl = createGl();
    private GLSurfaceView.Renderer renderer;
    private boolean hasSurface;
    private boolean frameRequested;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The mode is ignored: frames come only from requestRender, including the one surfaceChanged
     * asks for, while GLSurfaceView renders continuously by default.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        handler.post(r);
    }

    @Implementation
    protected void requestRender() {
        if (!hasSurface || frameRequested) {
            return;
        }
        frameRequested = true;
        handler.postDelayed(() -> {
            frameRequested = false;
            if (hasSurface) {
                renderer.onDrawFrame(gl);
            }
        }, FRAME_MILLIS);
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // The config argument is null here, where GLSurfaceView passes the EGL config it chose.
        renderer.onSurfaceCreated(gl, null);
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
        requestRender();
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * This method and onResume do nothing, whereas GLSurfaceView pauses and resumes its GL thread.
     */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    private static GL10 createGl() {
        final int[] nextId = {1};
        return (GL10) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
                        int[] ids = (int[]) args[1];
                        for (int i = 0; i < (int) args[0]; i++) {
                            ids[(int) args[2] + i] = nextId[0]++;
                        }
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == float.class) {
                        return 0f;
                    }
                    return null;
                });
    }
}
