/*
 * Keeps per-book reading state, such as counts, total time, last read date, last voice position
 * and a pending-request flag, and reports changes to registered observers. Most setters store the
 * value and then call notifyChanged with the field's key string and the new value. The observer
 * list is transient and excluded from Gson, so a freshly deserialized instance has no listeners
 * until registerObserver is called. unregisterAll drops every listener at once.
 */
package com.elvimex.playbook.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class BookExtra {

    /**
     * Marked transient and unexposed so Gson neither writes nor reads the listeners.
     */
    @Expose(deserialize = false, serialize = false)
    protected final transient ArrayList<UpdateObserver<String, Object>> mObservers = new ArrayList<>();

    /**
     * Boolean states are stored as 1 or 0 ints, and the is* getters treat only 1 as true.
     */
    private int readed;
    private int read_num;//阅读次数
    private int read_finished;
    private int total_read_time;
    private int date_last_read;//最后一次阅读时间
    private int last_voice_index;
    private int requesting;
    private int request_since;
    private String last_voice_url_md5;

    public boolean isReaded() {
        return readed == 1;
    }

    /**
     * Stores true as 1 and false as 0 and, unlike most setters here, sends no notification.
     */
    public void setReaded(boolean readed) {
        this.readed = readed ? 1 : 0;
    }

    public int getReadNum() {
        return read_num;
    }

    public void setReadNum(int read_num) {
        this.read_num = read_num;
        notifyChanged("read_num", read_num);
    }

    public boolean isReadFinished() {
        return read_finished == 1;
    }

    public void setReadFinished(boolean read_finished) {
        this.read_finished = read_finished ? 1 : 0;
        notifyChanged("read_finished", read_finished);
    }

    public int getTotalReadTime() {
        return total_read_time;
    }

    public void setTotalReadTime(int total_read_time) {
        this.total_read_time = total_read_time;
        notifyChanged("total_read_time", total_read_time);
    }

    public int getDateLastRead() {
        return date_last_read;
    }

    public void setDateLastRead(int date_last_read) {
        this.date_last_read = date_last_read;
        notifyChanged("date_last_read", date_last_read);
    }

    public int getLastVoiceIndex() {
        return last_voice_index;
    }

    public void setLastVoiceIndex(int last_voice_index) {
        this.last_voice_index = last_voice_index;
        notifyChanged("last_voice_index", last_voice_index);
    }

    public String getLastVoiceUrlMd5() {
        return last_voice_url_md5;
    }

    public void setLastVoiceUrlMd5(String last_voice_url_md5) {
        // Stores the value without notifying observers.
        this.last_voice_url_md5 = last_voice_url_md5;
    }

    public boolean isRequesting() {
        return requesting == 1;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting ? 1 : 0;
        notifyChanged("requesting", requesting);
    }

    public int getRequestSince() {
        return request_since;
    }

    public void setRequestSince(int request_since) {
        this.request_since = request_since;
        notifyChanged("request_since", request_since);
    }

    public boolean isRequestTimeOut(){
        // Both times are whole seconds since the epoch. More than MAKING_TIME_OUT (259200 seconds)
        // since request_since counts as timed out, so a request_since of 0 always reports a
        // timeout.
        int curTime = (int) (System.currentTimeMillis() / 1000);
        return (curTime - request_since > BookInfo.MAKING_TIME_OUT);
    }

    public void notifyChanged(String key, Object value) {
        // Calls observers newest-first while holding the list lock, on the caller's thread.
        final ArrayList<UpdateObserver<String, Object>> observers;
        synchronized (mObservers) {
            observers = mObservers;
            for (int i = observers.size() - 1; i >= 0; i--) {
                observers.get(i).onDataChanged(key, value);
            }
        }
    }

    public void registerObserver(UpdateObserver<String, Object> observer) {
        // Null raises IllegalArgumentException, and an observer already in the list raises
        // IllegalStateException.
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized(mObservers) {
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }
    }

    public void unregisterAll() {
        synchronized(mObservers) {
            mObservers.clear();
        }
    }
}
