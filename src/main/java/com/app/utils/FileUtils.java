/*
 * Installs the database bundled in the app's assets into a given directory, replacing any earlier
 * copy.
 */
package com.app.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtils {

	/** assets 中的地区数据库 **/
	public static final String DB_NAME = "linyi.db";

	/**
	 * 把 assets/linyi.db 复制到 dir 目录下（目录不存在时创建）。
	 * 先写临时文件再改名，复制中断时不会留下不完整的数据库。
	 */
	public static void copyDataBase(Context context, String dir) throws IOException {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File target = new File(folder, DB_NAME);
		File temp = new File(folder, DB_NAME + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(DB_NAME);
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} finally {
			// Output is closed first so every byte is in the temp file before the rename; both
			// streams close even when the copy throws, and that exception then propagates.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		// The old database is removed first so the temp file can take its name.
		if (target.exists()) {
			target.delete();
		}
		if (!temp.renameTo(target)) {
			temp.delete();
			throw new IOException("cannot write " + target);
		}
	}

}
