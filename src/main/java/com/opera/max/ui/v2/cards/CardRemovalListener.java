/*
 * Callback through which a card view asks to be removed.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public interface CardRemovalListener {
    void requestCardRemoval(View view);
}
