/*
 * Hosts one fragment, supplied by the subclass, inside a fixed frame layout.
 */
package com.opera.max.ui.v6;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.drarino.safedata.R;

public abstract class SingleFragmentActivity extends android.support.v7.app.AppCompatActivity {
    private LinearLayout contentRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v6_single_fragment_frame);

        contentRoot = (LinearLayout)findViewById(R.id.fragment_root_frame);

        // Called on every creation, including recreation, and replace swaps out whatever fragment
        // the container already holds; savedInstanceState is null on first launch.
        Fragment fragment = createFragment(savedInstanceState);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment)
                .commit();
    }

    protected abstract Fragment createFragment(Bundle savedInstanceState);
}
