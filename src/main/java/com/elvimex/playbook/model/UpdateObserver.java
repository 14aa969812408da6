/*
 * Generic callback that a model object calls with a key and a value when its data changes.
 */
package com.elvimex.playbook.model;

public interface UpdateObserver<Key, Value> {
    void onDataChanged(Key key, Value value);
}
