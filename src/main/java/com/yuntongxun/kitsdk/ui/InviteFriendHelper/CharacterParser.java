/*
 * Turns a string into toneless, lowercase pinyin one char at a time through pinyin4j, with a
 * single shared formatter.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音（不带声调，小写），其他字符原样保留.
 */
public class CharacterParser {
    /**
     * Created eagerly; every caller shares this one instance and its format.
     */
    private static final CharacterParser characterParser = new CharacterParser();
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // Lowercase and without tone marks, so "张" becomes "zhang" and not "Zhāng".
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static CharacterParser getInstance() {
        return characterParser;
    }

    /** 例如"张伟"转换为"zhangwei"，多音字取第一个读音. */
    public String getSelling(String chs) {
        StringBuilder buffer = new StringBuilder();
        // Each char is looked up on its own, so a null chs throws on toCharArray and "" gives "".
        for (char c : chs.toCharArray()) {
            String[] pinyin;
            try {
                // pinyin4j returns null for chars that are not Chinese, such as letters, digits
                // and punctuation.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // The format is fixed in the constructor, so the checked exception is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            if (pinyin == null || pinyin.length == 0) {
                // Characters without a reading are copied as they are, so "A张" gives "Azhang".
                buffer.append(c);
            } else {
                buffer.append(pinyin[0]);
            }
        }
        return buffer.toString();
    }
}
