package com.valrino.PathPixLib;

public final class DefaultPuzzleProgress extends PuzzleProgress
{
    /**
     * Shared instance on the default database.
     */
    public final static DefaultPuzzleProgress instance = new DefaultPuzzleProgress();

    private DefaultPuzzleProgress()
    {
        super();
    }
}
