/*
 * Groups the sell screens' dialog fragments as static nested classes inside a DialogFragment that
 * has no members of its own. BaseDialog gives each one a centered, transparent, title-less window
 * sized to TrafficSellUtils.getDialogWidth with wrapped height, and makes it non-cancelable unless
 * a subclass changes that. Subclasses call super.onCreateView to remove the title, then inflate
 * their own layout. LoadingDialog resizes its window again and spins an image. The failure dialogs
 * close on their confirm button, and ContactChoiceDialog lists a contact's phones and posts the
 * chosen one on the EventBus.
 */
package com.opera.max.ui.v6.trafficsell;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.util.EventBus;

import java.util.ArrayList;
import java.util.List;

class SellDialogs extends DialogFragment {
    /**
     * Non-cancelable progress dialog that spins an image next to a message; the message resource
     * is fixed at construction (in the arguments) and cannot change afterwards.
     */
    public static class LoadingDialog extends BaseDialog {
        private ImageView loadingImage;

        /**
         * The no-argument constructor lets the system re-create the dialog; the message resource
         * then comes from the saved arguments.
         */
        public LoadingDialog() {
        }

        public LoadingDialog(int resId) {
            Bundle args = new Bundle();
            args.putInt("message", resId);
            setArguments(args);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // One that the system re-creates has lost the flow that would end it
            if (savedInstanceState != null) {
                dismiss();
            }
        }

        @Override
        public void onStart() {
            // super.onStart has already sized the window the BaseDialog way; the lines below
            // replace its width and height with the fixed loading-dialog dimensions.
            super.onStart();
            setCancelable(false);
            Window w;
            if (getDialog() != null) {
                w = getDialog().getWindow();
            } else {
                // Without a Dialog object, the activity's own window gets these settings.
                w = getActivity().getWindow();
            }
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = getResources().getDimensionPixelSize(TrafficSellUtils.getDimenResId("v5_sell_dialog_width"));
                lp.height = getResources().getDimensionPixelSize(TrafficSellUtils.getDimenResId("v5_sell_dialog_height"));
                lp.gravity = Gravity.CENTER;
                w.setAttributes(lp);
                w.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            View view = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_dialog_loading"), container);
            TextView text = (TextView) view.findViewById(TrafficSellUtils.getIdResId("v5_sell_content"));
            // The arguments must hold "message", so the dialog has to be built with the
            // resource-id constructor or restored by the system.
            text.setText(getArguments().getInt("message"));
            loadingImage = (ImageView) view.findViewById(TrafficSellUtils.getIdResId("v5_sell_loading_img"));
            loadingImage.setAnimation(AnimationUtils.loadAnimation(getActivity(), TrafficSellUtils.getAnimResId("v5_sell_loading")));

            return view;
        }

        @Override
        public void onDetach() {
            // Relies on onCreateView having set loadingImage.
            loadingImage.clearAnimation();
            super.onDetach();
        }
    }

