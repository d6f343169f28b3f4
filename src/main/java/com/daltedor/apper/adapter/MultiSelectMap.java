/*
 * Stores chosen flags by row position in two structures at once, a SparseBooleanArray sorted by
 * key and a LinkedHashMap kept in insertion order. Every write goes to both, and reads use the one
 * picked by the constructor flag.
 */
package com.daltedor.apper.adapter;

import android.util.SparseBooleanArray;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultiSelectMap {
    SparseBooleanArray keyOrderedMap = new SparseBooleanArray();
    Map<Integer, Boolean> selectOrderedMap = new LinkedHashMap<Integer, Boolean>();

    boolean isSelectOrder = false;

    public MultiSelectMap(boolean isSelectOrder) {
        this.isSelectOrder = isSelectOrder;
    }

    public boolean get(int key, boolean defaultValue) {
        Boolean value = null;

        if (isSelectOrder) {
            value = selectOrderedMap.get(key);
        } else {
            // The sparse array returns a primitive here, so the null check below only matters on
            // the LinkedHashMap path.
            value = keyOrderedMap.get(key, defaultValue);
        }

        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public void delete(int key) {
        selectOrderedMap.remove(key);
        keyOrderedMap.delete(key);
    }

    /**
     * Putting a key that is already present keeps its old place in the LinkedHashMap, so callers
     * delete the key first to move it to the end.
     */
    public void append(int key, boolean value) {
        selectOrderedMap.put(key, value);
        keyOrderedMap.append(key, value);
    }

    public void clear() {
        selectOrderedMap.clear();
        keyOrderedMap.clear();

    }

    public int size() {
        if (isSelectOrder) {
            return selectOrderedMap.size();
        } else {
            return keyOrderedMap.size();
        }
    }

    /**
     * In select order this walks the keys from the start, so each call costs time in proportion to
     * the index, and reading every entry by index is quadratic; an out-of-range index gives -1.
     */
    public int keyAt(int index) {
        if (isSelectOrder) {
            int resultKey = -1;

            int i = 0;
            for (Integer keyItem : selectOrderedMap.keySet()) {
                if (i == index) {
                    resultKey = keyItem;
                    break;
                }
                i++;
            }
            return resultKey;
        } else {
            return keyOrderedMap.keyAt(index);
        }
    }

    /**
     * Walks the values the same way as keyAt; an out-of-range index gives false.
     */
    public boolean valueAt(int index) {
        if (isSelectOrder) {
            boolean resultValue = false;

            int i = 0;
            for (Boolean boolItem : selectOrderedMap.values()) {
                if (i == index) {
                    resultValue = boolItem;
                    break;
                }
                i++;
            }
            return resultValue;
        } else {
            return keyOrderedMap.valueAt(index);
        }

    }

}
