/*
 * Stand-in for the ad SDK (ADG, not available here): no ad is fetched, the banner is a plain solid
 * box of the banner's size with the word AD.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class ADG extends TextView {
    static final String LOGCAT = "ADG";

    public enum AdFrameSize {
        SP(320, 50);

        final int width;
        final int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private AdFrameSize adFrameSize = AdFrameSize.SP;

    public ADG(Context context) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
    }

    public void setLocationId(String locationId) {
        Log.d(LOGCAT, "setLocationId " + locationId);
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (adFrameSize.width * density), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (adFrameSize.height * density), MeasureSpec.EXACTLY));
    }
}
