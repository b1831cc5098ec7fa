package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarino.safedata.R;

public class MobileRequiredDialog extends j {
    /**
     * The tag check keeps a second copy from being shown while one is already in the
     * FragmentManager.
     */
    public static void showMobileRequired(l activity) {
        if (activity.f().a("PassActivationMobileRequired") == null) {
            MobileRequiredDialog dialog = new MobileRequiredDialog();
            dialog.a(activity.f(), "PassActivationMobileRequired");
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        a(2, R.style.v2_theme_modal_dialog);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_mobile_required, container, false);
        v.findViewById(R.id.v2_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a();
            }
        });
        return v;
    }
}
