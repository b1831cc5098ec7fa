/*
 * Variant of DualSimQcom that identifies SMS rows by the PHONE_ID column and uses the global
 * settings table as its settings URI. Because of that override, the parent's registerObserver
 * skips its extra global registration. It also reports its own tag and the QCOML2 platform.
 */
package com.opera.max.core.dualsim;

import android.net.Uri;

import com.opera.max.core.cursor.CursorHelper;
import com.opera.max.core.traffic_package.sms.SmsProviderConstants;
import com.opera.max.core.traffic_package.sms.SmsTrafficTracker;

class DualSimQcomL2 extends DualSimQcom {
    private final static CursorHelper.ColumnSpec simKey2 =
            new CursorHelper.ColumnSpec(SmsProviderConstants.SmsColumn.PHONE_ID, SmsTrafficTracker.defaultValue);
    private static final Uri globalSettingsUri = Uri.parse("content://settings/global");

    @Override
    protected CursorHelper.ColumnSpec getSmsColumnSpec() {
        return simKey2;
    }

    @Override
    protected Uri getSettingsUri() {
        return globalSettingsUri;
    }

    @Override
    protected String getTag() {
        return "DualSimQcomL2";
    }

    @Override
    protected SimManager.SimPlatform getDefaultState() {
        return SimManager.SimPlatform.QCOML2;
    }
}
