/*
 * Sends one event to the server's collection endpoint. It copies the caller's map, adds device and
 * app fields, and posts it as JSON on AsyncTask's shared pool without waiting for the result.
 */
package com.elvimex.playbook.util;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.elvimex.playbook.BookApplication;
import com.elvimex.playbook.api.UserInfoApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports reading events to the server off the main thread, with the device's fields.
 */
public class Collection {

    public static void sendData(BookApplication application, Map<String, Object> data) {
        // The copy leaves the caller's map unchanged. Later edits to that map also don't reach the
        // event posted on the other thread.
        final Map<String, Object> event = new HashMap<>(data);
        event.put("deviceUUID", application.getDeviceUUID());
        event.put("platform", application.getPlatform());
        event.put("osVersion", application.getOsVersion());
        event.put("deviceName", application.getDeviceName());
        PackageInfo info = application.getVersionInfo();
        // appVersion is only added when version info exists; otherwise the key is left out.
        if (info != null) {
            event.put("appVersion", info.versionName);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted without signing headers. On failure the stack trace is printed and
                    // the event is dropped; the caller is never told.
                    HttpHelper.requestPost(UserInfoApi.getServer() + "/api/collection", null,
                            GsonHelper.getGson().toJson(event));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
