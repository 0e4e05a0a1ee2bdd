package com.opera.android.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Searching arrays and converting lists.
 */
public final class ArrayUtils {

    /**
     * Makes one element of a list into another.
     */
    public interface Convertor<From, To> {
        To convert(From from);
    }

    private ArrayUtils() {
    }

    /**
     * The first index of value in array (compared with equals), or -1.
     */
    public static <T> int indexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new list of each element of list converted, in order.
     */
    public static <From, To> List<To> map(List<? extends From> list, Convertor<From, To> convertor) {
        List<To> result = new ArrayList<To>(list.size());
        for (From item : list) {
            result.add(convertor.convert(item));
        }
        return result;
    }
}
