/*
 * Splits a path into its last segment and that segment's extension, accepting '/' or '\' as
 * separators.
 */
package com.app.utils;

/**
 * 文件名工具
 */
public class FileUtil {

	/**
	 * 文件扩展名（不含"."），没有扩展名时返回 ""。如 /a/b.png → png
	 */
	public static String getFileFormat(String fileName) {
		if (fileName == null) {
			return "";
		}
		String name = getFileName(fileName);
		int point = name.lastIndexOf('.');
		// No dot or a trailing dot means no extension; a leading dot counts, so ".bashrc" gives
		// "bashrc".
		if (point < 0 || point == name.length() - 1) {
			return "";
		}
		return name.substring(point + 1);
	}

	/**
	 * 路径的最后一段（文件名）。如 /sdcard/a/b.jpg → b.jpg
	 */
	public static String getFileName(String filePath) {
		if (filePath == null) {
			return "";
		}
		// With no separator this is -1 and the whole string is returned; a trailing separator
		// gives "".
		int slash = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		return filePath.substring(slash + 1);
	}

}
