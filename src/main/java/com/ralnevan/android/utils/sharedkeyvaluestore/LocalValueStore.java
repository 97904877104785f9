package com.ralnevan.android.utils.sharedkeyvaluestore;

/**
 * A store in this app for the values of some keys. SharedKeyValueStoreManager routes each key to
 * the stores that handle it. A store implements isSupportedKey, store, fetch, remove and convert;
 * the manager calls them under the names handlesKey, storeValue, getValue, removeValue and
 * decorateValue.
 */
public interface LocalValueStore
{
    public boolean isSupportedKey(String key);

    public void store(String key, Value value);

    public Value fetch(String key);

    public void remove(String key);

    /** Turns a generic Value read from another app into this store's own type. */
    public Value convert(Value value);

    public default boolean handlesKey(String key)
    {
        return isSupportedKey(key);
    }

    public default void storeValue(String key, Value value)
    {
        store(key, value);
    }

    public default Value getValue(String key)
    {
        return fetch(key);
    }

    public default void removeValue(String key)
    {
        remove(key);
    }

    public default Value decorateValue(Value value)
    {
        return convert(value);
    }
}
