/*
 * JSON wrapper for an array of group members under the field data. It starts as an empty array, so
 * reading it before setData gives no null.
 */
package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupMembers extends JSONModel {
    
    private GroupMember [] data = new GroupMember[0];
    
    public GroupMembers() {
    }
    
    public GroupMember[] getData() {
        return data;
    }
    
    public void setData(GroupMember[] data) {
        this.data = data;
    }
}
