/*
 * Base for presenters: stores the view passed to setView and declares four lifecycle hooks that
 * subclasses implement.
 */
package com.elvimex.playbook.presenter;

import com.elvimex.playbook.activity.IView;

public abstract class Presenter<T extends IView> {

    protected T view;

    public void setView(T view) {
        this.view = view;
    }

    public abstract void initialize();

    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();

}
