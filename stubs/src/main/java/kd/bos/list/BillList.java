/*
 * Stand-in of the host platform: a list control. The host (or whoever drives it) selects rows by
 * primary key; refreshing has nothing to redraw here.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final List<Object> selected = new ArrayList<>();

    public BillList(String key) {
        super(key);
    }

    public void select(Object... primaryKeyValues) {
        selected.clear();
        selected.addAll(Arrays.asList(primaryKeyValues));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(new ArrayList<>(selected));
    }

    public void refresh() {
    }

    public void refreshData() {
    }
}
