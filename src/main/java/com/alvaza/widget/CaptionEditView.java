/*
 * The view places itself: relayout computes the axis-aligned bounds of the turned box from
 * getPoints and passes them straight to super.layout, and the overridden layout and onMeasure keep
 * those bounds whatever a parent asks. drawCaption moves the canvas origin from the view's corner
 * back to the centre point, rotates, then draws the background and the text. setImagePath sends
 * the same drawing into an offscreen bitmap, where renderState selects background, text or both.
 * The decoded frame image is cached per path until release or a path change. Setters that change
 * geometry relayout; style setters only invalidate.
 */
package com.alvaza.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;
import com.alvaza.utils.aefragment.DrawUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one caption while it is edited, and renders it to a PNG. The caption box has the size of
 * the caption's show rectangle times the scale, sits around the centre point and turns by the
 * rotation; the view lays itself out to the bounds of that turned box, also when it is not
 * attached to a parent. The frame background (the first frame image, tiled at its stretch
 * margins when stretch is on) fills the box, and the text is laid out inside the frame's text
 * rectangle. The stroke and the shadow are drawn in the shadow colour.
 */
public class CaptionEditView extends View {

    /**
     * What is drawn: everything (preview), only the frame background, or only the text.
     */
    public enum RenderState {
        STATE_PREVIEW,
        STATE_SAVE_BG,
        STATE_SAVE_TEXT
    }

    private static final String TAG = "CaptionEditView";

    /**
     * These limits are applied only by offsetScale; setScale takes any value.
     */
    private static final float MIN_SCALE = 0.8f;
    private static final float MAX_SCALE = 10.8f;

    /**
     * Drawn where the frame image cannot be decoded.
     */
    private static final int PLACEHOLDER_COLOR = 0x80808080;

    private CharSequence text;
    private int textColor;
    /**
     * Multipliers from 0 to 255 on the text colour's and the stroke colour's own alpha, combined
     * in withAlpha.
     */
    private int textColorAlpha;
    private int textStrokeAlpha;
    /**
     * In unscaled pixels; it is multiplied by scale when drawn, and 0 or less draws no stroke.
     */
    private float textStrokeWidth;
    private int shadowColor;
    private boolean shadow;
    private boolean bold;
    private boolean italic;
    private String fontFilePath;
    /**
     * A value above 0 gives a fixed size of fontSize times styleFactor times scale; otherwise the
     * text is auto-sized to its area.
     */
    private int fontSize;
    private Layout.Alignment alignment;

    private String firstFramePath;
    private SparseArray<FrameInfo> frames;
    /**
     * Fractions of the box where the text goes; the default unit rectangle is the whole box.
     */
    private RectF frameRect;
    private boolean stretch;
    /**
     * Fractions of the frame image: left and top are the left and top margins, while right and
     * bottom mark where the right and bottom margins start.
     */
    private RectF stretchRect;
    /**
     * Only its width and height are used, as the unscaled box size; the box position comes from
     * center.
     */
    private Rect showRectPixels;
    private float styleFactor;

    /**
     * Parent pixel coordinates of the box centre, held as a private copy because setCenterOffset
     * changes it in place.
     */
    private Point center;
    private float scale = 1.0f;
    private float rotation;
    private RenderState renderState = RenderState.STATE_PREVIEW;

    /**
     * The decoded frame image and the path it came from; drawFrame decodes again only when the
     * path differs.
     */
    private Bitmap frameBitmap;
    private String frameBitmapPath;

