/*
 * Callback interface that receives an InboxLayoutBase.DragState value through dragStateChange.
 */
package com.prinetia.layout.inbox;

public interface OnDragStateChangeListener {
    void dragStateChange(InboxLayoutBase.DragState dragState);
}
