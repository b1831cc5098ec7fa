package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The list with a header row above its adapter's rows (the usage list's base). */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewWithHeaderTest {

    /**
     * With a header, a row that the adapter says changed is bound again in its place below the
     * header; a null adapter empties the list.
     */
    @Test
    public void adapterChangesReachTheirRowsBelowTheHeader() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> items = new ArrayList<>(Arrays.asList("first", "second"));
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        RecyclerViewWithHeader list = new RecyclerViewWithHeader(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        TextView header = new TextView(context);
        header.setText("header");
        list.addHeader(header);
        layOut(list);

        items.set(0, "changed");
        adapter.notifyItemChanged(0);
        layOut(list);
        assertEquals("changed", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        assertEquals("header", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());

        list.setAdapter(null);
        layOut(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
    }
}
