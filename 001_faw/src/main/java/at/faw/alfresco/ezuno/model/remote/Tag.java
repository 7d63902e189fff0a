/*
 * Binds one tag entry of a tag answer, holding the tag's name and how many times it is used.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A tag with the number of its uses: {@code {"name":"invoice","count":12}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag extends JSONModel {

    private String name;
    /**
     * This is a primitive, so an entry without "count" leaves it at 0 rather than null.
     */
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
