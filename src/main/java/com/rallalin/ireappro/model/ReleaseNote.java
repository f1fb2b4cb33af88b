package com.rallalin.ireappro.model;

/**
 * One entry of the release notes: version name, version code and what the version brought.
 */
public class ReleaseNote {

    private final String versionName;
    private final String versionCode;
    private final String versionNote;

    public ReleaseNote(String versionName, String versionCode, String versionNote) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.versionNote = versionNote;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionNote() {
        return versionNote;
    }
}
