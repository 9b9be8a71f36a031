/*
 * Handles toolbar actions on the selected rows of the "billlistap" list of community users.
 * Recharge opens the bos_comm_recharge form as a modal dialog with the selected primary keys, and
 * closedCallBack shows success when that dialog returns true. Consume charges the first selected
 * user a fixed 1000 credits and writes a consumption record. Delete removes each selected user's
 * consumption records, recharge records and user rows, matched by uid. The list is refreshed after
 * a consume and after any dialog closes.
 */
package kd.bos.developer.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.developer.utils.GenNumberUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SelectcollRechargePlugin extends AbstractListPlugin {

    /**
     * Resource project name passed to ResManager when loading the localized messages.
     */
    private static final String BOS_CLOUD_DEVELOPER = "bos-cloud-developer";

    /**
     * Item key of the recharge button, compared by equals in itemClick, so it must match the key
     * configured on the toolbar exactly.
     */
    private static final String SELECTRECHARGEBTN = "selecttrchargebtn";
    private static final String CONSUMEBTN = "consume";

    private static final String DELETEBTN = "deletebtn";
    private static final String RECHARGE_FORM_KEY = "bos_comm_recharge";
    /**
     * Action id that links the recharge dialog's close event back to closedCallBack.
     */
    private static final String ACTION_KEY = "ack";

    private static final String COMMUNITY_USER = "bos_comm_user";

    /**
     * Consumption and recharge record entities; the delete action removes rows from both that
     * share a user's uid.
     */
    private static final String COMMUNITY_CONSUME_LIST = "bos_comm_consume";
    private static final String COMMUNITY_RECHARGE_LIST = "bos_comm_recharge_record";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds click listeners for the recharge and consume keys plus "btncancel"; itemClick
        // dispatches on the item key.
        this.addClickListeners(SELECTRECHARGEBTN
                ,CONSUMEBTN);
        this.addClickListeners("btncancel");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // 充值
        if (SELECTRECHARGEBTN.equals(key)) {
            BillList billList = this.getControl("billlistap");
            // 选中的行
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selected rows, an error is shown and no form opens.
            if(selectedRows.size() == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据","SelectcollRechargePlugin_01", BOS_CLOUD_DEVELOPER));
                return;
            }
            //RowKey对象函数返回选中的行数据的唯一标识primaryKeyValues
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // 跳转到充值表单
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(RECHARGE_FORM_KEY);

            // All selected primary keys go to the recharge form under the custom parameter
            // "userpks".
            showParameter.setCustomParam("userpks", primaryKeyValues);

            // 设置弹窗关闭回调事件
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_KEY));
            // 也可修改为父子窗体的弹出
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            getView().showForm(showParameter);
        } else if(CONSUMEBTN.equals(key)){
            BillList billList = this.getControl("billlistap");
            // 选中的行
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(selectedRows.size() == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据","SelectcollRechargePlugin_02", BOS_CLOUD_DEVELOPER));
                return;
            }
            //RowKey对象函数返回选中的行数据的唯一标识primaryKeyValues
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            // Only the first selected row is charged, even when several rows are selected.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    primaryKeyValues[0], COMMUNITY_USER);
            // The casts and the comparison below unbox the credit fields, so they assume both hold
            // non-null Integer values.
            Integer availablecredit = (Integer)dynamicObject.get("availablecredit");
            Integer consumesize  = 1000;
            // A balance smaller than consumesize is rejected; any other balance has 1000 taken off.
            if(availablecredit < consumesize){
                this.getView().showErrorNotification(ResManager.loadKDString("余额不足，请先充值","SelectcollRechargePlugin_03", BOS_CLOUD_DEVELOPER));
                return;
            }
            Integer usedcredit = (Integer)dynamicObject.get("usedcredit");
            // Example: usedcredit 200 and availablecredit 1500 become 1200 and 500. The user row
            // is saved before the consumption record is created.
            dynamicObject.set("usedcredit", usedcredit + consumesize);
            dynamicObject.set("availablecredit",availablecredit - consumesize);
            SaveServiceHelper.update(dynamicObject);

            // The consumption record is linked to the user both by uid and by primary key in cuser.
            DynamicObject consumerecord = BusinessDataServiceHelper.newDynamicObject(COMMUNITY_CONSUME_LIST);
            consumerecord.set("number",GenNumberUtil.generateNumber(dynamicObject.getString("nickname")));
            consumerecord.set("name",GenNumberUtil.generateNumber());
            consumerecord.set("uid",dynamicObject.get("uid"));
            consumerecord.set("consumesize",consumesize);
            consumerecord.set("cuser",primaryKeyValues[0]);
            // Fixed values: client type 1, exec status 1, status "C" and enabled.
            consumerecord.set("clientype",1);
            consumerecord.set("execstatus",1);
            consumerecord.set("status","C");
            consumerecord.set("enable",1);
            consumerecord.set("createtime",new Date());
            SaveServiceHelper.save(new DynamicObject[] { consumerecord });

            this.getView().showSuccessNotification(ResManager.loadKDString("消费成功","SelectcollRechargePlugin_04", BOS_CLOUD_DEVELOPER));

            // Refreshing reloads the list so the new credit values appear.
            billList.refresh();
            billList.refreshData();
        } else if(DELETEBTN.equals(key)){
            BillList billList = this.getControl("billlistap");
            // 选中的行
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(selectedRows.size() == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择删除数据","SelectcollRechargePlugin_05", BOS_CLOUD_DEVELOPER));
                return;
            }
            //RowKey对象函数返回选中的行数据的唯一标识primaryKeyValues
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Each selected user is loaded only to get its uid. Consumption records, recharge
            // records and user rows with that uid are then deleted in that order, so every row
            // sharing the uid goes, not only the selected one.
            for (Object primaryKeyValue : primaryKeyValues) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, COMMUNITY_USER);
                QFilter[] qFilters = new QFilter("uid", "=", dynamicObject.get("uid")).toArray();
                DeleteServiceHelper.delete(COMMUNITY_CONSUME_LIST,qFilters);
                DeleteServiceHelper.delete(COMMUNITY_RECHARGE_LIST,qFilters);
                DeleteServiceHelper.delete(COMMUNITY_USER,qFilters);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The refresh at the end runs for every close callback, not only the recharge dialog's.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ACTION_KEY.equals(actionId)) {
            Boolean flag = (Boolean) e.getReturnData();
            // Success is shown only when the dialog returns Boolean true; closing it with no
            // return value shows nothing.
            if (flag != null && flag.booleanValue()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("充值成功","SelectcollRechargePlugin_06", BOS_CLOUD_DEVELOPER));
            }
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        billList.refreshData();
    }
}
