/*
 * Describes one sound file that covers a span of pages, with one marker value per page and an
 * optional map from marker value to a long offset. The page bounds fall back from range to the
 * marker count, and a page's offset is found through its marker.
 */
package com.elvimex.playbook.model;

import java.util.ArrayList;
import java.util.Map;

public class AudioSegment {
    private int[] range;
    private String url;
    private ArrayList<Float> voice_marker;
    private String soundFile;
    /**
     * Defaults to mp3 unless set.
     */
    private String soundFileType = "mp3";
    private Map<Float, Long> pageOffsets;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ArrayList<Float> getVoiceMarker() {
        return voice_marker;
    }

    public void setVoiceMarker(ArrayList<Float> voiceMarker) {
        this.voice_marker = voiceMarker;
    }

    public String getSoundFile() {
        return soundFile;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    public int[] getRange() {
        return range;
    }

    public void setRange(int[] range) {
        this.range = range;
    }

    public int getStartPage() {
        return range != null ? range[0] : 0;
    }

    /**
     * Without a range the end page is the marker count, so five markers give an end of 5. With
     * neither a range nor markers it is 0.
     */
    public int getEndPage() {
        return range != null ? range[1] : voice_marker != null ? voice_marker.size() : 0;
    }

    public String getSoundFileType() {
        return soundFileType;
    }

    public void setSoundFileType(String soundFileType) {
        this.soundFileType = soundFileType;
    }

    public Map<Float, Long> getPageOffsets() {
        return pageOffsets;
    }

    public void setPageOffsets(Map<Float, Long> pageOffsets) {
        this.pageOffsets = pageOffsets;
    }

    public long getPageOffset(int page){
        // Looks up the page's marker by index, then that marker's offset. Whenever pageOffsets is
        // set, voice_marker must also be set and cover the page index.
        return pageOffsets != null ? pageOffsets.get(voice_marker.get(page)) : 0;
    }
}
