/*
 * Divides the current display height or width in pixels by a divisor, giving a slice of the screen
 * in pixels for sizing views.
 */
package com.sellavel.tccgra.tab;

import android.content.Context;
import android.util.DisplayMetrics;

public class TipoDisp {
	
	/**
	 * The int overloads truncate, and a zero divisor throws ArithmeticException. The double
	 * overloads keep the fraction, so a height of 1920 and a divisor of 7 gives 274 here but about
	 * 274.29 below.
	 */
	public static int alt_tabs(Context cont,int deg) {
		DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
		int dy = metrics.heightPixels;
		return dy/deg;
	}
	public static int alt_tabsW(Context cont,int deg) {
		DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
		int dx = metrics.widthPixels;
		return dx/deg;
	}
	public static double alt_tabs(Context cont,double deg) {
		DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
		int dy = metrics.heightPixels;
		return dy/deg;
	}
	public static double alt_tabsW(Context cont,double deg) {
		DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
		int dx = metrics.widthPixels;
		return dx/deg;
	}
}
