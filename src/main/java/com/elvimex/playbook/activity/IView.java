/*
 * Empty interface that declares no methods.
 */
package com.elvimex.playbook.activity;

public interface IView {

}
