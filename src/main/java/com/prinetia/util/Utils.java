/*
 * Provides two static helpers: one groups digits for display, and one orders a map's entries by
 * their integer values.
 */
package com.prinetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils {

    /**
     * Groups the digits in threes from the right: "223458810" gives "223,458,810".
     */
    public static String splitDecimal(String number) {
        StringBuilder result = new StringBuilder(number);
        // The loop starts three places from the end and stops before index 0, so no comma leads.
        // For "123456", i is 3 and the result is "123,456"; then i is 0 and the loop ends. Input
        // of three characters or fewer comes back unchanged.
        for (int i = result.length() - 3; i > 0; i -= 3) {
            result.insert(i, ',');
        }
        return result.toString();
    }

    /**
     * The entries ordered by their position value; entries sharing a position keep the map's order.
     */
    public static <T> Set<Map.Entry<T, Integer>> sortMapByOrder(Map<T, Integer> map) {
        List<Map.Entry<T, Integer>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<T, Integer>>() {
            @Override
            public int compare(Map.Entry<T, Integer> lhs, Map.Entry<T, Integer> rhs) {
                // Collections.sort is stable, so this ascending comparison leaves tied entries in
                // their map order.
                return lhs.getValue().compareTo(rhs.getValue());
            }
        });
        // A LinkedHashSet keeps the sorted order when the entries are iterated.
        return new LinkedHashSet<>(entries);
    }
}
