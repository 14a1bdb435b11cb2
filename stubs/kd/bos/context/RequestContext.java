// Stand-in for the host platform: who is signed in; the runner sets the current user from the scenario.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private String userId = "1";

    private String userName = "";

    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static void set(String userId, String userName, long orgId) {
        current = new RequestContext();
        current.userId = userId;
        current.userName = userName;
        current.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }
}
