/*
 * Stand-in of the host platform: the login information of a session, with the setters that the
 * project calls.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionInfo {
    private final Map<String, String> values = new HashMap<>();

    public void setTenantId(String value) { values.put("tenantId", value); }
    public void setSandboxId(String value) { values.put("sandboxId", value); }
    public void setOrgId(String value) { values.put("orgId", value); }
    public void setUserId(String value) { values.put("userId", value); }
    public void setUserName(String value) { values.put("userName", value); }
    public void setUserOpenId(String value) { values.put("userOpenId", value); }
    public void setUserType(String value) { values.put("userType", value); }
    public void setYzjAppId(String value) { values.put("yzjAppId", value); }
    public void setYzjAppTicket(String value) { values.put("yzjAppTicket", value); }
    public void setLanguage(String value) { values.put("language", value); }
    public void setUid(String value) { values.put("uid", value); }
    public void setAccCompany(String value) { values.put("accCompany", value); }
    public void setAccountId(String value) { values.put("accountId", value); }
    public void setClient(String value) { values.put("client", value); }
    public void setApi3rdAppId(String value) { values.put("api3rdAppId", value); }
    public void setApi3rdAppNum(String value) { values.put("api3rdAppNum", value); }
    public void setLoginOrg(String value) { values.put("loginOrg", value); }
    public void setBizPartnerId(String value) { values.put("bizPartnerId", value); }
    public void setKdCsrfToken(String value) { values.put("kdCsrfToken", value); }
    public void setLoginIP(String value) { values.put("loginIP", value); }
}
