/*
 * Static drawing helpers with no shared state: a frame builder that cuts a bitmap into nine pieces
 * by margins and stretches its edges and centre by tiling; text helpers that count lines, wrap by
 * measured width and pick a font size; rasterizing a Drawable; and two geometry routines for line
 * intersection and rotating a point. Each method stands alone except rotatePoint, which calls the
 * two private angle converters.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvaza.widget.CaptionEditView;

import java.util.ArrayList;
import java.util.List;

public class DrawUtils {

    /**
     * Builds a frame grown by spaceHorizontal and spaceVertical: the w×h image is cut into nine
     * parts by spacer, the middle column and row are widened by tiling, and corners keep their
     * size. Every spacer side and w−left−right, h−top−bottom must be positive, as
     * Bitmap.createBitmap rejects zero or negative sizes.
     */
    public static Bitmap createTiledFrame(int w, int h, CaptionEditView.RenderState state, Bitmap bg, Rect spacer, int spaceHorizontal, int spaceVertical) {
        // Working canvas of the requested size; in states other than the two checked below it
        // stays transparent, so the returned frame is blank but still grown.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if(state== CaptionEditView.RenderState.STATE_PREVIEW|| state== CaptionEditView.RenderState.STATE_SAVE_BG){
            //拉伸背景
            canvas.drawBitmap(bg, null, new Rect(0, 0, w, h), null);
        }
        //按边距切成九块
        Bitmap leftTop = Bitmap.createBitmap(bitmap, 0, 0, spacer.left, spacer.top);
        // Slices are cut by margin: columns are [0,left), [left,w−right), [w−right,w); rows split
        // the same way by top and bottom.
        Bitmap topCenter = Bitmap.createBitmap(bitmap, spacer.left, 0, w - spacer.left - spacer.right, spacer.top);
        Bitmap rightTop = Bitmap.createBitmap(bitmap, w - spacer.right, 0, spacer.right, spacer.top);
        Bitmap leftCenter = Bitmap.createBitmap(bitmap, 0, spacer.top, spacer.left, h - spacer.top - spacer.bottom);
        Bitmap center = Bitmap.createBitmap(bitmap, spacer.left, spacer.top, w - spacer.left - spacer.right, h -
                spacer.top - spacer.bottom);
        Bitmap rightCenter = Bitmap.createBitmap(bitmap, w - spacer.right, spacer.top, spacer.right, h - spacer.top -
                spacer.bottom);
        Bitmap leftBottom = Bitmap.createBitmap(bitmap, 0, h - spacer.bottom, spacer.left, spacer.bottom);
        Bitmap bottomCenter = Bitmap.createBitmap(bitmap, spacer.left, h - spacer.bottom, w - spacer.left - spacer
                .right, spacer.bottom);
        Bitmap bottomRight = Bitmap.createBitmap(bitmap, w - spacer.right, h - spacer.bottom, spacer.right, spacer
                .bottom);

        // The nine slices are cut before this recycle, since they are read from this bitmap.
        bitmap.recycle();
        bitmap = null;


        // Enough copies to cover the widened strip, e.g. width 100 and spaceHorizontal 50 give
        // 150/100+1 = 2 copies at x 0 and 100 on a 150-wide strip; the excess is clipped.
        int topCount = (topCenter.getWidth() + spaceHorizontal) / topCenter.getWidth() + 1;
        Bitmap tempTopCenter = Bitmap.createBitmap(topCenter.getWidth() + spaceHorizontal, topCenter.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempTopCenterCanvas = new Canvas(tempTopCenter);
        for (int i = 0; i < topCount; i++) {
            tempTopCenterCanvas.drawBitmap(topCenter, i * topCenter.getWidth(), 0, null);
        }
        topCenter.recycle();
        topCenter = tempTopCenter;
       

        // Side columns grow only in height, so a single column of copies is stacked vertically.
        int leftCenterCount = leftCenter.getWidth() / leftCenter.getWidth();
        int leftCenterCount1 = (leftCenter.getHeight() + spaceVertical) / leftCenter.getHeight() + 1;
        Bitmap tempLeftCenter = Bitmap.createBitmap(leftCenter.getWidth(), leftCenter.getHeight() + spaceVertical, Bitmap.Config.ARGB_8888);
        Canvas tempLeftCneterCanvas = new Canvas(tempLeftCenter);
        for (int i = 0; i < leftCenterCount; i++) {
            for (int j = 0; j < leftCenterCount1; j++) {
                tempLeftCneterCanvas.drawBitmap(leftCenter, i * leftCenter.getWidth(), j * leftCenter.getHeight(), null);
            }
        }
        leftCenter.recycle();
        leftCenter = tempLeftCenter;
       
        
        int rightCenterCount = rightCenter.getWidth() / rightCenter.getWidth() + 1;
        int rightCenterCount1 = (rightCenter.getHeight() + spaceVertical) / rightCenter.getHeight() + 1;
        Bitmap tempRightCenter = Bitmap.createBitmap(rightCenter.getWidth(), rightCenter.getHeight() + spaceVertical, Bitmap.Config.ARGB_8888);
        Canvas tempRightCneterCanvas = new Canvas(tempRightCenter);
        for (int i = 0; i < rightCenterCount; i++) {
            for (int j = 0; j < rightCenterCount1; j++) {
                tempRightCneterCanvas.drawBitmap(rightCenter, i * rightCenter.getWidth(), j * rightCenter.getHeight(), null);
            }
        }
        rightCenter.recycle();
        rightCenter = tempRightCenter;
       

        // The centre grows both ways; copy counts follow the same rule as the top strip for each
        // axis.
        int centerCount = (center.getWidth() + spaceHorizontal) / center.getWidth() + 1;
        int centerCount1 = (center.getHeight() + spaceVertical) / center.getHeight() + 1;
        Bitmap tempCenter = Bitmap.createBitmap(center.getWidth() + spaceHorizontal, center.getHeight() + spaceVertical, Bitmap.Config.ARGB_8888);
        Canvas tempCneterCanvas = new Canvas(tempCenter);
        for (int i = 0; i < centerCount; i++) {
            for (int j = 0; j < centerCount1; j++) {
                tempCneterCanvas.drawBitmap(center, i * center.getWidth(), j * center.getHeight(), null);
            }
        }
        center.recycle();
        center = tempCenter;
       


        int bCenterCount = (bottomCenter.getWidth() + spaceHorizontal) / bottomCenter.getWidth() + 1;
        // The bottom strip keeps its height, so this count is always 1.
        int bCenterCount1 = (bottomCenter.getHeight()) / bottomCenter.getHeight();
        Bitmap tempbottomCenter = Bitmap.createBitmap(bottomCenter.getWidth() + spaceHorizontal, bottomCenter.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempbottomCenterCanvas = new Canvas(tempbottomCenter);
        for (int i = 0; i < bCenterCount; i++) {
            tempbottomCenterCanvas.drawBitmap(bottomCenter, i * bottomCenter.getWidth(), 0, null);
        }
        bottomCenter.recycle();
        bottomCenter = tempbottomCenter;
        
        //将平铺后的各部分拼回整图
        Bitmap temp = Bitmap.createBitmap(leftTop.getWidth() + topCenter.getWidth() + rightTop.getWidth(),
                leftTop.getHeight() + leftCenter.getHeight() + leftBottom.getHeight(), Bitmap.Config.ARGB_8888);
        // Output size is left+(centreWidth+spaceHorizontal)+right by
        // top+(centreHeight+spaceVertical)+bottom.
        Canvas tempCanvas = new Canvas(temp);
        // Centre and edges are drawn first and corners last, so the untiled corners sit on top
        // where pieces meet.
        tempCanvas.drawBitmap(center, leftTop.getWidth(), leftTop.getHeight(), null);
        tempCanvas.drawBitmap(topCenter, leftTop.getWidth(), 0, null);
        tempCanvas.drawBitmap(leftCenter, 0, leftTop.getHeight(), null);
        tempCanvas.drawBitmap(rightCenter, leftTop.getWidth() + topCenter.getWidth(), leftTop.getHeight(), null);
        tempCanvas.drawBitmap(bottomCenter, leftTop.getWidth(), leftTop.getHeight() + leftCenter.getHeight(), null);

        tempCanvas.drawBitmap(leftTop, 0, 0, null);
        tempCanvas.drawBitmap(rightTop, leftTop.getWidth() + topCenter.getWidth(), 0, null);
        tempCanvas.drawBitmap(leftBottom, 0, leftTop.getHeight() + leftCenter.getHeight(), null);
        tempCanvas
                .drawBitmap(bottomRight, leftTop.getWidth() + topCenter.getWidth(), leftTop.getHeight() + leftCenter
                        .getHeight(), null);

        // All intermediate slices are freed; only the assembled bitmap is returned to the caller.
        leftTop.recycle();
        topCenter.recycle();
        rightTop.recycle();
        leftCenter.recycle();
        center.recycle();
        rightCenter.recycle();
        leftBottom.recycle();
        bottomCenter.recycle();
        bottomRight.recycle();
        return temp;
    }

    /**
     * 获取当前字幕的行数
     */
    public static int countLines(String text) {
        // String.split drops trailing empty strings, so "a\nb\n" counts 2 and "\n" yields an empty
        // array; the final max keeps the result at least 1.
        int lines = 1;
        if (!TextUtils.isEmpty(text)) {
            String[] list = text.split("\n");
            if (null != list) {
                lines = list.length;
            }
        }
        return Math.max(1, lines);
    }

    /**
     * 当前字符是否每行只有一个字
     */
    public static boolean isSingleCharLines(String text) {
        // Empty text gives false; blank lines are skipped, so "a\n\nb" is true and "ab" is false.
        boolean isSingo = false;
        if (!TextUtils.isEmpty(text)) {
            String[] list = text.split("\n");
            isSingo = true;
            for (String s : list) {
                if (!TextUtils.isEmpty(s) && s.length() > 1) {
                    isSingo = false;
                    break;
                }
            }
        }
        return isSingo;
    }

    /**
     * 将文本进行多行切割
     *
     * @param text     要显示的文本
     * @param mPaint   画笔
     * @param maxWidth 最大宽度
     */
    public static List<String> wrapText(String text, Paint mPaint, int maxWidth) {
        // Keys are output line numbers; SparseArray.valueAt walks keys in ascending order, which
        // keeps wrapped pieces in text order.
        SparseArray<String> array = new SparseArray();
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            String[] ary = text.split("\n");
            if (null != ary) {
                // index also advances once after each source line, so keys skip between source
                // lines, which only leaves gaps in the key space; an empty source line adds no
                // entry.
                int index = 1;
                for (String s : ary) {
                    //计算当前字符串的宽度
                    int len = s.length();
                    int startIndex = 0;
                    int endIndex = 0;
                    for (int i = 1; i <= len; i++) {
                        Rect bounds = new Rect();
                        // Measures the run from the start of the current piece up to i; endIndex
                        // equals startIndex after any break.
                        mPaint.getTextBounds(s, endIndex, i, bounds);
                        if (bounds.width() > maxWidth) {
                            // On overflow the piece ends before character i, and i-- re-measures
                            // that character as the start of the next piece. With room for 3
                            // characters, "abcdefg" becomes "abc", "def", "g".
                            endIndex = i - 1;
                            array.put(index, s.substring(startIndex, endIndex));
                            startIndex = endIndex;
                            i--;
                            index++;
                        }
                        // The tail of the source line is stored once the last character has been
                        // measured without overflow.
                        if (i == len) {
                            array.put(index, s.substring(startIndex));
                        }
                    }
                    index++;
                }
                for (int i = 0; i < array.size(); i++) {
                    list.add(array.valueAt(i));
                }
                array.clear();
            }
        }
        return list;
    }

    /**
     * 获取单个字符适配到目标大小
     */
    public static void fitTextSize(TextPaint targetPaint, int space, Rect bounds) {
        // Grows the size from 0 in steps of 1 until the sample's height exceeds space, then steps
        // back one; the paint ends at the largest integer size whose sample fits, and bounds holds
        // that size's measurement.
        final int MEASURE_STEP = 1;
        final int MEASURE_SIZE_START = 0;
        float defaultValue = MEASURE_SIZE_START;
        //随便一个字符，测试当前字符大小适合的宽高
        String text = "旁j";
        while (true) {
            targetPaint.setTextSize(defaultValue);
            targetPaint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.height() > space) {
                targetPaint.setTextSize(defaultValue - 1);
                targetPaint.getTextBounds(text, 0, text.length(), bounds);
                break;
            } else {
                defaultValue += MEASURE_STEP;
            }
        }
    }

    /**
     * 自动计算当前控件需要的字体大小
     */
    public static void autoSizeText(int width, int height, CharSequence text, TextPaint paint, Layout.Alignment align) {
        int textSize;
        // Tries even sizes from 200 down, wrapping at width with spacing multiplier 1 and no extra
        // padding, and stops at the first size whose layout height fits height.
        for (textSize = 200; textSize > 3; textSize -= 2) {
            paint.setTextSize(textSize);
            StaticLayout layout = new StaticLayout(text, paint, width, align, 1, 0, false);
            if (layout.getHeight() <= height) {
                break;
            }
        }
        // The paint is left one point below the size found, e.g. 149 if 150 fit; if nothing fits
        // the loop exits at 2 and the paint gets 1.
        paint.setTextSize(textSize - 1);
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int size,int size2) {
        // Opaque drawables use RGB_565, which has no alpha channel and uses 2 bytes per pixel;
        // others keep alpha with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(size, size2,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds, which stay set after the call.
        drawable.setBounds(0, 0, size, size2);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Intersects the infinite lines through A and through B by solving for the parameter numA/denA
     * along B. Example: A (0,0)-(2,2), B (0,2)-(2,0) gives numA 4, denA 8, parameter 0.5, point
     * (1,1).
     */
    public static Point computeIntersection(Point startA, Point endA, Point startB, Point endB) {
        Point ptInter = new Point(0, 0);

        double numA = (endA.y - startA.y) * (startA.x - startB.x) - (endA.x - startA.x) * (startA.y - startB.y);
        // Parallel or coincident lines make this zero; the double division then yields infinity or
        // NaN, which the int cast turns into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        double denA = (endA.y - startA.y) * (endB.x - startB.x) - (endA.x - startA.x) * (endB.y - startB.y);
        // The result is truncated toward zero by the int cast, not rounded.
        ptInter.x = (int) (startB.x + (endB.x - startB.x) * numA / denA);
        ptInter.y = (int) (startB.y + (endB.y - startB.y) * numA / denA);
        return ptInter;

    }

    /**
     * @param r 弧度
     * @return 角度
     */
    private static double radiansToDegrees(double r) {
        return r * 180.0 / Math.PI;
    }

    /**
     * @param d 角度
     * @return 弧度
     */
    private static double degreesToRadians(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 求旋转后的坐标
     */
    public static Point rotatePoint(Point O, Point P, float angle) {
        // 先计算相对坐标，即以 O 为原点的坐标
        P.x -= O.x;
        P.y -= O.y;

        // 弧度
        double radian = 0, lx = 0, ly = 0;
        // 保存结果
        Point Q = new Point();
        lx = Math.sqrt(P.x * P.x + P.y * P.y);
        //1 0点
        if (P.x == 0 && P.y == 0) {
            //表示是中点，无需旋转,带回去
            return O;
        }
        // Each quadrant measures a different leg against the radius and adds that quadrant's base
        // angle; points on an axis fall into the first branch that matches, e.g. (0,−5) gets
        // π+π/2.
        if (P.x >= 0 && P.y >= 0) {
            radian = Math.asin(P.y / lx);
        }
        //2 90度
        else if (P.x <= 0 && P.y >= 0) {
            radian = Math.asin(Math.abs(P.x) / lx) + Math.PI / 2;

        }
        //3 180度
        else if (P.x <= 0 && P.y <= 0) {
            radian = Math.asin(Math.abs(P.y) / lx) + Math.PI;
        }
        //4 270度
        else if (P.x >= 0 && P.y <= 0) {
            radian = Math.asin(P.x / lx) + 3 * Math.PI / 2;
        }

        // angle is in degrees and is added after converting the polar angle to degrees, then
        // converted back for cos and sin.
        radian = degreesToRadians(radiansToDegrees(radian) + angle);
        // Example: O (0,0), P (10,0), angle 90 gives radian π/2 and Q (0,10); coordinates are
        // rounded to the nearest integer.
        Q.x = (int) Math.round(lx * Math.cos(radian));
        Q.y = (int) Math.round(lx * Math.sin(radian));

        // 求出旋转后的实际坐标
        Q.x += O.x;
        Q.y += O.y;
        return Q;
    }
}
