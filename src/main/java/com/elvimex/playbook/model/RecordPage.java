/*
 * Holds one page's text, audio reference and the user's recordings, stored as three parallel lists
 * of path, duration and changed flag. addRecord and removeRecord edit all three lists together and
 * then notify registered observers with a remove flag and the affected path. removeAll clears the
 * lists without notifying. The observer list is kept out of Gson, so each new instance needs
 * registerObserver again.
 */
package com.elvimex.playbook.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class RecordPage {

    @Expose(deserialize = false, serialize = false)
    protected final transient ArrayList<UpdateObserver<Boolean, String>> mObservers = new ArrayList<>();

    private String audioUrl;
    private String fileSha1;
    private boolean isIntroPage;
    private boolean isEndingPage;
    private String pageText;
    /**
     * Entry i of recordPaths, recordDurations and recordsChanged describes the same recording. The
     * setters replace each list separately, so callers must keep the three lengths equal.
     */
    private List<String> recordPaths;
    private List<Integer> recordDurations;
    private List<Boolean> recordsChanged;

    public String getPageText() {
        return pageText;
    }

    public void setPageText(String pageText) {
        this.pageText = pageText;
    }

    public List<String> getRecordPaths() {
        return recordPaths;
    }

    public void setRecordPaths(List<String> recordPaths) {
        this.recordPaths = recordPaths;
    }

    public List<Integer> getRecordDurations() {
        return recordDurations;
    }

    public void setRecordDurations(List<Integer> recordDurations) {
        this.recordDurations = recordDurations;
    }

    public int getRecordSize() {
        // Counts from the path list alone, and a null list reads as zero recordings.
        return recordPaths != null ? recordPaths.size() : 0;
    }

    public void removeRecord(String recordPath) {
        // Removes the first matching path's index from all three lists. An unknown path changes
        // nothing and sends no notification. recordPaths must be non-null.
        final int index = recordPaths.indexOf(recordPath);
        if(index >= 0) {
            recordPaths.remove(index);
            recordDurations.remove(index);
            recordsChanged.remove(index);
            notifyChanged(true, recordPath);
        }
    }

    public void removeAll(){
        // Clears the lists only when at least one path exists, and sends no notification.
        if(getRecordSize() > 0) {
            recordPaths.clear();
            recordDurations.clear();
            recordsChanged.clear();
        }
    }

    public void addRecord(String recordPath, int duration, boolean changed){
        // Creates all three lists on the first record. The check looks only at recordPaths, so the
        // other two must be null exactly when it is.
        if(recordPaths == null){
            recordPaths = new ArrayList<>();
            recordDurations = new ArrayList<>();
            recordsChanged = new ArrayList<>();
        }

        recordPaths.add(recordPath);
        recordDurations.add(duration);
        recordsChanged.add(changed);
        notifyChanged(false, recordPath);
    }

    public boolean isIntroPage() {
        return isIntroPage;
    }

    public void setIsIntroPage(boolean isIntroPage) {
        this.isIntroPage = isIntroPage;
    }

    public boolean isEndingPage() {
        return isEndingPage;
    }

    public void setIsEndingPage(boolean isEndingPage) {
        this.isEndingPage = isEndingPage;
    }

    public String getFileSha1() {
        return fileSha1;
    }

    public void setFileSha1(String fileSha1) {
        this.fileSha1 = fileSha1;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * Calls observers newest-first under the list lock, passing true for a removal and false for
     * an addition along with the path.
     */
    public void notifyChanged(boolean remove, String recordPath){
        final ArrayList<UpdateObserver<Boolean, String>> observers;
        synchronized (mObservers){
            observers = mObservers;
            for (int i = observers.size() - 1; i >= 0; i--){
                observers.get(i).onDataChanged(remove, recordPath);
            }
        }
    }

    public void registerObserver(UpdateObserver<Boolean, String> observer){
        // Null raises IllegalArgumentException, and an observer already present raises
        // IllegalStateException.
        if (observer == null){
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers){
            if (mObservers.contains(observer)){
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }
    }

    public void unregisterAll(){
        synchronized (mObservers){
            mObservers.clear();
        }
    }

    public List<Boolean> getRecordsChanged() {
        return recordsChanged;
    }

    public void setRecordsChanged(List<Boolean> recordsChanged) {
        this.recordsChanged = recordsChanged;
    }
}
