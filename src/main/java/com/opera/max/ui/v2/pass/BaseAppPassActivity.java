package com.opera.max.ui.v2.pass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

/**
 * A small popup that shows one pass as a ticket, an optional message, an action button and a close
 * button. The pass comes from the "pass_id" extra through findPass; when that gives none, the
 * popup closes at once.
 */
public abstract class BaseAppPassActivity extends BaseActivity {
    protected PassManager passManager;
    protected Pass pass;
    protected AppPassTicketWidget ticketView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passManager = PassManager.getInstance(this);

        Intent intent = getIntent();
        String passId = intent != null ? intent.getStringExtra("pass_id") : null;
        // A missing or empty id never reaches findPass and leaves pass null.
        pass = !StringUtils.isEmpty(passId) ? findPass(passId) : null;
        if (pass == null) {
            // Returns before setContentView, so subclasses' setupViews and updateButtons never run
            // without a pass.
            finish();
            return;
        }

        setContentView(R.layout.v2_ticket_popup);
        ticketView = (AppPassTicketWidget) findViewById(R.id.v2_ticket_popup_ticket);
        ticketView.bindPass(pass, false);

        // Without a message the text view is hidden rather than left empty.
        TextView messageView = (TextView) findViewById(R.id.v2_ticket_popup_message);
        // The intent is non-null here: a non-null pass needs a non-empty id, which needs the
        // intent.
        String message = intent.getStringExtra("message");
        if (StringUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }

        findViewById(R.id.v2_ticket_popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked(v);
            }
        });
        findViewById(R.id.v2_ticket_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after the ticket is bound and both buttons are wired, so overrides can rely on pass
        // and ticketView.
        setupViews();
        updateButtons();
    }

    /**
     * The pass this popup may show for the id, or null when it must not show it.
     */
    protected abstract Pass findPass(String passId);

    /**
     * Whether the popup was started over another app rather than from a screen of this app.
     */
    protected boolean isStandalone() {
        // By default the popup closes with the normal transition.
        return false;
    }

    protected void setupViews() {
    }

    protected void updateButtons() {
    }

    /**
     * The action button offers the pass's apps unless a subclass does something else.
     */
    protected void onActionClicked(View v) {
        showAppChooser(v);
    }

    /**
     * Empty by default, so the action button does nothing unless a subclass overrides this or
     * onActionClicked.
     */
    protected void showAppChooser(View sender) {
    }

    /**
     * A popup over another app closes without this app's screen transition.
     */
    @Override
    public void finish() {
        super.finish();
        if (isStandalone()) {
            UiUtils.disableTransition(this);
        }
    }
}
