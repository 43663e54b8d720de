/*
 * Holds one process-wide instance of an abstract per-game configuration. Subclasses supply the
 * puzzle id, geometry, sound resources, toolbar height, version code, store link and activity map,
 * and this base class supplies a color table and a shadow color. setInstance must run before
 * getInstance, which otherwise throws an uninitialized-property exception. The Companion methods
 * pass straight through to the static pair.
 */
package com.valrino.PathPixLib;

import com.valrino.PixLib.ColorPalette;
import com.valrino.PixLib.StoreLink;

import java.util.EnumMap;

import kotlin.jvm.internal.Intrinsics;

public abstract class GameUtil {
	public GameUtil() { super(); }

	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() { super(); }

		public final GameUtil getInstance() {
			return GameUtil.getInstance();
		}

		public final void setInstance(GameUtil use) {
			Intrinsics.checkParameterIsNotNull(use, "<set-?>");
			GameUtil.setInstance(use);
		}

	}

	public abstract int getPuzzleId();

	/**
	 * Only a negative puzzle id counts as unset, so an id of 0 is treated as set.
	 */
	public final boolean isUnset() {
		return getPuzzleId() < 0;
	}

	public abstract Geometry getGeometry();

	/**
	 * PuzzleLoader.buildColors turns any puzzle color that equals an entry here into white.
	 */
	private final int[] colors = new int[] {ColorPalette.Companion.getBlueTint()};

	public int[] getColorTable() {
		return colors;
	}

	/**
	 * Built once per instance from four floats through ColorPalette.argb.
	 */
	private final int shadowColor = ColorPalette.Companion.argb(0.0f, 0.0f, 0.0f, 0.7f);

	public int getShadowColor() { return shadowColor; }

	public abstract EnumMap<PuzzleActivity.SoundEffect, Integer> getSoundResIds();

	public abstract int getToolbarHeightPx();

	public abstract int getVersionCode();

	public abstract StoreLink getStoreLink();

	public abstract void initActivityMap();

	public void onReset() { }

	public static GameUtil instance;

	public static final void setInstance(GameUtil instance) { GameUtil.instance = instance; }

	/**
	 * Reads the shared field once, so a concurrent setInstance cannot switch the value between the
	 * null check and the return.
	 */
	public static final GameUtil getInstance() {
		GameUtil current = instance;
		if (current == null) {
			Intrinsics.throwUninitializedPropertyAccessException("theUtil");
			throw null;
		}
		return current;
	}
}