    /**
     * Its confirm button goes through dismissWithCallback, so any callback runs before the dialog
     * closes.
     */
    public static class PayFailedDialog extends BaseDialog {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = inflater.inflate(
                    TrafficSellUtils.getLayoutResId("v5_sell_pay_failed_dialog"), container);
            view.findViewById(TrafficSellUtils.getIdResId("v5_sell_confrim")).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // These checks ignore a click that arrives while the dialog is already
                            // leaving, so it is not dismissed twice.
                            if (isAdded() && !isDetached() && !isRemoving()) {
                                dismissWithCallback();
                            }
                        }
                    });
            return view;
        }
    }

    /**
     * Its confirm button uses a plain dismiss, so no callback runs.
     */
    public static class QueryFailedDialog extends BaseDialog {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = inflater.inflate(
                    TrafficSellUtils.getLayoutResId("v5_sell_query_failed_dialog"), container);
            view.findViewById(TrafficSellUtils.getIdResId("v5_sell_confrim")).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isAdded() && !isDetached() && !isRemoving() && getFragmentManager() != null) {
                                dismiss();
                            }
                        }
                    });
            return view;
        }
    }

    /**
     * Lists one contact's phone numbers. A tap posts the number with the contact name and closes
     * the dialog; Back or an outside tap also closes it.
     */
    public static class ContactChoiceDialog extends BaseDialog {
        private ContactAdapter adapter;
        private TrafficSellUtils.ContactInfo contact;

        public ContactChoiceDialog() {
        }

        public ContactChoiceDialog(Context context, TrafficSellUtils.ContactInfo contact) {
            // The contact goes into the arguments, so that a dialog the system re-creates has it
            // too; contact.phones must not be null.
            Bundle args = new Bundle();
            args.putString("name", contact.name);
            args.putStringArrayList("phones", new ArrayList<String>(contact.phones));
            setArguments(args);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Overrides the non-cancelable setting that super.onStart applied.
            setCancelable(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // The contact is rebuilt from the arguments on every view creation, so a re-created
            // dialog lists the same phones.
            contact = new TrafficSellUtils.ContactInfo(getArguments().getString("name"));
            contact.phones.addAll(getArguments().getStringArrayList("phones"));
            adapter = new ContactAdapter(getActivity(), contact.phones);
            View view = inflater.inflate(
                    TrafficSellUtils.getLayoutResId("v5_sell_choice_contact_dialog"), container);
            ListView listView = (ListView) view.findViewById(
                    TrafficSellUtils.getIdResId("v5_sell_listview"));
            listView.setAdapter(adapter);
            return view;
        }

        /**
         * The adapter keeps the contact's phones list itself, not a copy.
         */
        public class ContactAdapter extends BaseAdapter {
            private final List items;
            private final LayoutInflater inflater;

            public ContactAdapter(Context context, List items) {
                this.items = items;
                inflater = LayoutInflater.from(context);
                this.notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return items.size();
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
                if (null == convertView) {
                    convertView = inflater.inflate(
                            TrafficSellUtils.getLayoutResId("v5_sell_choice_contact_item_view"), null);
                }
                TextView phone = (TextView) convertView.findViewById(
                        TrafficSellUtils.getIdResId("v5_sell_phone"));
                // For example, item "555 0100" with name "Home" gives "555 0100  (Home)" with two
                // spaces. That whole string, not the bare number, is the first value of the posted
                // ContactInfo.
                final String text = String.format("%s  (%s)", items.get(position), contact.name);
                phone.setText(text);
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.post(new com.opera.max.ui.v6.trafficsell.ContactInfo(text, contact.name));
                        dismiss();
                    }
                });
                return convertView;
            }
        }
    }


    /**
     * dismissWithCallback invokes this just before it dismisses the dialog.
     */
    public interface DialogCallback {
        void onCallback();
    }

    public static class BaseDialog extends DialogFragment {
        /**
         * When null, dismissWithCallback only dismisses.
         */
        protected DialogCallback callback;

        @Override
        public void onStart() {
            super.onStart();
            setCancelable(false);
            Window w;
            if (getDialog() != null) {
                w = getDialog().getWindow();
            } else {
                w = getActivity().getWindow();
            }
            if (w != null) {
                int width = TrafficSellUtils.getDialogWidth();

                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = width;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                w.setAttributes(lp);
                w.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The title feature has to be requested before content is set, which is why subclasses
            // call this first; it returns null so that the subclass supplies the view.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            return null;
        }

        /**
         * The callback runs even when the dialog cannot be dismissed because it has no
         * FragmentManager.
         */
        protected void dismissWithCallback() {
            if (null != callback) {
                callback.onCallback();
            }
            if (getFragmentManager() != null) {
                super.dismiss();
            }
        }

        @Override
        public void dismiss() {
            if (getFragmentManager() != null)
                super.dismiss();
        }
    }

}
