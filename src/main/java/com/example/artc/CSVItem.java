/*
 * Holds one parsed CSV row as two parallel lists: Keys at index i names the column whose text is
 * Values at index i.
 */
package com.example.artc;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读CSV类<br>
 * 
 * @see CSVReader
 * 
 */
public class CSVItem {

	public List<String> Keys;
	public List<String> Values;

	public CSVItem() {
		Keys = new ArrayList<String>();
		Values = new ArrayList<String>();
	}

}
