/*
 * Converts Chinese text to pinyin with pinyin4j through one shared instance. Its output format is
 * set once in the private constructor: lowercase, no tone marks, and ü written as v. getSelling
 * walks the string one char at a time.
 */
package com.fenlenia.dgj.contacts;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音（pinyin4j）
 */
public class CharacterParser {

	/**
	 * Eager singleton; format is reused by every call and never changed after construction.
	 */
	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 汉字取第一个读音的小写拼音，其它字符原样保留
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] readings = null;
			try {
				// pinyin4j returns null for characters that are not Han, so those fall through to
				// the else branch.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// If the format is rejected, readings stays null and the original character is
				// kept.
				e.printStackTrace();
			}
			if (readings != null && readings.length > 0) {
				// A character with several readings takes only the first. Syllables are joined
				// with no separator, so "a中" becomes "a" followed directly by the reading of 中.
				buffer.append(readings[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
