/*
 * Stand-in of the host platform: an entity by name, with its rows kept in memory by primary key
 * ("id"). A row saved without an id gets the next one.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows live only in this process's memory by the text of their id, and save and load each hand
 * over a copy, so a change to a loaded row is lost until saved again; the platform keeps rows in
 * its database.
 */
public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    private final String name;
    private final Map<String, DynamicObject> rows = new LinkedHashMap<>();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    public synchronized void save(DynamicObject row) {
        if (row.get("id") == null) {
            row.set("id", NEXT_ID.incrementAndGet());
        }
        rows.put(String.valueOf(row.get("id")), row.copy());
    }

    public synchronized DynamicObject load(Object pk) {
        DynamicObject row = rows.get(String.valueOf(pk));
        return row == null ? null : row.copy();
    }

    public synchronized List<DynamicObject> rows() {
        List<DynamicObject> list = new ArrayList<>();
        rows.values().forEach(row -> list.add(row.copy()));
        return list;
    }

    public synchronized void delete(Object pk) {
        rows.remove(String.valueOf(pk));
    }
}
