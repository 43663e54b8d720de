/*
 * Shared singleton task that asks the current puzzle fragment for its bitmap, and does nothing
 * when no grid exists.
 */
package com.valrino.PathPixLib;

final class GridStepRunnable implements Runnable {
  static final GridStepRunnable INSTANCE = new GridStepRunnable();

  private GridStepRunnable() {
  }

  @Override
  public final void run() {
    PuzzleFragment G = PuzzleActivity2.Companion.getGrid();
    if (G != null) {
      G.getBitmap();
    }
  }
}
