package com.elvimex.playbook.api;

/**
 * The HTTP verbs whose requests the API signs.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