    /**
     * @param rotation    starting rotation in degrees
     * @param captionType the caption's level (CaptionObject.CaptionType); it does not change the
     *                    drawing
     */
    public CaptionEditView(Context context, float rotation, String text, int textColor, String fontFilePath,
                           float styleFactor, Point parentSize, Point center, int fontSize, int shadowColor,
                           String firstFramePath, int frameMode, RectF frameRect, boolean stretch, boolean fillFrame,
                           SparseArray<FrameInfo> frames, ArrayList<TimeArray> timeArrays, Enum<?> captionType,
                           PointF centerRatio, RectF stretchRect, Layout.Alignment alignment, Rect showRectPixels,
                           int textColorAlpha, int textStrokeAlpha, float textStrokeWidth,
                           boolean bold, boolean italic, boolean shadow) {
        super(context);
        this.rotation = rotation;
        // A null text is kept as an empty string, so length checks in drawText never meet null.
        this.text = null == text ? "" : text;
        this.textColor = textColor;
        this.fontFilePath = fontFilePath;
        this.center = new Point(center);
        this.fontSize = fontSize;
        this.shadowColor = shadowColor;
        this.firstFramePath = firstFramePath;
        this.alignment = alignment;
        this.textColorAlpha = textColorAlpha;
        this.textStrokeAlpha = textStrokeAlpha;
        this.textStrokeWidth = textStrokeWidth;
        this.bold = bold;
        this.italic = italic;
        this.shadow = shadow;
        // Runs last because it ends in relayout, which reads center and rotation set above, so the
        // bounds are in place before the first draw.
        setFrameData(frameMode, frameRect, frames, timeArrays, stretch, fillFrame, centerRatio, stretchRect,
                showRectPixels, styleFactor);
    }

    /**
     * Takes the frame (background) settings. Only the first frame is drawn; the timing of the
     * others (frame mode, break points, fill) matters for playback, not for a still.
     */
    public void setFrameData(int frameMode, RectF frameRect, SparseArray<FrameInfo> frames, ArrayList<TimeArray> timeArrays,
                             boolean stretch, boolean fillFrame, PointF centerRatio, RectF stretchRect,
                             Rect showRectPixels, float styleFactor) {
        this.frameRect = null != frameRect ? new RectF(frameRect) : new RectF(0, 0, 1, 1);
        this.frames = frames;
        this.stretch = stretch;
        this.stretchRect = null != stretchRect ? new RectF(stretchRect) : null;
        this.showRectPixels = new Rect(showRectPixels);
        this.styleFactor = styleFactor;
        relayout();
    }

    public void setText(CharSequence text) {
        this.text = null == text ? "" : text;
        invalidate();
    }

