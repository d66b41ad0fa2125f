/*
 * Mutable holder for one render-to-texture text request: texture size, text as byte arrays with a
 * flag for their encoding, position, color, size and item height. All of these are replaced
 * together by set, which stores the text array reference as given.
 */
package com.syvito.android_jni.mx;

public class RenderToTextureData {
    public int texWidth;
    public int texHeight;
    public byte[][] text;
    public boolean isUnicode;
    public int posX;
    public int posY;
    public int color;
    public int size;
    public int itemHeight;

    public void set(int texWidth, int texHeight, byte[][] text, boolean isUnicode, int posX, int posY, int color, int size, int itemHeight) {
        this.texWidth = texWidth;
        this.texHeight = texHeight;
        this.text = text;
        this.isUnicode = isUnicode;
        this.posX = posX;
        this.posY = posY;
        this.color = color;
        this.size = size;
        this.itemHeight = itemHeight;
    }
}
