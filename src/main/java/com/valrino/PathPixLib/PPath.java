package com.valrino.PathPixLib;

import android.text.TextUtils;
import com.valrino.logging.AppLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// A PPath is a linked list of cells where each neighboring
// pair of cells is joined along a door.  A path is complete
// when its head is a grouped cell and its length equals the
// group size of the head.

public final class PPath {

    /**
     * Shared factory instance; the PPath constructor is private, so paths are only built through
     * it.
     */
    static public final PPathFactory FACTORY = new PPathFactory();

    static public final class PPathFactory {
        private PPathFactory() {}

        // the method nextCandidate takes a PPath and returns
        //  an adjacent cell that may be used for lengthening
        //  that path, or null if there is none.
        private Cell nextCandidate(PPath pth) {
            // Every rule below is checked against the tail and head as they are now, so callers
            // must update tail and length before asking for the next candidate.
            Cell tailc = pth.getTail();
            if (tailc.isDoorLinked(tailc.getDoorNext())) {
                // no step possible from this cell
                return null;
            }
            if ((tailc.isGrouped())
                    && (pth.getLength() == pth.getHead().getGroupSize())) {
                // a grouped tail ends a path of full length
                return null;
            }

            Cell candidc = tailc.getNextDoorCell();
            if (candidc == null) {
                // no cell behind the next door
                return null;
            }

            if (candidc.getChain() != null) {
                // it already belongs to some chain
                return null;
            }

            // Only a grouped cell may close a path. With a head group size of 4 and a length of 3,
            // the next cell would be the fourth and last, so it must be grouped.
            if ((!candidc.isGrouped()) && (pth.getLength() >= (pth.getHead().getGroupSize() - 1))) {
                // an ungrouped cell may not take the last place of the path
                return null;
            }

            if (candidc.isGrouped()) {
                // a grouped candidate must take the last place
                // and match the size and color of the head
                if (pth.getLength() != (pth.getHead().getGroupSize() - 1)) {
                    return null;
                }
                if (pth.getHead().getGroupSize() != candidc.getGroupSize()) {
                    return null;
                }
                if (pth.getHead().getMinDepth() != candidc.getMinDepth()) {
                    return null;
                }
            }
            return candidc;
        }

        public final PPath create(Cell c) {
            PPath result = new PPath(c);
            // Doors are reset before the chain is assigned, so the new one-cell path carries no
            // stale links. An ungrouped cell keeps the EMPTY display mode.
            c.resetDoors();
            c.setChain(result);
            if (c.isGrouped()) {
                if (c.getGroupSize() == 1) {
                    result.setDisplayMode(Cell.CellKind.SINGLETON);
                } else {
                    result.setDisplayMode(Cell.CellKind.THIN);
                }
            }
            return result;
        }

        // This factory follows the doors already set on the cells and
        //  extends downstream only.
        public final PPath createFrom(PuzzleFragment grid, Cell firstC) {
            if (!firstC.isGrouped())
                return null;
            // the beginning cell must have no previous door
            if (firstC.getDoorPrev() != Geometry.getDoor())
                return null;
            if (firstC.getChain() != null)
                return null;
            PPath result = new PPath(firstC);
            firstC.setChain(result);
            // The loop walks the door chain already stored on the cells, one candidate per step,
            // until a cell has no next door.
            while (!Objects.equals(firstC.getDoorNext(), Geometry.getDoor())) {
                Cell candidc = nextCandidate(result);
                // On a dead end, the tail's outgoing door is cleared and the path is cut back to
                // its head. Null is returned, as for every rejected start.
                if (candidc == null) {
                    result.getTail().setDoorNext(Geometry.getDoor());
                    result.shrinkToOne(grid);
                    return null;
                }

                // The candidate's previous door must face back through the door just crossed, or
                // getPrevDoorCell and shrink could not walk back.
                Door backDoor = firstC.getDoorNext().getLink();
                if (!Objects.equals(candidc.getDoorPrev(), backDoor)) {
                    // must change the previous door
                    candidc.setDoorPrev(backDoor);
                }

                result.tail = candidc;
                result.length = result.getLength() + 1;
                candidc.setChain(result);

                firstC = candidc;
            }
            return result;
        }

        // This factory does not assume that the doors are already set to
        //  something reasonable.  It grows from firstC until stuck.
        public final PPath createChain(Cell firstC) {
            if (!firstC.isGrouped()) {
                // only start chains from grouped cells
                return null;
            }
            // A cell already in a chain gives back that chain instead of starting a second one.
            if (firstC.getChain() != null) {
                return firstC.getChain();
            }
            PPath pth = create(firstC);
            while (true) {
                // take the neighbor door that does not lead back
                Door currd;
                // The door we came in by is skipped, so the walk never turns back on itself.
                if (Objects.equals(firstC.getPrevNeighbor(), firstC.getDoorPrev())) {
                    currd = firstC.getNextNeighbor();
                } else {
                    currd = firstC.getPrevNeighbor();
                }

                Cell candidc = firstC.findCellByDoor(currd);
                // Growth is not checked against group size or color here. It stops only when
                // findCellByDoor yields null.
                if (candidc == null) {
                    return pth;
                }

                firstC.setDoorNext(currd);
                candidc.setDoorPrev(currd.getLink());
                // The new tail's next door is cleared, so stale links are not followed later.
                candidc.setDoorNext(Geometry.getDoor());
                candidc.setChain(pth);

                pth.tail = candidc;
                pth.length = pth.getLength() + 1;

                firstC = candidc;
            }
        }
    }

