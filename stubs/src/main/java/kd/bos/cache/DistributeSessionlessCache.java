/*
 * Stand-in of the host platform: a distributed key-value cache kept in memory. Values are held as
 * strings, string maps or string lists; a key written with a timeout (in seconds unless a unit is
 * given) is gone once it expires. List ranges run from start to end, end excluded.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expireAt = new HashMap<>();

    public synchronized String get(String key) {
        Object value = read(key);
        return value instanceof String ? (String) value : null;
    }

    public synchronized Map<String, String> getAll(String key) {
        Object value = read(key);
        return value instanceof Map ? new HashMap<>((Map<String, String>) value) : new HashMap<>();
    }

    public void put(String key, String value) {
        write(key, value, 0, TimeUnit.SECONDS);
    }

    public void put(String key, String value, int timeout) {
        write(key, value, timeout, TimeUnit.SECONDS);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        write(key, value, timeout, unit);
    }

    public void put(String key, Map<String, String> value, int timeout) {
        write(key, new HashMap<>(value), timeout, TimeUnit.SECONDS);
    }

    public synchronized long inc(String key, int timeout) {
        Object value = read(key);
        long count = value instanceof String ? Long.parseLong((String) value) + 1 : 1;
        write(key, String.valueOf(count), timeout, TimeUnit.SECONDS);
        return count;
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expireAt.remove(key);
    }

    public void addList(String key, String[] items) {
        addList(key, items, 0);
    }

    public synchronized void addList(String key, String[] items, int timeout) {
        List<String> list = new ArrayList<>(list(key));
        list.addAll(Arrays.asList(items));
        write(key, list, timeout, TimeUnit.SECONDS);
    }

    public synchronized void resetList(String key, String[] items, int timeout) {
        write(key, new ArrayList<>(Arrays.asList(items)), timeout, TimeUnit.SECONDS);
    }

    public synchronized String[] getList(String key) {
        return read(key) instanceof List ? list(key).toArray(new String[0]) : null;
    }

    public synchronized String[] getList(String key, int start, int end) {
        List<String> list = list(key);
        return list.subList(Math.min(start, list.size()), Math.min(end, list.size())).toArray(new String[0]);
    }

    public synchronized String getListObject(String key, int index) {
        List<String> list = list(key);
        return index < list.size() ? list.get(index) : null;
    }

    public synchronized int getListLength(String key) {
        return list(key).size();
    }

    public synchronized void removeListObject(String key, int index) {
        removeListObjects(key, index, index + 1);
    }

    public synchronized void removeListObjects(String key, int start, int end) {
        List<String> list = list(key);
        list.subList(Math.min(start, list.size()), Math.min(end, list.size())).clear();
    }

    private List<String> list(String key) {
        Object value = read(key);
        return value instanceof List ? (List<String>) value : new ArrayList<>();
    }

    private synchronized Object read(String key) {
        Long deadline = expireAt.get(key);
        if (deadline != null && deadline <= System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    private synchronized void write(String key, Object value, long timeout, TimeUnit unit) {
        values.put(key, value);
        if (timeout > 0) {
            expireAt.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
        } else {
            expireAt.remove(key);
        }
    }
}
