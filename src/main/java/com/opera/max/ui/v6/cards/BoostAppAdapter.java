/*
 * Fills card rows with apps, each showing its icon and display name and, in SavingApps mode, its
 * average savings as a percentage. Items arrive through setItems() either as AppSavings or as bare
 * package names. getAppAt() turns a name into AppSavings by scanning the average stats.
 * getItemId() maps the package to an application entry id, which getView() uses to fetch both the
 * icon and the name. Row views are recycled, and their child views are cached in a holder stored
 * as the view's tag.
 */
package com.opera.max.ui.v6.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.List;

class BoostAppAdapter extends BaseAdapter {
    /**
     * Fixed at construction; it decides in getView() whether the savings line is filled in or
     * hidden.
     */
    private final BoostMode mode;
    private final IconCache iconProvider;
    private final LayoutInflater inflater;
    private final ApplicationManager appManager;
    /**
     * Starts empty so getCount() works before setItems() is called. Items are AppSavings, or the
     * package names that the lock screen cards hand over.
     */
    private List items = Collections.emptyList();

    BoostAppAdapter(Context context, IconCache iconProvider, BoostMode mode){
        this.mode = mode;
        this.inflater = LayoutInflater.from(context);
        this.appManager = ApplicationManager.getInstance(context);
        this.iconProvider = iconProvider;
    }

    /**
     * Keeps the given list itself rather than a copy, then tells the attached list view to redraw.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAppAt(position);
    }

    /**
     * A string item is resolved on every call, so a package name is looked up again each time its
     * row is drawn or its id is requested.
     */
    public AvgSavingsManager.AppSavings getAppAt(int position) {
        Object item = items.get(position);
        return item instanceof String ? findSavings((String) item) : (AvgSavingsManager.AppSavings) item;
    }

    /**
     * A package named without savings gets its average savings, or 0 when it has none.
     */
    private AvgSavingsManager.AppSavings findSavings(String packageName) {
        // A linear scan in which the first entry with a matching package name wins.
        for (Object stats : AvgSavingsManager.getInstance(inflater.getContext()).getAverageStats()) {
            if (packageName.equals(((AvgSavingsManager.AppSavings) stats).packageName)) {
                return (AvgSavingsManager.AppSavings) stats;
            }
        }
        return new AvgSavingsManager.AppSavings(packageName, 0f);
    }

    @Override
    public long getItemId(int position) {
        // Id 0 stands for a package with no known application entry, and getView() passes it on to
        // the icon and name lookups as is.
        String pkg = getAppAt(position).packageName;
        ApplicationManager.AppEntry app = appManager.getEntryForPackage(pkg, 0);
        return app == null ? 0 : app.getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.v6_boost_card_item, parent, false);
        }

        AppViewHolder holder = getHolder(view);
        int id = (int)getItemId(position);

        // Savings is a fraction truncated to a whole percent: 0.237 becomes 23 and is shown as
        // "23%".
        if (mode == BoostMode.SavingApps) {
            float savings = getAppAt(position).savings;
            holder.result.setText(holder.result.getContext().getString(
                    R.string.v6_saving_boost_card_item_text,
                    String.valueOf((int) (savings * 100)) + "%"));
            holder.result.setVisibility(View.VISIBLE);
        } else if (mode == BoostMode.AdBlockApps) {
            holder.result.setVisibility(View.GONE);
        }

        holder.icon.setImageDrawable(iconProvider.getIcon(id));
        holder.name.setText(appManager.getDisplayName(id));

        return view;
    }

    /**
     * The holder constructor sets itself as the tag, so a recycled row reuses the holder made when
     * it was first inflated.
     */
    private AppViewHolder getHolder(View view) {
        return view.getTag() != null ?
                (AppViewHolder) view.getTag() :
                new AppViewHolder(view);
    }

    public enum BoostMode {
        SavingApps,
        AdBlockApps
    }

    private class AppViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView result;

        public AppViewHolder(View view) {
            icon = (ImageView)view.findViewById(R.id.app_icon);
            name = (TextView)view.findViewById(R.id.app_name);
            result = (TextView)view.findViewById(R.id.result);

            view.setTag(this);
        }
    }
}
