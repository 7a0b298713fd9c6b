/*
 * Copies bundled zipped databases out of raw resources into the app's private files directory and
 * records their paths in static fields for the rest of the app. initDatabases must run on an
 * instance built with a Context before the static getters are read; until then they return null. A
 * path of "" means that database could not be extracted.
 */
package cn.com.callador.pocket_health.mobi.util;

import android.content.Context;

import cn.com.callador.pocket_health.mobi_v2_2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public final class DatabaseFileLoader {
	private static String vt01Path;
	private static String vt02Path;
	private static String vt03Path;
	private static String vt04Path;
	private static String testingItemPath;
	private static String ttPath;
	private static String healthTipsPath;
	private static String foodCaloriesPath;
	private static String sportsPath;
	/**
	 * Null when the no-argument constructor is used. initDatabases then fails inside each
	 * extraction, and every path becomes "".
	 */
	private Context context;
	public DatabaseFileLoader(Context context) {
		this.context = context;
	}
	public DatabaseFileLoader() {
	}
	
	public static String getVt01Path() {
		return vt01Path;
	}
	
	//将数据库文件提取到私有存储空间上的处理
	private String extractDatabase(String dbName, int resId) {
		String dataPath = "";
		try {
			
			//释放数据库文件
			dataPath = context.getFileStreamPath(dbName + ".db").getPath();
			if (!new File(dataPath).exists()) {
				// Writing to a .tmp file and then renaming it means the final name only appears
				// after the copy has finished. A .tmp left over from an earlier failure is
				// overwritten.
				File tmpFile = new File(dataPath + ".tmp");
				InputStream in = context.getResources().openRawResource(resId);
				ZipInputStream zin = new ZipInputStream(in);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(tmpFile);
					// Only the first zip entry is copied, and an archive with no entries produces
					// an empty database file.
					if(zin.getNextEntry() != null) {
						while(true) {
							byte[] buffer = new byte[1024];
							int read = zin.read(buffer);
							if(read == -1) break;
							fos.write(buffer, 0, read);
						}
			    	}
				} finally {
					// The nested finally blocks close the zip and resource streams even if closing
					// the output fails.
					try {
						if (fos != null) fos.close();
					} finally {
						zin.close();
						in.close();
					}
				}
				if (!tmpFile.renameTo(new File(dataPath))) {
					throw new IOException("rename failed: " + tmpFile.getPath());
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			dataPath = "";
		}
		return dataPath;
	}
	public static String getVt02Path() {
		return vt02Path;
	}
	public static String getVt04Path() {
		return vt04Path;
	}
	public static String getTestingItemPath() {
		return testingItemPath;
	}
	public static String getHealthTipsPath() {
		return healthTipsPath;
	}
	public static String getFoodCaloriesPath() {
		return foodCaloriesPath;
	}
	public static String getSportsPath() {
		return sportsPath;
	}
	public static String getVt03Path() {
		return vt03Path;
	}
	
	//初始化静态数据库的处理
	public final void initDatabases() {
		vt01Path = extractDatabase("rt_vt_01_20120707", R.raw.rt_vt_01);
		vt02Path = extractDatabase("rt_vt_02_20120731", R.raw.rt_vt_02);
		vt03Path = extractDatabase("rt_vt_03_20130517", R.raw.rt_vt_03);
		vt04Path = extractDatabase("rt_vt_04_20131231", R.raw.rt_vt_04);
		testingItemPath = extractDatabase("testing_item_v3", R.raw.testing_item_db);
		ttPath = extractDatabase("tt_04", R.raw.tt);
		healthTipsPath = extractDatabase("heaalth_tips_20121224", R.raw.health_tips_db);
		foodCaloriesPath = extractDatabase("food_calories_v2", R.raw.food_calories);
		sportsPath = extractDatabase("sports_v2", R.raw.sports_db);
	}
}
