/*
 * Flattens a list of groups, each a group row followed by its child rows, into the single position
 * space a RecyclerView needs, with optional header views placed in front. rebuildIndex asks the
 * subclass for group and child counts and stores cumulative group end offsets. findPosition walks
 * those offsets to turn a flat position into a group and child pair, which drives both view type
 * selection and binding. View types are encoded so onCreateViewHolder can route each one to a
 * header container, an extra (group) view or a child view. The index is only as current as the
 * last refresh or rebuildIndex call.
 */
package com.opera.max.ui.v2;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupRecyclerAdapter extends RecyclerView.Adapter {

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        /**
         * Decoded view type the holder was created with: 0 for header holders, the extra type for
         * group rows, or the child type once the extra range is subtracted; bindGroup and
         * bindChild receive it back.
         */
        private final int index;

        public GroupViewHolder(View view, int index) {
            super(view);
            this.itemView = view;
            this.index = index;
        }

        public View getItemView() {
            return itemView;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Offset within a group: 0 is the group's own row, and 1 and up are its children.
     */
    public static class ItemPosition {
        private final int groupIndex;
        private final int childIndex;

        public ItemPosition(int groupIndex, int childIndex) {
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }

        public boolean isGroupHeader() {
            return childIndex == 0;
        }

        public int getGroupIndex() {
            return groupIndex;
        }

        /**
         * Converts to a zero-based child index; for a group header row this gives -1.
         */
        public int getChildIndex() {
            return childIndex - 1;
        }
    }

    /**
     * Single-entry memo of the last getPosition lookup, keyed by its flat offset.
     */
    private static class PositionCache {
        private ItemPosition position;
        private int offset;

        public PositionCache(ItemPosition position, int offset) {
            this.position = position;
            this.offset = offset;
        }

        public void update(ItemPosition position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    /**
     * Cumulative exclusive end offset of each group except the last; the last group runs to
     * totalItems, so it needs no entry.
     */
    private final List<Integer> groupEnds = new ArrayList<>();
    /**
     * Group rows plus child rows, without headers; stays 0 until rebuildIndex runs, so only
     * headers show before the first refresh.
     */
    private int totalItems;
    private final Handler handler = new Handler();
    private PositionCache cachedPosition;

    private final List<View> headers = new ArrayList<>(1);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GroupViewHolder) holder, position);
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is the header slot: an empty vertical container that bindItem fills with the
        // actual header view.
        if (viewType == 0) {
            // headers
            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            return new GroupViewHolder(layout, viewType);
        }
        // Every other type must carry the 1000 offset added in getItemViewType; any other value
        // below 1000 is rejected.
        if (viewType >= 1000) {
            viewType -= 1000;
        } else {
            throw new AssertionError("RecyclerViewGroupAdapter: Inconsistency in viewtypes");
        }

        // Types below the extra count are the group types, which getItemViewType adds without
        // shifting, so group view types are expected to fall below getExtraViewTypeCount.
        if (viewType < getExtraViewTypeCount()) {
            View view = createExtraView(parent, viewType);
            return new GroupViewHolder(view, viewType);
        }

        // The remaining types are child types; removing the extra range recovers the value
        // getChildViewType returned.
        viewType -= getExtraViewTypeCount();

        View view = createChildView(parent, viewType);
        return new GroupViewHolder(view, viewType);
    }

    public void bindItem(GroupViewHolder holder, int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            // A view can have only one parent, so the header is pulled out of whichever recycled
            // container held it before it is added here.
            if (headers.get(position).getParent() instanceof LinearLayout) {
                ((LinearLayout)headers.get(position).getParent()).removeAllViews();
            }
            ((LinearLayout)holder.getItemView()).removeAllViews();
            ((LinearLayout)holder.getItemView()).addView(headers.get(position));
            return;
        }

        // From here on, positions count only group and child rows.
        position -= headerCount;
        ItemPosition iPosition = findPosition(position);
        if (iPosition.isGroupHeader()) {
            bindGroup(iPosition.getGroupIndex(), holder.getItemView(), holder.getIndex());
        } else {
            bindChild(iPosition.getGroupIndex(), iPosition.getChildIndex(), holder.getItemView(), holder.getIndex());
        }

        // Within the last five rows, e.g. positions 15 to 19 of 20, onNearEnd is posted to run
        // after the current bind instead of inside it; it is posted again for each such row bound.
        if (position >= getTotalItems() - 5) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onNearEnd();
                }
            });

        }
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            return 0;
        }

        // view type 0 is reserved for headers, group and child view types start at 1000
        position -= headerCount;
        ItemPosition iPosition = findPosition(position);
        if (iPosition.isGroupHeader()) {
            // Example: with 2 extra types, group type 1 maps to 1001 and child type 0 maps to
            // 1002.
            return 1000 + getGroupViewType(iPosition.getGroupIndex());
        } else {
            return 1000 + getExtraViewTypeCount() + getChildViewType(iPosition.getGroupIndex(), iPosition.getChildIndex());
        }
    }

    @Override
    public int getItemCount() {
        return getTotalItems() + getHeaderCount();
    }

    public void addHeader(int index, View view) {
        if (view.getParent() != null) {
            throw new AssertionError("RecyclerViewGroupAdapter: Header view must not have parent.");
        }
        // Rejects the header if the list would grow past 1000 entries.
        if (headers.size() + 1 > 1000) {
            throw new AssertionError("RecyclerViewGroupAdapter: Too many headers, should be less than " + Integer.toString(1000));
        }
        // Headers occupy the first flat positions, so inserting at index shifts every later row
        // down by one.
        headers.add(index, view);
        notifyItemInserted(index);
    }

    public void removeHeader(View view) {
        int index = -1;
        for (int i = 0; i < headers.size(); i++) {
            // Matches by identity; a view that is not in the list is ignored.
            if (headers.get(i) == view) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            headers.remove(index);
            notifyItemRemoved(index);
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    /**
     * The offset counts group rows only, without headers; an offset out of range, including any
     * offset before the first rebuildIndex, yields null.
     */
    public ItemPosition getPosition(int position) {
        ItemPosition iPosition;
        if (position < 0 || position >= getTotalItems()) {
            iPosition = null;
        } else {
            // Repeated queries for the same offset reuse the cached result instead of walking the
            // group ends again.
            if (cachedPosition != null && cachedPosition.offset == position) {
                iPosition = cachedPosition.position;
            } else {
                iPosition = findPosition(position);

                if (cachedPosition == null) {
                    cachedPosition = new PositionCache(iPosition, position);
                } else {
                    cachedPosition.update(iPosition, position);
                }
            }
        }
        return iPosition;
    }

    public void refresh() {
        rebuildIndex();
        notifyDataSetChanged();
    }

    protected void rebuildIndex() {
        // Cached lookups refer to the old layout, so they are dropped.
        cachedPosition = null;
        groupEnds.clear();
        int groupCount = getGroupCount2();
        int total = 0;
        for (int i = 0; i < groupCount; i++) {
            // Each group contributes its own row plus its children. Example: child counts 2, 0 and
            // 3 give groupEnds [3, 4] and totalItems 8.
            total += getGroupChildCount(i) + 1;
            if (i + 1 < groupCount) {
                groupEnds.add(total);
            }
        }

        totalItems = total;
    }

    private ItemPosition findPosition(int offset) {
        int groupIndex = 0;
        int groupCount = getGroupCount2();
        // Linear scan that advances while the offset reaches the next group's start. With
        // groupEnds [3, 4], offset 5 passes both starts and lands in group 2 at childIndex 1,
        // which is that group's first child.
        while (groupIndex + 1 < groupCount && offset >= groupStart(groupIndex + 1)) {
            groupIndex++;
        }

        int childIndex = offset - groupStart(groupIndex);

        return new ItemPosition(groupIndex, childIndex);
    }

    private int groupStart(int groupIndex) {
        // Group 0 starts at 0; every other group starts where the previous one ended.
        return groupIndex == 0 ? 0 : (Integer) groupEnds.get(groupIndex - 1);
    }

    private int getTotalItems() {
        return totalItems;
    }

    public abstract int getGroupCount2();
    public abstract int getGroupChildCount(int groupIndex);

    public abstract void bindChild(int groupIndex, int childIndex, View itemView, int index);
    public abstract void bindGroup(int groupIndex, View itemView, int index);

    public abstract int getExtraViewTypeCount();
    public abstract View createExtraView(ViewGroup parent, int viewType);

    public abstract View createChildView(ViewGroup parent, int viewType);
    public abstract int getGroupViewType(int groupIndex);
    public abstract int getChildViewType(int groupIndex, int childIndex);

    public abstract void onNearEnd();
}
