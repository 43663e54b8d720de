package com.valrino.PathPixLib.door;

import androidx.annotation.NonNull;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.Door;

/**
 * A door of a {@link BlobCell}: its index, direction and offset,
 * and the matching door of the adjacent blob it connects to.
 */
public final class DoorLink implements Door {

    /**
     * Shared entry point for the none singleton.
     */
    public static final @NonNull
    DoorLinkCompanion companion = new DoorLinkCompanion();

    private final int doorIndex;
    /// index of this door within its blob

    private final int dir;
    /// direction of this door
    private final int offset;
    /// offset of this door along its side
    private final int bit;
    /// bit mask derived from the index
    private @NonNull
    Door next;
    /// matching door in the adjacent blob
    private int weight;
    /// distance to the next door with the same direction

    public DoorLink(int index, int di, int off) {
        doorIndex = index;
        dir = di;
        offset = off;
        next = none;
        // The bit comes from doorIndex. For the none door (index -1) Java masks the shift distance
        // to 31, so its bit is 1 << 31.
        bit = 1 << getIndex();
    }

    public static @NonNull
    final DoorLink getNone() {
        return none;
    }


    private static final @NonNull
    DoorLink none = new DoorLink(-1, -1, -1);
    /// gets the default none singleton

    static {
        // none was built while none itself was still unset, so its link is set to itself here
        none.setNext(none);
    }

    private void setWeight(int w) {
        weight = w;
    }

    private void setNext(@NonNull Door n) {
        next = n;
    }

    public final void computeWeight(@NonNull BlobCell blob) {
        // A positive weight is kept, so it is computed once. A result of 0 or less is recomputed
        // on every call.
        if (getWeight() > 0) return;

        // If the next door points the same way, weight is the offset gap, e.g. offsets 2 and 5
        // give 3. Otherwise it is the rest of the side: height() for directions 0 and 2,
        // width() for 1 and 3, and 0 for any other direction.
        Door nextDoor = blob.doorAt(getIndex() + 1);
        if (nextDoor.getDir() == getDir())
            setWeight(nextDoor.getOffset() - getOffset());
        else {
            int w = 0;
            switch (getDir()) {
                case 0:
                case 2:
                    w = blob.height() - getOffset();
                    break;
                case 1:
                case 3:
                    w = blob.width() - getOffset();
                    break;
            }
            setWeight(w);
        }

    }

    public final int getBit() {
        return bit;
    }

    /**
     * Only index, direction and offset count. The next door and the weight are ignored here and in
     * hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DoorLink)) return false;
        DoorLink door = (DoorLink) other;
        return ((getIndex() == door.getIndex())
                && (getDir() == door.getDir())
                && (getOffset() == door.getOffset()));

    }

    @NonNull
    @Override
    public String toString() {
        // Uses equals, so any door with index, direction and offset of -1 prints as noDoor.
        if (equals(none))
            return "noDoor" + ":" + getIndex() + ":(d:" + getDir() + ",o:" + getOffset() + ")";
        else
            return "door:" + getIndex() + ":(d:" + getDir() + ",o:" + getOffset() + ",w:" + getWeight() + ",od:" + getLink().getIndex() + ")";
    }

    /// true for every door except the none singleton
    @Override
    public boolean isLinked() {
        return this != none;
    }

    @Override
    public int getIndex() {
        return doorIndex;
    }

    @Override
    public int hashCode() {
        int result = getIndex();
        result = 31 * result + getDir();
        result = 31 * result + getOffset();
        return result;
    }

    /// finds the door of the adjacent blob that faces this one and leads back to blob
    public final void link(@NonNull BlobCell blob) {

        // Picks the first door of the neighbouring blob whose direction equals rotate of this one
        // and whose own neighbour is blob.
        Cell linkedBlob = blob.findCellByDoor(this);

        int opDir = BlobCell.Rotator.rotate(getDir());

        if (linkedBlob != null) {
            int lnks = linkedBlob.getDoorCount();
            // The neighbour's getDoorCount bounds how many of its doors are scanned.
            for (int i = 0; i < lnks; i++) {

                setNext(linkedBlob.doorAt(i));
                if ((getLink().getDir() == opDir) && (blob == linkedBlob.findCellByDoor(getLink())))
                    return;

            }
        }

        // Reached when there is no neighbour or no door matches, so next never keeps a door that
        // failed the test.
        setNext(none);

    }

    @NonNull
    @Override
    public Door getLink() {
        return next;
    }

    @Override
    public int getDir() {
        return dir;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    public int getWeight() {
        return weight;
    }
}
