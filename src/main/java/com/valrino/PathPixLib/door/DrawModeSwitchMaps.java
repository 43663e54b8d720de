/*
 * Builds eight lookup tables that turn an enum constant's ordinal into a small case number
 * starting at 1; any constant a table does not list reads as 0. Each table numbers its kinds on
 * its own, so the same kind can get different numbers in different tables.
 */
package com.valrino.PathPixLib.door;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleProgress;

/**
 * @exclude
 */
public final class DrawModeSwitchMaps {

	public static final int[] $EnumSwitchMapping$0;
	public static final int[] $EnumSwitchMapping$1;
	public static final int[] $EnumSwitchMapping$2;
	public static final int[] $EnumSwitchMapping$3;
	public static final int[] $EnumSwitchMapping$4;
	public static final int[] $EnumSwitchMapping$5;
	public static final int[] $EnumSwitchMapping$6;
	public static final int[] $EnumSwitchMapping$7;

	static {
		// Sized from values().length so every constant has a slot; in this table FLASH maps to 6.
		int[] map0 = new int[Cell.CellKind.values().length];
		map0[Cell.CellKind.MOSAIC.ordinal()] = 1;
		map0[Cell.CellKind.PICTURE.ordinal()] = 2;
		map0[Cell.CellKind.HIGHLIGHTED.ordinal()] = 3;
		map0[Cell.CellKind.SINGLETON.ordinal()] = 4;
		map0[Cell.CellKind.COMPLETE.ordinal()] = 5;
		map0[Cell.CellKind.FLASH.ordinal()] = 6;

		$EnumSwitchMapping$0 = map0;

		int[] map1 = new int[Cell.CellKind.values().length];
		map1[Cell.CellKind.MOSAIC.ordinal()] = 1;
		map1[Cell.CellKind.PICTURE.ordinal()] = 2;
		// FLASH is 3 in this table but 6 in map0, so a number only has meaning within its own
		// table.
		map1[Cell.CellKind.FLASH.ordinal()] = 3;
		map1[Cell.CellKind.COMPLETE.ordinal()] = 4;
		map1[Cell.CellKind.SINGLETON.ordinal()] = 5;

		$EnumSwitchMapping$1 = map1;

		int[] map2 = new int[Cell.CellKind.values().length];
		map2[Cell.CellKind.HIGHLIGHTED.ordinal()] = 1;
		map2[Cell.CellKind.COMPLETE.ordinal()] = 2;
		// THIN is listed only in this table and in map5.
		map2[Cell.CellKind.THIN.ordinal()] = 3;

		$EnumSwitchMapping$2 = map2;

		int[] map3 = new int[Cell.CellKind.values().length];
		map3[Cell.CellKind.MOSAIC.ordinal()] = 1;
		map3[Cell.CellKind.PICTURE.ordinal()] = 2;
		map3[Cell.CellKind.FLASH.ordinal()] = 3;

		$EnumSwitchMapping$3 = map3;

		// This table is indexed by PuzzleProgress.RingtoneType ordinals, not Cell.CellKind ones.
		int[] map4 = new int[PuzzleProgress.RingtoneType.values().length];
		map4[PuzzleProgress.RingtoneType.MUTED.ordinal()] = 1;
		map4[PuzzleProgress.RingtoneType.BRIGHT.ordinal()] = 2;
		map4[PuzzleProgress.RingtoneType.FADED.ordinal()] = 3;

		$EnumSwitchMapping$4 = map4;

		int[] map5 = new int[Cell.CellKind.values().length];
		map5[Cell.CellKind.SINGLETON.ordinal()] = 1;
		map5[Cell.CellKind.COMPLETE.ordinal()] = 2;
		map5[Cell.CellKind.HIGHLIGHTED.ordinal()] = 3;
		map5[Cell.CellKind.THIN.ordinal()] = 4;

		$EnumSwitchMapping$5 = map5;

		int[] map6 = new int[Cell.CellKind.values().length];
		// map6 and map7 each list a single kind, so a nonzero entry picks out MOSAIC here and
		// PICTURE in map7.
		map6[Cell.CellKind.MOSAIC.ordinal()] = 1;

		$EnumSwitchMapping$6 = map6;

		int[] map7 = new int[Cell.CellKind.values().length];
		map7[Cell.CellKind.PICTURE.ordinal()] = 1;

		$EnumSwitchMapping$7 = map7;
	}

}
