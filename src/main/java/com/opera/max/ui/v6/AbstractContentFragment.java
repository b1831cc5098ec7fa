/*
 * Fixes the lifecycle order for subclasses: the four support fragment callbacks are final and each
 * forwards to one hook, so subclasses override initContent, createContentView, releaseViews and
 * onContentResumed instead of the callbacks.
 */
package com.opera.max.ui.v6;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Seals the support fragment callbacks and forwards them to the content hooks below.
 */
public abstract class AbstractContentFragment extends WorkaroundFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called only after the superclass onCreate has run.
        initContent(savedInstanceState);
    }

    protected void initContent(Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    protected abstract View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle);

    @Override
    public final void onDestroyView() {
        // Subclasses drop their view references before the superclass handles view destruction.
        releaseViews();
        super.onDestroyView();
    }

    protected abstract void releaseViews();

    @Override
    public final void onResume() {
        super.onResume();
        onContentResumed();
    }

    protected void onContentResumed() {
    }
}
