/*
 * An Activity subclass with no members, so it only inherits Activity behavior.
 */
package com.sellavel.tccgra.app.report;

import android.app.Activity;

public class ConstructImgActivity extends Activity{
}
