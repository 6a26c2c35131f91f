package com.ixtevio.kwiltkit.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * POJO to extract the data of a response from the Shoebox search endpoint.
 */
public class SearchNewResponseData {
    /**
     * The count is kept as text, not as a number.
     */
    @SerializedName("nbFilteredAssets")
    @Expose
    private String nbFilteredAssets;
    /**
     * The cursor is text here, while SearchNewService.getFiles takes next as a Long, so it must be
     * converted before requesting the next page.
     */
    @SerializedName("next")
    @Expose
    private String next;
    @SerializedName("children")
    @Expose
    private ArrayList<com.ixtevio.kwiltkit.domain.SearchNewResponseDataChildrenItem> children;

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    /**
     * @return
     * The nbFilteredAssets
     */
    public String getNbFilteredAssets() {
        return nbFilteredAssets;
    }

    /**
     * @param nbFilteredAssets
     * The nbFilteredAssets
     */
    public void setNbFilteredAssets(String nbFilteredAssets) {
        this.nbFilteredAssets = nbFilteredAssets;
    }

    /**
     * @return
     * The children
     */
    public ArrayList<com.ixtevio.kwiltkit.domain.SearchNewResponseDataChildrenItem> getChildren() {
        return children;
    }

    /**
     * @param children
     * The children
     */
    public void setChildren(ArrayList<com.ixtevio.kwiltkit.domain.SearchNewResponseDataChildrenItem> children) {
        this.children = children;
    }

}
