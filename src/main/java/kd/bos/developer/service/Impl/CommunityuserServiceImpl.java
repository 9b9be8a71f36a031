/*
 * Reads the bos_comm_user row whose uid matches and copies its fields into a CommunityUser.
 */
package kd.bos.developer.service.Impl;

import kd.bos.cloudcommunity.api.CommunityUser;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.developer.service.CommunityuserService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommunityuserServiceImpl implements CommunityuserService {

    //    uid entity id
    private static final String COMMUNITY_USER = "bos_comm_user";

    @Override
    public CommunityUser find(Long uid) {
        // Asks for the single row whose uid equals the argument and loads only these six
        // properties, which are all that the copying below reads.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(COMMUNITY_USER,
                "uid,name,nickname,company,availablecredit,usedcredit", new QFilter("uid", "=", uid).toArray());
        if (dynamicObject == null) return null;
        CommunityUser communityUser = new CommunityUser();
        // The uid is read as text and parsed back; a null or non-numeric value makes Long.valueOf
        // throw NumberFormatException.
        communityUser.setUid(Long.valueOf(dynamicObject.getString("uid")));
        communityUser.setName(dynamicObject.getString("name"));
        communityUser.setNickname(dynamicObject.getString("nickname"));
        communityUser.setCompany(dynamicObject.getString("company"));
        // Cast, not converted: the stored value must already be an Integer or null, and a Long or
        // decimal value would raise ClassCastException.
        communityUser.setAvailablecredit((Integer) dynamicObject.get("availablecredit"));
        communityUser.setUsedcredit((Integer) dynamicObject.get("usedcredit"));
        return communityUser;
    }
}
