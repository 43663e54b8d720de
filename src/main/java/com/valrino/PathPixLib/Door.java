package com.valrino.PathPixLib;

/**
 * A cell side. getPair returns the matching door of the adjacent cell.
 */
public interface Door {
    Door getPair();
    boolean isValid();
    int getPosition();
    int getOffset();
    int getSide();
}
