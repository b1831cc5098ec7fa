/*
 * A RecyclerView whose setAdapter wraps the caller's adapter in HeaderFooterAdapter, which can add
 * one header view at position 0 and one footer view at the last position. getAdapter unwraps it,
 * so callers always see their own adapter. The wrapper subtracts the header count from positions
 * before delegating, forwards view and attachment callbacks, and relays the wrapped adapter's
 * change notifications shifted by the header count. Headers and footers can only be added after an
 * adapter is set, and adding them sends no change notification.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v6.custom_views.AutoOverScrollFadeRecyclerView;

public class RecyclerViewWithHeader extends AutoOverScrollFadeRecyclerView {
    /**
     * This holder only carries the header or footer view, which is never bound.
     */
    private static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    // View type -1000 is the header at the first position, -1001 the footer at the last position
    public static class HeaderFooterAdapter extends RecyclerView.Adapter {
        /**
         * getAdapter reads this field to hand the caller's adapter back.
         */
        final RecyclerView.Adapter wrappedAdapter;
        /**
         * A null view means no footer, so getFooterCount is 0; the same holds for the header.
         */
        private View footerView;
        private View headerView;

        // Passes the wrapped adapter's notifications on with its positions shifted past the header
        private final RecyclerView.AdapterDataObserver wrappedObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A full change needs no position shift.
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // For example, with a header, an insert at wrapped position 2 is reported at
                // position 3.
                notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Only a single-item move is reported; itemCount is not passed on.
                notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
            }
        };

        public HeaderFooterAdapter(RecyclerView.Adapter wrapped) {
            this.wrappedAdapter = wrapped;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // The parent is unused, and each call wraps the same header or footer View instance.
            if (type == -1000) {
                return new HeaderFooterViewHolder(headerView);
            }

            if (type == -1001) {
                return new HeaderFooterViewHolder(footerView);
            }

            return wrappedAdapter.onCreateViewHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // For example, with a header, a footer and 3 wrapped items, the count is 5: position 4
            // is the footer and position 0 the header, both skipped, while position 2 binds
            // wrapped position 1.
            if (getFooterCount() <= 0 || position != getItemCount() - 1) {
                if (getHeaderCount() > 0) {
                    if (position == 0) {
                        return;
                    }
                    position -= getHeaderCount();
                }

                wrappedAdapter.onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is tested first; with both views and no wrapped items, position 1 is the
            // footer and position 0 the header.
            if (getFooterCount() > 0 && position == getItemCount() - 1) {
                return -1001;
            }

            if (getHeaderCount() > 0) {
                if (position == 0) {
                    return -1000;
                }
                position -= getHeaderCount();
            }

            return wrappedAdapter.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            if (getFooterCount() > 0 && position == getItemCount() - 1) {
                // The header and footer take the base adapter's id rather than one from the
                // wrapped adapter.
                return super.getItemId(position);
            }

            if (getHeaderCount() > 0) {
                if (position == 0) {
                    return super.getItemId(position);
                }
                position -= getHeaderCount();
            }

            return wrappedAdapter.getItemId(position);
        }

        @Override
        public int getItemCount() {
            // Each of the header and footer adds 0 or 1.
            return wrappedAdapter.getItemCount() + getHeaderCount() + getFooterCount();
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Every holder is forwarded, including the header and footer holders that the wrapped
            // adapter did not create.
            wrappedAdapter.onViewRecycled(holder);
        }

        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
            return wrappedAdapter.onFailedToRecycleView(holder);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            wrappedAdapter.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            wrappedAdapter.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        }

        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            // The wrapped adapter's notifications reach the observers through wrappedObserver,
            // registered while this adapter has any, so their positions include the header.
            if (!hasObservers()) {
                // hasObservers is checked before super registers the new observer, so only the
                // first observer subscribes the relay.
                wrappedAdapter.registerAdapterDataObserver(wrappedObserver);
            }
            super.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
            // The relay is dropped only after the last observer is removed.
            if (!hasObservers()) {
                wrappedAdapter.unregisterAdapterDataObserver(wrappedObserver);
            }
        }

        /**
         * No notification is sent, so rows already laid out do not change until the data is next
         * refreshed.
         */
        public void setFooterView(View footerView) {
            this.footerView = footerView;
        }

        public void setHeaderView(View headerView) {
            this.headerView = headerView;
        }

        private int getHeaderCount() {
            return headerView == null ? 0 : 1;
        }

        private int getFooterCount() {
            return footerView == null ? 0 : 1;
        }
    }

    public RecyclerViewWithHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecyclerViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithHeader(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Every call builds a new wrapper, so earlier header and footer views are dropped; null
        // stays null.
        super.setAdapter(adapter == null ? null : new HeaderFooterAdapter(adapter));
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        // When no wrapper is installed, this returns null.
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        return adapter == null ? null : adapter.wrappedAdapter;
    }

    public void addFooter(View footer) {
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        // Without an adapter set, the call does nothing.
        if (adapter != null) {
            adapter.setFooterView(footer);
        }
    }

    public void addHeader(View header) {
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        if (adapter != null) {
            adapter.setHeaderView(header);
        }
    }

    public void scrollToTop() {
        HeaderFooterAdapter adapter = getHeaderFooterAdapter();
        // An empty wrapper is skipped; a header alone counts as one item.
        if (adapter != null && adapter.getItemCount() > 0) {
            scrollToPosition(0);
        }
    }

    private HeaderFooterAdapter getHeaderFooterAdapter() {
        RecyclerView.Adapter adapter = super.getAdapter();
        // instanceof is also false for null.
        return adapter instanceof HeaderFooterAdapter ? (HeaderFooterAdapter) adapter : null;
    }
}
