/*
 * Downloads a file over HTTP and saves it at the root of external storage as the version number
 * plus ".apk", returning the File. The connection and its input stream are opened before the
 * storage state is checked, and if storage is not mounted read-write an Exception is thrown
 * instead. Bytes are copied in 1 KB chunks until the stream ends.
 */
package com.dr361.wubaby.data;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadService {
	/**
	 * 下载文件到SD卡根目录，文件名为versionNum.apk
	 */
	public static File getFile(String path, String versionNum) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 打开连接
		conn.setConnectTimeout(5000);// 设置超时的时间为5s
		InputStream ins = conn.getInputStream();// 输入流
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {// 如果sd卡可读写
			// A file already at this path is replaced, because FileOutputStream truncates an
			// existing file.
			File file = new File(Environment.getExternalStorageDirectory(),
					versionNum + ".apk");// 根据路径名和文件名定义一个文件
			FileOutputStream fos = new FileOutputStream(file);// 输出流
			byte buffer[] = new byte[1024];// 缓冲
			int len;
			// read returns -1 at end of stream; only len bytes are written each pass because the
			// last chunk may be shorter than the buffer.
			while ((len = ins.read(buffer)) != -1) {
				fos.write(buffer, 0, len);// 从缓冲区写入
			}
			ins.close();
			fos.close();
			return file;
		}
		throw new Exception("SD卡不可读写");
	}
}
