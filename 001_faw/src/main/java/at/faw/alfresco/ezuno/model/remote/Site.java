package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.support.ObjectPath;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A site as the sites REST service answers it (/api/sites).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Site extends JSONModel {

    /**
     * The "roles" value that makes the sites answer carry the user's "siteRole".
     */
    public static final String ROLE_USER = "user";

    private String shortName;
    private String title;
    private String description;
    private String visibility;
    private Boolean isPublic;
    private String siteRole;
    private String node;
    private List<String> siteManagers = new ArrayList<>();

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * @return the visibility or null if it is unknown.
     */
    @JsonIgnore
    public SiteVisibility getSiteVisibility() {
        return SiteVisibility.lookup(visibility);
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * @return the role of the current user in the site, null if the user is no member.
     */
    public String getSiteRole() {
        return siteRole;
    }

    public void setSiteRole(String siteRole) {
        this.siteRole = siteRole;
    }

    /**
     * @return the node url, e.g. "/alfresco/service/api/node/workspace/SpacesStore/1234".
     */
    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public List<String> getSiteManagers() {
        return siteManagers;
    }

    public void setSiteManagers(List<String> siteManagers) {
        this.siteManagers = siteManagers == null ? new ArrayList<>() : siteManagers;
    }

    /**
     * @return the node reference from the last three segments of the node url, null without one.
     */
    @JsonIgnore
    public NodeRef getNodeRef() {
        String[] segments = StringUtils.split(node, '/');
        if (segments == null || segments.length < 3) {
            return null;
        }
        int n = segments.length;
        return new NodeRef(segments[n - 3], segments[n - 2], segments[n - 1]);
    }

    /**
     * @return the repository path of the site, e.g. "Sites/marketing".
     */
    @JsonIgnore
    public ObjectPath getPath() {
        return new ObjectPath("Sites").append(shortName);
    }

    /**
     * @return the path of the site's document library, e.g. "Sites/marketing/documentLibrary".
     */
    @JsonIgnore
    public ObjectPath getDocLibPath() {
        return getPath().append(SiteReference.SITES_DOCLIB_NAME);
    }

    /**
     * The user name is compared without regard to case.
     */
    public boolean isSiteManager(User user) {
        if (user == null) {
            return false;
        }
        for (String manager : siteManagers) {
            if (StringUtils.equalsIgnoreCase(manager, user.getUserName())) {
                return true;
            }
        }
        return false;
    }
}
