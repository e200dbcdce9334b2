/*
 * Serves only to hold the two-value DragState enum.
 */
package com.prinetia.layout.inbox;

/**
 * Holds the drag states that OnDragStateChangeListener reports.
 */
public class InboxLayoutBase {

    public enum DragState {
        IDLE,
        DRAGGING
    }
}
