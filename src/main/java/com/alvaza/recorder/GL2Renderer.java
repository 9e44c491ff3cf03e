/*
 * Drives camera preview rendering on the GL thread, feeding camera frames through a SurfaceTexture
 * into native filter and render calls. A stage counter moves from 1 (set in onSurfaceCreated) to 2
 * on the next draw. At 2 it waits for positive preview and output sizes, configures the native
 * side and moves to 3. At 3 each draw latches a new frame, renders it and hands FrameParams to the
 * host. The host supplies sizes, rotation, locks and filter data. Overlay bitmaps are uploaded
 * through a main-looper Handler, and the mirror flag turns the next stage-3 draw into a cleared
 * frame.
 */
package com.alvaza.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.CameraParams;
import com.alvaza.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 渲染类
 *
 */
class GL2Renderer implements GLSurfaceView.Renderer {
	/**
	 * Reused on every frame and stored by reference in frameParams, so parameters handed to the
	 * host are overwritten by the next frame.
	 */
	private final float[] texMatrix = new float[16];
	private int textureId;
	private RendererHost host;
	private SurfaceTexture surfaceTexture;
	/**
	 * Preview size is the GL surface size from onSurfaceChanged; output size is the camera frame
	 * size, swapped for 90/270 rotation.
	 */
	int previewWidth;
	int previewHeight;
	int outWidth;
	int outHeight;
	/**
	 * 1 = texture created, 2 = waiting to configure native sizes, 3 = rendering frames.
	 */
	private int stage;
	/**
	 * Entry 0 is the base filter; ids of 256 or more are lookup filters, which initFilters reloads
	 * from lastFilterPath.
	 */
	private int[] filterIds;
	private int[] maskIds = null;
	private double ratio = 1.0;

	public void setFilterIds(int[] filterIds, int[] maskIds, double ratio) {
		this.filterIds = filterIds;
		this.maskIds = maskIds;
		this.ratio = ratio;
	}

	/**
	 * Leaves maskIds unchanged but resets the blend ratio to 1.0.
	 */
	public void setFilterIds(int[] filterIds) {
		this.filterIds = filterIds;
		ratio = 1.0;
	}

	/**
	 * Uploads the image as lookup id 256 and resets ratio; filterIds is not touched.
	 */
	public void setLookupPath(String srcPath) {
		loadLookup(srcPath);
		ratio = 1.0;

	}

	/**
	 * Both arrays must be non-null and non-empty, since element 0 of each is read before they are
	 * stored.
	 */
	public void setFilters(String dstPath, int[] filterIds, String maskpath,
			int[] maskids, double ratio) {
		loadLookup(filterIds[0], dstPath);
		loadLookup(maskids[0], maskpath);
		this.filterIds = filterIds;
		this.maskIds = maskids;
		this.ratio = ratio;
	}

	public int getFilterId() {
		// Returns 0 when no filter array is set.
		return null != filterIds ? filterIds[0] : 0;
	}

	private boolean facingFront;
	private long m_nNativeHandle;
	public boolean mirror = false;
	private static String TAG = "GL2Renderer";

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public int getTextureId() {
		return textureId;
	}

	/**
	 * Sends the host's current camera rotation along with the facing flag to native code.
	 */
	public void setFacingFront(boolean front) {
		facingFront = front;
		setFacingFrontCamera(this.facingFront, host.getCameraRotation());
	}

	private void notifyState(GL2Renderer renderer, int state) {
		host.notifyState(renderer, state);
	}

	/**
	 * With -1 sizes, stage 2 returns early on every draw until updateSize fills them again.
	 */
	public void resetSize() {
		outWidth = -1;
		outHeight = -1;
	}

	private void reserved() {
	}

	private String maskPath = null;

	public GL2Renderer(RendererHost host, String maskpath) {
		maskPath = maskpath;
		this.host = host;
		if (host.isBeautifyEnabled()) {
			filterIds = new int[] { 0, 0x10002 };
		} else {
			filterIds = new int[] { 0 };
		}
		// Only consulted on the custom-filter path in drawFrame.
		skipFirstFrame = !DeviceSupportUtils.checkSupportAllKeyFrame();
	}

