/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.utils;

import java.util.Collection;
import java.util.Objects;

public class CommonUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String def) {
        return value == null ? def : value.toString();
    }

    public static int toInt(Object value, int def) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(toString(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static <T extends Enum<T>> T fromOrdinal(Class<T> type, int ordinal) {
        T[] values = type.getEnumConstants();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : values[0];
    }
}
