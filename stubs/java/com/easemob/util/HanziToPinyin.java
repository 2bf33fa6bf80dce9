package com.easemob.util;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Stand-in for the EaseMob chat SDK's HanziToPinyin; not the real SDK. It hands on to pinyin4j:
 * each Chinese character becomes one token whose target is its first reading (upper case, no
 * tone); each run of other characters becomes one token whose target is the run itself.
 */
public class HanziToPinyin {
	private static final HanziToPinyin INSTANCE = new HanziToPinyin();
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static class Token {
		public String source;
		public String target;

		Token(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static HanziToPinyin getInstance() {
		return INSTANCE;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder other = new StringBuilder();
		// A null input throws NullPointerException here, where the SDK's HanziToPinyin returns an
		// empty list for null or empty input.
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalStateException(e);
			}
			if (readings == null || readings.length == 0) {
				other.append(c);
				continue;
			}
			if (other.length() > 0) {
				tokens.add(new Token(other.toString(), other.toString()));
				other.setLength(0);
			}
			tokens.add(new Token(String.valueOf(c), readings[0]));
		}
		if (other.length() > 0) {
			tokens.add(new Token(other.toString(), other.toString()));
		}
		return tokens;
	}
}
