/*
 * Stand-in: the repository's thread-bound authentication (the repository host is not served). A thread has a fully
 * authenticated user and, inside runAs, a run-as user; runAs restores both afterwards.
 */
package org.alfresco.repo.security.authentication;

public final class AuthenticationUtil {

    public static final String SYSTEM_USER_NAME = "System";

    private static final ThreadLocal<String> FULL_USER = new ThreadLocal<>();
    private static final ThreadLocal<String> RUN_AS_USER = new ThreadLocal<>();

    private AuthenticationUtil() {
    }

    public interface RunAsWork<Result> {
        Result doWork() throws Exception;
    }

    /**
     * Authenticates the thread as this user (both fully authenticated and run-as).
     */
    public static void setFullyAuthenticatedUser(String userName) {
        FULL_USER.set(userName);
        RUN_AS_USER.set(userName);
    }

    public static void clearCurrentSecurityContext() {
        FULL_USER.remove();
        RUN_AS_USER.remove();
    }

    public static String getFullyAuthenticatedUser() {
        return FULL_USER.get();
    }

    public static String getRunAsUser() {
        String user = RUN_AS_USER.get();
        return user == null ? FULL_USER.get() : user;
    }

    public static boolean isRunAsUserTheSystemUser() {
        return SYSTEM_USER_NAME.equals(getRunAsUser());
    }

    /**
     * Runs the work as the user. Without a current authentication the user becomes the fully authenticated user
     * too; otherwise the fully authenticated user stays. Runtime exceptions pass, checked ones are wrapped.
     */
    public static <R> R runAs(RunAsWork<R> work, String uid) {
        String originalFull = FULL_USER.get();
        String originalRunAs = RUN_AS_USER.get();
        if (originalFull == null) {
            FULL_USER.set(uid);
        }
        RUN_AS_USER.set(uid);
        try {
            return work.doWork();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error during run as " + uid, e);
        } finally {
            FULL_USER.set(originalFull);
            RUN_AS_USER.set(originalRunAs);
        }
    }

    public static <R> R runAsSystem(RunAsWork<R> work) {
        return runAs(work, SYSTEM_USER_NAME);
    }
}
