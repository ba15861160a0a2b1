/*
 * Turns string-array resources of "key|text" items into maps, built fresh on each call. Shows the
 * text for a key in a TextView, falling back to a default when the key is null, absent or mapped
 * to empty text.
 */
package net.fenvaro.android.xmlparser.gift;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import net.fenvaro.promotionsdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized gift texts. Each map takes a gift's title or description key to the text in the
 * app's language, read from the "key|text" items of a string array.
 */
public class GiftConfig {

    private static Map<String, String> readMap(Context context, int arrayRes) {
        Map<String, String> map = new HashMap<>();
        for (String item : context.getResources().getStringArray(arrayRes)) {
            // Splits at the first bar only, so "a|b|c" maps a to "b|c". Items with no bar, or
            // starting with one, are skipped, and a repeated key keeps its last text.
            int split = item.indexOf('|');
            if (split > 0) {
                map.put(item.substring(0, split), item.substring(split + 1));
            }
        }
        return map;
    }

    public static Map<String, String> getTitleMap(Context context) {
        return readMap(context, R.array.promotion_gift_titles);
    }

    public static Map<String, String> getDescriptionMap(Context context) {
        return readMap(context, R.array.promotion_gift_descriptions);
    }

    /** Shows the localized title of key, else defaultTitle. */
    public static void setTitle(TextView textView, Map<String, String> titles, String key, String defaultTitle) {
        textView.setText(lookUp(titles, key, defaultTitle));
    }

    /** Shows the localized description of key, else defaultDescription. */
    public static void setDescription(TextView textView, Map<String, String> descriptions, String key, String defaultDescription) {
        textView.setText(lookUp(descriptions, key, defaultDescription));
    }

    private static String lookUp(Map<String, String> map, String key, String fallback) {
        String text = key == null ? null : map.get(key);
        // Empty text counts as missing, so an entry like "key|" still shows the fallback.
        return TextUtils.isEmpty(text) ? fallback : text;
    }
}
