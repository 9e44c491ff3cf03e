/*
 * Draws text into a transparent ARGB bitmap the size of a TextLayout. renderBitmap first splits
 * the text into lines: one character per line when vertical, explicit newlines, or width wrapping
 * at the layout's font size. drawLines then sets the font size, fixed or auto-fitted to the
 * longest line, and draws each line in an equal vertical slot aligned left, right or center. An
 * optional outline paint is drawn over the fill at the same size. One shared instance is created
 * on first request.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.PaintUtils;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.models.TextLayout;

import java.util.ArrayList;

/**
 * Bitmap render
 **/
public class TextBitmapRenderer {
    private static TextBitmapRenderer instance;

    public static TextBitmapRenderer getInstance() {
        if (null == instance) {
            instance = new TextBitmapRenderer();
        }
        return instance;
    }

    private TextBitmapRenderer() {
    }

    /**
     * The intermediate bitmap is recycled once it has been converted; num is null on this path.
     */
    public BitmapEx render(TextLayout layout, String text, Paint paint, Paint outPaint) {
        Bitmap bitmap = renderBitmap(layout, text, null, paint, outPaint);
        BitmapEx bitmapEx = BitmapEx.createBitmap(bitmap);
        bitmap.recycle();
        return bitmapEx;
    }


    public Bitmap renderBitmap(TextLayout layout, String text, String num, Paint paint, Paint outPaint) {
        int w = layout.getWidth();
        int h = layout.getHeight();
        boolean bv = layout.isVertical();
        ArrayList<String> temp = new ArrayList<>();
        if (bv) {
            int len = text.length();
            for (int i = 0; i < len; i++) {
                String t = text.substring(i, i + 1);
                temp.add(t);
            }
        } else {
            // Explicit newlines or auto size (font size 0) split the text on newlines and drop
            // empty lines. Only a fixed size with no newline is wrapped by width.
            if (text.contains("\n") || 0 == layout.getFontSize()) {
                String[] values = text.split("\n");
                for (int i = 0, size = values.length; i < size; i++) {
                    if (!TextUtils.isEmpty(values[i]))
                        temp.add(values[i]);
                }
            } else {
                int maxw = w - layout.getPadding().left - layout.getPadding().right;
                int maxh = h - layout.getPadding().top - layout.getPadding().bottom;
                paint.setTextSize(layout.getFontSize());
                temp.addAll(wrapText(paint, text, maxw, maxh));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // With no lines the bitmap stays fully transparent, and drawLines, which divides by the
        // line count, is never called.
        if (temp.size() > 0) {
            drawLines(canvas, layout, temp, num, paint, outPaint);
        }
        return bitmap;
    }

    private void drawLines(Canvas canvas, TextLayout layout, ArrayList<String> newLines, String num, Paint paint, Paint outPaint) {
        // num reaches applyFontSize as its suffix parameter.
        applyFontSize(layout, newLines, num, paint);
        if (null != outPaint) {
            outPaint.setTextSize(paint.getTextSize());
        }

        Rect padding = layout.getPadding();

        int w = layout.getWidth();
        int h = layout.getHeight();
        Paint.FontMetrics fm = paint.getFontMetrics();
        int[] hs = PaintUtils.getHeight(paint);
        int linesCount = newLines.size();
        // Each line gets an equal slot. For example, height 100 with top and bottom padding of 10
        // and two lines gives slots of 40.
        int time = (h - padding.top - padding.bottom) / linesCount;
        for (int i = 0; i < linesCount; i++) {
            Rect rect = new Rect();
            String line = newLines.get(i);
            paint.getTextBounds(line, 0, line.length(), rect);
            int lineWidth = PaintUtils.getWidth(paint, line);
            float x, y;
            // The baseline is the slot middle plus half the text height hs[0], minus the font's
            // bottom metric, so the text sits roughly centered in its slot.
            y = padding.top + time * i + (time / 2 + (hs[0] / 2 - fm.bottom));
            if (layout.getAlignment() == TextLayout.Alignment.left) {
                canvas.drawText(line, padding.left, y, paint);
                if (null != outPaint) {
                    canvas.drawText(line, padding.left, y, outPaint);
                }
            } else if (layout.getAlignment() == TextLayout.Alignment.right) {
                canvas.drawText(line, w - padding.right - lineWidth, y, paint);
                if (null != outPaint) {
                    canvas.drawText(line, w - padding.right - lineWidth, y, outPaint);
                }
            } else {
                // Integer centering: width 200, padding 10 and 10, and a line width of 80 give x =
                // 10 + (180 - 80) / 2 = 60.
                x = padding.left + (w - padding.left - padding.right - lineWidth) / 2;
                canvas.drawText(line, x, y, paint);
                if (null != outPaint) {
                    canvas.drawText(line, x, y, outPaint);
                }
            }

        }
    }


    /**
     * Returns the line with the largest weight. Ties go to the later line because of the >= test,
     * and an empty list gives null.
     */
    private String longestLine(ArrayList<String> arr) {
        int w = 0;
        String line = null;
        for (int i = 0, size = arr.size(); i < size; i++) {
            int grade = textWeight(arr.get(i));
            if (grade >= w) {
                w = grade;
                line = arr.get(i);
            }
        }
        return line;
    }

    /**
     * Counts each char up to 0xFF as 1 and any other as 2, as a rough width. For example, "ab"
     * followed by two CJK chars weighs 6.
     */
    private int textWeight(String s) {
        int length = s.length();
        int ret = 0;
        for (int i = 0; i < length; i++) {
            int codePint = Character.codePointAt(s, i);
            if (codePint >= 0 && codePint <= 0xFF) {
                ret++;
            } else {
                ret += 2;
            }
        }
        return ret;
    }

    private Paint applyFontSize(TextLayout layout, ArrayList<String> values, String suffix, Paint paint) {
        if (layout.getFontSize() > 0) {
            paint.setTextSize(layout.getFontSize());
        } else {
            String newText = longestLine(values);
            Rect canvasBounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
            // Auto size fits the longest line as a single line (maxLine 1).
            autoSize(newText, canvasBounds, layout.getPadding(), paint, 1);
        }
        return paint;
    }

    private void autoSize(String text, Rect canvasBounds, Rect padding, Paint paint, int maxLine) {
        int maxWidth = canvasBounds.width() - (padding.left + padding.right);
        int maxHeight = canvasBounds.height() - (padding.bottom + padding.top);
        // The starting size is the smaller of the room's width and height, capped at 200. A 300x80
        // room starts at 80.
        float minSize = Math.min(maxWidth, maxHeight);
        float maxTextSize = Math.min(minSize, 200);
        paint.setTextSize(maxTextSize);
        Rect rect = new Rect();
        // shrink in steps of 3 until the text fits or the size gets too small
        float textSize = maxTextSize;
        while (true) {
            int width = PaintUtils.getWidth(paint, text);
            paint.getTextBounds(text, 0, text.length(), rect);
            int labelHeight = rect.height();
            if (width < maxWidth) {
                // The height check uses bounds measured at the current size.
                if (labelHeight < maxHeight / maxLine) {
                    return;
                }
            }
            // The loop ends once the size is below 3, even if the text still overflows, so the
            // final size can be anywhere from 0 up to 3.
            if (textSize < 3) {
                return;
            }
            textSize -= 3;
            paint.setTextSize(textSize);
        }
    }

    private ArrayList<String> wrapText(Paint paint, String text, int maxWidth, int maxHeight) {
        // All spaces are removed first, so lines break at any char rather than at words.
        text = text.replace(" ", "");
        text = text.trim();
        ArrayList<String> arrayList = new ArrayList<>();
        int len = text.length();
        if (len > 0) {
            int startIndex = 0;
            // Each pass of the inner scan emits one line. If maxWidth fits 3 chars, "abcdefg"
            // becomes abc, def and g.
            for (int i = startIndex, size = text.length(); i < size; ) {
                for (int j = startIndex; j <= len; j++) {
                    int width = PaintUtils.getWidth(paint, text.substring(startIndex, j));
                    // A line ends one char before the prefix that first exceeds maxWidth, but holds
                    // at least one char. The next line starts at the following char.
                    if (width > maxWidth) {
                        int end = Math.max(j - 1, startIndex + 1);
                        arrayList.add(text.substring(startIndex, end));
                        i = end;
                        startIndex = i;
                        break;
                    }
                    // The remainder up to the end is taken as the last line once it fits.
                    if (j == size) {
                        arrayList.add(text.substring(startIndex, len));
                        i = size;
                        startIndex = i;
                        break;
                    }
                }

            }
        }
        return arrayList;
    }
}
