/*
 * Declares a public class with no fields or methods of its own.
 */
package com.elvimex.playbook.activity;

public class RecordDownloadManager {
}
