/*
 * Base for resources served from the drive: holds the owning factory and the resource's internal
 * remote path. Realm lookup, password and digest authentication, and authorisation all go to the
 * drive's security manager, which is reached through the factory on each call. checkRedirect
 * always returns null, so no redirect is ever issued.
 */
package at.faw.alfresco.ezuno.integration.dav;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.http11.auth.DigestResponse;
import io.milton.resource.DigestResource;
import io.milton.resource.PropFindableResource;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class RemoteResource implements PathResource, DigestResource, PropFindableResource {
	protected static final String BLANK = "";

	private RemoteResourceFactory factory;
	/**
	 * An internal path as used on the remote system (without drive mapping)
	 */
	private ObjectPath path;

	public RemoteResource(RemoteResourceFactory factory, ObjectPath path) {
		this.factory = factory;
		this.path = path;
	}

	/**
	 * @return the path
	 */
	@Override
	public ObjectPath getPath() {
		return path;
	}
	
	/**
	 * @param path the path to set
	 */
	protected void setPath(ObjectPath path) {
		this.path = path;
	}

	/**
	 * @return the factory
	 */
	protected RemoteResourceFactory getFactory() {
		return factory;
	}

	@Override
	public String getRealm() {
		return getDrive().getSecurityManager().getRealm(BLANK);
	}
	
	@Override
	public Object authenticate(String user, String password) {
		return getDrive().getSecurityManager().authenticate(user, password);
	}

	@Override
	public boolean authorise(Request request, Request.Method method, Auth authenticated) {
		return getDrive().getSecurityManager().authorise(request, method, authenticated, this);
	}

	@Override
	public String checkRedirect(Request request) throws NotAuthorizedException, BadRequestException {
		return null;
	}

	@Override
	public boolean isDigestAllowed() {
		return getDrive().getSecurityManager().isDigestAllowed();
	}

	@Override
	public Object authenticate(DigestResponse digestRequest) {
		return getDrive().getSecurityManager().authenticate(digestRequest);
	}

	/**
	 * The drive is read from the factory on each call rather than stored, so all resources of one
	 * factory share it.
	 */
	protected DavDrive getDrive() {
		return getFactory().getDrive();
	}

	@Override
	public String toString() {
		// getUniqueId and getName are implemented by subclasses; in ReferenceResource they read
		// the reference, so a reference must be set before toString is called.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("uniqueId", getUniqueId())
			.append("name", getName())
			.build();
	}

}
