/*
 * Converts rational "d/n,m/n,s/n" degree strings and Location coordinates into numbers.
 */
package ezek.tool;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

public class LocationFormat
{
	public static double dms2Dbl(String sDMS)
	{
		// 999 is returned only when the first component cannot be parsed; a later failure returns
		// the sum so far. Example: "25/1,30/1,0/1" gives 25 + 30/60 = 25.5.
		double dRV = 999;
		try
		{
			String[] DMSs = sDMS.split(",", 3);
			String s[] = DMSs[0].split("/", 2);
			dRV = (Double.valueOf(s[0]) / Double.valueOf(s[1]));
			s = DMSs[1].split("/", 2);
			dRV += ((Double.valueOf(s[0]) / Double.valueOf(s[1])) / 60);
			s = DMSs[2].split("/", 2);
			dRV += ((Double.valueOf(s[0]) / Double.valueOf(s[1])) / 3600);
		}
		catch (Exception e)
		{
		}
		return dRV;
	}
	public static Float getLatitude(Location location)
	{
		// Locale.US fixes '.' as the decimal separator, so Float.valueOf can parse the text;
		// raising the minimum to six fraction digits also raises the maximum, so the value is
		// rounded to six places before the float conversion.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(6);
		return Float.valueOf(nf.format(location.getLatitude()));
	}
	
	public static Float getLongitude(Location location)
	{
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumFractionDigits(6);
		return Float.valueOf(nf.format(location.getLongitude()));
	}
}
