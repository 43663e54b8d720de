/*
 * Registers the running Application as a process-wide static instance, then resets shared
 * singletons: log level to error, the data directory, puzzle progress, cached quotes and tiles.
 */
package com.valrino.PathPixLib;

import android.app.Application;

import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.logging.AppLog;
import com.valrino.logging.LogLevel;


public final class PPApplication extends Application {

    private static PPApplication instance;

    public static final PPApplication getInstance() {
        return instance;
    }

    public static final Companion companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs.
        instance = this;
        AppLog.instance.setLevel(LogLevel.factory.getError());
        AppDirs.INSTANCE.resetDataDir();
        DefaultPuzzleProgress.instance.close();
        Quote.companion.clearQuotes();
        TileManager.instance.destroy();
    }

    public static final class Companion {
        public final PPApplication getInstance() {
            return PPApplication.getInstance();
        }
        private Companion() {
        }
    }
}
