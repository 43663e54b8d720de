/*
 * Supplies the Lite app's fixed settings to the shared game library: board shape, sound resources,
 * toolbar height, version code, store link, the screen-to-activity map and the buy reminder reset.
 * One instance is built when the class loads, and a static block registers it as the GameUtil
 * instance, so loading the class installs it. Resource values are read through the application
 * context. The store link is built on first request and then kept.
 */
package com.valrino.PathPixLite;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.valrino.PathPixLib.AlertManager;
import com.valrino.PathPixLib.GameUtil;
import com.valrino.PathPixLib.Geometry;
import com.valrino.PathPixLib.PPApplication;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleActivity.ScreenTag;
import com.valrino.PathPixLib.PuzzleActivity.SoundEffect;
import com.valrino.PixLib.StoreLink;

import java.util.EnumMap;

/** Basic configuration for the PathPix Lite app */
public final class LiteConfig extends GameUtil
{
    private static final int NO_ID = -1;
    /**
     * Declared before the static block, so it is already built when the block registers it. Static
     * initializers run in text order.
     */
    public static final LiteConfig INSTANCE = new LiteConfig();
    static { GameUtil.Companion.setInstance(INSTANCE); }

    /**
     * Private, so INSTANCE remains the only instance.
     */
    private LiteConfig() {}

    public static final class Page
    {
    }

    @Override
    public int getPuzzleId() { return NO_ID; }

    @Override
    public Geometry getGeometry() { return boardShape; }
    /**
     * The geometry is fixed, and getGeometry returns this same constant on every call.
     */
    private static final Geometry boardShape = Geometry.RECT;

    @Override
    public EnumMap<SoundEffect, Integer> getSoundResIds()
    {
        // A new map is built on each call, holding the six effects that have Lite sound resources.
        EnumMap<SoundEffect, Integer> soundIds =
            new EnumMap<>(PuzzleActivity.SoundEffect.class);
        soundIds.put(SoundEffect.COMPLETEDPATH, R.raw.completedpath);
        soundIds.put(SoundEffect.ERASEDPATH, R.raw.erasedpath);
        soundIds.put(SoundEffect.GONG, R.raw.gong);
        soundIds.put(SoundEffect.GAMELOADED, R.raw.gameloaded);
        soundIds.put(SoundEffect.WIN_TINKLE, R.raw.win_tinkle);
        soundIds.put(SoundEffect.WIN_ZOOM, R.raw.win_zoom);
        return soundIds;
    }

    @Override
    public int getToolbarHeightPx()
    {
        // The dimension is read in pixels, so it follows the device density. getDimensionPixelSize
        // rounds it to whole pixels.
        Context cntxt = PPApplication.getInstance().getApplicationContext();
        return cntxt.getResources().getDimensionPixelSize(R.dimen.tbHeight);
    }

    @Override
    public int getVersionCode()
    {
        Context cntxt = PPApplication.getInstance().getApplicationContext();
        // The version code is kept as a string resource. parseInt throws NumberFormatException if
        // it is not a plain integer.
        return Integer.parseInt(cntxt.getResources().getString(R.string.app_versionCode));
    }

    private static final Page[] EMPTY_PAGES = new Page[0];

    @Override
    public StoreLink getStoreLink()
    {
        // The placeholder is of type NONE, so the first call builds the link from the four store
        // resource strings. Once a link of another type is stored, later calls return it as is. If
        // the strings yield a NONE store again, it is rebuilt on every call.
        if (storeState.getStoreType() == StoreLink.StoreType.NONE) {
            Context cntxt = PPApplication.getInstance().getApplicationContext();
            Resources res = cntxt.getResources();
            StoreLink.StoreLinkCompanion comp = StoreLink.Companion;
            storeState = comp.createStoreByName(
                res.getString (R.string.storeName),
                res.getString (R.string.storeID),
                res.getString (R.string.browseID),
                res.getString (R.string.buyID)
            );
        }
        return storeState;
    }
    /**
     * Placeholder of type NONE with empty ids, replaced on the first getStoreLink call.
     */
    private static StoreLink storeState = StoreLink.Companion.createStore(StoreLink.StoreType.NONE, "", "", null);

    @Override
    public void initActivityMap()
    {
        // Five screen tags are mapped to the Lite activity classes that show them. The finished
        // map is handed to the ScreenTag companion.
        EnumMap<ScreenTag, Class<?>> classMap =
            new EnumMap<>(PuzzleActivity.ScreenTag.class);
        classMap.put(ScreenTag.Help, Help.class);
        classMap.put(ScreenTag.Play, Play.class);
        classMap.put(ScreenTag.Select, Select.class);
        classMap.put(ScreenTag.TOC, TOC.class);
        classMap.put(ScreenTag.Options, Options.class);
        ScreenTag.Companion.setActivityMap(classMap);
    }

    @Override
    public void onReset()
    {
        // Re-enables the buy reminder and sets its title. The message is passed as null.
        AlertManager.AlertType.BUYNAG.setEnabled(true);
        AlertManager.AlertType.BUYNAG.setTitleAndMessage("Get LOTS more puzzles!", null);
    }

    // End class
}
