/*
 * Takes one screen capture on its own looper thread, using an EGL environment created from the
 * caller's EGLContext. startPreview waits for any earlier run to finish, creates the environment
 * if needed, starts the thread and queues a config and then a frame. The handler applies the
 * config by creating a ShotTask. It handles the frame by letting its renderer apply the params,
 * capturing a bitmap for the listener, and queueing stop and quit. Stopping releases the task and
 * the EGL environment; once the looper exits, run clears mRunning and mReady and wakes any
 * waiters. mLock guards those flags and the handoff of mHandler.
 */
package com.alvaza.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 自带截图
 * 
 */
class ScreenShotThread implements Runnable {

	public ScreenShotThread(ScreenShotThread.ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * 消息队列
	 */
	private volatile PreviewerHandler mHandler;
	/**
	 * 锁
	 */
	private Object mLock = new Object();
	/**
	 * 线程是否在运行
	 */
	private boolean mRunning;
	/**
	 * 消息队列是否就绪
	 */
	private boolean mReady;

	private com.gles.shot.EglEnvironment egl;
	private com.gles.shot.ShotTask task;
	private ResultListener listener;

	private class PreviewConfig {
		int mWidth;
		int mHeight;
		String mfilepath;
		int rotation;

		public PreviewConfig(int width, int height, String filepath, int rotation) {
			mWidth = width;
			mHeight = height;
			mfilepath = filepath;
			this.rotation = rotation;
		}

		@Override
		public String toString() {
			return "TexturePreviewConfig [mWidth=" + mWidth + ", mHeight=" + mHeight + ", mfilepath=" + mfilepath + "]";
		}

	}

	/**
	 * Blocks until the previous capture thread has left its loop, so only one capture runs at a
	 * time. Interrupts are ignored and the wait goes on.
	 */
	public void startPreview(EGLContext eglContext, int width, int height, String filepath, int rotation, FrameParams frameInfo) {
		synchronized (mLock) {
			while (mRunning) {
				try {
					mLock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		// releaseResources sets egl to null at the end of each capture, so each run normally
		// creates a fresh environment from the given context.
		if (null == egl) {
			egl = new com.gles.shot.EglEnvironment(eglContext, 0);
		}
		start(new PreviewConfig(width, height, filepath, rotation));
		sendFrame(frameInfo);
	}

	public String getFilePath() {
		return mfilepath;
	}

	/**
	 * 图片方向
	 * 
	 * @return rotation
	 */
	public int getRotation() {
		return rotation;
	}

	private String mfilepath;
	private int rotation;

	/**
	 * 启动一个截图线程
	 * 
	 * @param config
	 */
	public void start(PreviewConfig config) {
		// If a thread is already running, nothing is queued. Otherwise this starts the thread and
		// waits until run has created the handler and set mReady.
		synchronized (mLock) {
			if (mRunning) {
				// 保证只有一个
				Log.w("EglShotView", "Previewer thread already running");
				return;
			} else {
				mRunning = true;
			}
			new Thread(this, "ScreenShot").start();
			while (!mReady) {
				try {
					mLock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_BEGIN_CAPTURE, config));
	}

	/**
	 * 截图过程结束
	 */
	public void requestStop() {
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_STOP));
			mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
		}
	}

	/**
	 * 界面渲染，调用线程过来抓图
	 * 
	 * @param frameInfo
	 *            渲染信息
	 */
	public void sendFrame(FrameParams frameInfo) {
		// A frame sent before the thread is ready is dropped without notice.
		PreviewerHandler handler;
		synchronized (mLock) {
			if (!mReady) {
				return;
			}
			handler = mHandler;
		}
		handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, 0, 0, frameInfo));
	}

	@Override
	public void run() {
		// The Looper must be prepared before the handler is created, so that the handler binds to
		// this thread.
		Looper.prepare();
		synchronized (mLock) {
			mHandler = new PreviewerHandler(this);
			mReady = true;
			mLock.notifyAll(); // 唤醒start()中的等待
		}

		Looper.loop();

		// Clearing the flags after the loop ends lets a startPreview that is waiting go ahead.
		synchronized (mLock) {
			mReady = mRunning = false;
			mHandler = null;
			mLock.notifyAll();
		}
	}

	/**
	 * 截图线程的消息处理
	 */
	private static class PreviewerHandler extends Handler {
		/**
		 * Holding the thread object weakly keeps pending messages from keeping it alive; when it
		 * has been collected, messages are ignored.
		 */
		private WeakReference<ScreenShotThread> mWeakPreviewer;

		public PreviewerHandler(ScreenShotThread previewer) {
			mWeakPreviewer = new WeakReference<ScreenShotThread>(previewer);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			ScreenShotThread previewer = mWeakPreviewer.get();
			if (previewer == null) {
				Log.w("EglShotView", "PreviewerHandler.handleMessage: Previewer is null");
				return;
			}
			switch (what) {
			case MSG_BEGIN_CAPTURE:
				previewer.applyConfig((PreviewConfig) obj);
				break;
			case MSG_FRAME_AVAILABLE:
				previewer.handleFrame((FrameParams) obj);
				break;
			case MSG_FRAME_STOP:
				previewer.stopCapture();
				break;
			case MSG_QUIT:
				Looper.myLooper().quit();
				break;

			default:
				// Unknown message codes throw on the capture thread.
				throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}

	/**
	 * 输出文件准备和GLES环境准备
	 */
	private void applyConfig(PreviewConfig config) {
		mfilepath = config.mfilepath;
		rotation = config.rotation;
		createTask(config.mWidth, config.mHeight);
	}

	/**
	 * 界面渲染，接收渲染信息，更新抓图任务信息
	 * 
	 * @param frameInfo
	 *            渲染更新信息
	 */
	private void handleFrame(FrameParams frameInfo) {
		// A frame without a renderer skips the capture, so the listener is not called; the capture
		// is still stopped.
		if (null != frameInfo.renderer) {
			frameInfo.renderer.applyFrameParams(frameInfo);
			captureBitmap();
		}
		// Each frame ends the capture. Stop and quit are queued behind it, so resources are
		// released before the looper exits.
		requestStop();
	}

	/**
	 * 停止截图，释放资源
	 */
	private void stopCapture() {
		releaseResources();
	}

	/**
	 * 保存截图
	 */
	private void captureBitmap() {
		Bitmap bitmap;

		try {
			// When capture throws IOException, the listener receives null.
			bitmap = task.capture();
			if (listener != null) {
				listener.onResult(bitmap);
			}
		} catch (IOException e) {
			if (listener != null) {
				listener.onResult(null);
			}
		}
	}

	/**
	 * 创建抓图任务
	 */
	private void createTask(int width, int height) {
		task = new com.gles.shot.ShotTask(egl, width, height);
		task.start();
	}

	/**
	 * 释放抓图任务资源
	 */
	private void releaseResources() {
		if (task != null) {
			task.release();
			task = null;
		}
		if (egl != null) {
			egl.release();
			egl = null;
		}
	}

	private static final int MSG_FRAME_STOP = 1;
	private static final int MSG_FRAME_AVAILABLE = 2;
	private static final int MSG_BEGIN_CAPTURE = 0;
	private static final int MSG_QUIT = 5;

	public interface ResultListener {

		void onResult(Bitmap bitmap);

	}
}
