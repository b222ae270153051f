package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter that shows values and keeps a key for each of them. The key at a position
 * belongs to the value shown at that position, so callers read and select entries by key.
 */
public class KeyValueAdapter<K, V> extends ArrayAdapter<V> {
    private final List<K> mKeys = new ArrayList<>();

    public KeyValueAdapter(final Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Entries are shown in the order they are added.
     */
    public void add(final K key, final V value) {
        mKeys.add(key);
        add(value);
    }

    public K getKey(final int position) {
        return mKeys.get(position);
    }

    /**
     * Returns -1 when no entry has this key.
     */
    public int getKeyPosition(final K key) {
        return mKeys.indexOf(key);
    }
}
