/*
 * Three-valued tag action, ADD, REMOVE or EMPTY, carrying no extra data.
 */
package com.prinetia.model;

public enum StatusBarTagAction {
    ADD,
    REMOVE,
    EMPTY
}
