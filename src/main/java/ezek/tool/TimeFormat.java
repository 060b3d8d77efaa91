/*
 * Produces compact numeric timestamps for the current moment, with either a Minguo year (the
 * Western year minus 1911) or the four-digit Western year, and turns such digit strings into
 * slashed display forms with SimpleDateFormat. The getTime family builds each string field by
 * field, using checkDigit for zero-padding. The date*Format methods parse a digit string and print
 * it again with separators. westToMing and mingToWest swap the year prefix, and replaceString
 * strips the slashes the format methods add.
 */
package ezek.tool;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormat {

	private TimeFormat(){
		
	}

	/**
	 * The Minguo year is not padded, so the length follows its digit count: a three-digit year
	 * gives 3 + 5×2 = 13 characters, the layout TimeNoSecond and dateFormat expect.
	 */
	public static String getTime(){
		Time time = new Time();
		time.setToNow();

		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(time.year - 1911);
		// Time.month counts from 0, so one is added before padding to two digits.
		sBuffer.append(checkDigit(time.month + 1));
		sBuffer.append(checkDigit(time.monthDay));
		sBuffer.append(checkDigit(time.hour));
		sBuffer.append(checkDigit(time.minute));
		sBuffer.append(checkDigit(time.second));

		return sBuffer.toString();
	}

	/**
	 * Same layout with the four-digit Western year, giving 14 characters, the form
	 * TimeNoSecondWest and dateWestFormat expect.
	 */
	public static String getTimeWest(){
		Time time = new Time();
		time.setToNow();

		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(time.year);
		sBuffer.append(checkDigit(time.month + 1));
		sBuffer.append(checkDigit(time.monthDay));
		sBuffer.append(checkDigit(time.hour));
		sBuffer.append(checkDigit(time.minute));
		sBuffer.append(checkDigit(time.second));

		return sBuffer.toString();
	}
	
	/**
	 * Date-only variant; with a three-digit Minguo year it gives 7 characters, the length
	 * mingToWest and dateFormatToDay read as a three-digit-year input.
	 */
	public static String getTimeToDay(){
		Time time = new Time();
		time.setToNow();

		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(time.year - 1911);
		sBuffer.append(checkDigit(time.month + 1));
		sBuffer.append(checkDigit(time.monthDay));

		return sBuffer.toString();
	}
	
	public static String getTimeWestToDay(){
		Time time = new Time();
		time.setToNow();

		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(time.year);
		sBuffer.append(checkDigit(time.month + 1));
		sBuffer.append(checkDigit(time.monthDay));

		return sBuffer.toString();
	}

	/**
	 * Keeps the first 11 characters, which for a 13-character getTime string drops the two seconds
	 * digits; a shorter string throws StringIndexOutOfBoundsException.
	 */
	public static String TimeNoSecond(String time){
		return time.substring(0, 11);
	}
	
	/**
	 * Keeps 12 characters, cutting a 14-character getTimeWest string down to minutes.
	 */
	public static String TimeNoSecondWest(String time){
		return time.substring(0, 12);
	}

	/**
	 * Parses a yyyyMMddHHmmss string such as getTimeWest returns and renders it with slashes, a
	 * space and colons.
	 */
	public static String dateWestFormat(String str){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		Date date = null;

		try {
			date = formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		return newFormat.format(date);
	}

	public static String dateWestNoSecFormat(String str){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");

		Date date = null;

		try {
			date = formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		return newFormat.format(date);
	}

	
	public static String dateWestFormatToDay(String str){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

		Date date = null;

		try {
			date = formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy/MM/dd");

		return newFormat.format(date);
	}
	
	/**
	 * With three y letters SimpleDateFormat takes the year digits literally, so a three-digit
	 * Minguo year parses as that small year number and prints back unchanged, e.g. year digits 112
	 * come out as 112/; no conversion to a Western year happens.
	 */
	public static String dateFormat(String str){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyMMddHHmmss");

		Date date = null;

		try {
			date = formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat newFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");

		return newFormat.format(date);
	}

	public static String dateNoSecFormat(String str){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyMMddHHmm");

		Date date = null;

		try {
			date = formatter.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat newFormat = new SimpleDateFormat("yyy/MM/dd HH:mm");

		return newFormat.format(date);
	}

	/**
	 * Seven characters are read as a three-digit year, anything else as a two-digit year; on a
	 * ParseException the input string is returned unchanged.
	 */
	public static String dateFormatToDay(String str){
		SimpleDateFormat format;
		String formatSrc, formatTo;
		if (str.length() == 7) {		
			formatSrc = "yyyMMdd";
		}else{
			// With yy the parser picks a century, but formatting with yy prints the same two
			// digits again, so the year digits survive the round trip.
			formatSrc = "yyMMdd";
		}
		
		if (str.length() == 7) {		
			formatTo = "yyy/MM/dd";
		}else{
			formatTo = "yy/MM/dd";
		}
		format = new SimpleDateFormat(formatSrc);
		try {

			Date date = format.parse(str);
			SimpleDateFormat newFormat = new SimpleDateFormat(formatTo);
			str = newFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return str;
	}


	/**
	 * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12", keeping each
	 * field two characters wide.
	 */
	public static String checkDigit(int number){
		return number < 10 ? "0" + number : String.valueOf(number);
	}

	/**
	 * Removes every slash, turning a yyyy/MM/dd display date back into the plain digit form; "/"
	 * has no special meaning in the regular expression.
	 */
	public static String replaceString(String str){
		return str.replaceAll("/", "");
	}


	/**
	 * 把以四位西元年開頭的字串轉換成以民國年開頭的字串
	 * */
	public static String westToMing(String str){
		// The first four characters must be digits or Integer.valueOf throws
		// NumberFormatException; a year prefix of 2011 becomes 100.
		int year = Integer.valueOf(str.substring(0,4)) - 1911 ;
		return String.valueOf(year) + str.substring(4);
	}

	/**
	 * 把以三、二、一位數民國年開頭的字串(長度7、6、5)轉換成以四位西元年開頭的字串
	 * 其他長度回傳空字串
	 * */
	public static String mingToWest(String str){
		// The empty string is the result for any length other than 5, 6 or 7.
		String west="";
		if(str.length()==7){
			// A three-digit prefix of 100 becomes 2011, followed by the remaining four characters
			// unchanged.
			int year = Integer.valueOf(str.substring(0,3)) + 1911 ;
			west  =  String.valueOf(year) + str.substring(3);
		}else if(str.length()==6){
			int year = Integer.valueOf(str.substring(0,2)) + 1911 ;
			west  =  String.valueOf(year) + str.substring(2);
		}else if(str.length()==5){
			int year = Integer.valueOf(str.substring(0,1)) + 1911 ;
			west  =  String.valueOf(year) + str.substring(1);
		}
		return west;
		
	}
	
}
