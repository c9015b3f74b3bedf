/* Stand-in for the host platform: the pinyin of Chinese text, by pinyin4j. */
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {

    /** The full pinyin of each character, lower case without tones, joined by the separator. */
    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder spell = new StringBuilder();
        try {
            for (char c : text.toCharArray()) {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (spell.length() > 0) {
                    spell.append(separator);
                }
                spell.append(pinyin == null || pinyin.length == 0 ? String.valueOf(Character.toLowerCase(c)) : pinyin[0]);
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
        return spell.toString();
    }
}
