/*
 * Phone number field with a dropdown of suggestions drawn from device contacts and saved sale
 * history. After inflation, two background tasks load those lists into the adapter. Once attached,
 * a text watcher reformats each edit, places the cursor and calls onPhoneTextChanged. That method
 * sets the mode from the formatted length: 0 is mode 1, under 13 is mode 2, 13 is mode 3. Modes 1
 * and 2 filter and show the dropdown and report the number as cleared. Mode 3 reports a
 * HistoryItem to the listener. 200 ms after attach, the newest history entry is filled in when one
 * has loaded. Detaching removes the listeners, pending callbacks and tasks.
 */
package com.opera.max.ui.v6.trafficsell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.util.KeyboardUtils;
import com.opera.max.util.OverlayPermissionUtils;
import com.opera.max.util.ToastUtils;
import com.opera.max.util.EventBus;
import com.drarino.safedata.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SellPhoneAutoFillView extends LinearLayout {

    // 1: empty input, 2: incomplete number, 3: complete number
    private int mode;
    private ImageView actionIcon;
    private SellAutoCompleteTextView phoneInput;
    private OnPhoneReadyListener readyListener;
    private TextView descriptionView;
    private ContactAdapter adapter;
    private Handler handler;
    private PhoneTextWatcher textWatcher;
    private ContactLoadTask contactTask;
    private HistoryLoadTask historyTask;

    public interface OnPhoneReadyListener {
        void onPhoneReady(HistoryItem item);

        void onPhoneCleared();
    }

    /**
     * The action icon's role follows the mode. In modes 1 and 3 it is a contact picker, gated on
     * the overlay app-op permission, and posts a SellPlaceholder event. In mode 2 it is a delete
     * button that clears the field.
     */
    private final OnClickListener actionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mode) {
                case 1:
                case 3:
                    if (!OverlayPermissionUtils.isAppOp4Allowed()) {
                        ToastUtils.showToast(getContext(), getContext().getString(R.string.v5_sell_select_contact_no_permission), Toast.LENGTH_SHORT);
                        break;
                    }
                    EventBus.post(new SellPlaceholder());
                    break;
                // showContact with an empty phone sets the field to the formatted empty string, so
                // the watcher reports a change and the mode drops to 1.
                case 2:
                    showContact("", "");
                    break;
            }
        }
    };

    /**
     * Only an empty or complete field opens the full list on tap. An empty filter yields the whole
     * history plus the clear row.
     */
    private final OnClickListener phoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (phoneInput.getText().length() == 13 || phoneInput.getText().length() == 0) {
                adapter.getFilter().filter("");
                phoneInput.showDropDown();
            }
        }
    };

    public SellPhoneAutoFillView(Context context) {
        super(context);
    }

    public SellPhoneAutoFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The adapter exists before inflation because phoneInput is bound to it right after the
        // layout is inflated.
        adapter = new ContactAdapter();
        LayoutInflater.from(getContext()).inflate(TrafficSellUtils.getLayoutResId("v5_sell_phone_autofill_view"), this);
        actionIcon = (ImageView) findViewById(TrafficSellUtils.getIdResId("v5_sell_auto_fill_action"));
        actionIcon.setOnClickListener(actionClickListener);
        phoneInput = (SellAutoCompleteTextView) findViewById(TrafficSellUtils.getIdResId("v5_sell_auto_fill_phone"));
        phoneInput.setAdapter(adapter);
        descriptionView = (TextView) findViewById(TrafficSellUtils.getIdResId("v5_sell_auto_fill_descritpion"));
        // Mode starts at 1 to match the empty field, so the icon shows the contact picker.
        mode = 1;
        refreshActionIcon();

        // Both tasks start here, before attach. Their results only replace adapter lists and do
        // not refresh the visible dropdown.
        historyTask = new HistoryLoadTask(this);
        historyTask.execute();
        contactTask = new ContactLoadTask(this);
        contactTask.execute();
    }

    /**
     * Called by the watcher only when the digits changed, ignoring spaces. The example of 3
     * characters gives mode 2 and a prefix filter, while 13 characters gives mode 3, closes the
     * dropdown and looks up a name.
     */
    protected void onPhoneTextChanged() {
        CharSequence text = phoneInput.getText();
        String name;
        int newMode;
        if (text.length() == 0) {
            newMode = 1;
            // Filter.filter runs asynchronously, so the dropdown shown on the next line may still
            // hold the previous results until publishResults runs.
            adapter.getFilter().filter(phoneInput.getText());
            phoneInput.showDropDown();
            if (readyListener != null) {
                readyListener.onPhoneCleared();
            }
        } else if (text.length() < 13) {
            newMode = 2;
            adapter.getFilter().filter(phoneInput.getText());
            phoneInput.showDropDown();
            descriptionView.setText("");
            if (readyListener != null) {
                readyListener.onPhoneCleared();
            }
        } else {
            newMode = 3;
            phoneInput.dismissDropDown();
            name = adapter.findNameByPhone(phoneInput.getText().toString());
            descriptionView.setText(name);
            // The keyboard is hidden only when a listener is set, because that call sits inside
            // this check.
            if (readyListener != null) {
                HistoryItem item = new HistoryItem(name, TrafficSellUtils.normalizePhone(phoneInput.getText().toString()));
                readyListener.onPhoneReady(item);
                KeyboardUtils.hideSoftInput(phoneInput);
            }
        }

        // The icon is redrawn only when the mode actually changes, not on every keystroke.
        if (mode != newMode && newMode > 0) {
            mode = newMode;
            refreshActionIcon();
        }
    }

    private void refreshActionIcon() {
        switch (mode) {
            // Mode 1 also clears the name label, since an empty field has no contact.
            case 1:
                actionIcon.setImageResource(TrafficSellUtils.getDrawableResId("v5_sell_contract_icon"));
                descriptionView.setText("");
                break;
            case 2:
                actionIcon.setImageResource(TrafficSellUtils.getDrawableResId("v5_sell_delete_icon"));
                break;
            case 3:
                actionIcon.setImageResource(TrafficSellUtils.getDrawableResId("v5_sell_contract_icon"));
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh watcher and handler are made on each attach, and both are dropped on detach, so
        // re-attaching never registers the watcher twice.
        textWatcher = new PhoneTextWatcher(phoneInput);
        phoneInput.addTextChangedListener(textWatcher);
        phoneInput.setOnClickListener(phoneClickListener);
        // If the history task has not finished within the 200 ms delay, getFirstContact finds an
        // empty list, and the keyboard is shown instead.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fillFromFirstContact();
            }
        }, 200);
    }

    /**
     * The first element is the first record returned by SellHistory.getTopRecords.
     */
    private void fillFromFirstContact() {
        HistoryItem first = adapter.getFirstContact();
        if (first == null) {
            KeyboardUtils.showSoftInput(phoneInput);
        } else {
            showContact(first.getName(), first.getPhone());
            phoneInput.dismissDropDown();
        }
    }

    public void setOnPhoneReadyListener(OnPhoneReadyListener listener) {
        this.readyListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        phoneInput.removeTextChangedListener(textWatcher);
        phoneInput.setOnClickListener(null);
        // Removing all callbacks stops the delayed prefill from running on a detached view.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (contactTask != null) {
            contactTask.cancel(true);
            contactTask = null;
        }
        if (historyTask != null) {
            historyTask.cancel(true);
            historyTask = null;
        }
    }

    private static class ContactLoadTask extends AsyncTask<Void, Void, List<HistoryItem>> {
        /**
         * The weak reference keeps a running task from holding the view. If the view has been
         * collected by completion, the result is dropped.
         */
        private final WeakReference<SellPhoneAutoFillView> viewRef;

        private ContactLoadTask(SellPhoneAutoFillView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected List<HistoryItem> doInBackground(Void... params) {
            return loadContacts(params);
        }

        @Override
        protected void onPostExecute(List<HistoryItem> result) {
            onContactsLoaded(result);
        }

        protected List<HistoryItem> loadContacts(Void... params) {
            // With cancel(true), AsyncTask skips onPostExecute. This check also skips the read
            // when cancellation came before the work began.
            return isCancelled() ? null : TrafficSellUtils.readContacts(BoostApplication.getAppContext());
        }

        protected void onContactsLoaded(List<HistoryItem> items) {
            if (viewRef.get() != null) {
                viewRef.get().setContact(items);
            }
        }
    }

    private static class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryItem>> {
        private final WeakReference<SellPhoneAutoFillView> activityRef;

        private HistoryLoadTask(SellPhoneAutoFillView view) {
            this.activityRef = new WeakReference<>(view);
        }

        @Override
        protected List<HistoryItem> doInBackground(Void... params) {
            return loadHistory(params);
        }

        @Override
        protected void onPostExecute(List<HistoryItem> result) {
            onHistoryLoaded(result);
        }

        protected List<HistoryItem> loadHistory(Void... params) {
            return isCancelled() ? null : SellHistory.getTopRecords(BoostApplication.getAppContext());
        }

        protected void onHistoryLoaded(List<HistoryItem> history) {
            if (activityRef.get() != null) {
                activityRef.get().setHistory(history);
            }
        }
    }

    /**
     * A non-static inner class, so it can reach the view's context, resources and showContact. The
     * contacts and history lists are the sources, and visibleItems is whatever the last filter
     * published for the dropdown.
     */
    private class ContactAdapter extends BaseAdapter implements Filterable {

        private ContactFilter filter;
        private final LayoutInflater inflater;
        private List<HistoryItem> visibleItems;
        private List<HistoryItem> contacts;
        private List<HistoryItem> history;

        public ContactAdapter() {
            super();
            this.visibleItems = new ArrayList<>();
            this.contacts = new ArrayList<>();
            this.history = new ArrayList<>();
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * A linear scan that compares the formatted field text to each contact's phone with exact
         * string equality.
         */
        public String findNameByPhone(String phone) {
            for (HistoryItem item : contacts) {
                if (item.getPhone().equals(phone)) {
                    return item.getName();
                }
            }
            return getResources().getString(TrafficSellUtils.getStringResId("v5_sell_not_in_contact"));
        }

        /**
         * The list is copied, and a null or empty list is ignored, so earlier history stays in
         * place.
         */
        public void addHistory(List<HistoryItem> history) {
            if (history != null && history.size() > 0) {
                this.history = new ArrayList(history);
            }
        }

        /**
         * A null or empty list is ignored. Otherwise the given list is held directly, with no
         * copy.
         */
        public void setContacts(List<HistoryItem> contacts) {
            if (contacts != null && contacts.size() > 0) {
                this.contacts = contacts;
            }
        }

        public HistoryItem getFirstContact() {
            return TrafficSellUtils.isListEmpty(this.history) ? null : this.history.get(0);
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HistoryItem item = this.visibleItems.get(position);
            if (item.isSelected()) {
                TextView view;
                // A recycled view is reused only if it carries the clear-row tag; otherwise a new
                // hint row is inflated and tagged.
                if (convertView != null && convertView.getTag(TrafficSellUtils.getIdResId("v5_sell_tag_clear_history_view")) != null) {
                    view = (TextView) convertView;
                } else {
                    view = (TextView) inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_auto_complete_hint"), null);
                    view.setTag(TrafficSellUtils.getIdResId("v5_sell_tag_clear_history_view"), 0);
                    convertView = view;
                }
                view.setText(getResources().getString(TrafficSellUtils.getStringResId("v5_sell_clear_history")));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearHistory();
                    }
                });
            } else {
                ViewHolder holder;
                // A recycled view is reused only when a holder is found under the display tag;
                // otherwise a new item row is inflated.
                if (convertView != null && convertView.getTag(TrafficSellUtils.getIdResId("v5_sell_tag_display_history_view")) != null) {
                    holder = (ViewHolder) convertView.getTag(TrafficSellUtils.getIdResId("v5_sell_tag_display_history_view"));
                } else {
                    convertView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_phone_autofill_item"), null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_auto_fill_name"));
                    holder.phoneView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_auto_fill_phone"));
                    convertView.setTag(TrafficSellUtils.getIdResId("v5_sell_tag_display_history_view, holder"));
                }

                // The click listener is rebound on every call, because a recycled row may now
                // stand for a different item.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showContact(item.getName(), item.getPhone());
                    }
                });
                holder.nameView.setText(item.getName());
                holder.phoneView.setText(item.getPhone());
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ContactFilter();
            }
            return filter;
        }

        /**
         * Empties the in-memory history, the visible rows and the persisted records, then
         * refreshes so the dropdown empties at once.
         */
        public void clearHistory() {
            this.history.clear();
            this.visibleItems.clear();
            SellHistory.clearRecords();
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView nameView;
            private TextView phoneView;
        }

        private class ContactFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String text = constraint.toString();
                FilterResults results = new FilterResults();
                if (!TextUtils.isEmpty(text)) {
                    List<HistoryItem> selected = new ArrayList<>();
                    int count = 0;
                    for (HistoryItem contact : contacts) {
                        if (contact.getPhone().startsWith(text)) {
                            selected.add(contact);
                            count++;
                        }
                        // The count is checked after each add, so the loop stops as soon as the
                        // third match is kept.
                        if (count == 3) {
                            break;
                        }
                    }
                    results.values = selected;
                    results.count = selected.size();
                    return results;
                } else {
                    // The history is copied so that appending the marker never changes the
                    // adapter's own history list.
                    List<HistoryItem> records = new ArrayList(history);
                    if (records.size() > 0) {
                        // Trailing entry rendered as the "clear history" row
                        HistoryItem item = new HistoryItem("", "");
                        item.setSelected(true);
                        records.add(item);
                    }
                    results.values = records;
                    results.count = records.size();
                    return results;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. The published list replaces visibleItems, and an empty
                // result clears the current list in place.
                if (results.count > 0) {
                    visibleItems = (List<HistoryItem>) results.values;
                } else {
                    visibleItems.clear();
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Reformats the field as the user types. beforeTextChanged records the old text, the edit
     * position and the kind of edit. afterTextChanged writes the formatted text back without
     * re-entering itself, notifies the view only on a real digit change, and then places the
     * cursor.
     */
    private class PhoneTextWatcher implements TextWatcher {

        private String previousText;
        private int previousCursor;
        private boolean bulkChange;
        private boolean deleteKey;
        private final SellAutoCompleteTextView phoneInput;

        public PhoneTextWatcher(SellAutoCompleteTextView phoneInput) {
            this.phoneInput = phoneInput;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // More than one character inserted or removed, as with a paste, setText or a dropdown
            // pick, counts as a bulk change. Exactly one character removed with none added counts
            // as a delete-key press.
            bulkChange = after > 1 || count > 1;
            previousCursor = start;
            deleteKey = count == 1 && after == 0;
            previousText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits that leave the text identical, including the watcher's own re-entry, are
            // ignored.
            if (!s.toString().equals(previousText)) {
                String phone = TrafficSellUtils.formatPhone(SellPhoneAutoFillView.this.phoneInput.getText().toString());
                // The text is rewritten only when formatting changed it, and without triggering
                // this watcher again.
                if (!phone.equals(s.toString())) {
                    setTextSilently(phone);
                }

                // Spaces are stripped before comparing, so an edit that changes only separators
                // does not count as a number change.
                if (!phone.replace(" ", "").equals(previousText.toString().replace(" ", ""))) {
                    onPhoneTextChanged();
                }

                // After a bulk change the cursor goes to the end; after a single-character edit it
                // is placed relative to the edit position.
                if (bulkChange) {
                    phoneInput.setSelection(phone.length());
                } else {
                    phoneInput.setSelection(computeCursorPosition(phone));
                }
            }
        }

        /**
         * The watcher is detached around setText; otherwise setText would call afterTextChanged
         * recursively.
         */
        private void setTextSilently(String phone) {
            phoneInput.removeTextChangedListener(this);
            phoneInput.setText(phone);
            phoneInput.addTextChangedListener(this);
        }

        /**
         * Worked cases: typing at start 3, just after three digits, moves past the separator to 4
         * and then one more to 5, which lands after the new digit. Deleting at start 4 or 9 steps
         * back to 3 or 8, before the separator.
         */
        private int computeCursorPosition(String phone) {
            int cursor = previousCursor;

            // Keep the cursor from landing on the separators at indexes 3 and 8
            if (deleteKey) {
                if (cursor == 4 || cursor == 9) {
                    cursor--;
                }
            } else {
                if (cursor == 3 || cursor == 8) {
                    cursor++;
                }
                cursor ++;
            }
            // The cursor is clamped into 0 to phone.length(), so setSelection never gets an index
            // beyond the text.
            cursor = Math.min(Math.max(0, cursor), phone.length());
            return cursor;
        }
    }

    /**
     * The given phone is compared unformatted with the formatted field text. When they differ,
     * setText runs the watcher synchronously, and the name set afterwards overrides the looked-up
     * label. When they match, the dropdown and keyboard are just closed.
     */
    private void showContact(String name, String phone) {
        if (!phone.equals(phoneInput.getText().toString())) {
            phoneInput.setText(TrafficSellUtils.formatPhone(phone));
            descriptionView.setText(name);
        } else {
            phoneInput.dismissDropDown();
            KeyboardUtils.hideSoftInput(phoneInput);
        }
    }

    /**
     * Clearing first makes the field empty, so the following showContact always rewrites the text
     * and re-runs the complete-number path, even for the number already shown. A null contact
     * shows the "not a phone" toast.
     */
    public void setContact(HistoryItem contact) {
        showContact("", "");
        if (contact != null) {
            showContact(contact.getName(), contact.getPhone());
            phoneInput.dismissDropDown();
        } else {
            Toast.makeText(getContext(), TrafficSellUtils.getStringResId("v5_sell_is_not_phone"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null or empty contact list leaves the adapter's current contacts untouched.
     */
    private void setContact(List<HistoryItem> items) {
        if (items != null && items.size() > 0) {
            adapter.setContacts(items);
        }
    }

    private void setHistory(List<HistoryItem> items) {
        if (items != null && items.size() > 0) {
            adapter.addHistory(items);
        }
    }

}
