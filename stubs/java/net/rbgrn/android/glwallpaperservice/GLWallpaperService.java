/*
 * Stand-in for the GL wallpaper library (GLWallpaperService, not available here). There is no GPU:
 * the engine's surface callbacks drive the renderer on the calling thread with a GL10 that logs
 * each call, and frames run on the main looper while rendering continuously and resumed.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class GLWallpaperService extends WallpaperService {
    static final String LOGCAT = "GLWallpaperService";

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends Engine {
        public static final int RENDERMODE_WHEN_DIRTY = 0;
        public static final int RENDERMODE_CONTINUOUSLY = 1;
        static final int FRAME_INTERVAL = 16;

        private final Handler glThread = new Handler(Looper.getMainLooper());
        /**
         * This GL10 only logs each call and returns false, zero or null, unlike the library, which
         * gives the renderer the GL of a real EGL context.
         */
        private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Log.d(LOGCAT, method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        }
                        return type.isPrimitive() && type != void.class ? (Object) 0 : null;
                    }
                });
        private Renderer renderer;
        private int[] eglConfig;
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        private boolean hasSurface = false;
        private boolean paused = false;
        private boolean frameScheduled = false;

        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                frameScheduled = false;
                if (hasSurface && !paused && renderMode == RENDERMODE_CONTINUOUSLY) {
                    renderer.onDrawFrame(gl);
                    scheduleFrame();
                }
            }
        };

        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
                int stencilSize) {
            eglConfig = new int[] { redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize };
            Log.d(LOGCAT, "setEGLConfigChooser " + Arrays.toString(eglConfig));
        }

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        public void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
            scheduleFrame();
        }

        public int getRenderMode() {
            return renderMode;
        }

        public void onPause() {
            paused = true;
        }

        public void onResume() {
            paused = false;
            scheduleFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                onResume();
            } else {
                onPause();
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The renderer runs on the caller's thread with a null EGLConfig; the library runs it
            // on its own GL thread with the chosen config.
            renderer.onSurfaceCreated(gl, null);
            hasSurface = true;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            renderer.onSurfaceChanged(gl, width, height);
            scheduleFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
            super.onSurfaceDestroyed(holder);
        }

        private void scheduleFrame() {
            if (!frameScheduled && hasSurface && !paused && renderMode == RENDERMODE_CONTINUOUSLY) {
                frameScheduled = true;
                // Frames are posted to the main looper every 16 ms, unlike the library's GL
                // thread, which loops with no fixed delay.
                glThread.postDelayed(frame, FRAME_INTERVAL);
            }
        }
    }
}
