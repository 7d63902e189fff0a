/*
 * Spring AOP advice that runs the intercepted call as another user through
 * AuthenticationUtil.runAs. The user is System when runAsSystem is set, otherwise the configured
 * name, otherwise whoever is fully authenticated on the current thread. When guarded, failures are
 * logged and swallowed rather than propagated.
 */
package at.faw.alfresco.ezuno.support;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunAsInterceptor implements MethodInterceptor {

	final private static Log logger = LogFactory.getLog(RunAsInterceptor.class);

	private String userName;
	private boolean runAsSystem;
	private boolean guarded;

	public void setRunAsSystem(boolean runAsSystem) {
		this.runAsSystem = runAsSystem;
	}

	public boolean isRunAsSystem() {
		return runAsSystem;
	}

	public void setUserName(String userName) {
		// Blank names become null, so an empty setting falls through to the current user.
		this.userName = StringUtils.trimToNull(userName);
	}

	public String getUserName() {
		return userName;
	}

	public void setGuarded(boolean guarded) {
		this.guarded = guarded;
	}

	public boolean isGuarded() {
		return guarded;
	}

	public Object invoke(final MethodInvocation invocation) throws Throwable {
		String userName = isRunAsSystem() ? "System" : getUserName();
		if (userName == null) {
			userName = AuthenticationUtil.getFullyAuthenticatedUser();
		}
		return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				try {
					return invocation.proceed();
				} catch (Throwable e) {
					// When unguarded, runtime exceptions pass through unchanged. Checked
					// exceptions and errors are wrapped in a RuntimeException, because doWork
					// cannot throw an arbitrary Throwable.
					if (!isGuarded()) {
						if (e instanceof RuntimeException) {
							throw (RuntimeException) e;
						}
						throw new RuntimeException("Failed to execute in RunAsInterceptor context", e);
					} else {
						logger.error("Failed to execute in RunAsInterceptor context", e);
					}
				}
				// Reached only in guarded mode after a logged failure, so the caller receives null
				// instead of a result.
				return null;
			}

		},  userName);
	}

}
