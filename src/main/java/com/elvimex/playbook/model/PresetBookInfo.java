/*
 * A BookInfo that also carries an asset cover string, keeping the inherited id-based equality,
 * hashing and last-read ordering.
 */
package com.elvimex.playbook.model;

public class PresetBookInfo extends BookInfo {
    private String assetCover;

    public String getAssetCover() {
        return assetCover;
    }

    public void setAssetCover(String assetCover) {
        this.assetCover = assetCover;
    }
}
