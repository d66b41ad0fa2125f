/*
 * Runs native content as an OpenGL live wallpaper. The service hands out an engine only after a
 * setting has been supplied. Each engine copies that setting, builds its JNI library and text
 * layer, and installs a renderer that draws continuously. The renderer opens the content on the
 * first surface change after a surface is created, then on each frame calls the library's update,
 * sleeps for the interval it returned, and closes the content when that value is negative. Touch
 * events become mouse ids through a slot table, and the latest wallpaper offsets are kept so they
 * can be resent after each open and surface change.
 */
package com.syvito.android_jni.mx;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class MatrixEngineWallpaperService extends GLWallpaperService {
    /**
     * Must be set through setMatrixEngineSetting before the system asks for an engine; while it is
     * null, onCreateEngine returns null. Engines copy its fields in loadSettings, so a new setting
     * reaches an existing engine only when that engine reloads them on a reopen.
     */
    private MatrixEngineSetting setting;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return (setting == null) ? null : new MXEngine();
    }

    public void setMatrixEngineSetting(MatrixEngineSetting setting) {
        this.setting = setting;
    }

    /**
     * Keeps the last values passed to onOffsetsChanged, and send forwards them to the library. The
     * renderer calls send again after each open and surface change, so newly opened content
     * receives the current offsets. Until the first onOffsetsChanged every value is zero, and
     * those zeros are what gets sent.
     */
    private class DelayOffsetsChanged {
        public MatrixEngineJniLib jnilib;
        public  float xOffset;
        public  float yOffset;
        public  float xStep;
        public  float yStep;
        public int xPixel;
        public int yPixel;

        DelayOffsetsChanged(MatrixEngineJniLib j) {
            jnilib = j;
        }
        public void send() {
            jnilib.mxeExEventWallpaperOffsetChange(xOffset, yOffset, xStep, yStep, xPixel, yPixel);
        }
    }

    /**
     * Each engine owns its own JNI library, text layer, touch table and renderer, all built in the
     * constructor from the service's current setting.
     */
    public class MXEngine extends GLEngine {
        private String filename = "";
        private MatrixEngineCallback<Object> callback;
        /**
         * When true, every touch mouse id is shifted up by one, so the first finger is reported as
         * mouse 1 instead of 0.
         */
        protected boolean trackballEnabled = false;
        private GL10 currentGL;
        private SurfaceHolder mSurfaceHolder;

        /**
         * Writes the stage width and height read from the content file into pos[0] and pos[1]. It
         * returns false and leaves pos untouched when MxCheckStageSize cannot find them.
         */
        private boolean checkStageSize(String _filename, int[] pos) {
            boolean found = false;
            int[] s = MxCheckStageSize.getStageSize(getApplicationContext(), _filename);
            if (s != null) {
                pos[0] = s[0];
                pos[1] = s[1];
                found = true;
            }
            return found;
        }

        private MyRenderer renderer;
        private boolean translucent = false;
        private boolean debugMode = false;
        // bit 0: touch events enabled
        protected int eventMode = 1;
        /**
         * Copied from the setting, which also sizes the MouseIdTable, so at most this many fingers
         * hold mouse ids at once.
         */
        protected int maxMultiTouch = 1;
        private int textureRestoreMode;
        private MatrixEngine2DView textLayer;
        protected MatrixEngineJniLib jnilib;

        /**
         * release closes the native content, and the renderer reference is then dropped, so a
         * second destroy skips the close.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (renderer != null) {
                renderer.release();
            }
            renderer = null;
        }

        /**
         * Besides copying the fields, this builds a fresh MouseIdTable, which forgets any fingers
         * still tracked. It runs from init and again when open content is reopened for a new
         * surface.
         */
        private void loadSettings() {
            filename = setting.filename;
            callback = setting.callback;
            translucent = setting.translucent;
            maxMultiTouch = setting.maxMultiTouch;
            textureRestoreMode = setting.textureRestoreMode;
            scalingMode = setting.scalingMode;
            mouseIdTable = new MouseIdTable(setting.maxMultiTouch);
        }

        /**
         * loadSettings must run first because the library, the touch table and the filename all
         * come from the setting copy it makes.
         */
        private void init() {
            loadSettings();
            textLayer = new MatrixEngine2DView(MatrixEngineWallpaperService.this, null);
            jnilib = new MatrixEngineJniLib(MatrixEngineWallpaperService.this, MatrixEngineWallpaperService.this, setting);
            jnilib.setTextLayer(textLayer);

            // Asks for RGB 5-6-5 with no alpha, a 16-bit depth buffer and no stencil.
            setEGLConfigChooser(5, 6, 5, 0, 16, 0);
            renderer = new MyRenderer(MatrixEngineWallpaperService.this, this);
            setRenderer(renderer);
            setRenderMode(RENDERMODE_CONTINUOUSLY);
            // Created only after jnilib exists, so send always has a library to call; while the
            // field is null, onOffsetsChanged and the renderer skip sending.
            delayOffsetsChanged = new DelayOffsetsChanged(jnilib);
        }

        public MXEngine() {
            super();
            init();
        }

        public GL10 getCurrentGL() {
            return currentGL;
        }
        /**
         * While paused is set, onDrawFrame returns without touching the library, until onResume
         * clears the flag.
         */
        @Override
        public void onPause() {
            paused = true;
            jnilib.onPause();
            super.onPause();
        }
        private boolean paused = false;
        private boolean resumed = false;
        /**
         * resumed makes the next drawn frame call resumeSounds once. startRender first switches
         * back to continuous rendering in case the mode had been set to on-demand.
         */
        @Override
        public void onResume() {
            startRender();
            paused = false;
            resumed = true;
            jnilib.onResume();
            super.onResume();
        }

        /**
         * When no content is open the flag is only stored, and open applies it when content is
         * next opened.
         */
        public void setDebug(boolean flag) {
            debugMode = flag;
            if (jnilib.mxeIsOpened()) {
                // debug mode option
                jnilib.mxeSetOptionInt(4099, debugMode ? 1 : 0);
            }
        }

        private void debugPrintln(String s) {
            if (debugMode) System.out.println(s);
        }

        public void setEventMode(int mode) {
            eventMode = mode;
        }
        public int getEventMode() {
            return eventMode;
        }

        public void startRender() {
            // resume continuous rendering
            if (getRenderMode() == RENDERMODE_WHEN_DIRTY) {
                setRenderMode(RENDERMODE_CONTINUOUSLY);
            }
        }

        /**
         * Zero disables scaling. Any other value makes open read the stage size from the file and
         * pass scaling parameters to the library.
         */
        private int scalingMode = 0;
        private MouseIdTable mouseIdTable = null;
        private DelayOffsetsChanged delayOffsetsChanged = null;

        /**
         * Each finger takes the first free slot of mouseIdTable, and its mouse id is that slot
         * index plus baseMouseID. For example, with trackball enabled a second finger taking slot
         * 1 is reported as mouse 2. Downs and ups send the button event first and then a move to
         * the finger's position.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (eventMode != 0 && (eventMode & 1) != 0) {
                int baseMouseID = trackballEnabled ? 1 : 0;

                int action = event.getAction();

                startRender();
                switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // The first finger takes slot 0 of a table cleared by the previous up or
                    // cancel, and is sent as mouse baseMouseID, the id its moves and up use.
                    mouseIdTable.setPointer(event.getPointerId(0));
                    int mouseID = baseMouseID;
                    jnilib.mxeEventMouseDown(mouseID);
                    jnilib.mxeEventMouseMove((int)event.getX(), (int)event.getY(), mouseID);
                    break;
                }

                // Moves are sent in pointer order, and the loop stops at the first pointer that
                // has no slot, so later pointers in the same event get no move.
                case MotionEvent.ACTION_MOVE:
                    for (int i=0; i<event.getPointerCount(); i++) {
                        int mouseID = mouseIdTable.getMouseId(event.getPointerId(i));
                        if (mouseID < 0) break;
                        mouseID += baseMouseID;
                        jnilib.mxeEventMouseMove((int)event.getX(i), (int)event.getY(i), mouseID);
                    }
                    break;

                // Cancel forgets every finger without sending any mouse up.
                case MotionEvent.ACTION_CANCEL:
                    mouseIdTable.clear();
                    break;

                // The last finger lifting clears the whole table, which also frees slots whose
                // pointer up was never seen. A mouse up is sent only if that finger held a slot.
                case MotionEvent.ACTION_UP: {
                    int mouseID = mouseIdTable.getMouseId(event.getPointerId(0));
                    mouseIdTable.clear();
                    if (mouseID >= 0) {
                        mouseID += baseMouseID;
                        jnilib.mxeEventMouseUp(mouseID);
                        jnilib.mxeEventMouseMove((int)event.getX(), (int)event.getY(), mouseID);
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Index of the finger that changed, taken from the pointer-index bits of the
                    // action; for example, action 0x0105 gives index 1.
                    int pos = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pid = event.getPointerId(pos);
                    // Returns -1 when all slots are taken, and the extra finger is then ignored.
                    int mouseID = mouseIdTable.setPointer(pid);
                    if (mouseID >= 0) {
                        mouseID += baseMouseID;
                        jnilib.mxeEventMouseDown(mouseID);
                        jnilib.mxeEventMouseMove((int)event.getX(pos), (int)event.getY(pos), mouseID);
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    int pos = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pid = event.getPointerId(pos);
                    // Frees the slot, so a later finger can reuse the same mouse id.
                    int mouseID = mouseIdTable.removePointer(pid);
                    if (mouseID >= 0) {
                        mouseID += baseMouseID;
                        if (pos >= 0) {
                            jnilib.mxeEventMouseUp(mouseID);
                            jnilib.mxeEventMouseMove((int)event.getX(pos), (int)event.getY(pos), mouseID);
                        }
                    }
                    break;
                }   
                }
            }
        }

        /**
         * The offsets are stored so the renderer can resend them later, and they are also sent at
         * once, even when no content is open yet.
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixel, int yPixel) {
            startRender();
            if (delayOffsetsChanged != null) {
                delayOffsetsChanged.xOffset = xOffset;
                delayOffsetsChanged.yOffset = yOffset;
                delayOffsetsChanged.xStep = xStep;
                delayOffsetsChanged.yStep = yStep;
                delayOffsetsChanged.xPixel = xPixel;
                delayOffsetsChanged.yPixel = yPixel;
                delayOffsetsChanged.send();
            }
        }

    }

    /**
     * Fixed-size map from pointer ids to slot indices, where a slot index is the mouse id before
     * baseMouseID is added. Lookups scan all slots in order. setPointer always takes the lowest
     * free slot, so if fingers take slots 0 and 1 and the first one lifts, the next finger gets
     * slot 0 again. With size 0 every method returns -1.
     */
    private class MouseIdTable {
        private int[] idTable;
        private boolean[] useTable;

        MouseIdTable(int max) {
            idTable = new int[max];
            useTable = new boolean[max];
            Arrays.fill(useTable, false);
        }

        /**
         * Only the use flags are reset; old ids left in idTable are ignored because every lookup
         * checks useTable first.
         */
        void clear() {
            Arrays.fill(useTable, false);
        }

        int getMouseId(int pid) {
            for (int i=0; i<useTable.length; i++) {
                if (useTable[i] && idTable[i] == pid) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * It does not check whether pid already holds a slot, so adding the same pid twice uses
         * two slots, and getMouseId returns the lower one.
         */
        int setPointer(int pid) {
            for (int i=0; i<useTable.length; i++) {
                if (!useTable[i]) {
                    useTable[i] = true;
                    idTable[i] = pid;
                    return i;
                }
            }
            return -1;
        }

        int removePointer(int pid) {
            for (int i=0; i<useTable.length; i++) {
                if (useTable[i] && idTable[i] == pid) {
                    useTable[i] = false;
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Reads and writes the engine's fields directly, namely paused, resumed, currentGL,
     * translucent and callback, and drives the library through open, update and close.
     */
    private static class MyRenderer implements Renderer {
        private MXEngine engine;
        /**
         * Milliseconds the library asked to wait before the next update, as returned by mxeUpdate.
         */
        private int interval = 0;
        private long prevTime;

        private MatrixEngineWallpaperService wallpaper;

        public MyRenderer(MatrixEngineWallpaperService wallpaper, MXEngine engine) {
            this.engine = engine;
            this.wallpaper = wallpaper;
        }

        /**
         * Set by a successful open. On the next frame the timing base restarts, and for
         * translucent content that frame only clears to transparent without updating.
         */
        private boolean firstFrame = false;

        public void onDrawFrame(GL10 gl) {
            if (engine.paused) {
                return;
            }
            if (engine.resumed) {
                if (engine.jnilib != null) {
                    engine.jnilib.resumeSounds();
                }
                engine.resumed = false;
            }
            if (firstFrame) {
                prevTime = System.currentTimeMillis();
                firstFrame = false;
                if (engine.translucent) {
                    gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glFlush();
                    return;
                }
            }
            // The GL object changes when the surface is recreated, so the library is given the new
            // one before any native call in this frame.
            if (engine.currentGL != gl) {
                engine.currentGL = gl;
                engine.jnilib.setGL(gl);
            }
            // Reading the error clears any pending GL error flag before the library draws.
            gl.glGetError();
            // Until content is open, each frame sleeps 10 ms rather than spinning the continuous
            // render loop.
            if (!engine.jnilib.mxeIsOpened()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                return;
            }
            // Subtracts the time since the last frame ended. For example, if mxeUpdate returned 33
            // and 20 ms have passed, the thread sleeps 13 ms; if 40 ms have passed, interval is -7
            // and there is no sleep. mxeUpdate then replaces the value.
            interval -= (int) (System.currentTimeMillis() - prevTime);
            if (interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
                interval = 0;
            }
            // The text layer's enter and exit calls bracket the callbacks and the update, and
            // finally runs the exit call even if one of them throws.
            try {
                engine.jnilib.textLayerOnEnterFrame();
                if (engine.callback != null) {
                    engine.callback.onEnterDrawFrame(wallpaper, gl);
                }
                interval = engine.jnilib.mxeUpdate();
                // A negative result ends the content: the content is closed and the finish code is
                // -(interval+1), so -1 reports 0 and -3 reports 2. onExitDrawFrame is not called
                // for that frame.
                if (interval < 0) {
                    engine.jnilib.mxeClose();
                    if (engine.callback != null) {
                        engine.callback.contentsFinished(wallpaper, -(interval+1));
                    }
                    interval = 0;
                } else {
                    if (engine.callback != null) {
                        engine.callback.onExitDrawFrame(wallpaper, gl);
                    }
                }
            } finally {
                engine.jnilib.textLayerOnExitFrame();
            }
            // Taken after the update, so the next frame measures only the time since this one
            // ended.
            prevTime = System.currentTimeMillis();
            return;
        }

        /**
         * Set by onSurfaceCreated. The open waits for onSurfaceChanged because open needs the
         * surface width and height, which only that method receives.
         */
        private boolean doOpen = false;
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            engine.currentGL = gl;
            engine.jnilib.setGL(gl);
            engine.debugPrintln("****** onSurfaceChanged gl=" + gl);
            engine.startRender();
            // If content is still open when a new surface arrives, it is closed and the setting is
            // reloaded, so it reopens from scratch on the new GL. A size change without a new
            // surface does not reopen.
            if (doOpen) {
                doOpen = false;
                if (engine.jnilib.mxeIsOpened()) {
                    engine.jnilib.mxeClose();
                    interval = 0;
                    engine.loadSettings();
                }
                open(width, height);
            }

            if (engine.callback != null) {
                engine.callback.onSurfaceChanged(wallpaper, gl, width, height);
            }
            // Resends the stored offsets after every surface change, including changes that did
            // not reopen the content.
            if (engine.delayOffsetsChanged != null) {
                engine.delayOffsetsChanged.send();
            }

        }

        /**
         * Opens the content, applies the options and optional scaling, then prepares it. It
         * returns -1 if the open failed, otherwise the mxePrepare result, where a value above 0
         * closes the content again and is the code that contentsFinished gets.
         */
        private int open(int width, int height) {
            engine.jnilib.mxeOpen(engine.filename, this);
            if (!engine.jnilib.mxeIsOpened()) {
                return -1;
            }
            // Options are applied only after a successful open and before mxePrepare.
            engine.jnilib.mxeSetOptionInt(4097, 16); // color depth
            engine.jnilib.mxeSetOptionInt(4098, engine.translucent ? 1 : 0); // translucent
            engine.jnilib.mxeSetOptionInt(4099, engine.debugMode ? 1 : 0); // debug mode
            engine.jnilib.mxeSetOptionInt(4100, engine.textureRestoreMode); // texture restore mode
            // If the stage size cannot be read from the file, scaling is skipped and nothing
            // reports it.
            if (engine.scalingMode != 0) {
                int[] stageSize = new int[2];
                if (engine.checkStageSize(engine.filename, stageSize)) {
                    ScalingParams params = (new ScalingParams()).calcParams(
                        engine.scalingMode, stageSize[0], stageSize[1], width, height, 0, 0);
                    engine.jnilib.mxeSetScalingParams(engine.scalingMode, width, height, params.scaleX, params.scaleY);
                }
            }
            int fs;
            if ((fs = engine.jnilib.mxePrepare()) > 0) {
                engine.jnilib.mxeClose();
                if (engine.callback != null) {
                    engine.callback.contentsFinished(wallpaper, fs);
                }
            } else {
                // A failed open or a positive prepare result leaves firstFrame false, so no
                // first-frame clear happens for it.
                firstFrame = true;
            }
            if (engine.delayOffsetsChanged != null) {
                engine.delayOffsetsChanged.send();
            }
            return fs;
        }

        /**
         * The new GL is only handed to the library here; setting doOpen makes the following
         * onSurfaceChanged open the content.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            engine.currentGL = gl;
            engine.jnilib.setGL(gl);
            engine.debugPrintln("****** onSurfaceCreated gl=" + gl);
            engine.debugPrintln("RENDERER=" + gl.glGetString(GL10.GL_RENDERER));
            doOpen = true;
            if (engine.callback != null) {
                engine.callback.onSurfaceCreated(wallpaper, gl, config);
            }
        }

        /**
         * Closes the native content; the engine calls this from onDestroy.
         */
        public void release() {
            engine.jnilib.mxeClose();
        }
    }
}
