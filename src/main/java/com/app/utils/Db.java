/*
 * Keeps one shared SQLiteDatabase handle, opened read-write from a fixed on-device path, behind
 * static helpers that run raw SQL. Each helper reopens the handle when it is null or closed, so
 * callers need not call openDb first. delete closes the handle afterwards, and the next call
 * reopens it. The write helpers (create, insert, update, drop) share one body: they return 0 when
 * the SQL is null or the database cannot be opened, and -1 after execSQL succeeds. Query helpers
 * turn rows into maps of column name to string value, and SQL failures are rethrown as unchecked
 * RuntimeException.
 */
package com.app.utils;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SdCardPath")
public final class Db {
	/**
	 * The handle every method uses; it stays null until openDb first succeeds, and because it is
	 * public any code can replace or close it.
	 */
	public static SQLiteDatabase DATABASE;
	private static final String LOGGER_TAG = "SQL";
	// 获取到应用的SQLite的数据库的内容,存储在DATABASE文件中的linyi.db文件下
	private static final String DB = "/data/data/com.ymlinyi360.android/databases/linyi.db";

	private Db() {
	}

	public static void openDb() {
		// openDatabase without a create flag needs the file to exist already; on failure the stack
		// trace is printed and DATABASE keeps its earlier value, which callers catch by checking
		// null and isOpen again.
		try {
			DATABASE = SQLiteDatabase.openDatabase(DB, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 创建表
	 */
	public static int create(String sql, Object... paramObj) {
		int i = 0;
		try {
			if (sql == null)
				return 0;
			if (Db.DATABASE == null || !Db.DATABASE.isOpen()) {
				Db.openDb();
			}
			// This second check catches an open that failed, so the method reports 0 instead of
			// throwing.
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				return 0;
			Db.DATABASE.execSQL(sql, paramObj);
			// execSQL returns no row count, so -1 stands for "executed".
			i = -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return i;
	}

	/**
	 * 插入数据
	 */
	public static int insert(String sql, Object... paramObj) {
		int i = 0;
		try {
			if (sql == null)
				return 0;
			if (Db.DATABASE == null || !Db.DATABASE.isOpen()) {
				Db.openDb();
			}
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				return 0;
			Db.DATABASE.execSQL(sql, paramObj);
			i = -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return i;
	}

	/**
	 * 查询多条记录
	 */
	public static List<Map<String, Object>> select(String sql, Object... paramObj) {
		Cursor cursor = null;
		List<Map<String, Object>> list = null;
		try {
			if (sql == null)
				return null;
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				Db.openDb();
			list = new ArrayList<Map<String, Object>>();
			// Each argument is bound as its toString text; a null argument becomes the literal
			// text "null", not SQL NULL, so select("... where id=?", 5) binds "5".
			String[] params = new String[0];
			if (paramObj != null) {
				params = new String[paramObj.length];
				for (int k = 0; k < paramObj.length; k++) {
					params[k] = paramObj[k] == null ? "null" : paramObj[k]
							.toString();
				}
			}
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				return null;
			cursor = Db.DATABASE.rawQuery(sql, params);
			String[] cs = cursor.getColumnNames();
			// An empty result returns null rather than an empty list, so callers must handle both.
			if (cursor == null || !cursor.moveToFirst())
				return null;
			// Each column is read with getString, so numbers come back as text and SQL NULL as a
			// null value; a row (id=3, name=NULL) becomes {id="3", name=null}.
			for (int i = 0; i < cursor.getCount(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int j = 0; j < cursor.getColumnCount(); j++) {
					map.put(cs[j], cursor.getString(j));
				}
				// The cursor advances after each row is read, and getCount bounds the loop so it
				// never reads past the last row.
				cursor.moveToNext();
				list.add(map);
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The finally block closes the cursor on the normal return, the early return and the
			// exception path alike, and it ignores any error from close.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 查询唯一记录
	 */
	public static Map<String, Object> selectUnique(String sql,
			Object... paramObj) {
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			if (sql == null)
				return null;
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				Db.openDb();
			map = new HashMap<String, Object>();
			String[] params = new String[0];
			if (paramObj != null) {
				params = new String[paramObj.length];
				for (int k = 0; k < paramObj.length; k++) {
					params[k] = paramObj[k] == null ? "null" : paramObj[k]
							.toString();
				}
			}
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				return null;
			cursor = Db.DATABASE.rawQuery(sql, params);
			String[] cs = cursor.getColumnNames();
			if (cursor == null || !cursor.moveToFirst())
				return null;
			// Only the first row is copied, and any further rows are ignored.
			for (int j = 0; j < cursor.getColumnCount(); j++) {
				map.put(cs[j], cursor.getString(j));
			}
			return map;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static int update(String sql, Object... paramObj) {
		int i = 0;
		try {
			if (sql == null)
				return 0;
			if (Db.DATABASE == null || !Db.DATABASE.isOpen()) {
				Db.openDb();
			}
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				return 0;
			Db.DATABASE.execSQL(sql, paramObj);
			i = -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return i;
	}

	public static int drop(String sql, Object... paramObj) {
		int i = 0;
		try {
			if (sql == null)
				return 0;
			if (Db.DATABASE == null || !Db.DATABASE.isOpen()) {
				Db.openDb();
			}
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				return 0;
			Db.DATABASE.execSQL(sql, paramObj);
			i = -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return i;
	}

	// 执行后关闭数据库
	public static int delete(String sql, Object... paramObj) {
		// The sql goes to execSQL unchanged, and the finally block closes the shared handle
		// whether or not it succeeded.
		try {
			if (Db.DATABASE == null || !Db.DATABASE.isOpen())
				Db.openDb();
			Db.DATABASE.execSQL(sql, paramObj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeDb();
		}
		return -1;
	}

	/**
	 * close leaves the reference set, so the other methods detect the closed state through isOpen
	 * and reopen.
	 */
	public static void closeDb() {
		if (DATABASE != null)
			DATABASE.close();
	}

}
