/*
 * Stand-in for the RDP client library's bookmark store: manual bookmarks in SQLite, each with a row of
 * screen settings and one of performance flags.
 */
package com.welnenia.freerdpcore.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ManualBookmark;

import java.util.ArrayList;

import cn.com.prirarix.oa.bean.Performance;
import cn.com.prirarix.oa.bean.Screen;

public class BookmarkBaseGateway extends SQLiteOpenHelper {
	private static final String DB_NAME = "bookmarks.db";
	private static final String[] PERF_COLUMNS = { "remotefx", "wallpaper", "theming", "full_window_drag",
			"menu_animations", "font_smoothing", "desktop_composition" };

	public BookmarkBaseGateway(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tbl_screen_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "resolution INTEGER, width INTEGER, height INTEGER, colors INTEGER)");
		db.execSQL("CREATE TABLE tbl_performance_flags (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "remotefx INTEGER, wallpaper INTEGER, theming INTEGER, full_window_drag INTEGER, "
				+ "menu_animations INTEGER, font_smoothing INTEGER, desktop_composition INTEGER)");
		db.execSQL("CREATE TABLE tbl_manual_bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "label TEXT, hostname TEXT, username TEXT, domain TEXT, "
				+ "screen_settings INTEGER, performance_flags INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(BookmarkBase bookmark) {
		ManualBookmark bm = (ManualBookmark) bookmark.get();
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		BookmarkBase.ScreenSettings screen = bm.getScreenSettings();
		values.put("resolution", screen.getResolution());
		values.put("width", screen.getWidth());
		values.put("height", screen.getHeight());
		values.put("colors", screen.getColors());
		long screenId = db.insert("tbl_screen_settings", null, values);

		long perfId = -1;
		if (bm.getPerformanceFlags() != null) {
			Performance p = bm.getPerformanceFlags().getPerformance();
			boolean[] flags = { p.isRemotefx(), p.isWallpaper(), p.isTheming(), p.isFullWindowDrag(),
					p.isMenuAnimations(), p.isFontSmoothing(), p.isDesktopComposition() };
			values = new ContentValues();
			for (int i = 0; i < flags.length; i++) {
				values.put(PERF_COLUMNS[i], flags[i] ? 1 : 0);
			}
			perfId = db.insert("tbl_performance_flags", null, values);
		}

		values = new ContentValues();
		values.put("label", bm.getLabel());
		values.put("hostname", bm.getHostname());
		values.put("username", bm.getUsername());
		values.put("domain", bm.getDomain());
		values.put("screen_settings", screenId);
		values.put("performance_flags", perfId);
		long id = db.insert("tbl_manual_bookmarks", null, values);
		bm.setId(id);
		return id;
	}

	/** Removes every bookmark. */
	public void delete() {
		getWritableDatabase().delete("tbl_manual_bookmarks", null, null);
	}

	/** Removes every screen settings and performance flags row. */
	public void deletePerAndScreen() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("tbl_screen_settings", null, null);
		db.delete("tbl_performance_flags", null, null);
	}

	/** The bookmarks whose domain is exactly the given text, as stored, the newest first. */
	public ArrayList<BookmarkBase> findByUserinfo(String userinfo) {
		return query("b.domain = ?", new String[] { userinfo });
	}

	public BookmarkBase findById(long id) {
		ArrayList<BookmarkBase> found = query("b._id = ?", new String[] { String.valueOf(id) });
		return found.isEmpty() ? null : found.get(0);
	}

	private ArrayList<BookmarkBase> query(String where, String[] args) {
		ArrayList<BookmarkBase> result = new ArrayList<BookmarkBase>();
		Cursor c = getReadableDatabase().rawQuery("SELECT b._id, b.label, b.hostname, b.username, b.domain, "
				+ "s.resolution, s.width, s.height, s.colors, p.remotefx, p.wallpaper, p.theming, "
				+ "p.full_window_drag, p.menu_animations, p.font_smoothing, p.desktop_composition "
				+ "FROM tbl_manual_bookmarks b LEFT JOIN tbl_screen_settings s ON b.screen_settings = s._id "
				+ "LEFT JOIN tbl_performance_flags p ON b.performance_flags = p._id WHERE " + where
				+ " ORDER BY b._id DESC", args);
		while (c.moveToNext()) {
			ManualBookmark bm = new ManualBookmark();
			bm.setId(c.getLong(0));
			bm.setLabel(c.getString(1));
			bm.setHostname(c.getString(2));
			bm.setUsername(c.getString(3));
			bm.setDomain(c.getString(4));
			if (!c.isNull(5)) {
				Screen screen = new Screen();
				screen.setResolution(c.getInt(5));
				screen.setWidth(c.getInt(6));
				screen.setHeight(c.getInt(7));
				screen.setColors(c.getInt(8));
				bm.setScreenSettings(new BookmarkBase.ScreenSettings(screen));
			}
			if (!c.isNull(9)) {
				Performance p = new Performance();
				p.setRemotefx(c.getInt(9) != 0);
				p.setWallpaper(c.getInt(10) != 0);
				p.setTheming(c.getInt(11) != 0);
				p.setFullWindowDrag(c.getInt(12) != 0);
				p.setMenuAnimations(c.getInt(13) != 0);
				p.setFontSmoothing(c.getInt(14) != 0);
				p.setDesktopComposition(c.getInt(15) != 0);
				bm.setPerformanceFlags(new BookmarkBase.PerformanceFlags(p));
			}
			result.add(bm);
		}
		c.close();
		return result;
	}
}
