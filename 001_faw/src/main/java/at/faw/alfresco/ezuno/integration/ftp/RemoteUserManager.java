/*
 * Supplies a single FTP user built from the remote service's connected user. Authentication,
 * lookups by name and the admin name all use that one user, which is created on first need and
 * then cached. Every name is reported as existing, and delete and save do nothing. The user has
 * write permission, an empty password, home directory "/" and a concurrent login limit of 200.
 */
package at.faw.alfresco.ezuno.integration.ftp;

import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class RemoteUserManager implements UserManager {
	private RemoteService remoteService;
	/**
	 * Built on first use and kept, so a later change of the connection's user is not picked up.
	 */
	private User currentUser;

	/**
	 * Constructor.
	 * 
	 * @param remoteService
	 */
	public RemoteUserManager(RemoteService remoteService) {
		this.remoteService = remoteService;
	}

	protected User getCurrentUser() {
		if (currentUser == null) {
			currentUser = createUser();
		}
		return currentUser;
	}

	protected User createUser() {
		// The FTP user name is taken from the user of the current connection state.
		at.faw.alfresco.ezuno.model.remote.User user = remoteService.getConnectionState().getUser();
		BaseUser authenticatedUser = new BaseUser();
		authenticatedUser.setName(user.getUserName());
		authenticatedUser.setPassword("");
		authenticatedUser.setEnabled(true);
		authenticatedUser.setHomeDirectory("/");

		authenticatedUser.setMaxIdleTime(1000);
		List<Authority> authorities = new ArrayList<>();
		authorities.add(new WritePermission());
		// Allows up to 200 concurrent logins overall and 200 from one IP address.
		authorities.add(new ConcurrentLoginPermission(200, 200));
		authenticatedUser.setAuthorities(authorities);
		return authenticatedUser;
	}

	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		// The credentials in authentication are not inspected; every login receives the cached
		// user.
		return getCurrentUser();
	}

	@Override
	public User getUserByName(String username) throws FtpException {
		// The requested name is not compared; the cached user is returned for any name.
		return getCurrentUser();
	}

	@Override
	public String[] getAllUserNames() throws FtpException {
		return new String[] { getCurrentUser().getName() };
	}

	@Override
	public void delete(String username) throws FtpException {
		// Not implemented
	}

	@Override
	public void save(User user) throws FtpException {
		// Not implemented
	}

	@Override
	public boolean doesExist(String username) throws FtpException {
		return true;
	}

	@Override
	public String getAdminName() throws FtpException {
		return getCurrentUser().getName();
	}

	@Override
	public boolean isAdmin(String username) throws FtpException {
		// Only the connected user's name counts as admin; a null username gives false.
		return getCurrentUser().getName().equals(username);
	}

}
