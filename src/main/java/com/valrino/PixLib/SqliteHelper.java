package com.valrino.PixLib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrino.logging.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open helper on a database file that comes from the app's assets: the asset named by source,
 * or by the file's own name when source is empty, is copied into place when the file is missing
 * or when fresh asks for a new copy.
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, File file, int version, boolean fresh, String source) {
		super(context, file.getPath(), null, version);
		if (fresh || !file.exists()) {
			copyAsset(context, source.isEmpty() ? file.getName() : source, file);
		}
	}

	private static void copyAsset(Context context, String asset, File file) {
		try (InputStream in = context.getAssets().open(asset);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			AppLog.instance.die("cannot copy database asset " + asset + " to " + file + ": " + e);
		}
	}

	/** The tables come with the copied asset. */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/** A newer version arrives as a fresh copy of its asset. */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
