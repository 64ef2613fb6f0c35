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
	
	/**
	 * Appends even if the name exists; getValue and setValue act only on the first row with that
	 * name.
	 */
	public void add(String n, String v) {
		if (n == null || v == null)
			return;
		mArray.add(new TableRow(n, v));
	}
	
	/**
	 * A null name or value is silently ignored.
	 */
	public void setValue(String n, String v) {
		if (n == null || v == null)
			return;
		for (int i = 0; i < mArray.size(); i++)
			if (n.equals(mArray.get(i).name)) {
				mArray.get(i).value = v;
				return;
			}
		mArray.add(new TableRow(n, v));
	}
	
	public String getValue(String n) {
		if (n == null)
			return null;
		for (int i = 0; i < mArray.size(); i++)
			if (n.equals(mArray.get(i).name))
				return mArray.get(i).value;
		return null;
	}
	
	class TableRow {
		String name;
		String value;
		
		public TableRow(String n, String v) {
			name = n;
			value = v;
		}
	}
}
