/*
 * Caches the app's private files directory in a static field, an empty-named File meaning
 * unresolved. getDataDir resolves it on first use and stays empty while no context exists.
 * resetDataDir forces a new lookup, and getSubDir creates a folder beneath it. getDatabaseDir
 * takes the parent of a database path and creates it.
 */
package com.valrino.PathPixLib;

import android.content.Context;

import java.io.File;

public final class AppDirs {
    public static final AppDirs INSTANCE = new AppDirs();

    private static File dataDir = new File("");

    private AppDirs() {}

    private void initDataDir(){
        if (!dataDir.getName().equals(""))
            return;
        Context ctx = PPApplication.getInstance().getApplicationContext();
        if (ctx == null)
            return;
        dataDir = ctx.getFilesDir();
    }

    public final File getDataDir() {
        initDataDir();
        return dataDir;
    }


    public final File getSubDir(String sdir) {
        File d = new File(getDataDir(), sdir);
        if (!d.exists())
            d.mkdir();
        return d;
    }

    public final void resetDataDir() {
        dataDir = new File("");
    }

    public final File getDatabaseDir() {
        Context ctx = PPApplication.getInstance().getApplicationContext();
        File DBDir = ctx.getDatabasePath("FOO").getParentFile();
        if (!DBDir.exists())
            DBDir.mkdirs();
        return DBDir;
    }
}
