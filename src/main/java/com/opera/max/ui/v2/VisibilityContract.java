/*
 * Callback contract for receiving hide, show or remove requests from VisibilityAction.
 */
package com.opera.max.ui.v2;

public interface VisibilityContract {
    enum VisibilityAction {
        HIDE,
        SHOW,
        REMOVE
    }

    void onVisibilityEvent(VisibilityAction action);
}
