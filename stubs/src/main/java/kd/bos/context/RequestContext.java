/*
 * Stand-in of the host platform: the context of the request being served, which the host sets
 * before it calls into a plug-in or service. The stand-in keeps one context for the process.
 */
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private String accountId = "";
    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
