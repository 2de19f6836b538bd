/*
 * Holds process-wide settings for the next operational certificate: a switch for whether CASE
 * authenticated tags are used, and the tag list to use. Callers may set the switch and the list in
 * either order. getCaseAuthenticatedTags reads both when it is called, so the later calls decide
 * the result.
 */
package com.calverex.sdk.matter.presenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decides what goes into the operational certificate of the device being commissioned: the
 * home's CASE authenticated tags, when the device needs them.
 */
public enum MatterNocChainIssuer {
    INSTANCE;

    private volatile boolean useCat;
    private volatile List<Long> cats = Collections.emptyList();

    public void shouldUseCat() {
        useCat = true;
    }

    public void shouldNotUseCat() {
        useCat = false;
    }

    public void setCats(List<Long> cats) {
        // The list is copied into a new ArrayList, so later changes to the caller's list don't
        // reach the stored tags; null becomes an empty list.
        this.cats = cats == null ? Collections.<Long>emptyList() : new ArrayList<>(cats);
    }

    /**
     * The tags of the next operational certificate: empty unless CATs are in use.
     */
    public List<Long> getCaseAuthenticatedTags() {
        return useCat ? cats : Collections.<Long>emptyList();
    }
}
