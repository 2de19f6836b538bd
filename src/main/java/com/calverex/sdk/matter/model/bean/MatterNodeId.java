/*
 * Plain holder of a long node id and its list of CAT values, which stays null until it is set.
 */
package com.calverex.sdk.matter.model.bean;

import java.util.List;

/**
 * A node id the cloud allocated in a home, with the home's CASE authenticated tags.
 */
public class MatterNodeId {
    public long nodeId;
    public List<Long> cats;
}
