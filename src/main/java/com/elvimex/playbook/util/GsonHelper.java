package com.elvimex.playbook.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson every JSON round trip uses. Transient fields, such as the observer lists of the
 * models, are left out.
 */
public class GsonHelper {

    private static Gson sGson;

    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder().create();
        }
        return sGson;
    }
}
