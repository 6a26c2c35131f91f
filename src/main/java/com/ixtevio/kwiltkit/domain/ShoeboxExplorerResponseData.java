/*
 * Holds a listing result: the list of child file entries plus two integer counters,
 * nbFilteredAssets and nextOffset.
 */
package com.ixtevio.kwiltkit.domain;

import java.util.ArrayList;

public class ShoeboxExplorerResponseData {
    private int nbFilteredAssets;
    /**
     * Can be null if it is never set. Callers must check before iterating.
     */
    private ArrayList<ShoeboxFileData> children;
    private int nextOffset;

    public int getNbFilteredAssets() {
        return nbFilteredAssets;
    }

    public void setNbFilteredAssets(int nbFilteredAssets) {
        this.nbFilteredAssets = nbFilteredAssets;
    }

    public ArrayList<ShoeboxFileData> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<ShoeboxFileData> children) {
        this.children = children;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }
}
