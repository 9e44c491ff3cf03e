/*
 * Measures text drawn with a Paint: the total width in whole pixels, and the line height together
 * with the descent.
 */
package com.alvaza.base.lib.utils;

import android.graphics.Paint;
import android.text.TextUtils;

/**
 * 测量文本宽高专用类
 */
public final class PaintUtils {

    /**
     * @param paint
     *            画笔
     * @param str
     * @return 字符的宽度
     */
    public static int getWidth(Paint paint, String str) {
        if (null != paint && !TextUtils.isEmpty(str)) {

            float width[] = new float[str.length()];
            paint.getTextWidths(str, width);
            int rw = 0;
            for (int j = 0; j < width.length; j++) {
                // Each glyph width is rounded up before the sum, so widths 3.2 and 4.0 give 8,
                // which can be more than the Paint's own measured width.
                rw += (int) Math.ceil(width[j]);
            }
            return rw;
        }
        return 0;
    }

    /**
     *
     * @param paint
     *            画笔
     *
     * @return [0]字符的高度, [1]基线以下的距离(descent)
     */
    public static int[] getHeight(Paint paint) {
        if (null == paint) {
            return new int[]{0, 0};
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The height runs from top to bottom of the font metrics, so it includes the space beyond
        // ascent and descent. Both values are rounded up.
        int h = (int) Math.ceil(fm.bottom - fm.top);
        int d = (int) Math.ceil(fm.descent);
        return new int[]{h, d};
    }
}
