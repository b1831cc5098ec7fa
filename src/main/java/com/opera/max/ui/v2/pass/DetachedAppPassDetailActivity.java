/*
 * Pass detail screen that keeps its own back stack of parent pass ids in its intent extras.
 * Opening a linked pass pushes the current id onto "parent_pass_ids" and starts a new instance.
 * Back on a non-standalone screen finishes it and relaunches the last parent with the list one
 * shorter. A screen whose intent lacks that extra counts as standalone.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StatisticsTracker;

import java.util.ArrayList;

public class DetachedAppPassDetailActivity extends AppPassDetailActivity {

    public static void startDetached(Context context, String passId, StatisticsTracker.ContextSource contextSource) {
        Intent intent = new Intent(context, DetachedAppPassDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        // The launch context travels as the enum constant's name.
        intent.putExtra("launch_context", contextSource.name());
        try {
            context.startActivity(intent);
        } catch (Throwable t) {

        }
    }

    @Override
    protected void startDetailsFor(String passId) {
        Intent intent = new Intent(DetachedAppPassDetailActivity.this, DetachedAppPassDetailActivity.class);
        intent.putExtra("pass_id", passId);
        intent.putExtra("launch_context", StatisticsTracker.ContextSource.CONTEXT_FROM_DETAILS.name());
        ArrayList<String> parentPassIds;
        // A standalone screen starts a fresh list; otherwise the inherited list is extended.
        // Example: standalone A opens B with [A], then B opens C with [A, B].
        if (isStandalone()) {
            parentPassIds = new ArrayList<>();
        } else {
            parentPassIds = getIntent().getStringArrayListExtra("parent_pass_ids");
        }
        parentPassIds.add(getIntent().getExtras().getString("pass_id"));
        intent.putExtra("parent_pass_ids", parentPassIds);
        startActivity(intent);
    }

    @Override
    protected boolean isEmbedded() {
        return true;
    }

    @Override
    protected boolean isStandalone() {
        // Standalone means no parent list extra, so an emptied list must not be passed on, which
        // shareApp ensures.
        return !getIntent().hasExtra("parent_pass_ids");
    }

    @Override
    public void finish() {
        super.finish();
        // The closing transition is chosen only when not navigating up: standalone disables it, a
        // child slides back.
        if (!navigatingUp) {
            if (isStandalone()) {
                UiUtils.disableTransition(this);
            } else {
                UiUtils.animateSlideBack(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isStandalone()) {
            super.onBackPressed();
        } else {
            // close this screen and reopen the parent pass details
            finish();
            shareApp();
        }
    }

    private void shareApp() {
        Intent parentIntent = new Intent(DetachedAppPassDetailActivity.this, DetachedAppPassDetailActivity.class);
        ArrayList<String> parentPassIds = getIntent().getStringArrayListExtra("parent_pass_ids");
        if (parentPassIds == null || parentPassIds.isEmpty()) {
            // should not come here
            throw new RuntimeException("Impossible to show parent form here");
        }
        // Pops the last parent. Example: [A, B] relaunches B with [A]; [A] relaunches A with no
        // extra, making it standalone.
        String parentPassId = parentPassIds.remove(parentPassIds.size() - 1);
        if (!parentPassIds.isEmpty()) {
            parentIntent.putExtra("parent_pass_ids", parentPassIds);
        }
        parentIntent.putExtra("pass_id", parentPassId);
        parentIntent.putExtra("launch_context", StatisticsTracker.ContextSource.CONTEXT_FROM_DETAILS.name());
        startActivity(parentIntent);
    }
}
