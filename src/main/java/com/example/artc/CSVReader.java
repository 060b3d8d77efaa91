/*
 * Turns a raw Android resource of comma-separated text into an array of CSVItem rows. The first
 * line supplies the keys, and each later line is paired with them by position.
 */
package com.example.artc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV阅读器<br>
 * 第一行是key头，其余每行是与key对应的value<br>
 *
 */
public class CSVReader {

	private CSVReader() {

	}

	public static CSVItem[] readCSV(Context ctx, int resid) {
		List<CSVItem> listItems = new ArrayList<CSVItem>();
		InputStream inputStream = ctx.getResources().openRawResource(resid);
		try {
			InputStreamReader inputReader = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(inputReader);
			String tempString = null;
			// read the first line : keys
			tempString = reader.readLine();
			// Fields are split on every comma with no quoting rules. String.split also drops
			// trailing empty fields, which matters for the column check below.
			String[] keys = tempString.trim().split(",");
			while ((tempString = reader.readLine()) != null) {
				// Example: the header "id,name" gives 2 keys, but the row "7," splits to just
				// ["7"], so the length check skips that row.
				String[] values = tempString.trim().split(",");
				// rows whose column count differs from the header are skipped
				if (keys.length != values.length)
					continue;

				// K,V
				CSVItem item = new CSVItem();
				for (int i = 0; i < keys.length; i++) {
					item.Keys.add(keys[i]);
					item.Values.add(values[i]);
				}

				listItems.add(item);
			}
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} finally {
			// The stream is closed whether parsing ended normally or with an exception, and any
			// error while closing is ignored.
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		// After a read error, the rows collected so far are still returned. If no row matched the
		// header width, the result is an empty array.
		return listItems.toArray(new CSVItem[0]);
	}

}
