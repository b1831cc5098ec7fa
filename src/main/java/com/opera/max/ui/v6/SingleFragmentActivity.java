package com.opera.max.ui.v6;

import android.os.Bundle;
import android.support.v4.app.k;
import android.widget.LinearLayout;

import com.drarino.safedata.R;

public abstract class SingleFragmentActivity extends android.support.v7.app.e {
    private LinearLayout contentRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v6_single_fragment_frame);

        contentRoot = (LinearLayout)findViewById(R.id.fragment_root_frame);

        k fragment = createFragment(savedInstanceState);

        // Replaces whatever is in the content container with the new fragment and commits. This
        // runs on every onCreate, including recreation.
        f().a().b(R.id.content_container, fragment)
                .a();
    }

    protected abstract k createFragment(Bundle savedInstanceState);
}