    private PPath(Cell c) {
        this.head = c;
        this.tail = c;
        this.length = 1;
        this.displayMode = Cell.CellKind.EMPTY;
    }

    private Cell head;

    public final Cell getHead() {
        return head;
    }

    private Cell tail;

    public final Cell getTail() {
        return tail;
    }

    private int length;

    public final int getLength() {
        return length;
    }

    private Cell.CellKind displayMode;

    public final Cell.CellKind getDisplayMode() {
        return displayMode;
    }

    public final int getColor() {
        return this.head.getMinDepth();
    }

    /**
     * This is the head's group size, even when the head is ungrouped.
     */
    public final int getTotalLength() {
        // only head's size
        return this.head.getGroupSize();
    }

    public final boolean isComplete() {
        // Both conditions are needed. A path from an ungrouped head is never complete, whatever
        // its length.
        return headIsEndpoint() && (length == getTotalLength());
    }

    private final void resetCells() {
        Cell currc = head;
        while (true) {
            currc.notifyChanged();
            Cell nextc = currc.getNextDoorCell();
            if (nextc == null) break;
            currc = nextc;
        }
    }

    // computed from head cell
    private boolean headIsEndpoint() {
        return head.isGrouped();
    }

    private List<Cell> cellList() {
        ArrayList<Cell> result = new ArrayList<Cell>(length);
        Cell currc = head;
        while (true) {
            result.add(currc);
            Cell nextc = currc.getNextDoorCell();
            if (nextc == null) {
                break;
            }
            currc = nextc;
        }
        return result;
    }

    // cuts the path back to newLength cells; the released cells lose
    //  their chain, and a grouped one among them starts a path of its own
    private final void truncate(PuzzleFragment grid, int newLength) {
        // A path never drops below its head. A request for length 0 keeps one cell.
        if (newLength < 1) newLength = 1;
        if (length <= newLength) return;

        Cell currc = head;
        // Completion is captured before length changes, because isComplete reads length.
        boolean wasComplete = isComplete();
        int currl = 1;
        while (currl < newLength) {
            Cell nextc = currc.getNextDoorCell();
            if (nextc == null) {
                // If the chain ends early, the length becomes the number of cells actually
                // counted.
                newLength = currl;
                break;
            }
            currc = nextc;
            ++currl;
        }

        length = newLength;
        tail = currc;

        // The downstream cell must be fetched before the tail's door is cleared, or it could no
        // longer be reached.
        Cell fetchc = currc.getNextDoorCell();
        tail.setDoorNext(Geometry.getDoor());
        if (wasComplete) {
            grid.updateComplete();
        }

        // Released cells lose their chain. The walk stops at the first grouped cell, which becomes
        // its own one-cell path through create. Cells past it are not visited.
        if (fetchc != null) {
            do {
                if (fetchc.isGrouped()) {
                    FACTORY.create(fetchc);
                    break;
                }
                Cell nextc = fetchc.getNextDoorCell();
                fetchc.setChain(null);
                if (nextc == null) break;
                fetchc = nextc;
            } while (true);
        }
    }

    public final void shrink(PuzzleFragment grid) {
        if (length <= 1) {
            // not in case of singleton
            return;
        }
        // Completion is captured before the tail moves, so the grid is told when a complete path
        // stops being complete.
        boolean wasComplete = isComplete();

        Cell oldc = tail;
        Cell candidate = tail.getPrevDoorCell();
        // Without a previous-door cell, this falls back to truncate, which walks from the head
        // instead.
        if (candidate == null) {
            truncate(grid, length - 1);
            return;
        }

        tail = candidate;
        tail.setDoorNext(Geometry.getDoor());
        length -= 1;

        // A released grouped cell is never left chainless; it starts a path of its own.
        if (oldc.isGrouped()) {
            FACTORY.create(oldc);
        } else {
            oldc.setChain(null);
        }
        if (wasComplete) {
            grid.updateComplete();
        }
    }

    public final void shrinkToOne(PuzzleFragment grid) {
        // Each shrink removes at least one cell, so the loop ends at length 1.
        while (length > 1) {
            shrink(grid);
        }
    }

    public final boolean isTail(Cell c) {
        return c == tail;
    }

    public final boolean isHead(Cell c) {
        return c == head;
    }

