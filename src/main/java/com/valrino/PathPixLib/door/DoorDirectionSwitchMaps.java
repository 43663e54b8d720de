/*
 * Builds one table that maps DoorDirection ordinals to case numbers 1 to 6 for the linking
 * directions in declaration order; doorSelf and noDoor stay 0.
 */
package com.valrino.PathPixLib.door;

/**
 * @exclude
 */
public final class DoorDirectionSwitchMaps {

	public static final int[] linkDirMap;

	static {
		int[] map0 = new int[DoorDirection.values().length];
		map0[DoorDirection.doorLU.ordinal()] = 1;
		map0[DoorDirection.doorU.ordinal()] = 2;
		map0[DoorDirection.doorRU.ordinal()] = 3;
		map0[DoorDirection.doorRD.ordinal()] = 4;
		map0[DoorDirection.doorD.ordinal()] = 5;
		map0[DoorDirection.doorLD.ordinal()] = 6;

		linkDirMap = map0;
	}

}
