/*
 * Computes the CMIS path value from PathProperty inside a new read-only retrying transaction. When
 * the system flag is set, the work runs as the system user. Otherwise it runs as the current user.
 * Any failure gives a null path instead of an exception.
 */
package at.faw.alfresco.ezuno.cmis.mapping;

import java.io.Serializable;

import org.alfresco.opencmis.CMISConnector;
import org.alfresco.opencmis.dictionary.CMISNodeInfo;
import org.alfresco.opencmis.mapping.PathProperty;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.ServiceRegistry;

public class DefaultPathProperty extends PathProperty {

    private boolean system;

    public DefaultPathProperty(ServiceRegistry serviceRegistry, CMISConnector connector, boolean system) {
        super(serviceRegistry, connector);
        this.system = system;
    }

    @Override
    public Serializable getValueInternal(final CMISNodeInfo nodeInfo) {
        final AuthenticationUtil.RunAsWork<Serializable> work = new AuthenticationUtil.RunAsWork<Serializable>() {
            @Override
            public Serializable doWork() throws Exception {
                return getServiceRegistry().getRetryingTransactionHelper().doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Serializable>() {
                    @Override
                    public Serializable execute() throws Throwable {
                        return DefaultPathProperty.super.getValueInternal(nodeInfo);
                    }
                }, true, true);
            }
        };

        try {
            return system ? AuthenticationUtil.runAsSystem(work) : work.doWork();
        } catch (Exception e) {
            // Any exception from the transaction or the run-as call is dropped here, and the path
            // is reported as null.
            return null;
        }
    }

}
