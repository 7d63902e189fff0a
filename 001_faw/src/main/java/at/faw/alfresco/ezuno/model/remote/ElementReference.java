/*
 * Holds one repository element's metadata, filled from a full CMIS object, from a CMIS query
 * result row, or left as a bare identity. Both filling constructors copy the standard CMIS fields,
 * allowed actions, lock data, aspects and review fields. They then pass every raw property to
 * setProperty and derive the link type from the object type id. The permission getters combine the
 * stored allowed-action flags with the frozen state, the lock state and aspects at each call, so
 * later changes to aspects or lock fields change their answers. isLocked asks Repository for the
 * current user on every call.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.model.remote.lock.LockType;
import at.faw.alfresco.ezuno.service.Repository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.cmis.client.AlfrescoAspects;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class ElementReference extends IdentityModel {

	/**
	 * Several of these keys match getters of this class, such as "name" for getName and "this" for
	 * getThis, so they also work as bean property names.
	 */
	public static final String PROP_THIS = "this";
	public static final String PROP_NAME = "name";
	public static final String PROP_TITLE = "title";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_SIZE = "size";
	public static final String PROP_PATH = "path";
	public static final String PROP_TYPE = "type";
	public static final String PROP_CREATOR = "creator";
	public static final String PROP_CREATE_DATE = "createDate";
	public static final String PROP_MODIFIER = "modifier";
	public static final String PROP_MODIFIED_DATE = "modifiedDate";
	public static final String PROP_SCORE = "score";
	public static final String PROP_CATEGORIES = "categories";
	public static final String PROP_TAGS = "tags";
	public static final String PROP_VERSION = "version";

	/**
	 * Shared empty set given to identity-only instances; addAspect replaces it with a private set
	 * before the first add, so no instance writes into it.
	 */
	public static final Set<String> NO_ASPECTS = new HashSet<>(0);

	private String type;

	private String name;

	private String title;

	private String description;

	private String creator;

	private Calendar createDate;

	private String modifier;

	private Calendar modifiedDate;

	private String reviewer;

	private Calendar reviewDate;

	private boolean reviewable;

	/**
	 * The five permission flags start true and are narrowed by the CMIS allowed actions; their
	 * getters also apply the frozen, lock and aspect checks.
	 */
	private boolean deletable = true;

	private boolean updatable = true;

	private boolean movable = true;

	private boolean copyable = true;

	private boolean permissionable = true;

	private Set<String> aspects;

	private boolean visible = true;

	private boolean frozen = false;

	private LockType lockType;

	private String lockOwner;

	private Calendar lockedExpiryDate;

	private BigDecimal score;

	private int rating;

	private String nodeRef;

	private boolean favorite;

	private LinkType linkType;

	/**
	 * -1 means no size was set; neither filling constructor sets it.
	 */
	private long size = -1L;

	private String version;

	/**
	 * True only after the CmisObject constructor; query-row and identity-only instances stay
	 * false.
	 */
	private boolean loaded;

	private List<Marking> markings;

	private String displayName;

	/**
	 * Chains to the identity constructor first, so version and NO_ASPECTS are set before the
	 * fields below overwrite them.
	 */
	public ElementReference(CmisObject object) {
		this(Identity.create(object.getId()));
		final ObjectType type = object.getType();
		setType(type != null ? type.getId() : null);
		setName(object.getName());
		setCreator(object.getCreatedBy());
		setCreateDate(object.getCreationDate());
		setModifier(object.getLastModifiedBy());
		setModifiedDate(object.getLastModificationDate());
		setDeletable(isAllowedAction(object, Action.CAN_DELETE_OBJECT));
		setUpdatable(isAllowedAction(object, Action.CAN_UPDATE_PROPERTIES));
		setMovable(isAllowedAction(object, Action.CAN_MOVE_OBJECT));
		setPermissionable(isAllowedAction(object, Action.CAN_APPLY_ACL));
		// EnumUtils.getEnum returns null for a null or unknown name, and a null lock type makes
		// isLocked return false.
		setLockType(EnumUtils.getEnum(LockType.class, (String) object.getPropertyValue("cm:lockType")));
		setLockOwner((String) object.getPropertyValue("cm:lockOwner"));
		setLockedExpiryDate((Calendar) object.getPropertyValue("cm:expiryDate"));

		// Aspects are only read when the object implements AlfrescoAspects; otherwise the set
		// stays empty and every aspect-based check finds nothing.
		final Set<String> aspects = new HashSet<>();
		if (object instanceof AlfrescoAspects) {
			for (ObjectType aspect : ((AlfrescoAspects) object).getAspects()) {
				aspects.add(aspect.getId());
			}
		}
		setAspects(aspects);

		// Blank values become null, so callers only need a null check.
		setTitle(StringUtils.defaultIfBlank((String) object.getPropertyValue("cm:title"), null));
		setDescription(StringUtils.defaultIfBlank((String) object.getPropertyValue("cmis:description"), null));

		// Falls back to cm:description only when cmis:description was missing or blank.
		if (getDescription() == null) {
			setDescription(StringUtils.defaultIfBlank((String) object.getPropertyValue("cm:description"), null));
		}

		final BigInteger mask = (BigInteger) object.getPropertyValue("sys:clientVisibilityMask");
		// Without the mask property the element counts as visible.
		if (mask != null) {
			setVisible(VisibilityMask.getVisibility(mask.intValue(), VisibilityMask.Client.webclient) == VisibilityMask.Visibility.Visible);
		} else {
			setVisible(true);
		}

		String nodeRef = (String) object.getPropertyValue("alfcmis:nodeRef");
		// Keeps only the text before "primaryParent"; if the marker is absent the value stays
		// whole, and null stays null.
		nodeRef = StringUtils.substringBefore(nodeRef, "primaryParent");
		setNodeRef(nodeRef);

		// Must come after setAspects, because hasAspect reads the set built above.
		setFrozen(hasAspect("P:frz:frozen"));

		setReviewer(StringUtils.trimToNull((String) object.getPropertyValue("faw:reviewer")));
		setReviewDate((Calendar) object.getPropertyValue("faw:reviewDate"));
		setReviewable(BooleanUtils.isTrue((Boolean) object.getPropertyValue("faw:review")));

		// Every property also goes to setProperty under its id, which feeds getProperty lookups
		// such as tags, categories and the primary parent.
		for (Property<?> property : object.getProperties()) {
			setProperty(property.getId(), property.getValue());
		}

		// Only the two link type ids give a link type; any other type, including null, gives null.
		setLinkType("I:app:filelink".equals(getType()) ? LinkType.FILE :
				"I:app:folderlink".equals(getType()) ? LinkType.FOLDER :
						null);

		setLoaded(true);
	}

	protected boolean isAllowedAction(QueryResult result, Action action) {
		return isAllowedAction(result.getAllowableActions(), action);
	}

	protected boolean isAllowedAction(CmisObject object, Action action) {
		return isAllowedAction(object.getAllowableActions(), action);
	}

	/**
	 * A missing action list, or one without an action set, allows every action, so permission
	 * flags then stay true.
	 */
	protected boolean isAllowedAction(AllowableActions allowableActions, Action action) {
		if (allowableActions != null) {
			Set<Action> actions = allowableActions.getAllowableActions();
			if (actions != null) {
				return actions.contains(action);
			}
		}
		return true;
	}

	/**
	 * Query rows carry no aspect list, so the caller passes the aspects; they are copied, and null
	 * gives an empty set.
	 */
	public ElementReference(QueryResult result, Set<String> aspects) {
		this(Identity.create((String) result.getPropertyValueById("cmis:objectId")));

		setType((String) result.getPropertyValueById("cmis:objectTypeId"));
		setName((String) result.getPropertyValueById("cmis:name"));
		setCreator((String) result.getPropertyValueById("cmis:createdBy"));
		final Calendar createDate = (Calendar) result.getPropertyValueById("cmis:creationDate");
		setCreateDate(createDate);
		final String modifier = (String) result.getPropertyValueById("cmis:lastModifiedBy");
		setModifier(modifier);
		final Calendar modifiedDate = (Calendar) result.getPropertyValueById("cmis:lastModificationDate");
		setModifiedDate(modifiedDate);
		setDeletable(isAllowedAction(result, Action.CAN_DELETE_OBJECT));
		setUpdatable(isAllowedAction(result, Action.CAN_UPDATE_PROPERTIES));
		setMovable(isAllowedAction(result, Action.CAN_MOVE_OBJECT));
		setPermissionable(isAllowedAction(result, Action.CAN_APPLY_ACL));
		setLockType(EnumUtils.getEnum(LockType.class, (String) result.getPropertyValueById("cm:lockType")));
		setLockOwner((String) result.getPropertyValueById("cm:lockOwner"));
		setLockedExpiryDate((Calendar) result.getPropertyValueById("cm:expiryDate"));

		setTitle(StringUtils.defaultIfBlank((String) result.getPropertyValueById("cm:title"), null));
		setDescription(StringUtils.defaultIfBlank((String) result.getPropertyValueById("cmis:description"), null));

		if (getDescription() == null) {
			setDescription(StringUtils.defaultIfBlank((String) result.getPropertyValueById("cm:description"), null));
		}

		// The score is looked up by query name, not by property id like the other values.
		final BigDecimal score = (BigDecimal) result.getPropertyValueByQueryName("SEARCH_SCORE");
		setScore(score);

		setAspects(aspects == null ? new HashSet<>() : new HashSet<>(aspects));
		// Placed after setAspects so the frozen check sees the passed aspects.
		setFrozen(hasAspect("P:frz:frozen"));

		setReviewer(StringUtils.trimToNull((String) result.getPropertyValueById("faw:reviewer")));
		setReviewDate((Calendar) result.getPropertyValueById("faw:reviewDate"));
		setReviewable(BooleanUtils.isTrue((Boolean) result.getPropertyValueById("faw:review")));

		for (PropertyData<?> property : result.getProperties()) {
			final List<?> values = property.getValues();
			// A property with two or more values is stored as a list; one value is stored as a
			// plain value (for example tags ["a"] becomes "a"); toStringList wraps such a single
			// value back into a list.
			setProperty(property.getId(), values.size() > 1 ? values : property.getFirstValue());
		}

		setLinkType("I:app:filelink".equals(getType()) ? LinkType.FILE :
				"I:app:folderlink".equals(getType()) ? LinkType.FOLDER :
						null);

		setLoaded(false);
	}

	/**
	 * Sets the version from the identity and an empty aspect set; all other fields keep their
	 * defaults.
	 */
	public ElementReference(Identity identity) {
		super(identity);
		setVersion(getIdentity().getVersionPart());
		setAspects(NO_ASPECTS);
		setLoaded(false);
	}

	protected void setNodeRef(final String nodeRef) {
		this.nodeRef = nodeRef;
	}

	public String getNodeRef() {
		return nodeRef;
	}

	public String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	protected void setName(final String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	protected void setTitle(final String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	protected void setDescription(final String description) {
		this.description = description;
	}

	public String getCreator() {
		return creator;
	}

	protected void setCreator(final String creator) {
		this.creator = creator;
	}

	public Calendar getCreateDate() {
		return createDate;
	}

	protected void setCreateDate(final Calendar createdDate) {
		this.createDate = createdDate;
	}

	public String getModifier() {
		return modifier;
	}

	protected void setModifier(final String modifier) {
		this.modifier = modifier;
	}

	public Calendar getModifiedDate() {
		return modifiedDate;
	}

	protected void setModifiedDate(final Calendar modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public long getSize() {
		return size;
	}

	protected void setSize(final long size) {
		this.size = size;
	}

	public String getReviewer() {
		return reviewer;
	}

	protected void setReviewer(final String reviewer) {
		this.reviewer = reviewer;
	}

	public Calendar getReviewDate() {
		return reviewDate;
	}

	protected void setReviewDate(final Calendar reviewDate) {
		this.reviewDate = reviewDate;
	}

	public boolean isReviewable() {
		return reviewable;
	}

	public void setReviewable(final boolean reviewable) {
		this.reviewable = reviewable;
	}

	/**
	 * True as soon as deleting or updating is blocked for any reason, including frozen or locked.
	 */
	public boolean isRestricted() {
		return !isDeletable() || !isUpdatable();
	}

	public boolean isDeletable() {
		// Unlike updating, deleting is also blocked by the undeletable aspect.
		return deletable && !isFrozen() && !isLocked() && !hasAspect("P:sys:undeletable");
	}

	protected void setDeletable(final boolean deletable) {
		this.deletable = deletable;
	}

	public boolean isUpdatable() {
		return updatable && !isFrozen() && !isLocked();
	}

	protected void setUpdatable(final boolean updatable) {
		this.updatable = updatable;
	}

	public boolean isMovable() {
		// A lock does not block moving; frozen state and the unmovable aspect do.
		return movable && !isFrozen() && !hasAspect("P:sys:unmovable");
	}

	protected void setMovable(final boolean movable) {
		this.movable = movable;
	}

	public boolean isCopyable() {
		return !isFrozen() && copyable;
	}

	protected void setCopyable(boolean copyable) {
		this.copyable = copyable;
	}

	public boolean isPermissionable() {
		return !isFrozen() && permissionable;
	}

	protected void setPermissionable(boolean permissionable) {
		this.permissionable = permissionable;
	}

	public LockType getLockType() {
		return lockType;
	}

	protected void setLockType(LockType lockType) {
		this.lockType = lockType;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	protected void setLockOwner(String lockOwner) {
		this.lockOwner = lockOwner;
	}

	public Calendar getLockedExpiryDate() {
		return lockedExpiryDate;
	}

	protected void setLockedExpiryDate(Calendar lockedExpiryDate) {
		this.lockedExpiryDate = lockedExpiryDate;
	}

	/**
	 * Returns whether this element is locked by another user.
	 */
	public boolean isLocked() {
		// Uses the current user's name, so a write lock held by the current user does not count.
		return isLocked(Repository.getCurrentUser().getUserName());
	}

	/**
	 * Returns whether this element is locked by any user.
	 */
	public boolean hasLock() {
		// With a null user no owner can match, so any unexpired lock counts, including the
		// caller's own write lock.
		return isLocked(null);
	}

	/**
	 * Returns whether this element is locked by another user than the given one.
	 * <p>
	 * Returns false if the user owns the write lock.
	 */
	public boolean isLocked(String userName) {

		final LockType lockType = getLockType();

		// No lock type, then it cannot be locked for a user.
		if (lockType == null) {
			return false;
		}

		// An expired lock no longer counts.
		final Calendar expiryDate = getLockedExpiryDate();
		if (expiryDate != null) {
			// Compares against the current time; a null expiry date means the lock never expires
			// here.
			if (expiryDate.getTime().before(new Date())) {
				return false;
			}
		}

		// The owner of a write lock is not locked out.
		if (LockType.WRITE_LOCK.equals(lockType)) {
			final String lockOwner = getLockOwner();
			if ((lockOwner != null) && ((userName != null) && lockOwner.equals(userName))) {
				return false;
			}
		}

		// Reached by any other lock type, by a write lock owned by another user, or when owner or
		// user is null. Example: WRITE_LOCK owned by u1 and expiring tomorrow gives isLocked("u1")
		// false, isLocked("u2") true and hasLock() true.
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Renders as identity(name), for example id(report.pdf), or id(null) without a name.
		sb.append(getIdentity());
		sb.append("(");
		sb.append(getName());
		sb.append(")");
		return sb.toString();
	}

	public String getReferenceTypeName() {
		return getClass().getSimpleName();
	}

	public ElementReference getThis() {
		return this;
	}

	public boolean isCreatorOrModifier(final String user) {
		// Case-insensitive; a null user matches an element whose creator or modifier is null.
		return StringUtils.equalsIgnoreCase(getCreator(), user) ||
				StringUtils.equalsIgnoreCase(getModifier(), user);
	}

	public Calendar getModifiedOrCreateDate() {
		final Calendar date = getModifiedDate();
		// Falls back to the create date when no modified date is set.
		return date == null ? getCreateDate() : date;
	}

	protected void setAspects(final Set<String> aspects) {
		this.aspects = aspects;
	}

	public Set<String> getAspects() {
		return this.aspects;
	}

	public void addAspect(final String aspectId) {
		if (aspectId != null) {
			// never modify the shared empty set
			if (this.aspects == NO_ASPECTS) {
				this.aspects = new HashSet<>();
			}
			this.aspects.add(aspectId);
		}
	}

	public void removeAspect(final String aspectId) {
		if (aspectId != null) {
			// A null id is ignored, and removing from the empty shared set changes nothing.
			this.aspects.remove(aspectId);
		}
	}

	public boolean hasAspect(final String aspectId) {
		return this.aspects.contains(aspectId);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setFrozen(final boolean frozen) {
		this.frozen = frozen;
	}

	public boolean isFrozen() {
		return this.frozen;
	}

	/**
	 * Three-valued answer: UNDEFINED when the folder, its nodeRef or this element's primaryParent
	 * property is missing; otherwise TRUE only on an exact string match.
	 */
	public Condition isPrimaryParent(final FolderReference folderReference) {
		if (folderReference == null) {
			return Condition.UNDEFINED;
		}

		final String nodeRef = folderReference.getNodeRef();
		if (nodeRef == null) {
			return Condition.UNDEFINED;
		}

		final String parentNodeRef = (String) getProperty("faw:primaryParent");
		if (parentNodeRef == null) {
			return Condition.UNDEFINED;
		}

		if (parentNodeRef.equals(nodeRef)) {
			return Condition.TRUE;
		}

		return Condition.FALSE;
	}

	public void setScore(final BigDecimal score) {
		this.score = score;
	}

	public BigDecimal getScore() {
		return score;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getRating() {
		return rating;
	}

	public void accept(ElementReferenceVisitor visitor) {
		// In this class the call resolves to visit(ElementReference), because this has the static
		// type ElementReference here.
		visitor.visit(this);
	}

	public boolean isCommonFavorite() {
		// Read from the aspect set, independent of the favorite flag, which only setFavorite
		// changes.
		return hasAspect("P:faw:favorite");
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public void setMarkings(final List<Marking> markings) {
		this.markings = markings;
	}

	public List<Marking> getMarkings() {
		// Never returns null; an unset list gives an empty list.
		return markings == null ? Collections.emptyList() : markings;
	}

	public Marking getMarking() {
		// Returns the last marking in the list, or null when there are none.
		return markings == null || markings.isEmpty() ? null : markings.get(markings.size() - 1);
	}

	public boolean isLink() {
		return getLinkType() != null;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	protected void setLinkType(LinkType linkType) {
		this.linkType = linkType;
	}

	@SuppressWarnings("unchecked")
	public List<String> getTags() {
		// Multi-valued property; see the query constructor for how a single tag arrives as a plain
		// string.
		final List<String> tags = toStringList(getProperty("cm:taggable"));
		return tags == null ? Collections.emptyList() : tags;
	}

	@SuppressWarnings("unchecked")
	public List<String> getCategories() {
		final List<String> categories = toStringList(getProperty("cm:categories"));
		return categories == null ? Collections.emptyList() : categories;
	}

	@SuppressWarnings("unchecked")
	private static List<String> toStringList(final Object value) {
		// Null and lists pass through unchanged; any other value must be a String and is wrapped
		// in a one-element list.
		if (value == null || value instanceof List) {
			return (List<String>) value;
		}
		return Collections.singletonList((String) value);
	}

	public String getDisplayName() {
		final String name = getInternalDisplayName();
		// A display name set through setDisplayName wins; otherwise the CMIS name is used.
		return name == null ? getName() : name;
	}

	protected String getInternalDisplayName() {
		return displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public boolean isVirtual() {
		// Always false in this class.
		return false;
	}

	public boolean isLoaded() {
		return loaded;
	}

	protected void setLoaded(final boolean loaded) {
		this.loaded = loaded;
	}
}
