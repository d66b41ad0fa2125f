/*
 * Checks that MxCheckStageSize.getStageSize reads the width and height properties from a signed
 * file whose body is plain, zlib-packed or preceded by header bytes. It returns null for unknown
 * leading ids, truncated or unrecognised property data, another signature, or a name with no file.
 */
package com.syvito.android_jni.mx;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MxCheckStageSizeTest {

    /** Property ids 16 and 17 with their little-endian sizes, format ids between. */
    static byte[] properties(int width, int height) {
        // Sizes are written as four little-endian bytes, so 640 becomes 128, 2, 0, 0.
        return new byte[] { (byte) 250, 1, 16, (byte) width, (byte) (width >> 8), 0, 0, (byte) 249, 17, (byte) height,
                (byte) (height >> 8), 0, 0 };
    }

    static byte[] file(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 11-byte signature and 12 zero bytes come before the parts; the negative test changes
        // the first byte to show that the signature is checked.
        out.write("DIGILOCAPLY".getBytes());
        out.write(new byte[12]);
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /**
     * Deflates with a zlib header, as DeflaterOutputStream does by default, for the packed cases.
     */
    static byte[] zlib(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out);
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    static String stage(byte[] file) {
        return Arrays.toString(MxCheckStageSize.getStageSize(new ByteArrayInputStream(file)));
    }

    @Test
    public void readsPlainPackedAndHeaderedStages() throws Exception {
        assertEquals("[320, 480]", stage(file(new byte[] { 0 }, properties(320, 480))));
        // The same packed body is found after 0x11 with one extra byte, after 0x11 with 0x80 and
        // three more bytes, and after 0x12 with four zero bytes.
        assertEquals("[640, 960]", stage(file(new byte[] { 0x11, 20 }, zlib(properties(640, 960)))));
        assertEquals("[640, 960]", stage(file(new byte[] { 0x11, (byte) 0x80, 1, 2, 3 }, zlib(properties(640, 960)))));
        assertEquals("[800, 600]", stage(file(new byte[] { 0x12, 0, 0, 0, 0 }, zlib(properties(800, 600)))));
        // Leading id 0xc0 is followed by 81 bytes before the zero id of a plain body.
        assertEquals("[320, 480]", stage(file(new byte[] { (byte) 0xc0 }, new byte[81], new byte[] { 0 },
                properties(320, 480))));
    }

    @Test
    public void unknownIdsShortFilesAndOtherSignaturesGiveNothing() throws Exception {
        assertNull(MxCheckStageSize.getStageSize(new ByteArrayInputStream(file(new byte[] { 0x13 }))));
        // Width 320 is read but id 99 follows instead of the height, and the next array ends right
        // after the width, so both give null.
        assertNull(MxCheckStageSize.getStageSize(new ByteArrayInputStream(file(new byte[] { 0, 16, 64, 1, 0, 0, 99 }))));
        assertNull(MxCheckStageSize.getStageSize(new ByteArrayInputStream(file(new byte[] { 0, 16, 64, 1 }))));
        byte[] other = file(new byte[] { 0 }, properties(320, 480));
        other[0] = 'X';
        assertNull(MxCheckStageSize.getStageSize(new ByteArrayInputStream(other)));
        // a short name that no file has
        assertNull(MxCheckStageSize.getStageSize(null, "a.mxra"));
    }
}
