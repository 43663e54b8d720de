package com.valrino.PathPixLib;

/**
 * A cell side. getLink returns the matching door of the adjacent cell.
 */
public interface Door {
    Door getLink();
    boolean isLinked();
    int getIndex();
    int getOffset();
    int getDir();
}