    public CharSequence getCharSequenceText() {
        return text;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextColorAlpha(int textColorAlpha) {
        this.textColorAlpha = textColorAlpha;
        invalidate();
    }

    public void setTextStrokeAlpha(int textStrokeAlpha) {
        this.textStrokeAlpha = textStrokeAlpha;
        invalidate();
    }

    public void setTextStrokeWidth(float textStrokeWidth) {
        this.textStrokeWidth = textStrokeWidth;
        invalidate();
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        invalidate();
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        invalidate();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        invalidate();
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        invalidate();
    }

    public void setFontFilePath(String fontFilePath) {
        this.fontFilePath = fontFilePath;
        invalidate();
    }

    public String getFontFilePath() {
        return fontFilePath;
    }

    public void setScale(float scale) {
        this.scale = scale;
        relayout();
    }

    public float getScale() {
        return scale;
    }

    /**
     * Adds to the scale, kept within the caption's scale limits.
     */
    public void offsetScale(float offset) {
        // For example, a scale of 10.5 plus 0.5 gives 11.0, which is clamped to 10.8.
        setScale(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale + offset)));
    }

    public void setCenterPoint(Point center) {
        this.center = new Point(center);
        relayout();
    }

    public void setCenterOffset(int dx, int dy) {
        // Moves this view's own copy of the centre, then recomputes the bounds.
        center.offset(dx, dy);
        relayout();
    }

    public void setCaptionRotation(float rotation) {
        this.rotation = rotation;
        relayout();
    }

    public void setRenderState(RenderState renderState) {
        this.renderState = renderState;
        invalidate();
    }

    /**
     * The corners of the turned caption box in parent pixels: left-top, right-top,
     * right-bottom, left-bottom.
     */
    public List<PointF> getPoints() {
        // The corners start around the origin, turn by rotation and then move to center, so the
        // box turns about its centre. With a 200 by 100 box and a rotation of 90, the corner
        // (-100, -50) maps to (50, -100) before the move.
        float w = boxWidth() / 2f, h = boxHeight() / 2f;
        float[] pts = {-w, -h, w, -h, w, h, -w, h};
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setRotate(rotation);
        matrix.postTranslate(center.x, center.y);
        matrix.mapPoints(pts);
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < pts.length; i += 2) {
            points.add(new PointF(pts[i], pts[i + 1]));
        }
        return points;
    }

    /**
     * Writes what the current render state draws to a PNG at path, before returning.
     */
    public void setImagePath(String path) {
        // Sized from the current layout bounds, at least 1 pixel per side so that createBitmap
        // gets a valid size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawCaption(new Canvas(bitmap));
        // A failed compress or write is logged and rethrown as an unchecked exception; the bitmap
        // is recycled in every case.
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG not written");
            }
        } catch (IOException e) {
            Log.e(TAG, "setImagePath: " + path, e);
            throw new RuntimeException("setImagePath: " + path, e);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Also called by drawFrame before decoding a new path; after it, the next draw decodes the
     * image again.
     */
    public void release() {
        if (null != frameBitmap) {
            frameBitmap.recycle();
            frameBitmap = null;
            frameBitmapPath = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is simply the bounds that applyBounds already set; the measure specs
        // are ignored.
        setMeasuredDimension(getRight() - getLeft(), getBottom() - getTop());
    }

    /**
     * A parent's layout pass does not move the caption: it keeps the bounds it worked out.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        // The parent's l, t, r and b are ignored in favour of the computed bounds.
        applyBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCaption(canvas);
    }

    private void relayout() {
        applyBounds();
        invalidate();
    }

    private void applyBounds() {
        Rect bounds = computeBounds();
        // Calls super.layout so the override above is bypassed.
        super.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private int boxWidth() {
        // Rounded and at least 1, for example 200 pixels times a scale of 1.25 gives 250.
        return Math.max(1, Math.round(showRectPixels.width() * scale));
    }

    private int boxHeight() {
        return Math.max(1, Math.round(showRectPixels.height() * scale));
    }

    private Rect computeBounds() {
        // Taken over the four turned corners. A 200 by 100 box turned 90 degrees about (300, 300)
        // gives bounds from (250, 200) to (350, 400), 100 wide and 200 tall.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (PointF p : getPoints()) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        // Floor and ceil make the integer bounds enclose every corner fully.
        return new Rect((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom));
    }

    /**
     * Draws in view coordinates: the box is turned about the centre point.
     */
    private void drawCaption(Canvas canvas) {
        int w = boxWidth(), h = boxHeight();
        canvas.save();
        // The view's top-left corner is the bounds' top-left corner in parent coordinates, so
        // subtracting it puts the origin at the centre point inside the view.
        canvas.translate(center.x - getLeft(), center.y - getTop());
        canvas.rotate(rotation);
        // After the rotation, this shift puts the box's top-left at the origin, so the rest draws
        // in 0 to w by 0 to h.
        canvas.translate(-w / 2f, -h / 2f);
        String framePath = framePath();
        // STATE_SAVE_TEXT skips the background, and with no frame path there is no background to
        // draw.
        if (renderState != RenderState.STATE_SAVE_TEXT && null != framePath) {
            drawFrame(canvas, framePath, w, h);
        }
        if (renderState != RenderState.STATE_SAVE_BG) {
            // With a frame, the text area is frameRect scaled to the box: (0.1, 0.2, 0.9, 0.8) on
            // a 250 by 100 box gives (25, 20, 225, 80). Without a frame, the text area is the
            // whole box.
            Rect area = null != framePath
                    ? new Rect((int) (frameRect.left * w), (int) (frameRect.top * h), (int) (frameRect.right * w), (int) (frameRect.bottom * h))
                    : new Rect(0, 0, w, h);
            drawText(canvas, area);
        }
        canvas.restore();
    }

    private String framePath() {
        // The entry at index 0 of the SparseArray, the one with the lowest key, takes precedence
        // over firstFramePath.
        if (null != frames && frames.size() > 0 && null != frames.valueAt(0)) {
            return frames.valueAt(0).path;
        }
        return firstFramePath;
    }

    private void drawFrame(Canvas canvas, String path, int w, int h) {
        // A missing file leaves a null bitmap cached under this path, so the placeholder is drawn
        // and no decode is tried again until the path changes.
        if (!path.equals(frameBitmapPath)) {
            release();
            frameBitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            frameBitmapPath = path;
        }
        Rect box = new Rect(0, 0, w, h);
        if (null == frameBitmap) {
            Paint paint = new Paint();
            paint.setColor(PLACEHOLDER_COLOR);
            canvas.drawRect(box, paint);
            return;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The margins are turned into pixels of the frame image, each at least 1. For a 100 pixel
        // wide image and a stretchRect from 0.2 to 0.8, the left and right margins are both 20;
        // the extra size is the box minus the image, or 0 when the box is smaller.
        if (stretch && null != stretchRect) {
            int fw = frameBitmap.getWidth(), fh = frameBitmap.getHeight();
            Rect spacer = new Rect(Math.max(1, (int) (stretchRect.left * fw)), Math.max(1, (int) (stretchRect.top * fh)),
                    Math.max(1, (int) ((1 - stretchRect.right) * fw)), Math.max(1, (int) ((1 - stretchRect.bottom) * fh)));
            Bitmap tiled = DrawUtils.createTiledFrame(fw, fh, renderState, frameBitmap, spacer,
                    Math.max(0, w - fw), Math.max(0, h - fh));
            // The tiled bitmap is built on every draw, scaled into the box, and then recycled.
            canvas.drawBitmap(tiled, null, box, paint);
            tiled.recycle();
        } else {
            canvas.drawBitmap(frameBitmap, null, box, paint);
        }
    }

    private void drawText(Canvas canvas, Rect area) {
        // Nothing is drawn for empty text or for a text area with no width or height.
        if (text.length() == 0 || area.width() <= 0 || area.height() <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(loadTypeface());
        paint.setFakeBoldText(bold);
        // Italic is a skew of -0.25 on the paint, not an italic typeface.
        paint.setTextSkewX(italic ? -0.25f : 0f);
        Layout.Alignment align = null != alignment ? alignment : Layout.Alignment.ALIGN_CENTER;
        if (fontSize > 0) {
            paint.setTextSize(fontSize * styleFactor * scale);
        } else {
            DrawUtils.autoSizeText(area.width(), area.height(), text, paint, align);
        }
        // The layout wraps at the area's width, with a line spacing multiplier of 1 and no extra
        // spacing.
        StaticLayout layout = new StaticLayout(text, paint, area.width(), align, 1, 0, false);
        // This also applies to a fixed font size, which is replaced by an auto size when its
        // layout is taller than the area.
        if (layout.getHeight() > area.height()) {
            // Shrinks a text that does not fit the frame's text area.
            DrawUtils.autoSizeText(area.width(), area.height(), text, paint, align);
            layout = new StaticLayout(text, paint, area.width(), align, 1, 0, false);
        }
        canvas.save();
        canvas.clipRect(area);
        // Centres the text block vertically: an area 60 tall with a layout 40 tall starts 10
        // pixels down.
        canvas.translate(area.left, area.top + (area.height() - layout.getHeight()) / 2f);
        // The stroke pass comes first, so the fill drawn afterwards covers its inner half.
        if (textStrokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(textStrokeWidth * scale);
            // The stroke takes the shadow colour, with its alpha scaled by textStrokeAlpha.
            paint.setColor(withAlpha(shadowColor, textStrokeAlpha));
            layout.draw(canvas);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(textColor, textColorAlpha));
        if (shadow) {
            // Radius and offsets are 2 pixels times scale, in the full shadowColor.
            paint.setShadowLayer(2 * scale, 2 * scale, 2 * scale, shadowColor);
        }
        layout.draw(canvas);
        canvas.restore();
    }

    private Typeface loadTypeface() {
        // A missing file or a font that fails to load falls back to Typeface.DEFAULT; the typeface
        // is created again on each draw.
        if (null != fontFilePath && new File(fontFilePath).isFile()) {
            try {
                return Typeface.createFromFile(fontFilePath);
            } catch (RuntimeException e) {
                Log.e(TAG, "font: " + fontFilePath, e);
            }
        }
        return Typeface.DEFAULT;
    }

    /**
     * The colour's own alpha times the given alpha (0-255).
     */
    private static int withAlpha(int color, int alpha) {
        // The alpha is clamped to 0-255 first. For example, a colour alpha of 200 with an alpha of
        // 128 gives 200 * 128 / 255 = 100.
        return Color.argb(Color.alpha(color) * Math.max(0, Math.min(255, alpha)) / 255,
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
