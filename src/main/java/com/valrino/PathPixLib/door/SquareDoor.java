/*
 * Six door values for a square cell: four cardinal directions, a self door and a none value, each
 * with its own bit and an opposite. Static arrays fix the list order and the cardinal subset.
 * DoorCompanion looks doors up by index and falls back to noDoor when the index is out of range.
 */
package com.valrino.PathPixLib.door;

import com.valrino.PathPixLib.Door;

public enum SquareDoor implements Door {
    doorLeft,
    doorUp,
    doorRight,
    doorDown,
    doorSelf,
    noDoor;

    public static final SquareDoor.DoorCompanion companion;
    private static final SquareDoor[] doors;
    private static final SquareDoor[] cardinalDoors;
    private static final int doorCount;

    static {
        companion = new SquareDoor.DoorCompanion();
        // allDoorList and cardinalDoorList return these arrays themselves, so every caller shares
        // them and a write by one caller is seen by all.
        doors = new SquareDoor[]{doorLeft, doorUp, doorRight, doorDown, doorSelf, noDoor};
        cardinalDoors = new SquareDoor[]{doorLeft, doorUp, doorRight, doorDown};
        doorCount = doors.length;
    }

    private int offset;
    private final int index = this.ordinal();
    private final int ordinal = this.ordinal();
    private final int weight;
    private final int bit;

    private SquareDoor() {
        this.weight = 1;
        // One bit per constant in declaration order: doorLeft 1, doorUp 2, doorRight 4, doorDown
        // 8, doorSelf 16, noDoor 32, so several doors fit in one int mask.
        this.bit = 1 << this.ordinal();
    }

    public static final SquareDoor[] cardinalDoorList() {
        return cardinalDoors;
    }

    public static final SquareDoor[] allDoorList() {
        return doors;
    }

    public static final int doorTotal() {
        return doorCount;
    }

    @Override
    public boolean isLinked() {
        // Only the four cardinal doors are linked; doorSelf and noDoor are not.
        for (SquareDoor door : cardinalDoors) {
            if (door == this) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public Door getLink() {
        return this.opposite();
    }

    @Override
    public int getDir() {
        return this.ordinal;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    public SquareDoor opposite() {
        switch (this) {
            case doorLeft:
                return doorRight;
            case doorUp:
                return doorDown;
            case doorRight:
                return doorLeft;
            case doorDown:
                return doorUp;
            default:
                // doorSelf and noDoor have no opposite and map to themselves, so getLink returns
                // them unchanged.
                return this;
        }
    }

    public final int bitmask() {
        return this.bit;
    }

    public static final class DoorCompanion {
        private DoorCompanion() {
        }

        public final SquareDoor doorAt(int index) {
            int count = this.count();
            // Any index outside 0 to 5, including a negative one, gives noDoor instead of
            // throwing.
            if (index < 0 || count <= index) {
                return SquareDoor.noDoor;
            }
            return SquareDoor.allDoorList()[index];
        }

        public final SquareDoor[] cardinals() {
            return SquareDoor.cardinalDoorList();
        }

        public final int count() {
            return SquareDoor.doorTotal();
        }
    }
}
