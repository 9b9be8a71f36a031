/*
 * Stand-in of the host platform: the field values of an open form.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class IDataModel {
    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
