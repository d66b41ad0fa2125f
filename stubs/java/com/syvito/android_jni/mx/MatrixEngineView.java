/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here). It plays no content:
 * it holds the GL surface over a plain background and drives the setting's callback the way the
 * engine does, surface created and changed once laid out, then a frame every engine interval
 * while rendering continuously.
 */
package com.syvito.android_jni.mx;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class MatrixEngineView extends FrameLayout {
    /** Milliseconds between frames, as the engine's content asks for. */
    static final int FRAME_INTERVAL = 30;

    final MatrixEngineSetting setting;
    final MatrixEngineGLView2_0 glView;
    private final Map<Integer, Integer> textureNames = new HashMap<Integer, Integer>();
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean surfaceCreated = false;
    private boolean frameScheduled = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            frameScheduled = false;
            if (!surfaceCreated || renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                return;
            }
            setting.callback.onEnterDrawFrame(MatrixEngineView.this, glView.gl);
            setting.callback.onExitDrawFrame(MatrixEngineView.this, glView.gl);
            scheduleFrame();
        }
    };

    public MatrixEngineView(Context context, MatrixEngineSetting setting) {
        super(context);
        this.setting = setting;
        MxUtil.setDebugConfigs(context);
        setBackgroundColor(Color.rgb(0x10, 0x18, 0x40));
        glView = new MatrixEngineGLView2_0(context);
        addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!surfaceCreated) {
            surfaceCreated = true;
            setting.callback.onSurfaceCreated(this, glView.gl, null);
            setting.callback.onSurfaceChanged(this, glView.gl, right - left, bottom - top);
        } else if (changed) {
            setting.callback.onSurfaceChanged(this, glView.gl, right - left, bottom - top);
        }
        scheduleFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The surface goes with the window; a new one is created when laid out again.
        surfaceCreated = false;
    }

    private void scheduleFrame() {
        if (!frameScheduled && surfaceCreated && renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            frameScheduled = true;
            glView.glThread.postDelayed(frame, FRAME_INTERVAL);
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        scheduleFrame();
    }

    public MatrixEngineSetting getSetting() {
        return setting;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public GL10 getCurrentGL() {
        return glView.gl;
    }

    /** The GL texture name the engine holds for a content texture slot. */
    public int getTextureId(int type, int index) {
        int slot = type * 0x10000 + index;
        Integer name = textureNames.get(slot);
        if (name == null) {
            name = textureNames.size() + 1;
            textureNames.put(slot, name);
        }
        return name;
    }
}
