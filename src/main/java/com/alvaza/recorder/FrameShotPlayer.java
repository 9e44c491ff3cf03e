/*
 * Plays a frame-by-frame overlay animation from a folder on storage and draws it over an image,
 * placed relative to a face rectangle and landmarks. load frees the old frames and records the
 * folder name and its parent. initialize then reads params.json, and parseFrames decodes the frame
 * images into a map from frame index to a list of OverlayItem. After loading, advance accumulates
 * time, and draw picks frame elapsed/frameDuration modulo frameCount and passes it to drawFrame.
 * drawFrame composites that frame's items into an offscreen bitmap and draws the result onto the
 * caller's canvas.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逐帧播放器
 */
class FrameShotPlayer {
	/**
	 * 资源加载类型
	 * 
	 */
	private enum StorageType {
		/**
		 * Assets
		 */
		ASSETS,
		/**
		 * sdcard
		 */
		SDCARD,
		/**
		 * 无
		 */
		NONE;
	}

	/**
	 * 文件读取模式
	 * 
	 */
	private enum ReadMode {
		/**
		 * 字符串
		 */
		STRING,
		/**
		 * 字节流
		 */
		BYTES
	}

	private final String tag = toString();

	/**
	 * 参数json模板
	 */
	private JSONObject params = null; // 参数文件模板
	/**
	 * 逐帧动画总帧数
	 */
	private int frameCount = -1; // 逐帧动画帧数
	/**
	 * 逐帧动画每帧时长
	 */
	private double frameDuration = -1; // 逐帧动画每帧时长
	/**
	 * 帧图片资源
	 */
	private HashMap<Integer, ArrayList<OverlayItem>> frames; // 帧图片
	/**
	 * 程序Context
	 */
	private Context context;
	/**
	 * 资源是否加载，是否可用
	 */
	private boolean loaded = false;
	/**
	 * assetsManager
	 */
	private AssetManager assets;
	/**
	 * 是否整个动画资源加载完毕，可以显示内容
	 */
	private boolean ready = false;
	/**
	 * 动画配置文件所在文件名称,如flash_key，则所有资源，都在flash_key之下
	 */
	private String folderName = null;
	/**
	 * 默认的蒙层资源文件夹
	 */
	public final String DEFAULT_FOLDER = "frame_shot";
	/**
	 * * 动画资源所在的父文件夹名称
	 */
	private String dir = DEFAULT_FOLDER;
	private Paint paint;

	private int mode = 0;
	/**
	 * The only value this class assigns is SDCARD, in load. While the value is NONE, readFile
	 * returns empty content.
	 */
	private StorageType storage = StorageType.NONE;

	public FrameShotPlayer(Context context) {
		setContext(context);
	}

	void setContext(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
	}

	/**
	 * 加载逐祯动画资源包
	 * 
	 * 先读取params.json里的配置信息，再加载所有帧图片
	 * 
	 * @param folder
	 *            资源文件夹路径
	 */
	void load(String folder) {
		loaded = false;
		// Every old item's bitmap is recycled before the map is cleared, so the previous
		// animation's images are released before new ones are decoded.
		if (null != frames && frames.size() > 0) {
			Iterator<Map.Entry<Integer, ArrayList<OverlayItem>>> iterator = frames.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, ArrayList<OverlayItem>> next = iterator.next();
				ArrayList<OverlayItem> arrayList = next.getValue();
				for (int i = 0; i < arrayList.size(); i++) {
					OverlayItem item = arrayList.get(i);
					if (null != item) {
						item.recycleBitmap();
					}
				}
				arrayList.clear();
			}
			frames.clear();
		}
		File file = null;
		if (null != folder && !TextUtils.isEmpty(folder)) {
			file = new File(folder);
			if (null != file && file.exists()) {
				storage = StorageType.SDCARD;
			} else {
				loaded = false;
				return;
			}
		} else {
			loaded = false;
			return;
		}

