/*
 * Stand-in for the host platform's RequestContext, with a plain sign-in stand-in: the current
 * request's user is the one last signed in.
 */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current;
    private final long userId;

    private RequestContext(long userId) {
        this.userId = userId;
    }

    public static void signIn(long userId) {
        current = new RequestContext(userId);
    }

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }
}
