package com.valrino.PixLib;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;

@SuppressWarnings("unused")
public final class ScreenMetrics {

	private final DisplayMetrics metrics;
	private final Point size;

	public ScreenMetrics(Activity activity) {
		size = new Point();
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		activity.getWindowManager().getDefaultDisplay().getSize(size);
	}



	public final float getDensity() {
		return metrics.density;
	}
	public float pxToDp(float px) { return (px / getDensity()); }
	public int pxToDpRounded(int px) { return Math.round(px / getDensity()); }
	public float dpToPx(float dp) { return dp * getDensity(); }
	public int dpToPxRounded(int dp) { return Math.round(dp * getDensity()); }

	public float pxToInches(int px) {
		// 160 dp make one inch. Example: density 2 and 960 px give 480 dp, which is 3 inches.
		return pxToDp(px)/160f;
	}
	public int inchesToPx(float inches) {
		return Math.round(getDensity() * 160f * inches);
	}

	/**
	 * метод проверяет, тянет ли устройство на планшет
	 * @return true, если короткая сторона экрана не меньше 3х дюймов
	 */
	public boolean isTablet() {
		// A short side of exactly 3 inches still counts as a tablet.
		return pxToInches(getShortSide()) >= 3f;
	}

	/**
	 * метод проверяет, тянет ли устройство на большой планшет
	 * @return true, если короткая сторона экрана не меньше 4.5 дюймов (720 dp)
	 */
	public boolean isLargeTablet() {
		return pxToInches(getShortSide()) >= 4.5f;
	}

	/**
	 * имеется в виду, что ширина экрана больше его высоты
	 */
	public boolean isLandscape() {
		// A square screen counts as portrait.
		return size.y < size.x;
	}

	/**
	 * расчитывает короткую сторону дисплея
	 */
	public int getShortSide() {
		return Math.min(size.x, size.y);
	}
	/**
	 * расчитывает длинную сторону дисплея
	 */
	public int getLongSide() {
		return Math.max(size.x, size.y);
	}

	public int getWidth() {
		return size.x;
	}

	public int getHeight() {
		return size.y;
	}
}
