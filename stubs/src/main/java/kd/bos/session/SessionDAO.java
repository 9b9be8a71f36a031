/*
 * Stand-in of the host platform: the attributes of one login session, kept in memory.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> map = new HashMap<>();
        for (String name : names) {
            if (attributes.containsKey(name)) {
                map.put(name, attributes.get(name));
            }
        }
        return map;
    }
}
