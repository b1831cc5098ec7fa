/*
 * Feeds a list of passes to a list view as rows of tickets, each row holding up to a total span of
 * 2. When pairing is on, passes are reordered so not-unavailable passes come before unavailable
 * ones, with double-width passes held back to keep rows filled. computeRowStarts then maps each
 * row to the index of its first pass, and getView binds one or two tickets per row. Missing ticket
 * images start caching and register a PassManager listener that refreshes the grid when any shown
 * pass changes. Counting-down tickets are tracked so a HIDE event can reset them and stop
 * listening.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.max.pass.Pass;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.VisibilityContract;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PassGridAdapter extends BaseAdapter {
    /**
     * When true, the incoming list is reordered by arrangeItems; otherwise it is used in the given
     * order.
     */
    private final boolean pairTickets;
    /**
     * Flat list of passes in display order; rows are views over it via rowStarts.
     */
    private List items;
    /**
     * rowStarts[r] is the index in items of the first pass in row r, so its length is the row
     * count.
     */
    private int[] rowStarts;
    private final LayoutInflater inflater;
    private final PassManager passManager;
    private final TicketClickListener ticketListener;
    /**
     * Ticket widgets currently counting down, kept so they can be reset when the screen is hidden.
     */
    private final Set visibleTickets;
    /**
     * Guards against registering passChangeListener twice.
     */
    private boolean listening;

    public PassGridAdapter(LayoutInflater inflater, List items, TicketClickListener ticketListener) {
        this(inflater, items, ticketListener, true);
    }

    public PassGridAdapter(LayoutInflater inflater, List items, TicketClickListener ticketListener, boolean pairTickets) {
        this.visibleTickets = new HashSet();
        // Refreshes the whole grid once for the first shown pass that matches the changed app.
        this.passChangeListener = new PassManager.PassChangeListener() {
            @Override
            public void onPassChanged(String appId) {
                Iterator it = PassGridAdapter.this.items.iterator();
                while (it.hasNext()) {
                    Pass pass = (Pass) it.next();
                    if (pass.matchesAppName(appId)) {
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        // The filters are assigned before arrangeItems runs below, since it reads them and would
        // otherwise see null.
        this.unusedFilter = new TicketFilter() {
            @Override
            public boolean matches(Pass pass) {
                return !pass.status.isUnavailable();
            }
        };
        this.usedFilter = new TicketFilter() {
            @Override
            public boolean matches(Pass pass) {
                return pass.status.isUnavailable();
            }
        };
        // Reads the pass that bindTicket stored in the view tag and forwards it with the ticket to
        // the caller's listener, if one was given.
        this.ticketClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pass pass = (Pass) v.getTag(R.id.app_pass_tag);
                AppPassTicketWidget ticket = (AppPassTicketWidget) v;
                if (ticketListener != null) {
                    ticketListener.onTicketClick(ticket, pass);
                }
            }
        };
        this.pairTickets = pairTickets;
        this.inflater = inflater;
        // Row starts depend on the final order, so they are computed only after items is set.
        this.items = pairTickets ? arrangeItems(items) : items;
        this.ticketListener = ticketListener;
        this.passManager = PassManager.getInstance(inflater.getContext());
        this.rowStarts = computeRowStarts();
        // Starts caching any missing ticket images and, if needed, registers for pass changes.
        ensureTicketImages();
    }

    /**
     * Recomputes order, rows and images in the same sequence as the constructor before asking the
     * list to redraw.
     */
    public void setPasses(List items) {
        this.items = pairTickets ? arrangeItems(items) : items;
        rowStarts = computeRowStarts();
        ensureTicketImages();
        notifyDataSetChanged();
    }

    /**
     * The unused pass run's final parity is handed to the used pass run so row pairing continues
     * across the two groups.
     */
    private List arrangeItems(List source) {
        List dest = new ArrayList(source.size());

        int count = 0;

        count = fillRows(dest, source, count, unusedFilter);
        fillRows(dest, source, count, usedFilter);

        return dest;
    }

    // Appends the passes accepted by the filter, holding back double-width ones
    // until an even number of single-width passes has been placed.
    private int fillRows(List dest, List source, int count, TicketFilter filter) {
        List tempList = new ArrayList();

        Iterator it = source.iterator();
        while (it.hasNext()) {
            Pass pass = (Pass) it.next();
            if (filter.matches(pass)) {
                // count tracks how many single-span passes have been placed, so its parity tells
                // whether a row is half filled.
                switch (spanOf(pass)) {
                    case 1:
                        dest.add(pass);
                        count++;
                        if (count % 2 == 0) {
                            dest.addAll(tempList);
                            tempList.clear();
                        }
                        break;
                    case 2:
                        // A double-width pass arriving while a row is half filled is held in
                        // tempList and released after the next single pass completes the row.
                        if (count % 2 == 1)
                            tempList.add(pass);
                        else
                            dest.add(pass);
                        break;

                }
            }
        }

        // Held passes left at the end still need placing before the method returns.
        if (tempList.size() != 0) {
            // If the last placed pass came from this group, it is moved after the held passes; for
            // example with [A single, D double] the result is [D, A].
            if (filter.matches((Pass) dest.get(dest.size() - 1))) {
                Pass last = (Pass) dest.remove(dest.size() - 1);
                dest.addAll(tempList);
                tempList.clear();
                dest.add(last);
            } else {
                // Otherwise the last item came from an earlier group, so the held passes are
                // appended as they are and count is bumped to flip the parity.
                dest.addAll(tempList);
                tempList.clear();
                count++;
            }
        }
        // Returned so the next fillRows call continues the same parity.
        return count;
    }

    private final PassManager.PassChangeListener passChangeListener;

    final TicketFilter unusedFilter;

    final TicketFilter usedFilter;

    // Index of the first pass of each row; a row spans at most 2.
    private int[] computeRowStarts() {
        int count = items.size();
        if (count == 0)
            return new int[0];

        // Sized for the worst case of one pass per row, then trimmed below.
        int[] rows = new int[count];

        int currentRow = 0;
        int currentRowSpan = 0;

        for (int currentItem = 0; currentItem < count; ++currentItem) {
            int itemSpan = spanAt(currentItem);
            // An item that would push the row past span 2 starts a new row; for spans [1,1,1] this
            // gives rowStarts [0,2].
            if (currentRowSpan + itemSpan > 2) {
                rows[++currentRow] = currentItem;
                currentRowSpan = itemSpan;
            } else {
                if (currentRowSpan == 0)
                    rows[currentRow] = currentItem;
                currentRowSpan += itemSpan;
            }
        }

        // Trims to the rows actually used, so getCount reports the row count.
        int[] temp = rows;
        rows = new int[currentRow + 1];
        System.arraycopy(temp, 0, rows, 0, rows.length);

        return rows;
    }

    /**
     * Returns 1 for every pass, so every row holds up to two passes.
     */
    private int spanOf(Pass pass) {
        return 1;
    }

    private int spanAt(int index) {
        return spanOf((Pass) items.get(index));
    }

    @Override
    public int getCount() {
        // The count is the number of rows, not passes.
        return rowStarts.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows are never selectable themselves; clicks are handled by each ticket's own listener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a row starting with a span-1 pass, and type 1 is any other row.
        return (spanAt(rowStarts[position]) == 1) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 0 rows are drawn with the two-slot layout, and type 1 rows with the one-slot
        // layout.
        if (getItemViewType(position) == 0) {
            return getDoubleView(position, convertView, parent);
        } else {
            return getSingleView(position, convertView, parent);
        }
    }

    /**
     * Reuses the holder stored in the view tag when convertView is recycled; click listeners are
     * attached only when the view is first inflated.
     */
    private View getDoubleView(int position, View convertView, ViewGroup parent) {
        DoubleViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v2_app_pass_grid_item_double, parent, false);
            holder = new DoubleViewHolder();

            holder.leftTicket = (AppPassTicketWidget) convertView.findViewById(R.id.app_pass_ticket_left);
            holder.leftTicket.setOnClickListener(ticketClickListener);

            holder.rightTicket = (AppPassTicketWidget) convertView.findViewById(R.id.app_pass_ticket_right);
            holder.rightTicket.setOnClickListener(ticketClickListener);

            convertView.setTag(holder);
        }

        if (holder == null)
            holder = (DoubleViewHolder) convertView.getTag();

        Pass left = passAt(position);
        bindTicket(holder.leftTicket, left, position, rowStarts[position]);

        Pass right = secondPassAt(position);
        // A row with no second pass keeps the right slot invisible, so its space stays in the
        // layout while nothing is shown.
        holder.rightTicket.setVisibility((right == null) ? View.INVISIBLE : View.VISIBLE);
        bindTicket(holder.rightTicket, right, position, rowStarts[position] + 1);

        return convertView;
    }

    private View getSingleView(int position, View convertView, ViewGroup parent) {
        SingleViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.v2_app_pass_grid_item_single, parent, false);
            holder = new SingleViewHolder();

            holder.ticket = (AppPassTicketWidget) convertView.findViewById(R.id.app_pass_ticket);
            holder.ticket.setOnClickListener(ticketClickListener);

            convertView.setTag(holder);
        }

        if (holder == null)
            holder = (SingleViewHolder) convertView.getTag();

        Pass pass = passAt(position);
        bindTicket(holder.ticket, pass, position, rowStarts[position]);

        return convertView;
    }

    /**
     * A null pass only clears the tag, so a hidden right slot never carries a stale pass into a
     * click.
     */
    private void bindTicket(AppPassTicketWidget ticket, Pass pass, int position, int itemIndex) {
        ticket.setTag(R.id.app_pass_tag, pass);
        if (pass != null) {
            // Countdown is requested only for passes whose span is not 1; the ticket itself
            // decides whether it is counting down.
            boolean countdown = spanOf(pass) != 1;
            ticket.bindPass(pass, countdown);
            if (ticket.isCountingDown())
                visibleTickets.add(ticket);
            else
                visibleTickets.remove(ticket);
        }
    }

    private Pass passAt(int position) {
        return (Pass) items.get(rowStarts[position]);
    }

    private Pass secondPassAt(int position) {
        int secondItemInRow = rowStarts[position] + 1;
        // No second pass when the next index is past the list or already starts the following row;
        // for example with rowStarts [0,2] and 3 items, row 1 has none.
        if (secondItemInRow >= items.size() || (position + 1 < rowStarts.length && secondItemInRow == rowStarts[position + 1]))
            return null;
        return (Pass) items.get(secondItemInRow);
    }

    /**
     * The icon size follows the pass span: span 1 uses LARGE and other spans use
     * LARGE_DOUBLE_WIDTH.
     */
    private void ensureTicketImages() {
        Context context = inflater.getContext();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Pass pass = (Pass) it.next();
            Drawable icon = pass.getDrawable(context,
                    (spanOf(pass) == 1) ? PassIconSet.IconSize.LARGE : PassIconSet.IconSize.LARGE_DOUBLE_WIDTH,
                    PassIconSet.IconValidity.VALID, false);
            if (icon == null) {
                // Listening starts on the first missing icon and stays on until a HIDE event.
                if (!listening) {
                    startListening();
                }
                pass.cacheImage(context);
            }
        }
    }

    /**
     * Only HIDE is handled; other actions are ignored.
     */
    public void onScreenEvent(VisibilityContract.VisibilityAction action) {
        switch (action) {
            case HIDE:
                recycleTickets();
                stopListening();
                break;
        }
    }

    private void startListening() {
        if (!listening) {
            listening = true;
            passManager.addListener(passChangeListener);
        }
    }

    private void stopListening() {
        if (listening) {
            listening = false;
            passManager.removeListener(passChangeListener);
        }
    }

    /**
     * Resets each tracked countdown, then forgets the widgets until they are bound again.
     */
    private void recycleTickets() {
        if (!visibleTickets.isEmpty()) {
            Iterator it = visibleTickets.iterator();
            while (it.hasNext()) {
                AppPassTicketWidget ticket = (AppPassTicketWidget) it.next();
                ticket.resetCountDown();
            }
            visibleTickets.clear();
        }
    }


    private interface TicketFilter {
        boolean matches(Pass pass);
    }

    public interface TicketClickListener {
        void onTicketClick(AppPassTicketWidget ticket, Pass pass);
    }

    private final View.OnClickListener ticketClickListener;

    private static class DoubleViewHolder {
        public AppPassTicketWidget leftTicket;
        public AppPassTicketWidget rightTicket;
    }

    private static class SingleViewHolder {
        public AppPassTicketWidget ticket;
    }
}
