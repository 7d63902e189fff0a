package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a scope (a site's document library or the whole repository) as the tag scope and
 * tag query REST services answer them: {@code {"tags":[{"name":..,"count":..}, ...]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TagScope extends JSONModel {

    private List<Tag> tags = new ArrayList<>();

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags == null ? new ArrayList<>() : tags;
    }
}
