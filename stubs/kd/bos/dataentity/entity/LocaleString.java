/* Stand-in for the host platform: a text per language (language -> text); its text is the current language's. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
    public static final String CURRENT_LANGUAGE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public void setItem(String language, String text) {
        put(language, text);
    }

    public String getLocaleValue() {
        return get(CURRENT_LANGUAGE);
    }

    public void setLocaleValue(String text) {
        put(CURRENT_LANGUAGE, text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
