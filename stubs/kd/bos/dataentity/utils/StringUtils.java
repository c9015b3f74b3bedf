/* Stand-in for the host platform: text helpers; a phone number is checked by libphonenumber. */
package kd.bos.dataentity.utils;

import java.util.regex.Pattern;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /** A valid mobile or fixed number of mainland China, or any valid number written with "+". */
    public static boolean isPhoneNumberValid(String text) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return text != null && util.isValidNumber(util.parse(text, "CN"));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
