/*
 * Contract for one offline translation direction: version, source and target, code, internal flag
 * and online flag.
 */
package com.talsafen.content.engine;

public interface IOfflineDirection {

    public enum EFileType {
        UNKNOWN,
        GENERAL,
        LIBRARY,
        DICTIONARY,
        TOPIC
    }

    boolean isOnline() ;

    public String getVersion();
    void setVersion(String version);

    String getSource();
    String getTarget();

    String getDirCode();
    void setDirCode(String version);

    public boolean isInternal();
    public void setInternal(boolean val);

    void setOnline(boolean online);
}
