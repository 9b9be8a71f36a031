/*
 * Sets or tops up credit for a list of community users and logs one recharge record for each.
 * rechargeType picks the mode. COVER ("1") resets usedcredit to 0 and makes the package amount the
 * whole available credit. APPEND ("2") adds the amount to the current available credit.
 * rechargeSize "1" to "4" picks the amount from RechargeSize. Each user is updated and saved
 * before its bos_comm_recharge_record entry is created, and any other rechargeType changes nothing
 * yet still returns true.
 */
package kd.bos.developer.service.Impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.developer.service.CommunityRechargeService;
import kd.bos.developer.utils.GenNumberUtil;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * recharge service
 */
public class CommunityRechargeImpl extends AbstractFormPlugin implements CommunityRechargeService {

    /**
     * recharge record formId
     * bos_comm_recharge_record
     */
    private static final String COMMUNITYRECHARGELIST = "bos_comm_recharge_record";

    //    uid entity id
    private static final String COMMUNITY_USER = "bos_comm_user";


    //    recharge amount
    private Integer num;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 确认充值：按选中的用户、充值方式和额度充值，结果返回给列表后关闭
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            boolean result = recharge(this.getView().getFormShowParameter().getCustomParam("userpks"),
                    (String) this.getModel().getValue("rechargetype"), (String) this.getModel().getValue("rechargesize"));
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    @Override
    public boolean recharge(Object PKList, String rechargeType, String rechargeSize) {
        // PKList must be a List; an empty list returns false before any lookup.
        JSONArray idlist = new JSONArray((List<Object>) PKList);
        if (idlist.size() == 0) return false;
        // equals is called on the argument, so a null rechargeType throws NullPointerException.
        if (rechargeType.equals(RechargeType.COVER.getCode())) {


            for (Object userpk : idlist) {
                // Maps the size code to an amount; for example "2" gives 200000. The result
                // depends only on rechargeSize, so every user in the list receives the same
                // amount.
                if (rechargeSize.equals(RechargeSize.SIZE.getCode())) num = RechargeSize.SIZE.getRechargeSize();
                else if (rechargeSize.equals(RechargeSize.SIZE2.getCode()))
                    num = RechargeSize.SIZE2.getRechargeSize();
                else if (rechargeSize.equals(RechargeSize.SIZE3.getCode()))
                    num = RechargeSize.SIZE3.getRechargeSize();
                else if (rechargeSize.equals(RechargeSize.SIZE4.getCode()))
                    num = RechargeSize.SIZE4.getRechargeSize();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userpk, COMMUNITY_USER);
                // COVER discards the earlier balance: used 40000 and available 60000 with code "2"
                // become 0 and 200000.
                dynamicObject.set("usedcredit", 0);
                dynamicObject.set("availablecredit", num);
                SaveServiceHelper.update(dynamicObject);
                DynamicObject rechargerecord = BusinessDataServiceHelper.newDynamicObject(COMMUNITYRECHARGELIST);
                rechargerecord.set("number", GenNumberUtil.generateNumber(dynamicObject.getString("nickname")));
                rechargerecord.set("name", GenNumberUtil.generateNumber());
                rechargerecord.set("rechargesize", num);
                rechargerecord.set("uid", dynamicObject.get("uid"));
                // cuser holds the primary key of the recharged user itself.
                rechargerecord.set("cuser", userpk);
                rechargerecord.set("rechargetype", 1);
                rechargerecord.set("rechargestatus", 1);
                rechargerecord.set("credittype", 1);
                rechargerecord.set("status", "C");
                rechargerecord.set("enable", 1);
                rechargerecord.set("createdtime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{rechargerecord});
            }

        } else if (rechargeType.equals(RechargeType.APPEND.getCode())) {

            for (Object userpk : idlist) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userpk, COMMUNITY_USER);

                if (rechargeSize.equals(RechargeSize.SIZE.getCode())) num = RechargeSize.SIZE.getRechargeSize();
                else if (rechargeSize.equals(RechargeSize.SIZE2.getCode()))
                    num = RechargeSize.SIZE2.getRechargeSize();
                else if (rechargeSize.equals(RechargeSize.SIZE3.getCode()))
                    num = RechargeSize.SIZE3.getRechargeSize();
                else if (rechargeSize.equals(RechargeSize.SIZE4.getCode()))
                    num = RechargeSize.SIZE4.getRechargeSize();
                Integer availablecredit = (Integer) dynamicObject.get("availablecredit");
                // APPEND example: available 60000 with code "1" becomes 160000, and usedcredit is
                // left unchanged.
                dynamicObject.set("availablecredit", num + availablecredit);

                SaveServiceHelper.update(dynamicObject);
                DynamicObject rechargerecord = BusinessDataServiceHelper.newDynamicObject(COMMUNITYRECHARGELIST);
                rechargerecord.set("number", GenNumberUtil.generateNumber(dynamicObject.getString("nickname")));
                rechargerecord.set("name", GenNumberUtil.generateNumber());
                rechargerecord.set("rechargesize", num);
                rechargerecord.set("uid", dynamicObject.get("uid"));
                rechargerecord.set("cuser", userpk);
                rechargerecord.set("rechargetype", 2);
                rechargerecord.set("rechargestatus", 1);
                rechargerecord.set("credittype", 1);
                rechargerecord.set("status", "C");
                rechargerecord.set("enable", 1);
                rechargerecord.set("createdtime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{rechargerecord});
            }
        }
        // Also reached when rechargeType matches neither code, with nothing loaded or saved.
        return true;
    }


    /**
     * enums
     */
    enum RechargeType {
        COVER("1", "COVER"),
        APPEND("2", "APPEND");

        private String code;
        private String desc;

        RechargeType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * code is the string callers pass as rechargeSize, and getRechargeSize returns the credit
     * amount for that code.
     */
    enum RechargeSize {
        SIZE("1", 100_000),
        SIZE2("2", 200_000),
        SIZE3("3", 500_000),
        SIZE4("4", 1_000_000);


        private String code;
        private Integer rechargesize;

        RechargeSize(String code, Integer rechargesize) {
            this.code = code;
            this.rechargesize = rechargesize;
        }

        public String getCode() {
            return code;
        }

        public Integer getRechargeSize() {
            return rechargesize;
        }
    }
}
