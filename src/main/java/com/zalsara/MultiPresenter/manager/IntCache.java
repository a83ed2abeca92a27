/*
 * Holds integers by string key in one shared instance created when the class loads. A key that was
 * never stored reads as 0, so it looks the same as a stored zero.
 */
package com.zalsara.MultiPresenter.manager;

import java.util.HashMap;

public class IntCache
{
    private static IntCache instance = new IntCache();
    private HashMap<String, Integer> values;

    private IntCache()
    {
        values = new HashMap<>();
    }

    public static IntCache getInstance()
    {
        return instance;
    }

    public int getInt(String key)
    {
        if (values.containsKey(key))
        {
            return values.get(key);
        }

        return 0;
    }

    public void putInt(String key, int value)
    {
        values.put(key, value);
    }
}
