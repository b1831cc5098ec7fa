/*
 * Adds optional header and footer rows to a ListView and keeps references to them for callers. The
 * rows are inflated from layout ids given as style attributes. The one-argument constructor reads
 * no attributes, so on that path both getters return null.
 */
package com.opera.max.ui.v6.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.opera.max.Styleables;

public class ListViewEx extends ListView {

    private View headerView;
    private View footerView;

    public ListViewEx(Context context) {
        super(context);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttrs(context, attrs);
    }

    public ListViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttrs(context, attrs);
    }

    private void readStyleAttrs(Context context, AttributeSet attrs) {
        // Attribute index 0 is the header layout and index 1 the footer; an id of 0 means the
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ListViewEx);

        int headerId = a.getResourceId(0, 0);
        int footerId = a.getResourceId(1, 0);

        a.recycle();

        if (headerId != 0) {
            // Inflated with this list as parent but not attached, so the list supplies the layout
            // params; the row is then added through addHeaderView.
            headerView = LayoutInflater.from(context).inflate(headerId, this, false);
            addHeaderView(headerView);
        }

        if (footerId != 0) {
            footerView = LayoutInflater.from(context).inflate(footerId, this, false);
            addFooterView(footerView);
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }
}
