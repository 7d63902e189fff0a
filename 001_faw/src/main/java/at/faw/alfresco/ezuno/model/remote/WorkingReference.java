/*
 * Abstract base for references that can be checked out. Subclasses supply the checked-out state,
 * check-out ability and owner, and this class derives user-specific checks from them.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.service.Repository;

import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.commons.lang3.StringUtils;

public abstract class WorkingReference extends ElementReference {

	public WorkingReference(CmisObject object) {
		super(object);
	}

	public WorkingReference(Identity identity) {
		super(identity);
	}

	public WorkingReference(QueryResult result, Set<String> aspects) {
		super(result, aspects);
	}

	public abstract boolean isCheckedOut();

	public abstract boolean isCheckOutEnabled();

	/**
	 * Reads the quick check-out state only from the presence of the P:faw:quickCheckedOut aspect.
	 */
	public boolean isQuickCheckedOut() {
		return hasAspect("P:faw:quickCheckedOut");
	}

	/**
	 * Compares the owner with the current repository user, ignoring case. Passing true asks
	 * whether the item is checked out by me, passing false asks whether someone else has it, and
	 * an item not checked out yields false either way.
	 */
	public boolean isCheckedOut(boolean currentUser) {
		if (isCheckedOut()) {
			boolean me = StringUtils.equalsIgnoreCase(getCheckedOutBy(), Repository.getCurrentUser().getUserName());
			return currentUser ? me : !me;
		}
		return false;
	}

	public boolean isCheckedOut(String userName) {
		return isCheckedOut() && StringUtils.equalsIgnoreCase(getCheckedOutBy(), userName);
	}

	public abstract String getCheckedOutBy();

	public boolean isPrivateWorkingCopy() {
		return false;
	}

}
