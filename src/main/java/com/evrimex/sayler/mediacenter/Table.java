/*
 * Stores name/value string pairs in insertion order and looks them up by a linear, case-sensitive
 * scan for the first equal name.
 */
package com.evrimex.sayler.mediacenter;

import java.util.ArrayList;

/**
 * 数据表格
 */
public class Table {
	private ArrayList<TableRow> mArray = null;
	
	public Table() {
		mArray = new ArrayList<TableRow>();
	}
	
	public void add(String name, String value) {
		if (name == null || value == null)
			return;
		// Appends even if the name exists; later duplicates stay hidden from getValue and
		// setValue, which stop at the first match.
		mArray.add(new TableRow(name, value));
	}
	
	public void setValue(String name, String value) {
		if (name == null || value == null)
			return;
		for (int i = 0; i < mArray.size(); i++)
			if (name.equals(mArray.get(i).name)) {
				mArray.get(i).value = value;
				return;
			}
		mArray.add(new TableRow(name, value));
	}
	
	public String getValue(String name) {
		if (name == null)
			return null;
		for (int i = 0; i < mArray.size(); i++)
			if (name.equals(mArray.get(i).name))
				return mArray.get(i).value;
		return null;
	}
	
	class TableRow {
		String name;
		String value;
		
		public TableRow(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
