/*
 * Lifecycle callbacks for a card: creation with its view, resume, pause, destroy.
 */
package com.opera.max.ui.v2.cards;

public interface CardLifecycle {
    void onCreate(Object view);

    void onResume();

    void onPause();

    void onDestroy();
}