	private Bitmap maskBitmap;

	/**
	 * Order matters: native init yields the texture id that the SurfaceTexture wraps, filters load
	 * after it, and the mask uploads only after native init.
	 */
	@SuppressLint("NewApi")
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (!TextUtils.isEmpty(maskPath)) {
			try {
				maskBitmap = BitmapFactory.decodeFile(maskPath);
			} catch (Exception e) {
				e.printStackTrace();
				maskBitmap = null;
			}
		}

		// Gates whether drawFrame passes frames to host.onFrameReady; the EGL14 context calls need
		// API 17.
		useSharedContext = Build.VERSION.SDK_INT >= 17;
		if (host.getTextureCallBack() != null) {
			reserved();
		}

		textureId = initilize();

		surfaceTexture = new SurfaceTexture(textureId);
		stage = 1;
		initFilters();
		if (Build.VERSION.SDK_INT >= 17) {
			host.attachTexture(this, surfaceTexture,
					EGL14.eglGetCurrentContext(), textureId);
		}
		notifyState(this, 1);
		if (null != maskBitmap) {
			initilizeAlienMaskBmp(maskBitmap);
		}
		host.onRendererReady();
		GLES20.glClearColor(0, 0, 0, 0);
	}

	/**
	 * Gets a new texture id from native and restarts the stage machine at 1; surfaceTexture is not
	 * recreated here.
	 */
	public void reinitialize() {
		textureId = initilize();
		stage = 1;
		notifyState(this, 1);
	}

	/**
	 * setMirror(true) clears the first stage-3 frame; the two flags make the next draw resend the
	 * target rect and players.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glClearColor(0, 0, 0, 1);
		previewWidth = width;
		previewHeight = height;
		host.setPreviewActive(false);
		host.prepareSize();
		setMirror(true);
		updateSize();
		host.prepareRender();
		targetDirty = true;
		playerPending = true;
	}

	private void startPlayer() {
		if (host.getPlayers() != null) {
			initPlayer(host.getPlayers());
		}
	}

	/**
	 * Under lock, rotation 90 with a 1280x720 frame gives an output of 720x1280. Stage is capped
	 * at 2 so the next draw reconfigures the native sizes; stage 1 stays 1.
	 */
	public void updateSize() {
		synchronized (lock) {
			CameraParams frame = host.getFrameConfig();
			int rotation = host.getCameraRotation();
			if (stage > 2) {
				stage = 2;
			}
			// camera size
			if ((rotation % 180) != 0) {
				outWidth = frame.getHeight();
				outHeight = frame.getWidth();
			} else {
				outWidth = frame.getWidth();
				outHeight = frame.getHeight();
			}
			if (stage >= 2) {
				stage = 2;
			}
			notifyState(this, 1);
		}
	}

	private native int initilize();

	/**
	 * Detaches from the host before releasing the texture and native resources, then recycles the
	 * mask bitmap.
	 */
	public void onSurfaceDestroyed(GL10 gl) {
		host.detach(this);
		if (null != surfaceTexture) {
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
		release();
		if (null != maskBitmap) {
			if (!maskBitmap.isRecycled()) {
				maskBitmap.recycle();
			}
			maskBitmap = null;
		}
	}

	/**
	 * Resets skippedFrames, so the first-frame skip applies again after every mirror change.
	 */
	public void setMirror(boolean m) {
		skippedFrames = 0;
		mirror = m;
	}

	private Bitmap lastCustomBitmap = null;
	private boolean bitmapReady = true;
	/**
	 * Runs on the main looper. When the source returns a different live bitmap it recycles the
	 * previous one, then posts a set; a missing or recycled bitmap posts a clear.
	 */
	private Runnable bitmapUpdater = new Runnable() {
		@Override
		public void run() {
			if (null != customData) {
				Bitmap bmp = customData.getBmp();
				if (null != bmp && !bmp.isRecycled()) {
					if (null != lastCustomBitmap && lastCustomBitmap != bmp) {
						if (!lastCustomBitmap.isRecycled()) {
							lastCustomBitmap.recycle();
						}
					}
					handler.obtainMessage(MSG_SET_BITMAP, bmp).sendToTarget();
					lastCustomBitmap = bmp;
				} else {
					handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
				}
			} else {
				handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
			}
		}
	};

	public boolean hasCustomBitmap = false;
	private ICustomData customData;
	private final int MSG_SET_BITMAP = 56;
	private final int MSG_CLEAR_BITMAP = 57;
	/**
	 * Uploads or clears the overlay under the renderer's monitor, then drops any queued
	 * bitmapUpdater runs so repeated posts collapse.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_BITMAP:
				synchronized (GL2Renderer.this) {
					Bitmap bmp = (Bitmap) msg.obj;
					initilizeCustomFrameBmp(bmp);
					if (!hasCustomBitmap) {
						hasCustomBitmap = true;
					}
				}
				break;
			case MSG_CLEAR_BITMAP:
				synchronized (GL2Renderer.this) {
					if (hasCustomBitmap) {
						hasCustomBitmap = false;
					}
					initilizeCustomFrameBmp(null);
				}
				break;
			}
			handler.removeCallbacks(bitmapUpdater);
		}
	};

	/**
	 * Coordinates come straight from the host RectF as left, top, right, bottom.
	 */
	private native int setCameraTarget(boolean trajectory, float centerWX,
									 float centerWY, float focusX, float focusY);

	private native void setCameraTargetOffset(float offsetY);

	private native int initilizeConfiguration(int[] screenSize, int rotation,
											 int frameWidth, int frameHeight);

	public native void initilizeCustomFrameBmp(Bitmap bmp);

	public native void initilizeAlienMaskBmp(Bitmap bmp);

	public native void renderFrameFace(Bitmap bmp);

	public native void renderOSD(Bitmap bmp, int previewMode, int rotation);

	private native int initilizeFilterLookup(int filterId, byte[] bArr);

	private native int initilizeFilter(int filterId, byte[] bArr);

	private native int renderPreivewData(int[] filterIds, int[] maskIds,
			double ratio, float[] texMatrix, int previewMode, int rotation,
			int sharpEnable, float[] maskMatrix, float zoom);

	private native int initPlayer(RdMediaPlayer[] players);

	private native void setFacingFrontCamera(boolean front, int rotation);

	native void release();

	private boolean pending = true;
	private final Object lock = new Object();

	private FrameParams frameParams = new FrameParams();

	public void onDrawFrame(GL10 gl) {
		drawFrame();
	}

	private boolean targetDirty = false;

	public void requestTargetUpdate() {
		targetDirty = true;
	}

	private boolean playerPending = false;

	public void requestPlayer() {
		playerPending = true;
	}

	interface RendererHost {
		void attachTexture(GL2Renderer renderer, SurfaceTexture texture,
				EGLContext context, int textureId);

		void detach(GL2Renderer renderer);

		String[] getFilterNames() throws IOException;

		void loadDefaultFilters();

		List<String> enableFilter(int filterId, boolean enable);

		boolean isBeautifyEnabled();

		void notifyState(GL2Renderer renderer, int state);

		CameraParams getFrameConfig();

		void setPreviewActive(boolean active);

		boolean isPaused();

		void onRendererReady();

		void prepareSize();

		void prepareRender();

		RdMediaPlayer[] getPlayers();

		int getCameraRotation();

		RectF getTargetRect();

		float getTargetOffset();

		RecorderManager.FilterConfig getFilterConfig();

		IRecorderTextureCallBack getTextureCallBack();

		boolean isCustomFilterEnabled();

		Object getRenderLock();

		boolean isStopRequested();

		int getPreviewMode();

		float getZoomLevel();

		float[] getMaskMatrix();

		Bitmap getFrameBitmap();

		void onFrameReady(GL2Renderer renderer, EGLContext eglContext,
				SurfaceTexture texture, FrameParams params);

		void onFrameComplete();

		InputStream openAsset(String name) throws IOException;

		Map<String, String> getFilterMap();
	}

	/**
	 * Counts frames dropped before the first onFrameReady on the custom-filter path.
	 */
	private int skippedFrames = 0;
	private boolean skipFirstFrame = true;
	private boolean useSharedContext = true;
	private boolean beautifyActive = false;

	/**
	 * Called once per GLSurfaceView draw; the target and player updates run before the stage
	 * switch on every call.
	 */
	@SuppressLint("NewApi")
	private void drawFrame() {
		if (targetDirty) {
			targetDirty = false;
			RectF rect = host.getTargetRect();
			if (null != rect) {
				setCameraTarget(true, rect.left, rect.top, rect.right,
						rect.bottom);
			} else {
				setCameraTarget(false, 0, 0, 0, 0);
			}
		}
		// The offset is sent every frame, unlike the target rect, which is sent only when flagged.
		setCameraTargetOffset(host.getTargetOffset());
		if (playerPending) {
			playerPending = false;
			startPlayer();
		}
		switch (stage) {
		// The first draw after creation only advances the stage; nothing is rendered.
		case 1:
			stage = 2;
			break;
		case 2:
			// Configures once and then breaks, so rendering starts on the following draw; it
			// returns early while any size is not positive.
			if (outWidth > 0 && outHeight > 0 && previewWidth > 0
					&& previewHeight > 0) {
				synchronized (lock) {
					int rotation = host.getCameraRotation();
					CameraParams frameConfig = new CameraParams();
					frameConfig.setPreviewSize(previewWidth, previewHeight);
					frameConfig.setOutputSize(outWidth, outHeight);
					frameConfig.setFacingFront(facingFront);
					RecorderManager.FilterConfig filterConfig = host.getFilterConfig();
					initilizeConfiguration(frameConfig.getSizes(), rotation,
							filterConfig.width, filterConfig.height);
					GLES20.glClearColor(0, 0, 0, 1);
					stage = 3;
					host.setPreviewActive(false);
					// With a texture callback present, the first frame after configuration is
					// cleared instead of rendered.
					if (host.getTextureCallBack() != null) {
						setMirror(true);
					}
				}
				break;
			} else {
				return;
			}
		case 3:
			notifyState(this, 0);
			if (null == surfaceTexture) {
				return;
			}
			// Latches the newest camera frame under the host lock so other users of the texture do
			// not race with it.
			synchronized (host.getRenderLock()) {
				surfaceTexture.updateTexImage();
			}
			// On stop the surface is cleared and flushed; mirror is set, so later draws keep
			// clearing.
			if (host.isStopRequested()) {
				setMirror(true);
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glFlush();
				GLES20.glFinish();
				return;
			} else if (!mirror && !host.isPaused()) {
				surfaceTexture.getTransformMatrix(texMatrix);

				frameParams.texMatrix = texMatrix;
				frameParams.filterIds = this.filterIds;
				frameParams.maskIds = this.maskIds;
				frameParams.ratio = this.ratio;
				beautifyActive = host.isCustomFilterEnabled();
				// The callback's returned texture is passed in the rotation field. For example, if
				// it returns 5 while textureId is 3, then 5 is rendered and stored; if it returns
				// 3, 0 is used.
				if (beautifyActive) {
					int texId = host.getTextureCallBack().onDrawFrame(textureId,
							texMatrix, 1);
					if (texId != textureId) {
						frameParams.rotation = texId;
						frameParams.stage = 0;
					} else {
						frameParams.rotation = 0;
						texId = 0;
						frameParams.stage = 0;
					}
					renderPreivewData(filterIds, frameParams.maskIds,
							frameParams.ratio, frameParams.texMatrix,
							host.getPreviewMode(), texId, 0,
							host.getMaskMatrix(), host.getZoomLevel());
				} else {
					// Without the custom filter, the overlay bitmap is refreshed asynchronously
					// and the face bitmap is drawn before the preview.
					handler.post(bitmapUpdater);
					renderFrameFace(host.getFrameBitmap());
					renderPreivewData(filterIds, frameParams.maskIds,
							frameParams.ratio, frameParams.texMatrix,
							host.getPreviewMode(), 0, 0, host.getMaskMatrix(),
							host.getZoomLevel());
					frameParams.rotation = 0;
					frameParams.stage = 1;
				}
				frameParams.renderer = this;
				if (useSharedContext) {
					if (beautifyActive) {
						// 不支持全关键帧的设备跳过首帧
						if (!skipFirstFrame || skippedFrames >= 1) {
							host.onFrameReady(this,
									EGL14.eglGetCurrentContext(),
									surfaceTexture, frameParams);
						} else {
							skippedFrames++;
						}
					} else {
						host.onFrameReady(this, EGL14.eglGetCurrentContext(),
								surfaceTexture, frameParams);
					}
				}
			} else {
				// The mirror or paused case clears the surface, drops the face overlay, tells the
				// host and resets mirror, so one cleared frame follows each setMirror(true).
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glFlush();
				GLES20.glFinish();
				renderFrameFace(null);
				host.onFrameComplete();
				setMirror(false);
				return;
			}
		}
	}

	/**
	 * Re-renders with saved parameters; null is ignored.
	 */
	void applyFrameParams(FrameParams params) {
		if (null != params) {
			renderPreivewData(params.filterIds, params.maskIds, params.ratio,
					params.texMatrix, host.getPreviewMode(), params.rotation,
					params.stage, host.getMaskMatrix(), host.getZoomLevel());
		}
	}

	/**
	 * Each name's text before the first "-" is the filter type. Only the first name that parses
	 * and loads is enabled. Unparseable names are skipped silently. Map keys must parse as ints.
	 * An IOException skips the rest of the loading but not the mask and lookup steps.
	 */
	private void initFilters() {
		// initialize custom filters
		try {
			String[] filterNames = host.getFilterNames();
			boolean enable = true;
			if (filterNames != null && filterNames.length > 0) {
				for (String str : filterNames) {
					try {
						String[] params = str.split("-");
						if (params.length > 0) {
							int type = Integer.parseInt(params[0]);
							host.enableFilter(type, enable);
							loadFilter(type, "filter/" + str);
							enable = false;
						}
					} catch (Exception e) {
					}
				}
			} else {
				host.loadDefaultFilters();
			}
			Map<String, String> filters = host.getFilterMap();
			if (filters != null) {
				for (String key : filters.keySet()) {
					loadFilter(Integer.parseInt(key), filters.get(key));
				}
			}
		} catch (IOException e) {
		}
		if (null != maskIds) {
			maskIds[0] = 0;
		}
		// Lookup filters live in native state rebuilt on surface creation, so the last lookup
		// image is uploaded again.
		if (filterIds != null && filterIds[0] >= 256) {
			LogUtil.i(TAG,
					"initializeAllFilters: " + Arrays.toString(filterIds) + "   "
							+ lastFilterPath);
			loadLookup(lastFilterPath);
		}

	}

	private String lastFilterPath;

	/**
	 * Reads the whole asset in one read sized by available(). It returns false once the read
	 * completes, whatever the native result, and true if an exception is thrown.
	 */
	private boolean loadFilter(int type, String path) {
		try {
			InputStream is = host.openAsset(path);
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			is.close();
			if (initilizeFilter(type, bytes) < 0) {
				LogUtil.e(TAG, "Initilize camera filter failed!");
			}
			return false;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Copies raw pixels at 4 bytes each, so a 512x512 image gives 1,048,576 bytes. A missing file
	 * or empty path returns false; exceptions are swallowed and return true.
	 */
	private boolean loadLookup(int type, String srcPath) {

		try {
			if (!TextUtils.isEmpty(srcPath) && FileUtils.isExist(srcPath)) {
				Bitmap bmp = BitmapFactory.decodeFile(srcPath);
				ByteBuffer buf = ByteBuffer.allocate(bmp.getWidth()
						* bmp.getHeight() * 4);
				bmp.copyPixelsToBuffer(buf);
				bmp.recycle();
				byte[] data = buf.array();
				lastFilterPath = srcPath;
				if (initilizeFilterLookup(type, data) < 0) {
					LogUtil.e(TAG, "initializeFilterLookup camera filter failed!");
				}
				buf.reset();
			}
			return false;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Lookups loaded through this overload use filter id 256.
	 */
	private boolean loadLookup(String srcPath) {
		return loadLookup(256, srcPath);
	}
}
