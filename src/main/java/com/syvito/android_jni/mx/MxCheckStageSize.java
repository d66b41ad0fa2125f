/*
 * Reads the stage width and height from the header of a content file without opening it through
 * the library. After checking an 11-byte signature, it skips fixed header bytes and an optional
 * platform header. The next id byte then picks how the rest is read: plain property records, zlib
 * data after a size field, or zlib data after four bytes. readStageSize walks the property records
 * until both sizes are seen. A read failure, range-coder data, an unknown id or a missing size
 * gives null.
 */
package com.syvito.android_jni.mx;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class MxCheckStageSize {
    private static final int IDPub_PlatformHeader        = 0xc0;
    private static final int IDPub_ZLibData                 = 0x11;
    private static final int IDPub_ZLibData2                = 0x12;
    private static final int IDPub_RangeCoder                = 0x13;
    private static final int MXE_ANDROID_CHECKER_COUNT = 64;
    private static final int IDPub_Property = 0;
    private static final int IDPub_Property_ScreenWidth   = 16;
    private static final int IDPub_Property_ScreenHeight  = 17;
    private static final int IDPub_ContentFixedFormat  = 249;
    private static final int IDPub_SectorFormatVersion = 250;
    private static final int IDPub_ScriptIntFormat     = 251;
    private static final int IDPub_ScriptFloatFormat   = 252;
    private static final int IDPub_ScriptUnicode       = 253;
    private static final int IDPub_ContentsUnicode     = 254;    

    /**
     * Paths starting with /assets/ are opened from the app's assets with that prefix removed, so
     * /assets/a/b.dat opens a/b.dat; any other path is opened as a file. An IOException while
     * opening or reading gives null.
     */
    public static int[] getStageSize(Context context, String filename) {
        int[] rtn = null;
        try {
            InputStream is;
            if (filename.startsWith("/assets/")) {
                is = context.getAssets().open(filename.substring(8));
            } else {
                is = new FileInputStream(filename);
            }
            if (is != null) {
                rtn = getStageSize(is);
            }
            is.close();
        } catch (IOException e) {
        }
        return rtn;
    }

    /**
     * Reads from the stream's current position and does not close it.
     */
    public static int[] getStageSize(InputStream is) {
        try {
            byte[] b = new byte[11];
            is.read(b, 0, b.length);
            String h = new String(b);
            if (h.equals("DIGILOCAPLY") || h.equals("MXENGINEMXR")) {
                is.skip(12);
                int pid = is.read();
                // A platform header, when present, is skipped as a fixed 81-byte block, and the id
                // that follows it is used instead.
                if (pid==IDPub_PlatformHeader) {
                    is.skip(81);
                    pid = is.read();
                }
                int contentsType = 0;
                // Ids other than the four listed leave contentsType at 0. RangeCoder maps to 4,
                // which no case below decodes, so both paths end in null.
                switch (pid) {
                case MxCheckStageSize.IDPub_Property: contentsType = 1; break;
                case MxCheckStageSize.IDPub_ZLibData: contentsType = 2; break;
                case MxCheckStageSize.IDPub_ZLibData2: contentsType = 3; break;
                case MxCheckStageSize.IDPub_RangeCoder: contentsType = 4; break;
                }
                if (contentsType != 0) {
                    switch (contentsType) {
                    case 1:
                        // property
                        return MxCheckStageSize.readStageSize(is);
                    case 2: {
                        // zlib data preceded by a chunk size
                        MxCheckStageSize.readChankSize(is);
                        InflaterInputStream zstream = new InflaterInputStream(is);
                        return MxCheckStageSize.readStageSize(zstream);
                    }
                    case 3: {
                        // zlib data preceded by 4 bytes
                        is.skip(4);
                        InflaterInputStream zstream = new InflaterInputStream(is);
                        return MxCheckStageSize.readStageSize(zstream);
                    }
                    }
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Reads a variable-length size. A first byte below 0x80 is the size itself. Otherwise three
     * more bytes follow, low byte first, and the first byte's low seven bits form the top byte, so
     * 0x81 0x10 0x00 0x00 gives 0x01000010. It returns -1 if the stream ends among the extra
     * bytes. The caller discards the value, so the call only advances the stream.
     */
    private static int readChankSize(InputStream is) throws IOException {
        int value = 0;
        int v = is.read();
        if (v >= 0x80) {
            int v0 = is.read();
            if (v0 == -1) return -1;
            int v1 = is.read();
            if (v1 == -1) return -1;
            int v2 = is.read();
            if (v2 == -1) return -1;
            value = v0 + (v1 << 8) + (v2 << 16) + ((v & 0x7F) << 24);
        } else {
            value = v;
        }
        return value;
    }

    /**
     * Little-endian 32-bit value, so bytes 0x20 0x03 0x00 0x00 give 800. It throws IOException if
     * the stream ends early.
     */
    private static int readInt(InputStream is) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int v = is.read();
            if (v == -1) throw new IOException();
            value += (v << (i*8));
        }
        return value;
    }

    /**
     * Loops until both width and height are nonzero. Id 249 has no payload, ids 250 to 254 have
     * one byte skipped, and the width and height ids carry 4-byte ints. Any other id, including -1
     * at the end of the stream, stops the loop with null, and a size read as 0 keeps the loop
     * going.
     */
    private static int[] readStageSize(InputStream is) throws IOException {
        int width = 0;
        int height = 0;
        boolean err = false;
        while (!err && (width==0 || height==0)) {
            int pid = is.read();
            switch (pid) {
            case MxCheckStageSize.IDPub_Property_ScreenWidth:
                width = readInt(is);
                break;
            case MxCheckStageSize.IDPub_Property_ScreenHeight:
                height = readInt(is);
                break;
            case MxCheckStageSize.IDPub_ContentFixedFormat: break;
            case MxCheckStageSize.IDPub_SectorFormatVersion:
            case MxCheckStageSize.IDPub_ScriptIntFormat:    
            case MxCheckStageSize.IDPub_ScriptFloatFormat:  
            case MxCheckStageSize.IDPub_ScriptUnicode:      
            case MxCheckStageSize.IDPub_ContentsUnicode:    
                is.skip(1);
                break;
            default:
                err = true;
                break;
            }
        }
        if (!err && width!=0 && height!=0) {
            int[] rtn = { width, height };
            return rtn;
        }
        return null;
    }
}
