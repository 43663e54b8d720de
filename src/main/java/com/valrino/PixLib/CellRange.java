package com.valrino.PixLib;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Класс описывает прямоугольный диапазон ячеек сетки
 * (начиная с {@link #minRow}, {@link #minCol} до {@link #maxRow}, {@link #maxCol}
 * включительно).
 * <p>
 * Является {@link Iterable}, итератор которого возвращает при каждом шаге позицию очередной
 * ячейки, входящей в диапазон.
 */
public final class CellRange implements Iterable<MutableIntPoint> {


	/**
	 * Объект для получения ячеек из обычных точек.
	 */
	public static final CellFactory factory = new CellFactory();



	/**
	 * Начальная строка ячейки
	 */
	public final  int getMinRow  () { return minRow; } private int minRow;
	/**
	 * Начальный столбец ячейки
	 */
	public final  int getMinCol  () { return minCol; } private int minCol;
	/**
	 * Конечная строка ячейки
	 */
	public final  int getMaxRow  () { return maxRow; } private int maxRow;
	/**
	 * Конечный столбец ячейки
	 */
	public final  int getMaxCol  () { return maxCol; } private int maxCol;


	/**
	 * Создаёт пустой диапазон.
	 */
	public CellRange () {
		setEmpty();
	}

	/**
	 * Создаѐт прямоугольник заданным пределом позиций по {@link #minRow}, {@link #minCol}, {@link #maxRow} и
	 * {@link #maxCol}.
	 *
	 * @param minRow начальная строка диапазона
	 * @param minCol начальный столбец диапазона
	 * @param maxRow конечная строка диапазона
	 * @param maxCol конечный столбец диапазона
	 */
	public CellRange (int minRow, int minCol, int maxRow, int maxCol) {
		setBounds(minRow, minCol, maxRow, maxCol);
	}


	/**
	 * Задаёт диапазон ячеек сетки с размерами ячейки {@code B}, для которых прямоугольник {@code F},
	 * смещённый на позицию ячейки, пересекается с {@code R}.
	 * @param R основной описывающий прямоугольник
	 * @param B описывающий прямоугольник ячейки, для которой отыскиваются диапазон
	 * @param F вспомогательный прямоугольник для корректировки
	 * @return этот объект; если один из прямоугольников пуст, диапазон становится пустым
	 */
	public final CellRange fitWithin(Rect R, Rect B, Rect F) {
		// With any input rectangle empty no cell can overlap, so the range is set to the canonical
		// empty form.
		if (R.isEmpty() || B.isEmpty() || F.isEmpty()) {
			setEmpty();
			return this;
		}

		int cellW = B.width();
		int cellH = B.height();

		// Row r is kept when F shifted by r*cellH overlaps R strictly: F.bottom + r*cellH > R.top
		// and F.top + r*cellH < R.bottom. Example: R.top=0, F.bottom=10, cellH=10 gives top = 1 +
		// floorDiv(-10, 10) = 0, and R.bottom=100, F.top=0 gives bottom = ceilDiv(100, 10) - 1 =
		// 9.
		int top = 1+IntMath.instance.floorDiv(R.top-F.bottom, cellH);
		// Floor and ceiling must not be swapped for plain division, since the differences can be
		// negative.
		int bottom = IntMath.instance.ceilDiv(R.bottom-F.top, cellH)-1;

		int left = 1+IntMath.instance.floorDiv(R.left-F.right, cellW);
		int right = IntMath.instance.ceilDiv(R.right-F.left, cellW)-1;
		setBounds(top, left, bottom, right);
		return this;
	}

	/**
	 * По заданным начальной строке, начальному столбцу, конечной строке и конечному столбцу
	 * создаѐт прямоугольник диапазона ячеек.
	 *
	 * @param minRow минимальная строка
	 * @param minCol минимальный столбец
	 * @param maxRow максимальная строка
	 * @param maxCol максимальный столбец
	 */
	public final void setBounds (int minRow, int minCol, int maxRow, int maxCol) {
		this.minRow = minRow;
		this.minCol = minCol;
		this.maxRow = maxRow;
		this.maxCol = maxCol;
	}

	/**
	 * копирует данны из <code>r</code> в текущий объект.
	 *
	 * @param r прямоугольник, данные из которого надо скопировать
	 */
	public final void copyFrom (CellRange r) {
		setBounds(r.minRow, r.minCol, r.maxRow, r.maxCol);
	}

	/**
	 * Проверяет, есть ли в прямоугольнике ячейка с заданным номером строки и столбца.
	 *
	 * @param row номер строки
	 * @param col номер столбца
	 * @return true - если такая ячейка есть, false - нет
	 */
	public final boolean contains (int row, int col) {
		return minRow <= row && maxRow >= row && minCol <= col && maxCol >= col;
	}

	/**
	 * Проверяет, есть ли в прямоугольнике ячейка с заданными координатами.
	 *
	 * @param rc номер строки и столбца
	 * @return true - если такая ячейка есть
	 */
	public final boolean contains (MutableIntPoint rc) {
		return contains(rc.getX(), rc.getY());
	}

	/**
	 * Задаёт диапазон ячеек сетки с размерами ячейки {@code B}, для которых прямоугольник {@code F},
	 * смещённый на позицию ячейки, целиком лежит внутри {@code R}.
	 * @param R основной описывающий прямоугольник
	 * @param B описывающий прямоугольник ячейки, для которой отыскиваются диапазон
	 * @param F вспомогательный прямоугольник для корректировки
	 * @return этот объект; если полученный диапазон оказался пуст, он приводится к пустому виду
	 */
	public final CellRange fitAround(Rect R, Rect B, Rect F) {
		if (R.isEmpty() || B.isEmpty() || F.isEmpty()) {
			setEmpty();
			return this;
		}

		int cellW = B.width();
		int cellH = B.height();

		// Row r is kept when F shifted by r*cellH lies inside R: F.top + r*cellH >= R.top and
		// F.bottom + r*cellH <= R.bottom. Example: R.top=0, F.top=5, cellH=10 gives ceilDiv(-5,
		// 10) = 0.
		int top = (IntMath.instance.ceilDiv(R.top - F.top, cellH));
		int bottom = IntMath.instance.floorDiv(R.bottom - F.bottom, cellH);

		int left = (IntMath.instance.ceilDiv(R.left - F.left, cellW));
		int right = IntMath.instance.floorDiv(R.right - F.right, cellW);
		setBounds(top, left, bottom, right);
		// A range too small for one cell comes out with min > max. Resetting it gives a single
		// empty form for getters and toString.
		if (isEmpty()) {
			setEmpty();
			return this;
		}
		return this;
	}


	/**
	 * Проверяет наличие в объекте ячеек с такой же позицией и размерами, что
	 * у CellRange S.
	 *
	 * @param S прямоугольный диапазон ячеек
	 * @return true - если позиции и размеры диапазона ячеек совпадают
	 */
	public final boolean sameAs(CellRange S) {
		// Empty ranges can hold many different bounds, so two empty ranges count as equal whatever
		// their bounds are.
		if (isEmpty()) {
			return S.isEmpty();
		}
		return minRow == S.minRow && maxRow == S.maxRow &&
				minCol == S.minCol && maxCol == S.maxCol;
	}


	/**
	 * @return возвращает число строк диапазона или ноль, если {@link #isEmpty()}
	 */
	public final int getRowCount () {
		return isEmpty() ? 0 : (maxRow - minRow) + 1;
	}

	/**
	 * @return возвращает число столбцов диапазона или ноль, если {@link #isEmpty()}
	 */
	public final int getColCount () {
		return isEmpty() ? 0 : (maxCol - minCol) + 1;
	}


	/**
	 * Проверка на пустототу диапазона
	 *
	 * @return true=диапазон задаѐт пустое множество
	 */
	public final boolean isEmpty() {
		return (minRow > maxRow || minCol > maxCol);
	}

	/**
	 * Устанавливает диапазон так, что он становится пустым.
	 */
	public final void setEmpty() {
		// Any bounds with min > max are empty. This pair is the one form used throughout.
		setBounds(0, 0, -1, -1);
	}


	/**
	 * Вычисляет количество ячеек в диапазоне
	 *
	 * @return количество ячеек в диапазоне
	 */
	public final int getCellCount() {
		// Bounds are inclusive, so an empty range gives 0 here.
		return getRowCount() * getColCount();
	}


	/**
	 * Ячейка с заданным порядковым номером (по строкам) внутри диапазона.
	 */
	private MutableIntPoint cellAt(int offset) {
		if (isEmpty()) {
			return new MutableIntPoint();
		}
		// Cells are numbered row by row. Example: range [2,3;4,5] has w=3, so offset 4 maps to row
		// 3, col 4.
		int w = (maxCol-minCol)+1;
		int row = minRow + (offset/w);
		int col = minCol + (offset%w);
		return new MutableIntPoint(row, col);
	}


	/**
	 * Сгенерировать список ячеек для диапазона ячеек.
	 *
	 * @return список ячеек
	 */
	public final MutableIntPoint[] toCells() {
		// Each element is a new point, so the array can be kept and changed freely.
		MutableIntPoint[] result = new MutableIntPoint[getCellCount()];
		for (int i = 0, j = result.length; i < j; i++) {
			result[i] = cellAt(i);
		}
		return result;
	}

	@Override public String toString() {
		return "[" + minRow + "," + minCol + ";" + maxRow + "," + maxCol + "]";
	}


	@Override public Iterator<MutableIntPoint> iterator() {
		return new CellIterator();
	}



	public static final class CellFactory {

		private CellFactory() {
		}

		/**
		 * вычисление номера строки/столбца по точке
		 * @param p точка, по которой считаем координаты
		 * @param base базовый прямоугольник, создающий начало координат для ячеек
		 * @param rc {@link MutableIntPoint}, в которую записываются конечные координаты
		 * @return ссылка на {@code rc} из параметров
		 */
		public final MutableIntPoint locate(Point p, Rect base, MutableIntPoint rc) {
			if (base.isEmpty()) {
				rc.set(-1, -1);
				return rc;
			}
			final int w = base.width();
			final int h = base.height();
			final int left = base.left;
			final int top = base.top;
			// Floor division keeps points left of or above base in negative cells. Example: base
			// left=10, top=20, size 20x20 and p=(5,45) give row 1, col -1, where truncation would
			// give col 0.
			rc.set(IntMath.instance.floorDiv((p.y-top), h), IntMath.instance.floorDiv((p.x-left), w));
			return rc;
		}
	}


	/**
	 * Класс создан для построения цикла из всех точек, принадлежащих диапазону
	 */

	private final class CellIterator implements Iterator {

		/**
		 * Starts one column before the first cell so the first advance lands on (minRow, minCol).
		 * For the empty form (0,0,-1,-1) the first step goes to (1,0), which is outside, so
		 * nothing is returned.
		 */
		private final MutableIntPoint current = new MutableIntPoint(getMinRow(), getMinCol()-1);
		private final MutableIntPoint result = new MutableIntPoint();
		/**
		 * hasNext repeats the advance step on this copy so that current does not move.
		 */
		private final MutableIntPoint peek = new MutableIntPoint();


		@Override public boolean hasNext () {
			peek.setFrom(current);
			// On the last row the column keeps growing until it passes maxCol. The peek then falls
			// outside and iteration ends.
			if (peek.getX() == getMaxRow() || peek.getY() < getMaxCol()) {
				peek.setY(peek.getY()+1);
			} else {
				peek.setX(peek.getX() + 1);
				peek.setY(getMinCol());
			}
			return contains(peek);
		}

		@Override public MutableIntPoint next () {
			return advance();
		}

		@Override public void remove () {
			throw new UnsupportedOperationException("Operation is not supported for read-only collection");
		}


		/**
		 * возвращает позицию следующей ячейки в диапазоне ячеек.
		 *
		 * @return номера строки и стобца следующей ячейки
		 */
		public  MutableIntPoint advance() {
			if (current.getX() == getMaxRow() || current.getY() < getMaxCol()) {
				current.setY(current.getY()+1);
			} else {
				current.setX(current.getX() + 1);
				current.setY(getMinCol());
			}

			if (contains(current)) {
				// The same result object is returned on every call and overwritten by the next
				// one, so callers must copy it to keep it.
				result.setFrom(current);
				return result;
			}

			throw new NoSuchElementException("RCIterator:");
		}
	}
}
