package com.elvimex.playbook.util;

/**
 * Hands a result back to its caller, usually on the main thread.
 */
public interface CallBack<T> {
    void doCallBack(T value);
}
