/*
 * Stand-in for the host platform: the context of the current request (user, tenant, account,
 * trace id and the client's address). The address is a setting, kd.client.url, on this machine.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    /**
     * This stub gives the fixed user 1, not the user of the request.
     */
    public long getCurrUserId() {
        return 1L;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClientFullContextPath() {
        return System.getProperty("kd.client.url", "http://localhost:8080/ierp/");
    }
}
