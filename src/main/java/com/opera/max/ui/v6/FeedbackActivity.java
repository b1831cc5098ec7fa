package com.opera.max.ui.v6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

/**
 * Feedback page: the user writes a message and sends it with an app of their choice (mail,
 * messenger); nothing is sent without that choice.
 */
public class FeedbackActivity extends SingleFragmentActivity {

    /**
     * Same start rule as the other screens: slide forward from an activity, otherwise start in a
     * new task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        Activity activity = UiUtils.getActivity(context);
        if (activity != null) {
            activity.startActivity(intent);
            UiUtils.animateSlideForward(activity);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new FeedbackFragment();
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.animateSlideBack(this);
    }

    /**
     * Public and static so the framework can recreate the fragment by itself.
     */
    public static class FeedbackFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = inflater.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            final EditText message = new EditText(context);
            // The ids let the framework restore the typed text when the screen is recreated.
            message.setId(R.id.v6_feedback_message);
            message.setHint(R.string.v6_feedback_hint);
            message.setMinLines(5);
            root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Button send = new Button(context);
            send.setId(R.id.v6_feedback_send);
            send.setText(R.string.v6_feedback_send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is trimmed, so whitespace alone counts as empty. It shows the error
                    // and sends nothing.
                    String text = message.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        message.setError(getString(R.string.v6_feedback_empty));
                        return;
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.v6_feedback_subject));
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    // The chooser makes the user pick the sending app each time.
                    startActivity(Intent.createChooser(share, getString(R.string.v6_feedback_send)));
                    // The page closes right after the chooser opens, whether or not the user goes
                    // on to send.
                    getActivity().finish();
                }
            });
            root.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return root;
        }
    }
}
