/*
 * Holds one audio version of a book as mapped from JSON by Gson: its publish level, source URLs,
 * local files, anchor and the segments that split the sound across pages. Instances compare by
 * publish level alone, so a list of them can be sorted directly.
 */
package com.elvimex.playbook.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo implements Comparable<AudioInfo> {

    private int type;
    @SerializedName("publish_level")
    private int level = 2;
    public int getLevel() {
        return level;
    }
    public void setLevel(int level) {
        this.level = level;
    }
    private List<String> urls;
    private List<String> locateFiles;
    private ArrayList<AudioSegment> segments;
    private String anchor;

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public ArrayList<AudioSegment> getSegments() {
        return segments;
    }

    public void setSegments(ArrayList<AudioSegment> segments) {
        this.segments = segments;
    }

    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Raw integer flags from have_intro_page and have_ending_page, kept as ints with no boolean
     * conversion here.
     */
    @SerializedName(value = "have_intro_page")
    private int intro;
    @SerializedName(value = "have_ending_page")
    private int ending;

    public int getIntro() {
        return intro;
    }
    public void setIntro(int intro) {
        this.intro = intro;
    }

    public int getEnding() {
        return ending;
    }
    public void setEnding(int ending) {
        this.ending = ending;
    }

    public List<String> getUrls() {
        return urls;
    }
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getLocateFiles() {
        return locateFiles;
    }
    public void setLocateFiles(List<String> locateFiles) {
        this.locateFiles = locateFiles;
    }

    // Lower publish level sorts first
    @Override
    public int compareTo(AudioInfo another) {
        // Returns the plain difference of levels, so levels 1 and 3 give -2 and the level-1 entry
        // sorts ahead.
        return level - another.getLevel();
    }
}