    public final void setDisplayMode(Cell.CellKind dm) {
        // Unchanged modes skip the redraw walk over all cells.
        if (displayMode == dm) return;
        displayMode = dm;
        resetCells();
    }

    public final boolean extend(PuzzleFragment grid, Door door) {
        if (isComplete()) {
            // will not extend a complete path
            return false;
        }

        Cell candidc = tail.findCellByDoor(door);
        if (candidc == null) {
            // bad door indicator
            return false;
        }

        PPath candidatep = candidc.getChain();
        if (candidatep == null) {
            length += 1;
            tail.setDoorNext(door);
            candidc.setDoorPrev(door.getLink());
            candidc.setDoorNext(Geometry.getDoor());
            tail = candidc;
            candidc.setChain(this);
            return true;
        }

        // A cell with a chain but not at its tail is never joined.
        if (!candidc.isChainTail()) {
            return false;
        }

        // join by reversing the other path and appending it
        candidatep.reverse();

        // first hook up the doors
        length += candidatep.length;
        tail.setDoorNext(door);
        candidc.setDoorPrev(door.getLink());

        // After the reversal, the other path's tail is its old head, which becomes this path's
        // end.
        tail = candidatep.tail;
        Cell linkc = candidc;
        // Every appended cell is re-owned by this path.
        while (true) {
            linkc.setChain(this);
            Cell nextc = linkc.getNextDoorCell();
            if (nextc == null) break;
            linkc = nextc;
        }

        if (this.isComplete()) {
            grid.updateComplete();
        }
        return true;
    }

    public final PuzzleFragment.MoveResult checkMove(Door door) {
        if (isComplete()) {
            return PuzzleFragment.MoveResult.ALREADYCOMPLETE;
        }
        // Stepping back through the tail's own previous door is a shrink, so it is tested before
        // BLOCKED.
        if (canShrink(door)) {
            return PuzzleFragment.MoveResult.CANSHRINK;
        }
        if (tail.isDoorLinked(door)) {
            return PuzzleFragment.MoveResult.BLOCKED;
        }

        Cell candidc = tail.findCellByDoor(door);
        if (candidc == null) {
            return PuzzleFragment.MoveResult.BADDIR;
        }

        PPath candidatep = candidc.getChain();
        if (candidatep == null) {
            // A free cell may not take the last place. With a total of 4 and a length of 3, 3 + 1
            // >= 4 gives PATHTOOLONG.
            if (length + 1 >= getTotalLength()) {
                // cannot grow beyond the total length
                return PuzzleFragment.MoveResult.PATHTOOLONG;
            }
            return PuzzleFragment.MoveResult.CANGROW;
        }

        if (candidatep.isComplete()) {
            return PuzzleFragment.MoveResult.CANNOTJOINTOCOMPLETE;
        }

        if (!candidatep.isTail(candidc)) {
            // may only attach to tail of existing
            return PuzzleFragment.MoveResult.MUSTJOINTOENDCELL;
        }
        // Two endpoint paths join only if their sizes and colors match and their lengths sum
        // exactly to the total, for example 2 + 3 for a total of 5.
        if (candidatep.headIsEndpoint()) {
            if (getTotalLength() != candidatep.getTotalLength()) {
                return PuzzleFragment.MoveResult.LENGTHMISMATCH;
            }
            if (this.length + candidatep.length != this.getTotalLength()) {
                return PuzzleFragment.MoveResult.WRONGTOTALLENGTH;
            }
            if (this.getColor() != candidatep.getColor()) {
                return PuzzleFragment.MoveResult.COLORMISMATCH;
            }
        } else {
            AppLog.instance.log("non-endpoint trivial ppath at " + candidc);
            if (length + candidatep.length >= getTotalLength()) {
                return PuzzleFragment.MoveResult.PATHTOOLONG;
            }
        }
        return PuzzleFragment.MoveResult.CANGROW;
    }

    public final boolean canShrink(Door door) {
        // The door is compared by identity with the tail's previous door.
        return length > 1 && door == tail.getDoorPrev();
    }

    public final void reverse() {
        Cell currc = head;
        while (true) {
            // The old next door is kept because it is overwritten below, yet it is still needed to
            // find the following cell.
            Door oldNextDoor = currc.getDoorNext();
            currc.setDoorNext(currc.getDoorPrev());
            currc.setDoorPrev(oldNextDoor);

            Cell nextc = currc.findCellByDoor(oldNextDoor);
            if (nextc == null) break;
            currc = nextc;
        }

        // trade head, tail values
        Cell saveHead = tail;
        tail = head;
        head = saveHead;
    }

    public final boolean allCellsFixed() {
        Cell currc = head;
        while (true) {
            if (!currc.isDoorsConnected())
                return false;

            Cell nextc = currc.getNextDoorCell();
            if (nextc == null)
                return true;
            currc = nextc;
        }
    }

    @Override
    public String toString() {
        return head + "->" + tail + ": " + length + ": " + TextUtils.join(",", cellList());
    }
}
