/*
 * Orders SortModel items by their sortLetters string and puts "#" after every other value. Equal
 * letters compare as 0, so within a group the items keep their order under a stable sort.
 */
package com.fenlenia.dgj.contacts;

import java.util.Comparator;

/**
 * 按拼音首字母排序，# 排在最后
 */
public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		} else if ("#".equals(o1.getSortLetters())) {
			return 1;
		} else if ("#".equals(o2.getSortLetters())) {
			return -1;
		} else {
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
}
