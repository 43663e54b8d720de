/*
 * Builds ten ordinal-to-case-number tables over Cell.CellKind, PuzzleProgress.RingtoneType and
 * DoorDirection. Each table numbers its listed constants from 1 and leaves the rest at 0. The
 * first seven cover cell kinds and ringtone types, and the last three cover door directions.
 */
package com.valrino.PathPixLib.door;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleProgress;

/**
 * @exclude
 */
public final class EnumSwitchMaps {

	public static final int[] $EnumSwitchMapping$0;
	public static final int[] $EnumSwitchMapping$1;
	public static final int[] $EnumSwitchMapping$2;
	public static final int[] $EnumSwitchMapping$3;
	public static final int[] $EnumSwitchMapping$4;
	public static final int[] $EnumSwitchMapping$5;
	public static final int[] $EnumSwitchMapping$6;
	public static final int[] $EnumSwitchMapping$7;
	public static final int[] $EnumSwitchMapping$8;
	public static final int[] $EnumSwitchMapping$9;

	static {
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
		map1[Cell.CellKind.FLASH.ordinal()] = 3;

		$EnumSwitchMapping$1 = map1;

		// Has the same contents as map1 but is held in a separate array.
		int[] map2 = new int[Cell.CellKind.values().length];
		map2[Cell.CellKind.MOSAIC.ordinal()] = 1;
		map2[Cell.CellKind.PICTURE.ordinal()] = 2;
		map2[Cell.CellKind.FLASH.ordinal()] = 3;

		$EnumSwitchMapping$2 = map2;

		int[] map3 = new int[Cell.CellKind.values().length];
		map3[Cell.CellKind.HIGHLIGHTED.ordinal()] = 1;
		map3[Cell.CellKind.COMPLETE.ordinal()] = 2;
		map3[Cell.CellKind.THIN.ordinal()] = 3;

		$EnumSwitchMapping$3 = map3;

		// Indexed by RingtoneType ordinals, unlike the cell-kind tables around it.
		int[] map4 = new int[PuzzleProgress.RingtoneType.values().length];
		map4[PuzzleProgress.RingtoneType.MUTED.ordinal()] = 1;
		map4[PuzzleProgress.RingtoneType.BRIGHT.ordinal()] = 2;
		map4[PuzzleProgress.RingtoneType.FADED.ordinal()] = 3;

		$EnumSwitchMapping$4 = map4;

		// HIGHLIGHTED is 2 and COMPLETE is 3 here, the reverse of map5 in DrawModeSwitchMaps.
		int[] map5 = new int[Cell.CellKind.values().length];
		map5[Cell.CellKind.SINGLETON.ordinal()] = 1;
		map5[Cell.CellKind.HIGHLIGHTED.ordinal()] = 2;
		map5[Cell.CellKind.COMPLETE.ordinal()] = 3;
		map5[Cell.CellKind.THIN.ordinal()] = 4;

		$EnumSwitchMapping$5 = map5;

		int[] map6 = new int[Cell.CellKind.values().length];
		map6[Cell.CellKind.MOSAIC.ordinal()] = 1;

		$EnumSwitchMapping$6 = map6;

		// Each opposite pair gets consecutive numbers: doorU 1 and doorD 2, doorLU 3 and doorRD 4,
		// doorLD 5 and doorRU 6; doorSelf and noDoor stay 0.
		int[] map7 = new int[DoorDirection.values().length];
		map7[DoorDirection.doorU.ordinal()] = 1;
		map7[DoorDirection.doorD.ordinal()] = 2;
		map7[DoorDirection.doorLU.ordinal()] = 3;
		map7[DoorDirection.doorRD.ordinal()] = 4;
		map7[DoorDirection.doorLD.ordinal()] = 5;
		map7[DoorDirection.doorRU.ordinal()] = 6;

		$EnumSwitchMapping$7 = map7;

		// Same as map7 except that doorRU is 5 and doorLD is 6.
		int[] map8 = new int[DoorDirection.values().length];
		map8[DoorDirection.doorU.ordinal()] = 1;
		map8[DoorDirection.doorD.ordinal()] = 2;
		map8[DoorDirection.doorLU.ordinal()] = 3;
		map8[DoorDirection.doorRD.ordinal()] = 4;
		map8[DoorDirection.doorRU.ordinal()] = 5;
		map8[DoorDirection.doorLD.ordinal()] = 6;

		$EnumSwitchMapping$8 = map8;

		// Lists all eight directions in ordinal order, so each entry is its ordinal plus 1, e.g.
		// doorSelf (ordinal 6) gives 7. The first six entries match
		// DoorDirectionSwitchMaps.linkDirMap.
		int[] map9 = new int[DoorDirection.values().length];
		map9[DoorDirection.doorLU.ordinal()] = 1;
		map9[DoorDirection.doorU.ordinal()] = 2;
		map9[DoorDirection.doorRU.ordinal()] = 3;
		map9[DoorDirection.doorRD.ordinal()] = 4;
		map9[DoorDirection.doorD.ordinal()] = 5;
		map9[DoorDirection.doorLD.ordinal()] = 6;
		map9[DoorDirection.doorSelf.ordinal()] = 7;
		map9[DoorDirection.noDoor.ordinal()] = 8;

		$EnumSwitchMapping$9 = map9;
	}

}
