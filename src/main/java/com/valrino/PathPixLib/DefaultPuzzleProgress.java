package com.valrino.PathPixLib;

public final class DefaultPuzzleProgress extends PuzzleProgress
{
    /**
     * Shared instance on the default database. save and reset fall back to it when given no
     * database.
     */
    public final static DefaultPuzzleProgress instance = new DefaultPuzzleProgress();

    private DefaultPuzzleProgress()
    {
        super();
    }
}
