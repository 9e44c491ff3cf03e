/*
 * Draws an overlay for the first detected camera face using static, process-wide state. start
 * fixes the target size and the mirroring, and builds a matrix from the camera's −1000..1000 face
 * coordinates to bitmap pixels. drawFaces copies the faces, maps the face rect and landmarks,
 * checks the eye tilt, and lets FaceOverlayController draw onto a transparent bitmap that is
 * returned at half size. release stops the overlay and drops the state, and drawFaces then returns
 * null until start runs again.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;

class FaceRenderer {

    private static Paint paint;
    /**
     * Null before start and after release; drawFaces returns null while it is null.
     */
    private static Matrix transform = null;
    private static RectF faceRect = null;
    private static int width;
    private static int height;
    private static int backgroundColor;
    /**
     * Created on the first start and kept across later starts until release.
     */
    private static FaceOverlayController overlay;
    private static int facing;

    /**
     * Stops the current loop before loading, and setText starts it again only if the new text
     * loads.
     */
    static void updateText(String text) {
        if (null != overlay) {
            overlay.stopLoop();
            overlay.setText(text);
        }
    }

    static void start(Context context, int facing, int orientation, int width,
                      int height) {
        setEnabled(true);
        if (null == overlay) {
            overlay = new FaceOverlayController(context);
        }
        FaceRenderer.width = width;
        FaceRenderer.height = height;
        initPaint();

        // Background
        backgroundColor = context.getResources().getColor(
                android.R.color.transparent);

        FaceRenderer.facing = facing;
        // Only the front camera turns mirroring on; a facing other than front or back keeps the
        // previous value.
        if (FaceRenderer.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mirror = false;
        } else if (FaceRenderer.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mirror = true;
        }

        // A fresh matrix on each start keeps repeated starts from compounding transforms.
        transform = new Matrix();
        faceRect = new RectF();

        FaceRenderer.setupMatrix(transform, mirror, orientation,
                FaceRenderer.width, FaceRenderer.height);
    }

    private static boolean mirror = false;
    private static Camera.Face[] lastFaces;

    /**
     * Also stops the overlay loop. enabled is left as is, and start sets it back to true.
     */
    static void release() {
        drawing = false;
        if (null != overlay) {
            overlay.stopLoop();
            overlay = null;
        }
        if (null != paint) {
            paint.reset();
            paint = null;
        }
        if (null != transform) {
            transform = null;
        }
        if (null != faceRect) {
            faceRect = null;
        }
        if (null != lastFaces) {
            lastFaces = null;
        }
        if (null != scalePaint) {
            scalePaint = null;
        }

    }

    private static boolean drawing = false;
    /**
     * When false, drawFaces returns null at once.
     */
    private static boolean enabled = true;

    static void setEnabled(boolean yes) {
        if (FaceRenderer.enabled != yes) {
            FaceRenderer.enabled = yes;
        }

    }

    /**
     * @param faces
     * @return 第一个人脸的叠加图（缩小一半）；没有人脸或双眼倾斜超过30度时返回 null
     */
    static Bitmap drawFaces(Camera.Face[] faces) {
        if (!FaceRenderer.enabled)
            return null;
        if (null == transform) {
            return null;
        }
        // A null or empty face array clears drawing and returns null.
        boolean hasf = (null != faces && faces.length >= 1);
        if (hasf) {
            if (hasf) {
                // A pending clearFacesTask is removed so it cannot wipe the faces copied just
                // below.
                FaceRenderer.handler
                        .removeCallbacks(FaceRenderer.clearFacesTask);
                int fl = faces.length;
                if (null != FaceRenderer.lastFaces) {
                    FaceRenderer.lastFaces = null;
                }

                // Shallow copy: the array is new, but the Face objects are shared with the caller.
                FaceRenderer.lastFaces = new Camera.Face[fl];
                for (int i = 0; i < fl; i++) {
                    FaceRenderer.lastFaces[i] = faces[i];
                }
            }

            Camera.Face face = FaceRenderer.lastFaces[0];// 只取第一个人脸
            // The bitmap is width×height and is filled with the transparent background.
            Bitmap bmp = Bitmap.createBitmap(FaceRenderer.width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(backgroundColor);

            // For the front camera the canvas flips horizontally across its width, so with width
            // 720 an x of 100 is drawn at 620.
            if (FaceRenderer.mirror) {
                Matrix m = new Matrix();
                m.postScale(-1, 1); // 水平镜像
                m.postTranslate(bmp.getWidth(), 0); // 将图片移回正确位置
                canvas.setMatrix(m);
            }

            FaceRenderer.transform.postRotate(0);
            canvas.rotate(0);

            if (null != face) {

                // Maps the face rect from camera coordinates to bitmap pixels, overwriting the
                // shared faceRect.
                faceRect.set(face.rect);
                FaceRenderer.transform.mapRect(FaceRenderer.faceRect);

                // While the overlay is not ready nothing is drawn, but a blank half-size bitmap is
                // still returned.
                if (overlay.isReady()) {
                    boolean show = (face.leftEye != null && face.rightEye != null && face.mouth != null);
                    if (show) {
                        float[] small_leftEye = new float[2];
                        float[] small_rightEye = new float[2];
                        float[] small_mouth_t = new float[2];
                        float[] old_leftEye = new float[]{face.leftEye.x,
                                face.leftEye.y};
                        float[] old_rightEye = new float[]{face.rightEye.x,
                                face.rightEye.y};
                        FaceRenderer.transform.mapPoints(small_leftEye, old_leftEye);
                        FaceRenderer.transform
                                .mapPoints(small_rightEye, old_rightEye);

                        int result = eyeAngle(small_leftEye, small_rightEye);
                        final int maxAngle = 30;

                        if (Math.abs(result) > maxAngle) {// 大于30度不需要显示文字
                            canvas.save();
                            bmp.recycle();
                            return null;
                        }
                        float[] old_mouth_t = new float[]{face.mouth.x, face.mouth.y};
                        FaceRenderer.transform.mapPoints(small_mouth_t, old_mouth_t);

                        float left_eye_x = small_leftEye[0];
                        int x1 = (int) left_eye_x;
                        float left_eye_y = small_leftEye[1];
                        int y1 = (int) left_eye_y;
                        float right_eye_x = small_rightEye[0];
                        int x2 = (int) right_eye_x;
                        float right_eye_y = small_rightEye[1];
                        int y2 = (int) right_eye_y;

                        // The overlay is centred on the mapped face rect.
                        int mCentreX = (int) (FaceRenderer.faceRect.left + FaceRenderer.faceRect
                                .width() / 2);
                        int mCentreY = (int) (FaceRenderer.faceRect.top + FaceRenderer.faceRect
                                .height() / 2);

                        // The angle's sign is flipped for an unmirrored camera before it goes to
                        // drawOverlay.
                        if (!mirror) {
                            result = -result;
                        }
                        if (!overlay.isActive()) {
                            overlay.startLoop();
                        }
                        overlay.drawOverlay(canvas, result, FaceRenderer.width,
                                FaceRenderer.height, mCentreX, mCentreY,
                                new int[]{x1, y1}, new int[]{x2, y2},
                                new int[]{(int) small_mouth_t[0],
                                        (int) small_mouth_t[1]},
                                FaceRenderer.faceRect);

                    } else {// 侧脸居多
                        // Without all three landmarks the overlay still runs, with angle 0, null
                        // landmark arrays and the rect's centre.
                        if (!overlay.isActive()) {
                            overlay.startLoop();
                        }
                        int mCentreX = (int) (FaceRenderer.faceRect.left + FaceRenderer.faceRect
                                .width() / 2);
                        int mCentreY = (int) (FaceRenderer.faceRect.top + FaceRenderer.faceRect
                                .height() / 2);

                        overlay.drawOverlay(canvas, 0, FaceRenderer.width,
                                FaceRenderer.height, mCentreX, mCentreY, null, null,
                                null, FaceRenderer.faceRect);
                    }
                }

            }

            canvas.save();

            // The full-size bitmap is recycled once its half-size copy exists; if no copy is made,
            // the full-size one is returned.
            if (null != bmp) {
                if (!bmp.isRecycled()) {
                    Bitmap half = scaleHalf(bmp);
                    if (null != half) {
                        bmp.recycle();
                        return half;
                    }
                }
            }

            return bmp;
        } else {
            drawing = false;
            return null;
        }

    }

    private static Paint scalePaint = null;

    /**
     * Draws the input at 0.5 scale into a new bitmap of half its size, using integer division, so
     * 721×1281 gives 360×640. The input is not recycled here, and the anti-aliased paint is
     * created once and reused.
     */
    private static Bitmap scaleHalf(Bitmap in) {
        if (null == scalePaint) {
            scalePaint = new Paint();
            scalePaint.setAntiAlias(true);
        }
        Bitmap scaled = Bitmap.createBitmap(in.getWidth() / 2,
                in.getHeight() / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Matrix m = new Matrix();
        m.postScale(0.5f, 0.5f);
        canvas.drawBitmap(in, m, scalePaint);
        canvas.save();
        return scaled;
    }

    /**
     * Bound to the looper of the thread that first initializes FaceRenderer.
     */
    private static Handler handler = new Handler();
    private static Runnable clearFacesTask = new Runnable() {

        @Override
        public void run() {
            FaceRenderer.lastFaces = null;

        }
    };

    /**
     * Forgets the last faces on the handler's thread.
     */
    static void clearFacesTask() {
        handler.post(clearFacesTask);
    }

    /**
     * Tilt in whole degrees from the eye positions: asin(dy / distance), using truncated absolute
     * differences. With dx 100 and dy 100 it gives 45. With both eyes at one point the NaN rounds
     * to 0. The result is negative when the left eye lies higher, at a smaller y.
     */
    private static int eyeAngle(float[] small_leftEye, float[] small_rightEye) {
        int x1 = (int) Math.abs(small_leftEye[0] - small_rightEye[0]);
        int y1 = (int) Math.abs(small_leftEye[1] - small_rightEye[1]);
        float result = (float) (Math.asin(y1 / Math.sqrt(x1 * x1 + y1 * y1)) / Math.PI * 180);
        int angle = Math.round(result);

        if (small_leftEye[1] < small_rightEye[1]) {
            return -angle;
        } else {
            return angle;
        }
    }

    /**
     * Anti-aliased green stroke paint with width 5, alpha 180 and text size 40.
     */
    private static void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int color = Color.rgb(98, 212, 68);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setAlpha(180);
        paint.setTextSize(40);
    }

    /**
     * Mirrors X, rotates by orientation, scales the 2000-unit range to width and height, then
     * moves the origin to the bitmap centre. With width 720, height 1280, orientation 90 and no
     * mirror, camera point (1000, 0) rotates to (0, 1000), scales to (0, 640) and lands at (360,
     * 1280).
     */
    public static void setupMatrix(Matrix matrix, boolean mirror, int orientation,
                                   int width, int height) {
        int degress = 0;
        degress = orientation;
        final float scaleX = mirror ? -1 : 1;
        matrix.setScale(scaleX, 1);
        matrix.postRotate(degress);
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
    }
}