		// For example, "/sdcard/frame_shot/flash_key" gives folderName "flash_key" and dir
		// "/sdcard/frame_shot". Every resource path is built as dir/folderName/...
		folderName = file.getName();
		dir = file.getParent();
		initialize();
		// loaded becomes true even when initialize returns false. draw and drawFrame check ready
		// instead, so isLoaded alone does not show that frames exist.
		loaded = true;
	}

	boolean isLoaded() {
		return loaded;
	}

	/**
	 * 初始化逐帧播放器
	 */
	private boolean initialize() {
		// Resetting ready first means any failure below leaves the player unable to draw.
		ready = false;
		if (folderName == null || null == dir) {
			Log.e("init", "[ERROR] mFlashName/mFlashDir is null");
			return false;
		}
		if (assets == null) {
			assets = context.getAssets();
		}

		params = readParams();
		if (params == null) {
			Log.e("mjson", "[ERROR] flajson file read error");
			return false;
		}

		parseFrames();
		// ready requires at least one frame index in the map.
		ready = frameCount > 0;
		return ready;
	}

	/**
	 * Returns the per-frame duration read from params, not the total length of the animation.
	 */
	double duration() {
		return ready ? frameDuration : 0;
	}

	/**
	 * elapsed uses the same units as frameDuration. No shown code resets it, including load.
	 */
	private double elapsed = 0;

	void advance(double delta) {
		elapsed += delta;
	}

	/**
	 * 绘制当前累计时间对应的帧
	 * 
	 * @return 资源未就绪时返回false
	 */
	boolean draw(Canvas canvas, int Orientation, int mWidth, int mHeigth, int faceSizeWidth, int faceSizeHight,
			int[] mouthCenterFacePos, int[] noseCenterFacePos, int[] centerFacePos, RectF faceRect) {
		if (!ready)
			return false;
		// For example, elapsed 250 and frameDuration 40 give frameNum 6; with frameCount 5 this
		// selects frame 1. Because ready implies frameCount > 0, the modulo is never by zero.
		int frameNum = (int) (elapsed / frameDuration);
		drawFrame(canvas, frameNum % frameCount, true, Orientation, mWidth, mHeigth, faceSizeWidth, faceSizeHight,
				mouthCenterFacePos, noseCenterFacePos, centerFacePos, faceRect);
		return true;
	}

	/**
	 * frameNum is used as a map key; parseFrames fills the keys 0..frameCount-1. Items are drawn
	 * from last to first, so the first-added item ends up on top.
	 */
	void drawFrame(Canvas canvas, int frameNum, boolean flipVertically, int Orientation, int mWidth, int mHeigth,
			int faceSizeWidth, int faceSizeHight, int[] mouthFacePos, int[] noseFacePos, int[] centerFacePos,
			RectF faceRect) {
		if (!ready)
			return;
		ArrayList<OverlayItem> list = frames.get(frameNum);
		Rect rect;
		// A full-size ARGB_8888 bitmap is allocated on each call.
		Bitmap bitmap2 = Bitmap.createBitmap(mWidth, mHeigth, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bitmap2);
		for (int i = list.size() - 1; i >= 0; i--) {
			OverlayItem item = list.get(i);
			rect = null;
			// The face width is divided by 390 to get the item scale. For example, a face 195 px
			// wide gives 0.5, so a 200x100 item is drawn as 100x50.
			double faceSizeRatio = faceRect.width() / 390.0;
			// Anchors 3 and 4 need landmark arrays. When mouthFacePos is null, those items fall
			// through to the chain below, where only the type 1 branch can place them.
			if (null != mouthFacePos) {
				if (item.anchor == 3) {
					// 以centerFacePos为中心
					int itemHeight = (int) (item.height * faceSizeRatio);
					int itemWidth = (int) (item.width * faceSizeRatio);
					int top = centerFacePos[1] - itemHeight / 2;
					int left = centerFacePos[0] - itemWidth / 2;
					rect = new Rect(left, top, left + itemWidth, top + itemHeight);
				} else if (item.anchor == 4) {
					// 位于mouthFacePos与noseFacePos之间
					int itemHeight = (int) (item.height * faceSizeRatio);
					int itemWidth = (int) (item.width * faceSizeRatio);
					int left2 = (mouthFacePos[0] + noseFacePos[0]) / 2;
					int left = left2 - itemWidth / 2;
					// top2 is half the gap between the centre's y and the higher of the mouth and
					// nose. For example, centre y 500, mouth 560 and nose 480 give top2 10 and top
					// 490 - itemHeight/2.
					int top2 = (centerFacePos[1] - Math.min(mouthFacePos[1], noseFacePos[1])) / 2;
					int top = centerFacePos[1] - top2 - itemHeight / 2;
					rect = new Rect(left, top, left + itemWidth, top + itemHeight);
				}
			}
			// This chain runs after the landmark anchors and can replace their rect. Anchors 0, 5
			// and 6 use only faceRect, and the type 1 branch is reached only when the anchor is
			// none of those.
			if (item.anchor == 5) {
				// 人脸区域上方
				int itemHeight = (int) (item.height * faceSizeRatio);
				int itemWidth = (int) (item.width * faceSizeRatio);
				int left = (int) (faceRect.left + faceRect.width() / 2) - itemWidth / 2;
				int top = (int) (faceRect.top - itemHeight);
				rect = new Rect(left, top, left + itemWidth, top + itemHeight);
			} else if (item.anchor == 6) {
				// 人脸区域下方
				int itemHeight = (int) (item.height * faceSizeRatio);
				int itemWidth = (int) (item.width * faceSizeRatio);
				int left = (int) (faceRect.left + faceRect.width() / 2 - itemWidth / 2);
				int top = (int) (faceRect.bottom);
				rect = new Rect(left, top, left + itemWidth, top + itemHeight);
			} else if (item.anchor == 0) {
				// 人脸区域中心
				int itemHeight = (int) (item.height * faceSizeRatio);
				int itemWidth = (int) (item.width * faceSizeRatio);
				int left = (int) (faceRect.left + faceRect.width() / 2 - itemWidth / 2);
				int top = (int) (faceRect.top + faceRect.height() / 2 - itemHeight / 2);
				rect = new Rect(left, top, left + itemWidth, top + itemHeight);
			} else if (item.type == 1) {
				// 按画面比例定位，保持原始尺寸
				int x = (int) (mWidth * item.position[0]);
				int y = (int) (mHeigth * item.position[1]);
				rect = new Rect(x, y, x + item.width, y + item.height);
			}
			if (null != rect && null != item.bitmap && !item.bitmap.isRecycled()) {
				Matrix matrix = new Matrix();
				RectF src;
				src = new RectF(0, 0, item.bitmap.getWidth(), item.bitmap.getHeight());
				RectF dst = new RectF(rect);
				// END keeps the bitmap's aspect ratio and aligns it to the bottom-right of the
				// target rect.
				matrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
				if (item.type == 2) {
					if (null != mouthFacePos) {
						// The pivot is weighted two thirds toward the mouth, using integer
						// division. For example, mouth (300,600) and nose (300,480) give
						// (300,560).
						matrix.postRotate(Orientation,
								(mouthFacePos[0] + mouthFacePos[0] + noseFacePos[0]) / 3,
								(mouthFacePos[1] + mouthFacePos[1] + noseFacePos[1]) / 3);
					}
				}
				paint.setTextSize(40);
				paint.setStyle(Paint.Style.STROKE);
				mCanvas.drawBitmap(item.bitmap, matrix, paint);
			}
		}
		mCanvas.save();
		Matrix matrix = new Matrix();
		RectF src;
		src = new RectF(0, 0, mWidth, mHeigth);
		RectF dst = new RectF(0, 0, mWidth, mHeigth);
		// src and dst are equal, so the Matrix is identity and the composite is drawn 1:1.
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		canvas.drawBitmap(bitmap2, matrix, paint);
	}

	/**
	 * Items that share a frame index are kept in one list, in the order they were added.
	 */
	private void addFrame(int index, OverlayItem frame) {
		if (null == frames) {
			frames = new HashMap<Integer, ArrayList<OverlayItem>>();
		}
		if (frames.containsKey(index)) {
			ArrayList<OverlayItem> arrayList2 = frames.get(index);
			arrayList2.add(frame);
		} else {
			ArrayList<OverlayItem> arrayList = new ArrayList<OverlayItem>();
			arrayList.add(frame);
			frames.put(index, arrayList);
		}
	}

	private void parseFrames() {
		if (null != frames) {
			for (int k = 0; k < frames.size(); k++) {
				ArrayList<OverlayItem> remove = frames.remove(0);
				if (null != remove && remove.size() > 0) {
					for (int j = 0; j < remove.size(); j++) {
						remove.get(0).recycleBitmap();
					}
				}
			}
			frames.clear();
		}

		JSONArray itemList;
		try {
			// getInt truncates a fractional duration. A missing key throws, which leaves the map
			// with only the items added so far.
			frameDuration = params.getInt("frameDuration");
			itemList = params.getJSONArray("itemList");
			int itemCount = itemList.length();
			// maxIndex is the largest "frames" value. Each element with a nonzero count then adds
			// one item for every index 0..maxIndex-1, so no index is left empty.
			int maxIndex = 0;
			for (int i = 0; i < itemCount; i++) {
				JSONObject item = itemList.getJSONObject(i);
				int frames = item.getInt("frames");
				if (frames > maxIndex) {
					maxIndex = frames;
				}
			}
			for (int i = 0; i < itemCount; i++) {
				JSONObject item = itemList.getJSONObject(i);
				int frames = item.getInt("frames");
				if (frames == 0) {
					continue;
				}
				for (int k = 0; k < maxIndex; k++) {
					OverlayItem frameItem = new OverlayItem(item);
					// A shorter element cycles through its images. For example, frames 3 and
					// maxIndex 8 load _0,_1,_2,_0,_1,_2,_0,_1, while path always names _0.
					if (frames != maxIndex) {
						// 帧数不足的元素循环使用自身的帧图片
						frameItem.path = dir + "/" + folderName + "/" + frameItem.name + "/" + frameItem.name + "_" + 0
								+ ".png";
						// Elements with frames 0 are skipped above, so the modulo is never by
						// zero.
						frameItem.bitmap = loadBitmap(frameItem.name + "/" + frameItem.name + "_" + k % frames + ".png");
						frameItem.index = k;
					} else {
						frameItem.path = dir + "/" + folderName + "/" + frameItem.name + "/" + frameItem.name + "_" + k
								+ ".png";

						frameItem.bitmap = loadBitmap(frameItem.name + "/" + frameItem.name + "_" + k + ".png");
						frameItem.index = k;
					}

					addFrame(k, frameItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// frameCount is the number of keys: maxIndex when any element has a nonzero count, and 0
		// when frames is null.
		frameCount = null != frames ? frames.size() : 0;
	}

	/**
	 * 读取动画配置模板
	 */
	private JSONObject readParams() {
		String paramsPath = dir + "/" + folderName + "/params.json";
		String readFile = null;
		JSONObject json = null;
		// Returns null when the file can't be read; invalid JSON is logged and also returns null,
		// which makes initialize fail.
		FileContent file = readFile(paramsPath, ReadMode.STRING);
		readFile = file.text;
		if (readFile == null) {
			return null;
		}
		try {
			json = new JSONObject(readFile);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * 加载图片
	 * 
	 * @param file
	 *            图片相对路径
	 * @return bitmap
	 */
	private Bitmap loadBitmap(String file) {
		// Returns null when the file can't be read or BitmapFactory can't decode the bytes.
		String filename = dir + "/" + folderName + "/" + file;
		byte[] data = readFile(filename, ReadMode.BYTES).bytes;
		if (null == data) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap;
	}

	/**
	 * Only the field matching the requested ReadMode is filled; the other stays null.
	 */
	private class FileContent {
		String text;
		byte[] bytes;
	}

	/**
	 * 读取文件内容
	 */
	private FileContent readFile(String path, ReadMode mode) {
		FileContent fileContent = new FileContent();
		String text = null;
		byte[] bytes = null;
		switch (storage) {
		case ASSETS:
			InputStream stream = null;
			try {
				stream = assets.open(path);
				switch (mode) {
				case STRING:
					text = readString(stream);
					break;
				case BYTES:
					bytes = readBytes(stream);
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case SDCARD:
			FileInputStream fileInputStream = null;
			File file = new File(path);
			if (file.isFile()) {
				try {
					fileInputStream = new FileInputStream(file);
					switch (mode) {
					case STRING:
						text = readString(fileInputStream);
						break;
					case BYTES:
						bytes = readBytes(fileInputStream);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		default:
			break;
		}
		fileContent.bytes = bytes;
		fileContent.text = text;
		return fileContent;
	}

	/**
	 * Collects the whole stream into a buffer and then decodes it as UTF-8. Reading stops when
	 * read returns 0 or -1.
	 */
	private String readString(InputStream stream) {
		StringBuilder stringBuilder = null;
		try {
			byte[] buffer = new byte[8096];
			int len = -1;
			stringBuilder = new StringBuilder();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((len = stream.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			stringBuilder.append(out.toString("UTF-8"));
		} catch (IOException e) {
			stringBuilder = null;
			e.printStackTrace();
		}
		return stringBuilder != null ? stringBuilder.toString() : null;
	}

	/**
	 * The buffer is sized by available() and filled by a single read call.
	 */
	private byte[] readBytes(InputStream stream) {
		byte[] bytes = null;
		try {
			bytes = new byte[stream.available()];
			stream.read(bytes);
		} catch (IOException e) {
			bytes = null;
			e.printStackTrace();
		}
		return bytes;
	}
}
