package com.alvaza.base.lib.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具类
 */
public class FileUtils {


	/**
	 * 文件是否存在
	 * 
	 * @param path
	 * @return true 文件存在
	 */
	public static boolean isExist(String path) {
		return isExist(null, path);
	}

	/**
	 * 文件是否存在
	 * 
	 * @param context   可为null
	 * @param path
	 * @return true 存在
	 */
	public static boolean isExist(Context context, String path) {
		if (!TextUtils.isEmpty(path)) {
			if (!path.startsWith("asset")) {
				return isExist(new File(path));
			} else {
				String assetPath = path.replaceFirst("assets://", "").replaceFirst(
						"asset://", "");
				if (null != context) {
					InputStream is = null;
					try {
						// open throws when the asset is missing, so the catch is the not-found
						// case. The stream is opened only for this test and is closed in finally.
						boolean isExist = (is = context.getAssets().open(assetPath)) != null;
						return isExist;
					} catch (Exception e) {
						return false;
					} finally {
						if (is != null)
							try {
								is.close();
							} catch (Exception e) {
							}
						is = null;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 文件是否存在
	 * @param file
	 * @return
	 */
	public static boolean isExist(File file) {
		if (null != file && file.exists()) {
			// A zero-length file counts as absent and is deleted as a side effect, so a later
			// check on the same path finds nothing.
			if (file.length() <= 0) {
				file.delete();
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 *  读取文本文件  本地的
	 * @param path
	 * @return
	 */
	public static String readTxtFile(String path) {
		return readTxtFile(null, path);
	}

	/**
	 *  读取文本文件
	 * @param context  可以为 null
	 * @param path
	 * @return
	 */
	public static String readTxtFile(Context context, String path) {
		if (TextUtils.isEmpty(path))
			return null;

		// Asset paths are read only when a Context is given. Without one the path falls through
		// and is read as a local file.
		if(path.toLowerCase().startsWith("asset://".toLowerCase()) && null != context){
			try {
				return  readStreamToString(context.getAssets().open(path.replace("asset://","")));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		return readTxtFile(new File(path));
	}

	public static String readTxtFile(File file) {
		// A missing or empty file gives null, not an empty string.
		if (null != file && file.exists() && file.length() != 0) {
			try {
				return readStreamToString(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads line by line, joins the lines with \n and trims the result, so "a\r\nb\n" becomes
	 * "a\nb" and a file of blank lines becomes "". The stream passed in is always closed here, and
	 * any read or decode failure gives null.
	 */
	private static String readStreamToString(InputStream inputStream){
		if(null == inputStream)return null;

		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			isr = new InputStreamReader(inputStream, "UTF-8");
			br = new BufferedReader(isr);
			String line;
			StringBuffer sb = new StringBuffer();

			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n");
			}

			isr.close();
			br.close();

			String content = sb.toString().trim();
			return content;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != br) {
					br.close();
					br = null;
				}
				if (null != isr) {
					isr.close();
					isr = null;
				}
				if (null != inputStream) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static File buildFile(String path, boolean folder) {
		File file = new File(path);
		path = null;
		return buildFile(file, folder);
	}

	/**
	 * 逐级构造文件夹
	 * 
	 * @param file
	 * @param folder true 为文件夹
	 * @return
	 */
	public static File buildFile(File file, boolean folder) {
		// With folder true the whole folder chain is created. Otherwise only a missing parent is
		// created, and it gets an empty .nomedia file, which the Android media scanner uses to
		// skip that folder. The file itself is never created here.
		if (folder) {
			file.mkdirs();
		} else if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();

			File nomedia = new File(file.getParentFile(), ".nomedia");
			if(!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
				}
			}
			nomedia = null;
			file = new File(file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * 解压文件夹
	 * 
	 * @param zipFile 解压文件
	 * @param unZipDir 输出路径
	 * @return 输出的解压后的文件夹
	 * @throws IOException
	 */
	public static String unzip(File zipFile, File unZipDir) throws IOException {
		return unzip(zipFile.getAbsolutePath(), unZipDir.getAbsolutePath());
	}

	/**
	 * 解压文件夹
	 * 
	 * @param zipPath 解压文件路径  本地路径
	 * @param unZipDirPath 输出路径
	 * @return 输出的解压后的文件夹
	 * @throws IOException
	 */
	public static String unzip(String zipPath, String unZipDirPath) throws IOException {
        return unzip(null,zipPath,unZipDirPath);
	}

	/**
	 * 解压文件夹
	 *
	 * @param context        可以为null
	 * @param zipPath        解压文件路径
	 * @param unZipDirPath 输出路径
	 * @return 输出的解压后文件夹   或null
	 * @throws IOException
	 */
	public static String unzip(Context context, String zipPath, String unZipDirPath) throws IOException {

		if(TextUtils.isEmpty(zipPath))
			return null;

		InputStream inputStream = null;

		if(zipPath.toLowerCase().startsWith("asset://".toLowerCase())&& null != context){
			if(TextUtils.isEmpty(unZipDirPath))
				return null;
			inputStream = context.getAssets().open(zipPath.replace("asset://",""));
		}else if(zipPath.startsWith("/")){
			inputStream = new FileInputStream(zipPath);
		}else{
			return null;
		}

		File unZipDir = null;
		// Only an absolute output path is used. Otherwise the archive's own folder is the target,
		// so /sdcard/a/x.zip unpacks into /sdcard/a.
		if(!TextUtils.isEmpty(unZipDirPath)&&unZipDirPath.startsWith("/")){
			unZipDir = new File(unZipDirPath);
		}
		try{
			if(null == unZipDir) {
				File parent = new File(zipPath).getParentFile();
				if(parent == null) return null;
				unZipDir = parent;
			}
			return extractZip(inputStream,unZipDir);
		}finally {
			// The source stream is closed here whatever extractZip returns or throws.
			inputStream.close();
		}
	}
	/**
	 * Writes each entry under dstDir and returns the folder the content landed in. That is the
	 * single parent folder of all extracted files, their deepest shared folder when there are
	 * several, or dstDir when no file was written. Returned folders end in /, but the dstDir
	 * fallback does not. Any failure is rethrown as IOException after the zip stream is closed.
	 */
	private static String extractZip( InputStream inputStream, File dstDir) throws IOException {
		String result = null;
		ZipInputStream ins = new ZipInputStream(inputStream);
		try {
			List<String> folders = new ArrayList<String>();
			String _macosx = "_macosx";//_macosx文件夹不计入输出目录
			String dstDirCanonicalPath=dstDir.getCanonicalPath();
			ZipEntry entry;
			byte[] buf = new byte[4096];
			int len;
			while ((entry = ins.getNextEntry()) != null) {
				String zipName = entry.getName();
				File outFile = new File(dstDir, zipName);


				// An entry whose name contains ../, or whose canonical path does not start with
				// the canonical target folder, is logged and skipped, so nothing is written
				// outside dstDir.
				if(zipName.contains("../")){
					//非法
					Log.e("FileUtils","unzip:  SecurityException  zipName: "+zipName);
					continue;
				}

				String canonicalPath = outFile.getCanonicalPath();
				if(!canonicalPath.startsWith(dstDirCanonicalPath)){
					//非法
					Log.e("FileUtils","unzip:  SecurityException : "+outFile.getAbsolutePath()+" canonicalPath:"+canonicalPath+" dstDirCanonicalPath:"+dstDirCanonicalPath);
					continue;
				}

				// Directory entries only create folders and add nothing to the result list. File
				// entries first create a missing parent, then copy until read returns -1 at the
				// end of the current entry.
				if (entry.isDirectory()) {
					buildFile(outFile, true);
					continue;
				} else {
					File file = buildFile(outFile, false);
					OutputStream os = new FileOutputStream(file);
					try {
						while ((len = ins.read(buf, 0, 4096)) >= 0)
							os.write(buf, 0, len);
						os.flush();
					} finally {
						os.close();
					}

					//过滤处理
					if (!outFile.getAbsolutePath().toLowerCase().contains(_macosx)) {
						String dir_path = file.getParent() + "/";
						if (!folders.contains(dir_path)) {
							folders.add(dir_path);
						}
					}
				}
			}
			// 如只解压出一个文件夹，保留此文件夹
			// 如有多个，选择其相同的最长路径
			int size = folders.size();

			// Several folders are reduced to their longest common prefix. E.g. "/d/x/ab/" and
			// "/d/x/ac/" -> "/d/x/a". That is not a folder, so the parent "/d/x/" is used below.
			if (size >=2) {
				String common = folders.get(0);
				for (int i = 1; i < size; i++) {
					common = longestCommonPrefix(common, folders.get(i));
				}
				if (!TextUtils.isEmpty(common)) result = common;
			} else if (size == 1) {
				result = folders.get(0);
			}

			if (!TextUtils.isEmpty(result)) {
				File ret = new File(result);
				if (!ret.isDirectory()) {
					result = ret.getParent() + "/";
				}
			}
			folders.clear();
			folders = null;

		} catch (Exception e) {
             throw new IOException(e);
		}finally {
			ins.close();
		}
		// With no file counted, the target folder itself is returned.
		String dst = (!TextUtils.isEmpty(result)) ? result : dstDir.getAbsolutePath();
		LogUtil.i("FileUtils", "unzip:dst->" + dst);
		return dst;
	}

	/**
	 * Compares character by character, so the prefix can stop in the middle of a folder name.
	 */
	private static String longestCommonPrefix(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) i++;
		return a.substring(0, i);
	}

	/**
	 * Closes c if it is not null. A failure to close is printed, not thrown.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A file or an empty folder is deleted at once. Any other folder has its children deleted
	 * depth-first, but only when listFiles returns non-null and the folder reports a length above
	 * zero, and then the folder itself is deleted. Failures are printed, and whatever remains is
	 * left in place.
	 */
	public static void deleteAll(File source) {
		if (null != source && source.exists()) try {
			String[] list = null;
			if (source.isFile() || ((list = source.list()) != null)
					&& (list.length == 0)) {
				source.delete();
				return;
			} else {
				list = null;// 释放
				final File[] files;
				if ((files = source.listFiles()) != null && source.length() > 0) {
					for (File file : files) {
						deleteAll(file);
					}
				}
				source.delete();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteAll(String source) {
		if (!TextUtils.isEmpty(source))
			deleteAll(new File(source));
	}

	public static boolean writeText2File(String text, String dest) {
		if (TextUtils.isEmpty(dest))
			return false;
		else
			return writeText2File(text, new File(dest));
	}

	/**
	 * 写文本到文件中
	 * 
	 * @param text
	 * @param dest
	 * @return
	 */
	public static boolean writeText2File(String text, File dest) {
		// Replaces any existing content of dest with the text as UTF-8. The parent folder must
		// already exist. Returns false when the file cannot be opened or written.
		try {
			FileOutputStream fos = new FileOutputStream(dest);
			try {
				fos.write(text.getBytes("UTF-8"));
			} finally {
				fos.close();
			}
			fos = null;
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the app-specific external folder for subPath when storage is mounted and that folder
	 * is a directory. Otherwise it returns a File for subPath under the shared external storage
	 * root, which may not exist yet.
	 */
	public static File getExternalFilesDirEx(Context context, String subPath) {

		String state = Environment.getExternalStorageState();
		final File dir;
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& (dir = context.getExternalFilesDir(subPath)) != null && dir.isDirectory()) {
			return dir;
		}
		return new File(Environment.getExternalStorageDirectory(), subPath);
	}

	@SuppressWarnings("unused")
	@Deprecated
	public static void copyFile(File src, File dest, IExport listener) {
		boolean lis = null != listener ? true : false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			int byteread = 0; // 读取的字节数
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			long sum = 0;

			int i = 0;
			if (lis) {
				listener.onProgress(0);
			}
			// length is the byte count that available() reports at the start. A percentage is sent
			// only when it rises above the last one sent and stays below 100, and 0 and 100 are
			// sent around the loop. For 8192 bytes in 4096-byte chunks, 50 is sent after the first
			// chunk and 100 at the end.
			long length = in.available();
			while ((byteread = in.read(buffer)) != -1) {
				out.write(buffer, 0, byteread);
				if (lis) {
					sum += byteread;
					int pre = (int) (((sum + 0.0f) / length) * 100);
					if (pre > i && pre < 100) {
						listener.onProgress(i = pre);
					}
				}
			}

			if (lis) listener.onProgress(100);

			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On an error both streams are closed in finally, and the partial destination is left
			// on disk.
			if (lis) listener.onError();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Runs the same copy on the calling thread, on a scale of 1000. A true return from onProgress
	 * stops the copy and deletes dest; otherwise 1000 is reported at the end. A null src or dest,
	 * or a missing src, returns without any callback.
	 */
	public static void syncCopyFile(File src, File dest, IExport2 listener) {
		if (null == src || null == dest || !src.exists())
			return;
		boolean lis = null != listener ? true : false;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			int byteread = 0; // 读取的字节数
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			long sum = 0;

			int i = 0;
			boolean cancel = false;
			if (lis) {
				listener.onProgress(0, 1000);
			}
			long length = in.available();
			while ((byteread = in.read(buffer)) != -1) {
				out.write(buffer, 0, byteread);
				if (lis) {
					sum += byteread;
					// For example, 2048 of 8192 bytes gives 250.
					int progress = (int) (((sum + 0.0f) / length) * 1000);
					// Progress is reported only when it exceeds i plus a random offset below 3 and
					// is still below 1000. The value 1000 is left for the completion call.
					if (progress > i + (3 * Math.random()) && progress < 1000) {
						if(cancel = listener.onProgress(progress, 1000))
							break;
					}
				}
			}
			if (cancel) {
				deleteAll(dest);
			} else if (lis) {
				listener.onProgress(1000, 1000);
			}

			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (lis) listener.onError();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * 异步拷贝文件
	 *
	 * @param src        原地址
	 * @param dest       目地址
	 * @param progress  进度回调，可为null
	 */
	public static void AsyncCopyFile(final File src, final File dest, IExport2 progress) {
		// Does the same copy as syncCopyFile, but runs it as a task through
		// ThreadPoolUtils.executeEx.
		if (null == src || null == dest || !src.exists())return;

			final IExport2 exporter = progress;

			ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
				// These fields are shared by the task's callbacks. cancel is set when the listener
				// asks to stop and error is set on an IOException; onEnd reads both.
				boolean lis = null != exporter ? true : false;//是否有进度
				int progress = 0;
				boolean cancel = false;
				boolean error = false;
				@Override
				public void onprogressUpdate (int progress){
					// A true return from the listener sets cancel, and the copy loop checks cancel
					// right after publishProgress.
					if (lis && exporter.onProgress(progress, 1000)) {//返回值是否要中断
						cancel = true;
					}
				}

				@Override
				public void onBackground() {
					FileInputStream in = null;
					FileOutputStream out = null;
					try {
						int byteread = 0; // 读取的字节数
						in = new FileInputStream(src);
						out = new FileOutputStream(dest);
						byte[] buffer = new byte[4096];
						int i = 0;
						long length = in.available();
						long sum = 0;
						while ((byteread = in.read(buffer)) != -1) {
							out.write(buffer, 0, byteread);
							if (lis) {//有进度时才回调
								sum += byteread;
								progress = (int) (((sum + 0.0f) / length) * 1000);
								// i holds the last published value, so a new value is published
								// only when it passes the previous one by a random margin of up to
								// 3. The value 1000 is never published here.
								if (progress > i + (3 * Math.random()) && progress < 1000) {
									publishProgress(i = progress);
									if (cancel) {//中断
										break;
									}
								}
							}
						}
						in.close();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
					} finally {
						closeQuietly(in);
						closeQuietly(out);
					}
				}

				@Override
				public void onStart() {
					if (lis) {//第一次 不在onBackground里面执行
						exporter.onProgress(0, 1000);
					}
				}

				@Override
				public void onEnd() {
					// Only one outcome is reported: an error calls onError, a cancel deletes the
					// partial dest, and otherwise 1000 of 1000 is reported.
					if (error) {//出现异常
						if (lis) exporter.onError();
					} else if (cancel) {//取消操作
						deleteAll(dest);
					} else if (lis) {//正常完成
						exporter.onProgress(1000, 1000);
					}
				}
			});
	}

	/**
	 * 文件拷贝 带进度信息 progress
	 *
	 * progress 的最大值为1000
	 *
	 *  返回false 继续拷贝   否则退出拷贝
	 *
	 */
	public interface IExport2 {
		/**
		 *  progress 的最大值为1000
		 * @param progress 进度
		 * @return 返回true 退出拷贝  false 继续拷贝
		 */
		public boolean onProgress(int progress, int max);
		/**
		 * Called when opening, reading or writing throws IOException. No final progress call
		 * follows it.
		 */
		public void onError();
	}

	/**
	 * Older listener that uses percentages from 0 to 100 and cannot cancel; copyFile is the only
	 * method here that takes it.
	 */
	@Deprecated
	public interface IExport {
		public void onProgress(int progress);
		public void onError();
	}
}
