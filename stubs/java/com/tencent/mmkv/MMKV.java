// Stand-in for Tencent MMKV (native key-value store): each store id is a serialized map in <files>/mmkv/<id>, rewritten on every change.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static File sRootDir;
    /** One instance per store file, so a new root (a new app data dir) starts from what is on disk. */
    private static final Map<String, MMKV> INSTANCES = new HashMap<>();

    private final File mFile;
    private final HashMap<String, Object> mValues;

    /**
     * Must be called (by the Application) before any store is opened. Returns the root directory.
     */
    public static String initialize(Context context) {
        sRootDir = new File(context.getFilesDir(), "mmkv");
        sRootDir.mkdirs();
        return sRootDir.getAbsolutePath();
    }

    /**
     * The mode is ignored here. In MMKV, MULTI_PROCESS_MODE makes the store sync between
     * processes.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (sRootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        File file = new File(sRootDir, mmapID);
        MMKV mmkv = INSTANCES.get(file.getAbsolutePath());
        if (mmkv == null) INSTANCES.put(file.getAbsolutePath(), mmkv = new MMKV(file));
        return mmkv;
    }

    @SuppressWarnings("unchecked")
    private MMKV(File file) {
        mFile = file;
        HashMap<String, Object> values = new HashMap<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                values = (HashMap<String, Object>) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mValues = values;
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) mValues.remove(key);
        else mValues.put(key, value);
        return save();
    }

    private boolean save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile))) {
            out.writeObject(mValues);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A value stored under another type gives the default in this stub, unlike MMKV, whose stored
     * bytes carry no type.
     */
    private synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = mValues.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, byte[] value) {
        return put(key, value == null ? null : value.clone());
    }

    public MMKV putString(String key, String value) {
        put(key, value);
        return this;
    }

    public byte[] decodeBytes(String key) {
        byte[] value = get(key, byte[].class, null);
        return value == null ? null : value.clone();
    }

    public String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public synchronized boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    public MMKV remove(String key) {
        put(key, null);
        return this;
    }

    public synchronized String[] allKeys() {
        return mValues.keySet().toArray(new String[0]);
    }

    public synchronized void clearAll() {
        mValues.clear();
        save();
    }
}
