package at.faw.alfresco.ezuno.action;

import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Defines privileged run-as support for an action. Please note that this class wraps the actual
 * execution of the action into a runAs context.
 */
public abstract class AbstractAction extends ActionExecuterAbstractBase implements InitializingBean {

    private AuthorityService authorityService;
    private String runAsUser = AuthenticationUtil.SYSTEM_USER_NAME;
    private boolean privileged = true;

    /**
     * This action will be geared towards administrative use cases - we'll make sure that only privileged users are allowed to run this
     * action. Set this property to {@code false}, if this action should be run independently of the users
     * current administrative rights.
     */
    public void setPrivileged(boolean privileged) {
        this.privileged = privileged;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    /**
     * Sets the user to run this action as. Defaults to
     * {@link AuthenticationUtil#SYSTEM_USER_NAME}.
     * <p>
     * If set to {@code null}, the action will be run as the current user.
     * </p>
     */
    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }

    protected String getRunAsUser() {
        return runAsUser;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    protected AuthorityService getAuthorityService() {
        return authorityService;
    }

    protected final void executeImpl(final Action action, final NodeRef actionedUponNodeRef) {

        // The admin check runs against the caller's identity before any switch to runAsUser.
        // Checking inside the runAs block would always pass when the action runs as the system
        // user.
        if (isPrivileged() && !(AuthenticationUtil.isRunAsUserTheSystemUser()
                || getAuthorityService().isAdminAuthority(AuthenticationUtil.getRunAsUser()))) {

            throw new AccessDeniedException("For this action you need to have administrator permissions");
        }

        // A null runAsUser runs the action under the current authentication, with no switch.
        final String user = getRunAsUser();
        if (user != null) {
            AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
                public Void doWork() throws Exception {
                    executeInternal(action, actionedUponNodeRef);
                    return null;
                }
            }, user);
        } else {
            executeInternal(action, actionedUponNodeRef);
        }
    }

    /**
     * Called after the privilege check. While a runAsUser is set, this runs as that user, not as
     * the caller.
     */
    protected abstract void executeInternal(final Action action, final NodeRef actionedUponNodeRef);

    public void afterPropertiesSet() throws Exception {
        // Fail at startup, because executeImpl dereferences the authority service for every
        // privileged call.
        Assert.notNull(authorityService, "authorityService cannot be null");
    }
}
