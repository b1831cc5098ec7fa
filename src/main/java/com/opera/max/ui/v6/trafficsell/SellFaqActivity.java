package com.opera.max.ui.v6.trafficsell;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.opera.max.ui.v2.BaseActivity;

/**
 * Questions and answers about buying data plans, opened from the plan list.
 */
public class SellFaqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TrafficSellUtils.getLayoutResId("v5_sell_activity_faq"));
        setSupportActionBar((Toolbar) findViewById(TrafficSellUtils.getIdResId("v5_sell_toolbar")));
        setTitle(TrafficSellUtils.getStringResId("v5_sell_faq"));
    }
}
