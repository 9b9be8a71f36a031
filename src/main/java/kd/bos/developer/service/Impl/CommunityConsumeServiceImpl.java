/*
 * Deducts a fixed amount of credit from each listed community user and logs one consumption record
 * for each user. For every primary key, the user entity is loaded, its used and available credit
 * are shifted by consumesize and the entity is updated. A new bos_comm_consume record is then
 * built, numbered with GenNumberUtil and saved.
 */
package kd.bos.developer.service.Impl;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.developer.service.CommunityConsumeService;
import kd.bos.developer.utils.GenNumberUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CommunityConsumeServiceImpl implements CommunityConsumeService {
    /**
     * consume record formId
     * bos_comm_consume
     */
    private static final String COMMUNITYCONSUME_KEY = "bos_comm_consume";

    //    uid entity id
    private static final String COMMUNITY_USER = "bos_comm_user";

    Log logger = LogFactory.getLog(CommunityConsumeServiceImpl.class);


    @Override
    public boolean consume(Object PKList, Integer consumesize, Integer clientType) {

        // PKList must be a List; it is copied into a fastjson JSONArray, and an empty list returns
        // false before any user is touched.
        JSONArray idlist = new JSONArray((List<Object>) PKList);
        if (idlist.size() == 0) return false;
        for (Object obj : idlist) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(obj, COMMUNITY_USER);
            Integer availablecredit = (Integer) dynamicObject.get("availablecredit");
            // The check uses the balance read before this deduction. A balance smaller than
            // consumesize stops the loop with false, but users earlier in the list keep their saved
            // changes and records.
            if (availablecredit < consumesize) return false;
            Integer usedcredit = (Integer) dynamicObject.get("usedcredit");
            // Example: usedcredit 300, availablecredit 1000 and consumesize 200 become 500 and
            // 800.
            dynamicObject.set("usedcredit", usedcredit + consumesize);
            dynamicObject.set("availablecredit", availablecredit - consumesize);
            SaveServiceHelper.update(dynamicObject);
            DynamicObject consumerecord = BusinessDataServiceHelper.newDynamicObject(COMMUNITYCONSUME_KEY);
            // number joins the date, the user's name and a random suffix; name gets only the date
            // and a suffix.
            consumerecord.set("number", GenNumberUtil.generateNumber(dynamicObject.getString("name")));
            consumerecord.set("name", GenNumberUtil.generateNumber());
            consumerecord.set("uid", dynamicObject.get("uid"));
            consumerecord.set("consumesize", consumesize);
            consumerecord.set("company", dynamicObject.get("company"));
            consumerecord.set("clientype", clientType);
            consumerecord.set("execstatus", 1);
            consumerecord.set("status", "C");
            consumerecord.set("enable", 1);
            consumerecord.set("createdtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{consumerecord});
        }
        return true;
    }
}
