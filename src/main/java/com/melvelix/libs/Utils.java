package com.melvelix.libs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {
    /**
     * Splits text at sep and turns each item into cls (String, or a class with valueOf(String)).
     * A bad item is left out when skipBad is set, else it throws.
     */
    public static <T> List<T> String2List(String text, String sep, Class<T> cls, boolean skipBad) throws Exception {
        List<T> list = new ArrayList<>();
        for (String item : text.split(sep)) {
            try {
                list.add(cls == String.class ? cls.cast(item) : cls.cast(cls.getMethod("valueOf", String.class).invoke(null, item.trim())));
            } catch (Exception e) {
                if (!skipBad) throw e;
            }
        }
        return list;
    }

    public static String Date2String(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static String time2String(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }
}
