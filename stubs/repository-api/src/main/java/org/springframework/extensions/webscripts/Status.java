/*
 * Stand-in: the response status a webscript sets (the webscript framework is not served); 200 unless set.
 */
package org.springframework.extensions.webscripts;

public class Status {

    private int code = 200;
    private String location;

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
