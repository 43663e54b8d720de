/*
 * Shared singleton task that marks the active puzzle SOLVED with a false flag, and does nothing
 * when no activity is active.
 */
package com.valrino.PathPixLib;

final class ClearSolvedRunnable implements Runnable {
  static final ClearSolvedRunnable INSTANCE = new ClearSolvedRunnable();

  private ClearSolvedRunnable() {
  }

  @Override
  public final void run() {
    PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
    if (a != null) {
      a.setPuzzleState(PuzzleProgress.PuzzleState.SOLVED, false);
    }
  }
}
