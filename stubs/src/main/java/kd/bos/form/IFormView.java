/*
 * Stand-in of the host platform: an open form (or list) with its plug-in, controls, data model and
 * shown notifications. showForm opens a child form from its metadata, form/<formId>.json on the
 * class path, and passes the custom parameters through JSON as the platform does. When the child
 * closes, the close callback's plug-in hears of it with the data the child returned. The host's
 * part, a click on a toolbar item or a button, is done by clickToolbarItem and clickButton.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IFormView {
    private final AbstractFormPlugin plugin;
    private final FormShowParameter formShowParameter;
    private final IFormView parent;
    private final IDataModel model = new IDataModel();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickListeners = new HashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private IFormView childView;
    private Object returnData;

    public IFormView(AbstractFormPlugin plugin, FormShowParameter formShowParameter, IFormView parent,
                     Control... controls) {
        this.plugin = plugin;
        this.formShowParameter = formShowParameter;
        this.parent = parent;
        for (Control control : controls) {
            this.controls.put(control.getKey(), control);
        }
        plugin.setView(this);
        plugin.registerListener(new EventObject(this));
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addClickListeners(String... keys) {
        clickListeners.addAll(List.of(keys));
    }

    /**
     * Only records the message for getNotifications; the platform shows it to the user. Success
     * and error messages share one list here.
     */
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public IFormView getChildView() {
        return childView;
    }

    public void showForm(FormShowParameter parameter) {
        JSONObject form;
        try (InputStream in = IFormView.class.getClassLoader().getResourceAsStream("form/" + parameter.getFormId() + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form " + parameter.getFormId());
            }
            form = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        AbstractFormPlugin child;
        try {
            child = (AbstractFormPlugin) Class.forName(form.getString("plugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        List<Control> buttons = new ArrayList<>();
        form.getJSONArray("buttons").forEach(key -> buttons.add(new Control((String) key)));
        childView = new IFormView(child, parameter, this, buttons.toArray(new Control[0]));
        for (Object field : form.getJSONArray("fields")) {
            childView.model.setValue(((JSONObject) field).getString("key"), ((JSONObject) field).get("default"));
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    public void clickToolbarItem(String itemKey) {
        plugin.itemClick(new ItemClickEvent(this, itemKey));
    }

    public void clickButton(String key) {
        if (clickListeners.contains(key)) {
            plugin.click(new EventObject(controls.get(key)));
        }
    }
}
