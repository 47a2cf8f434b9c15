/*
 * Holds the update descriptor that MainActivity parses from a JSON reply with fastjson: a pass
 * string checked against the user's input, and a list of version strings searched for the
 * machine's reported version.
 */
package com.ixderex.data;

import java.io.Serializable;
import java.util.List;

public class UpdateInfo implements Serializable {

    public List<String> filename;

    public String pass;

    public List<String> version;
    public List<String> getFilename() {
        return filename;
    }

    public String getPass() {
        return pass;
    }

    public List<String> getVersion() {
        return version;
    }

    public void setFilename(List<String> filename) {
        this.filename = filename;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setVersion(List<String> version) {
        this.version = version;
    }

}
