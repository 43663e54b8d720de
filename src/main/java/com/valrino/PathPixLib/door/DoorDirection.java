/*
 * Defines eight directions: six linking ones, then doorSelf and noDoor. Each carries its ordinal
 * as both index and code, plus a one-bit mask built from that ordinal. Static arrays hold all
 * directions and the linking ones in ordinal order, and the companion turns an index back into a
 * direction. opposite pairs each linking direction with the one across from it, and getLink
 * returns that pair.
 */
package com.valrino.PathPixLib.door;

import androidx.annotation.NonNull;

import com.valrino.PathPixLib.Door;

import java.util.Arrays;

/**
 * Directions from a cell to its six neighbours, plus the cell itself and no door.
 */

public enum DoorDirection implements Door {
    doorLU, doorU,
    doorRU, doorRD,
    doorD, doorLD,

    /**
     * Declared last, so their ordinals are 6 and 7 and the six linking directions keep ordinals 0
     * to 5, the same order as linkDirs.
     */
    doorSelf, noDoor;

    public static final DoorDirectionCompanion companion =
            new DoorDirectionCompanion();

    public static final class DoorDirectionCompanion {

        private DoorDirectionCompanion() {
        }

        /// maps an index to a direction, noDoor when out of range
        public final DoorDirection fromIndex(int i) {
            int dc = getCount();
            // For example i = 3 gives doorRD, and -1 or 8 gives noDoor; i = 7 also yields noDoor
            // because it is the last array entry.
            return ((i < 0) || (dc <= i)) ? DoorDirection.noDoor : DoorDirection.getAllDirs()[i];
        }

        public @NonNull
        final DoorDirection[] getLinkDirs() {
            return DoorDirection.getLinkDirs();
        }

        public final int getCount() {
            return DoorDirection.getCount();
        }
    }

    private static final @NonNull
    DoorDirection[] allDirs = new DoorDirection[]{
            doorLU, doorU, doorRU,
            doorRD, doorD, doorLD,
            doorSelf, noDoor};

    private static final @NonNull
    DoorDirection[] linkDirs = new DoorDirection[]{
            doorLU, doorU, doorRU,
            doorRD, doorD, doorLD};

    /**
     * Static fields initialise in textual order, so allDirs must be declared above this line or
     * getAllDirs() would still return null here. The count is 8.
     */
    private static final int directionCount = getAllDirs().length;

    /**
     * index and code both come from the ordinal, so getIndex and getDir always return the same
     * value.
     */
    private final int index = ordinal();
    /// index in array

    private final int code = ordinal();

    private final int span = 1;

    private final int mask;
    ///bit for this direction

    private int offset;

    DoorDirection() {
        // ordinal() is already set in the enum constructor, so doorLU gets mask 1, doorRD gets 8
        // and noDoor gets 128.
        mask = 1 << ordinal();
    }

    @NonNull
    public static final DoorDirection[] getLinkDirs() {
        return linkDirs;
    }

    @NonNull
    public static final DoorDirection[] getAllDirs() {
        return allDirs;
    }

    public static final int getCount() {
        return directionCount;
    }

    @Override
    public boolean isLinked() {
        // Does a linear search of linkDirs, so it is true for the six linking directions and false
        // for doorSelf and noDoor.
        return Arrays.asList(linkDirs).contains(this);
    }

    @Override
    public int getIndex() {
        return index;
    }

    public final int getMask() {
        return mask;
    }

    @Override
    public @NonNull
    Door getLink() {
        return opposite();
    }

    @Override
    public int getDir() {
        return code;
    }

    @Override
    public int getOffset() {
        // offset is never assigned in this enum, so every direction returns the default 0.
        return offset;
    }

    public @NonNull
    DoorDirection opposite() {
        // Applying opposite twice returns the starting direction, and doorSelf and noDoor map to
        // themselves.
        switch (this) {
            case doorLU:
                return doorRD;
            case doorRD:
                return doorLU;
            case doorRU:
                return doorLD;
            case doorLD:
                return doorRU;
            case doorU:
                return doorD;
            case doorD:
                return doorU;
            default:
                return this;

        }
    }
}
