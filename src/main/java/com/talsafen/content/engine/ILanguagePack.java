/*
 * Contract for a language pack: an overall state, its list of offline directions, and separate
 * states for the phrasebook, dictionary and two OCR components, plus an inner list and the current
 * task. ContentStore persists these states as enum ordinals.
 */
package com.talsafen.content.engine;

import java.util.List;

public interface ILanguagePack {

    /**
     * Ordinals are written to and read from the content database, so the order of these constants
     * must stay fixed.
     */
    public enum EContentState {
        None,
        Internal,
        NotPurchased,
        Installed,
        NotInstalled,
        HasUpdates,
        Purchasing,
        Downloading,
        CancelingInstall,
        CancelingUpdate,
        Updating,
        Uninstalling
    }

    public enum ETask {
        All,
        Phrasebooks,
        Dictionaries,
        Ocr1,
        Ocr2
    }

    EContentState getState();
    void setState(EContentState pack_state);

    List<OfflineDirectionInfo> getOfflineDirs();
    void setOfflineDirs(List<OfflineDirectionInfo> offlineDirs);

    EContentState getPhrasebookState();
    void setPhrasebookState(EContentState state);

    EContentState getDictionaryState();
    void setDictionaryState(EContentState state);

    EContentState getOcr1State();
    void setOcr1State(EContentState state);

    EContentState getOcr2State();
    void setOcr2State(EContentState state);

    List<String> getInnerLp();
    void setInnerLp(List<String> inlp);

    ETask getTask();
    void setTask(ETask task);

}
