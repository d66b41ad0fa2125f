/*
 * Drives the matrix-engine live wallpaper under Robolectric and checks the engine calls it makes,
 * which the tests read back as messages logged under the MatrixEngineJniLib tag. Each test writes
 * a content file into the app cache, hands the service a setting naming it, then creates an engine
 * and a surface of a given size through surface(). engineCalls() drains the log between steps, so
 * each assertion sees only the calls made since the previous read. The cases cover opening and
 * scaling content, offset, pause and resume handling, unreadable or missing files, and how touch
 * pointers are given mouse slots.
 */
package com.syvito.android_jni.mx;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The live wallpaper on the engine and GL wallpaper stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MatrixEngineWallpaperServiceTest {
    MatrixEngineWallpaperService service;
    /**
     * Shared by setUp and surface(); surface() sets its filename before each engine is made.
     */
    MatrixEngineSetting setting;

    /** Content with the given stage size, as the engine's property block holds it. */
    static byte[] content(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 11-byte signature followed by 12 zero bytes, the same layout as the stage-size test's
        // header, then one zero byte, the leading byte that test uses for its plain case.
        out.write("MXENGINEMXR".getBytes(), 0, 11);
        out.write(new byte[12], 0, 12);
        out.write(0);
        // Each property is its id byte, then its value in four little-endian bytes, since
        // write(int) keeps only the low 8 bits; width 320 gives 16, 64, 1, 0, 0.
        for (int[] property : new int[][] { { 16, width }, { 17, height } }) {
            out.write(property[0]);
            for (int i = 0; i < 4; i++) {
                out.write(property[1] >> (8 * i));
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes the bytes to a file of that name in the app's cache directory and returns its path,
     * which becomes the setting's filename.
     */
    static String write(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file.getPath();
    }

    /**
     * Collects the messages logged under the engine's tag and then clears the whole log, so a
     * second call returns only what came after the first; callers use it both to read calls and to
     * discard them.
     */
    static List<String> engineCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MatrixEngineJniLib")) {
            calls.add(item.msg);
        }
        ShadowLog.clear();
        return calls;
    }

    @Before
    public void setUp() {
        service = Robolectric.buildService(MatrixEngineWallpaperService.class).create().get();
        setting = new MatrixEngineSetting();
        // Scaling mode 2 shows up as the first argument of mxeSetScalingParams, and two touch
        // slots leave no room for a third finger in fingersTakeTheLowestFreeMouseSlot.
        setting.scalingMode = 2;
        setting.maxMultiTouch = 2;
    }

    /**
     * Order matters: the setting must be given before onCreateEngine, which returns null without
     * one, and the surface is created before its size is reported.
     */
    WallpaperService.Engine surface(String filename, int width, int height) {
        setting.filename = filename;
        service.setMatrixEngineSetting(setting);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
        return engine;
    }

    @Test
    public void engineOpensTheContentScaledToTheSurfaceAndRunsItsFrames() throws Exception {
        // No setting has been given yet, so no engine is made.
        assertNull(service.onCreateEngine());
        WallpaperService.Engine engine = surface(write("stage.mxra", content(320, 480)), 640, 960);
        List<String> calls = engineCalls();
        // The trailing true marks a successful open; the missing-file test expects false there.
        int open = calls.indexOf("mxeOpen " + setting.filename + " true");
        assertTrue(calls.toString(), open >= 0);
        assertTrue(calls.indexOf("mxeSetOptionInt 4097 16") > open);
        // Scale factors are surface size over stage size: 640/320 and 960/480 both give 2.0.
        int scale = calls.indexOf("mxeSetScalingParams 2 640 960 2.0 2.0");
        assertTrue(calls.toString(), scale > open);
        assertTrue(calls.indexOf("mxePrepare") > scale);

        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 100, 0);
        assertTrue(engineCalls().contains("mxeExEventWallpaperOffsetChange 0.5 0.0 0.25 0.0 100 0"));
        // Resizing the surface sends the last wallpaper offsets to the engine again.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 640, 960);
        assertTrue(engineCalls().contains("mxeExEventWallpaperOffsetChange 0.5 0.0 0.25 0.0 100 0"));

        // Frames run from the main looper, so idling it for 100 ms must produce mxeUpdate calls;
        // while the wallpaper is hidden, the same idle must produce none.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(engineCalls().contains("mxeUpdate"));
        engine.onVisibilityChanged(false);
        assertTrue(engineCalls().contains("onPause"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(engineCalls().contains("mxeUpdate"));
        engine.onVisibilityChanged(true);
        assertTrue(engineCalls().contains("onResume"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> resumed = engineCalls();
        // Resuming restarts sounds exactly once, not once per frame.
        assertEquals(1, resumed.stream().filter("resumeSounds"::equals).count());
        assertTrue(resumed.contains("mxeUpdate"));
    }

    @Test
    public void unreadableStageOpensWithoutScalingAndAMissingFileStaysClosed() throws Exception {
        // The signature alone with no stage data still reaches mxePrepare but skips scaling.
        surface(write("nostage.mxra", "MXENGINEMXR and no stage".getBytes()), 640, 960);
        List<String> calls = engineCalls();
        assertTrue(calls.contains("mxePrepare"));
        assertFalse(calls.toString(), calls.toString().contains("mxeSetScalingParams"));

        // A path that does not exist logs the open as false, and the engine never prepares.
        surface("/no/such/content.mxra", 640, 960);
        calls = engineCalls();
        assertTrue(calls.contains("mxeOpen /no/such/content.mxra false"));
        assertFalse(calls.contains("mxePrepare"));
    }

    /**
     * Builds a MotionEvent whose pointers carry the given ids in order, each at x = 10 × (id + 1)
     * and y = 5, so id 7 sits at 80, id 3 at 40 and id 5 at 60; the x in each logged move names
     * the finger.
     */
    static MotionEvent touch(int action, int... pointerIds) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointerIds.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerIds.length];
        for (int i = 0; i < pointerIds.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointerIds[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (pointerIds[i] + 1);
            coords[i].y = 5;
        }
        return MotionEvent.obtain(0, 0, action, pointerIds.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Packs the pointer index into the action, as ACTION_POINTER_DOWN and ACTION_POINTER_UP events
     * carry it; index 1 with a shift of 8 adds 256.
     */
    static int pointer(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void fingersTakeTheLowestFreeMouseSlot() throws Exception {
        WallpaperService.Engine engine = surface(write("touch.mxra", content(320, 480)), 320, 480);
        // Drops the calls from opening the content, so the first assertion sees only touch calls.
        engineCalls();
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 7));
        assertEquals("[mxeEventMouseDown 0, mxeEventMouseMove 80 5 0]", engineCalls().toString());
        engine.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 7, 3));
        assertEquals("[mxeEventMouseDown 1, mxeEventMouseMove 40 5 1]", engineCalls().toString());
        // no slot is left for a third finger, and a move stops at it
        engine.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 7, 3, 9));
        assertEquals("[]", engineCalls().toString());
        // Id 3 keeps slot 1, but the slotless id 9 at index 1 ends the move before id 7 at index 2
        // is reported.
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 9, 7));
        assertEquals("[mxeEventMouseMove 40 5 1]", engineCalls().toString());

        engine.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), 7, 3, 9));
        assertEquals("[mxeEventMouseUp 0, mxeEventMouseMove 80 5 0]", engineCalls().toString());
        // Slot 0, freed by id 7, is the lowest free one, so the new id 5 takes it.
        engine.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 3, 9, 5));
        assertEquals("[mxeEventMouseDown 0, mxeEventMouseMove 60 5 0]", engineCalls().toString());
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 3));
        assertEquals("[mxeEventMouseUp 1, mxeEventMouseMove 40 5 1]", engineCalls().toString());
        // After the ACTION_UP of id 3, a move of id 5 reports nothing.
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5));
        assertEquals("[]", engineCalls().toString());

        // with the trackball on mouse 0, a finger is mouse 1 from its down to its up
        ((MatrixEngineWallpaperService.MXEngine) engine).trackballEnabled = true;
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 7));
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 7));
        assertEquals("[mxeEventMouseDown 1, mxeEventMouseMove 80 5 1, mxeEventMouseUp 1, mxeEventMouseMove 80 5 1]",
                engineCalls().toString());
    }
}
