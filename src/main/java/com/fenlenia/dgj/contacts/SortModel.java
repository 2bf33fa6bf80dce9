/*
 * Plain holder for one sortable list item: an id, a display name, and the sortLetters group key
 * that PinyinComparator and SortAdapter rely on.
 */
package com.fenlenia.dgj.contacts;

/**
 * 带拼音首字母的列表项（小区）
 */
public class SortModel {

	private String id;
	private String name;
	/** 拼音首字母，A-Z 或 # */
	private String sortLetters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
