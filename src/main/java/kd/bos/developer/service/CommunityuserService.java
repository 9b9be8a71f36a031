/*
 * Looks up community users (bos_comm_user) by their community uid.
 */
package kd.bos.developer.service;

import kd.bos.cloudcommunity.api.CommunityUser;
import kd.bos.developer.service.Impl.CommunityuserServiceImpl;

public interface CommunityuserService {

    static CommunityuserService create() {
        return new CommunityuserServiceImpl();
    }

    /**
     * The user whose uid matches, or null when there is none.
     */
    CommunityUser find(Long uid);
}
