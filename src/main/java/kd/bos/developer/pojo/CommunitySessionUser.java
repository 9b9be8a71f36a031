/*
 * The result of a successful polling login: the community user and the session id it was found
 * through.
 */
package kd.bos.developer.pojo;

import kd.bos.cloudcommunity.api.CommunityUser;

public class CommunitySessionUser {
    private CommunityUser communityUser;
    private String sessionId;

    public CommunityUser getCommunityUser() {
        return communityUser;
    }

    public void setCommunityUser(CommunityUser communityUser) {
        this.communityUser = communityUser;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
