/*
 * Reads the header of a bundled puzzle asset named puzzles/NNN.ppz. open records the expected
 * size, picks the format version from the global Geometry (1 for RECT, HEX and COOKIE, 2 for
 * BLOB), and opens and validates the file. parse reads that version's header, checking size and
 * geometry letter. buildColors reads colorCount colors, feed copies a raw header prefix into a
 * caller buffer, and close releases the reader. Every reader advances the one shared PpzReader, so
 * the order of calls decides which bytes each one sees. Apart from open, every method that reads
 * throws if no reader was ever opened.
 */
package com.valrino.PathPixLib;

import android.content.res.AssetManager;
import android.graphics.Color;

import com.valrino.logging.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class PuzzleLoader {
	/**
	 * Sixteen unsigned byte values that only readFormat1 fills. readFormat2 leaves them untouched,
	 * so with BLOB they stay 0 unless an earlier parse set them.
	 */
	private final int[] counts = new int[16];
	/**
	 * Starts as the space character until parse stores the geometry byte read from the file.
	 */
	private char geometry = 32;
	private PpzReader inputBuffer;
	private int height = 0;
	private int width = 0;
	private int colorCount = 0;
	private int solutionCount = 0;

	// format version expected for the current geometry
	private int formatVersion = 0;

	/**
	 * Opens and validates an asset for a puzzle number. With %03d, puzzle 7 becomes
	 * "puzzles/007.ppz" and 1234 becomes "puzzles/1234.ppz", and Locale.US keeps the digits ASCII.
	 * It returns null, closing the reader first, when the load fails, the marker is not "PPZ "
	 * with its trailing space, or the file version differs from formatVersion.
	 */
	private final PpzReader loadPuzzle(int puzz) {
		PpzReader ibu = new PpzReader();

		AssetManager am =
				PPApplication.companion.getInstance().getApplicationContext().getAssets();

		String f = String.format(Locale.US, "puzzles/%03d.ppz", puzz);

		InputStream is;

		try {
			is = am.open(f, AssetManager.ACCESS_BUFFER);
		}
		catch (IOException exc) {
			// No reader has been loaded yet, so there is nothing to close.
			return null;
		}

		if (!ibu.load(is)) {
			ibu.close();
			return null;
		}

		if (!"PPZ ".equals(ibu.getMarker())) {
			ibu.close();
			return null;
		}

		// formatVersion must already have been set by open, which calls this only after choosing
		// it.
		if (ibu.getVersion() != formatVersion) {
			ibu.close();
			return null;
		}

		return ibu;
	}

	// used for format version 1
    private final void readShortHeader(byte[] buffer) {
		// read 3 bytes
		PpzReader ib = inputBuffer;
		if (ib == null) {
			Intrinsics.throwUninitializedPropertyAccessException("ib");
			throw null;
		}

		// The caller's buffer must hold at least 3 bytes.
		ib.readBytes(buffer, 0, 3);
    }

	// used for format version 2 (BLOB geometry)
	private final void readLongHeader(byte[] buffer) {
		// read the first 6 bytes of the header
		PpzReader ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		ib.readBytes(buffer, 0, 6);

		// the sixth byte gives the length of the remaining header data, read as unsigned 0 to 255
		int pLength = buffer[5] & 255;

		// read the remaining header data
		PpzReader ib2 = inputBuffer;
		if (ib2 == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}

		ib2.readBytes(buffer, 6, pLength);
	}

	/**
	 * Reads a 41-byte header in this order: width short, height short, color-count byte, 15
	 * skipped bytes, geometry byte, 4 skipped bytes and sixteen count bytes. A mismatch in size or
	 * geometry ends the app through AppLog.die.
	 */
	private final void readFormat1() {
		PpzReader ib;

		// size check against the expected width and height
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		short intCheckW = ib.readShort();

		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		short intCheckH = ib.readShort();

		if ((width != intCheckW) || (height != intCheckH)) {
			AppLog.instance.die("size mismatch: expected " + width + "x" + height +
					" received " + intCheckW + "x" + intCheckH);
			// throw null raises a NullPointerException, so control can never continue past the die
			// call.
			throw null;
		}

		// number of drawing colors
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		colorCount = ib.readByte() & 255;

		// skip unused fields
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		ib.skipBytes(15);

		// read geometry
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		byte bg = ib.readByte();
		geometry = (char) bg;

		int geometryChar;
		// The expected letter comes from the global Geometry, not from the file. NONE maps to '?',
		// which a file's geometry byte must then match.
		switch (com.valrino.PathPixLib.Geometry.getGeometry()) {
			case RECT:
				geometryChar = 'R';
				break;

			case BLOB:
				geometryChar = 'B';
				break;

			case HEX:
				geometryChar = 'H';
				break;

			case COOKIE:
				geometryChar = 'C';
				break;

			default:
				geometryChar = '?';
		}

		// For example, a file byte 'H' passes under HEX but fails under RECT, where 'R' is
		// expected.
		if (geometry != geometryChar) {
			AppLog.instance.die("wrong geometry: found '" + geometry + "', expected '" + (char)geometryChar + "'");
			throw null;
		}

		// skip unused fields
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		ib.skipBytes(4);

		for (int k = 0, lim = counts.length; k < lim; k++) {
			ib = inputBuffer;
			if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
			byte bw = ib.readByte();
			counts[k] = bw & 255;
		}
	}

	/**
	 * Reads a 35-byte fixed header: width short, height short, solution-count int, color-count
	 * byte, 14 skipped bytes, geometry byte and 11 skipped bytes. A variable list of commands
	 * follows.
	 */
	private final void readFormat2() {
		PpzReader ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		short intCheckW = ib.readShort();

		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		short intCheckH = ib.readShort();

		if ((width != intCheckW) || (height != intCheckH)) {
			AppLog.instance.die("size mismatch: expected " + width + "x" + height +
					" received " + intCheckW + "x" + intCheckH);
			throw null;
		}

		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		solutionCount = ib.readInt();

		// number of drawing colors
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		colorCount = ib.readByte() & 255;

		// skip unused fields
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		ib.skipBytes(14);

		// read geometry
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		byte bg = ib.readByte();
		geometry = (char) bg;

		int geometryChar;
		switch (Geometry.getGeometry()) {
			case RECT:
				geometryChar = 'R';
				break;

			case BLOB:
				geometryChar = 'B';
				break;

			case HEX:
				geometryChar = 'H';
				break;

			case COOKIE:
				geometryChar = 'C';
				break;

			default:
				geometryChar = '?';
		}

		if (geometry != geometryChar) {
			AppLog.instance.die("wrong geometry: found '" + geometry + "', expected '" + (char)geometryChar + "'");
			throw null;
		}

		// skip unused fields
		ib = inputBuffer;
		if (ib == null) {Intrinsics.throwUninitializedPropertyAccessException("ib"); throw null;}
		ib.skipBytes(11);

		// Each command is a letter from A to Z, then a length byte, then that many bytes, which
		// are skipped. The first byte outside A to Z ends the loop and is consumed. For example,
		// the bytes 'C', 3, x, x, x, 0 skip three bytes and then stop.
		while (true) {
			// examine a command if there is one
			ib = inputBuffer;
			if (ib == null) {
				Intrinsics.throwUninitializedPropertyAccessException("ib");
				throw null;
			}
			char cmd = (char) ib.readByte();
			if ('A' > cmd) {
				break;
			}
			if ('Z' < cmd) {
				break;
			}

			// skip configuration data of this command
			ib = inputBuffer;
			if (ib == null) {
				Intrinsics.throwUninitializedPropertyAccessException("ib");
				throw null;
			}
			int cnt = ib.readByte() & 255;
			ib = inputBuffer;
			if (ib == null) {
				Intrinsics.throwUninitializedPropertyAccessException("ib");
				throw null;
			}
			ib.skipBytes(cnt);
		}
	}

	/**
	 * Copies a raw header prefix into the caller's buffer. Its size depends on the format version
	 * that open chose, so open must run first.
	 */
	public final void feed(byte[] buffer) {
		if (buffer == null) throw new IllegalArgumentException("buffer is null");
		if (formatVersion != 2) {
			readShortHeader(buffer);
		}
		else {
			readLongHeader(buffer);
		}
	}

	public final int getSolutionCount() {
		return solutionCount;
	}

	/**
	 * Any geometry other than NONE gets a format version, and NONE ends the app. When loading
	 * fails, it returns false and leaves inputBuffer as it was, which may be a reader from an
	 * earlier open.
	 */
	public final boolean open(int w, int h, int puzz) {
		width = w;
		height = h;

		switch (Geometry.getGeometry()) {
			case RECT:
			case HEX:
			case COOKIE:
				formatVersion = 1;
				break;

			case BLOB:
				formatVersion = 2;
				break;

			case NONE:
				AppLog.instance.die("unknown geometry " + Geometry.getGeometry());
				throw null;

			default:
				// all enum values are covered above
				throw new NoWhenBranchMatchedException();
		}

		PpzReader pz = loadPuzzle(puzz);

		if (pz != null) {
			inputBuffer = pz;
			return true;
		}
		else {
			return false;
		}
	}

	public final void close() {
		PpzReader ib = inputBuffer;
		if (ib == null) {
			Intrinsics.throwUninitializedPropertyAccessException("ib");
			throw null;
		}
		ib.close();
	}

	/**
	 * Must follow a successful open, since the format version and the expected size both come from
	 * it.
	 */
	public final void parse() {
		if (formatVersion != 2) {
			readFormat1();
		}
		else {
			readFormat2();
		}
	}

	private final ArrayList<Integer> colors = new ArrayList();

	/**
	 * colorCount comes from parse, so parse must run first; before that, nothing is read. The list
	 * is cleared on each call. Each color is read as an int and replaced by Color.WHITE when it
	 * equals any color-table entry, so with the default table the blue tint becomes white.
	 */
	public final void buildColors() {
		int[] colorTable;
		colorTable = GameUtil.Companion.getInstance().getColorTable();

		colors.clear();

		for (int zw : colorTable) {
		}

		PpzReader ib;

		for (int k = 0, lim = colorCount; k < lim; k++) {
			ib = inputBuffer;
			if (ib == null) {
				Intrinsics.throwUninitializedPropertyAccessException("ib");
				throw null;
			}

			int cval = ib.readInt();

			for (int zw : colorTable) {
				if (cval == zw) {
					// colors found in the color table are replaced by white
					cval = Color.WHITE;
					break;
				}
			}

			colors.add(cval);
		}
	}

	/**
	 * Returns a fresh array in read order, which is empty if buildColors has not run.
	 */
	public final int[] getColors() {
		int[] result = new int[colors.size()];

		for (int k = 0, lim = result.length; k < lim; k++) {
			result[k] = colors.get(k);
		}

		return result;
	}

	/**
	 * Only format 1 sets this, as the first of the sixteen counts.
	 */
	public final int getFirstCount() {
		return counts[0];
	}

	public final int getSecondCount() {
		return counts[1];
	}

	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() { super(); }

	}
}
