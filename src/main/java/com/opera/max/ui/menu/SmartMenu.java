/*
 * Custom popup menu built from a vertical LinearLayout of item views. After inflation, the layout
 * wraps itself in a ScrollView and wires clicks on MenuItemModel children. attachToAnchorView
 * makes a click on the anchor show the menu in a PopupMenuWindow placed beside the anchor. While
 * the menu shows, a global layout listener on the anchor's view tree repositions the popup when
 * the anchor moves, and dismisses it when the anchor is hidden. A click toggles the item's check
 * state, passes the item id to the listener, and closes the popup; items cannot be added or
 * removed while it is visible.
 */
package com.opera.max.ui.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.drarino.safedata.R;

import java.util.ArrayList;

public class SmartMenu extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private OnItemSelectedListener itemSelectedListener;
    /**
     * Created in onFinishInflate as this layout's parent. It is the popup's content, so the menu
     * scrolls when it is taller than the room given.
     */
    private ScrollView scrollView;
    private View anchorView;
    /**
     * Observer the layout listener was added to. Null means no listener is registered, which
     * showPopupMenu uses to avoid adding it twice.
     */
    private ViewTreeObserver viewTreeObserver;

    /**
     * Cap on popup width in pixels, computed once at construction from the screen width at that
     * time.
     */
    private int maxWidth;

    public SmartMenu(Context context) {
        super(context);
        initMaxWidth();
    }

    public SmartMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMaxWidth();
    }

    public SmartMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMaxWidth();
    }

    @SuppressLint("NewApi")
    public SmartMenu(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initMaxWidth();
    }

    /**
     * Half the screen width, but never below the dimension resource. For example, a 1080 px screen
     * with a 580 px minimum gives max(540, 580) = 580.
     */
    private void initMaxWidth() {
        Resources res = getResources();
        int width = res.getDisplayMetrics().widthPixels;
        int minWidth = res.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth);
        maxWidth = Math.max(width / 2, minWidth);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        scrollView = new ScrollView(getContext());
        // This layout becomes the ScrollView's only child, and the popup shows the ScrollView
        // rather than this view.
        scrollView.addView(this);
        scrollView.setScrollbarFadingEnabled(false);

        // Only children present at inflation get click handlers here; addItem wires the items
        // added later.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof MenuItemModel) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MenuItemModel item = (MenuItemModel) v;
                        onItemClicked(item);
                    }
                });
            }
        }
    }

    /**
     * The check state changes before the listener runs, so the listener sees the new state; the
     * popup closes last.
     */
    protected void onItemClicked(MenuItemModel item) {
        setItemChecked(item, !item.isChecked());

        notifyItemSelected(item.getId());

        dismissPopupMenu();
    }

    /**
     * onPrepareSmartMenu runs just before each popup is built, so items can be updated first.
     * onSmartItemSelected receives the clicked item's view id.
     */
    public interface OnItemSelectedListener {
        void onSmartItemSelected(int itemId);

        void onPrepareSmartMenu();
    }

    public void setItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    private void notifyItemSelected(int id) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onSmartItemSelected(id);
        }
    }

    private void notifyPrepare() {
        if (itemSelectedListener != null) {
            itemSelectedListener.onPrepareSmartMenu();
        }
    }

    /**
     * Replaces the anchor's click listener. A null view is ignored and keeps any earlier anchor.
     */
    public void attachToAnchorView(View v) {
        if (v == null) {
            return;
        }

        anchorView = v;
        anchorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(anchorView);
            }
        });
    }

    private PopupMenuWindow popupWindow;

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Ignored when the menu is already showing or the anchor is null. Scrolls back to the top so
     * each opening starts at the first item.
     */
    public void showPopupMenu(View anchor) {
        if (isShowing() || anchor == null) {
            return;
        }

        scrollView.scrollTo(0, 0);

        // The listener is added only when none is registered. The observer reference is refreshed
        // every time, because an old observer may no longer be alive.
        boolean attachListener = false;
        if (viewTreeObserver == null) {
            attachListener = true;
        }
        viewTreeObserver = anchor.getViewTreeObserver();
        if (attachListener) {
            viewTreeObserver.addOnGlobalLayoutListener(this);
        }

        // Runs before the popup measures its content, so items shown, hidden or added here affect
        // its size.
        notifyPrepare();

        // A fresh window is made for each showing. show positions it from anchorView, set by
        // attachToAnchorView, not from the anchor argument, and does nothing if no anchor was
        // attached.
        popupWindow = new PopupMenuWindow();
        popupWindow.show();
    }

    /**
     * Can be called when nothing is showing: it still clears the window and removes the layout
     * listener.
     */
    public void dismissPopupMenu() {
        if (isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;

        if (viewTreeObserver != null) {
            // Listeners cannot be removed from a dead observer, so the anchor's current observer
            // is fetched in its place.
            if (!viewTreeObserver.isAlive() && anchorView != null) {
                viewTreeObserver = anchorView.getViewTreeObserver();
            }
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
            viewTreeObserver = null;
        }
    }

    /**
     * Called on layout passes of the anchor's view tree. It closes the menu once the anchor is no
     * longer shown; otherwise it moves the popup if the anchor has moved.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        if (isShowing()) {
            if (anchorView == null || !anchorView.isShown()) {
                dismissPopupMenu();
            } else if (isShowing()) {
                popupWindow.refreshPosition();
            }
        }
    }

    /**
     * Looks the item up by view id. The cast requires that the id names a MenuItemModel view,
     * while an unknown id gives null, which setItemChecked ignores.
     */
    public void setChecked(int itemId, boolean checked) {
        MenuItemModel item = (MenuItemModel) findViewById(itemId);
        setItemChecked(item, checked);
    }

    /**
     * Disabled items are drawn at 70% alpha. The id must name an existing view, and nothing
     * changes when the state already matches.
     */
    public void setEnabled(int itemId, boolean enabled) {
        View item = findViewById(itemId);
        if (item.isEnabled() != enabled) {
            item.setEnabled(enabled);
            item.setAlpha(enabled ? 1.0f : 0.7f);
        }
    }

    /**
     * Items without a compound button are left alone. A radio item can only be turned on, so
     * clicking an item that is already checked keeps it checked: !true passes false, which is
     * ignored.
     */
    private void setItemChecked(MenuItemModel item, boolean checked) {
        if (item != null && item.isCheckable()) {
            if (item.isRadioStyle()) {
                if (checked) {
                    setRadioChecked(item);
                }
            } else {
                item.setChecked(checked);
            }
        }
    }

    /**
     * Checks curItem and unchecks every other radio item that has the same group id.
     */
    private void setRadioChecked(MenuItemModel curItem) {
        ArrayList<MenuItemModel> radioItems = getRadioGroupItems(curItem.getGroupId());
        for (MenuItemModel item : radioItems) {
            if (item == curItem) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
    }

    /**
     * Scans direct children only; checkable items that share the group id but are not radio style
     * are left out.
     */
    private ArrayList<MenuItemModel> getRadioGroupItems(int groupId) {
        ArrayList<MenuItemModel> menuItems = new ArrayList<MenuItemModel>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof MenuItemModel) {
                MenuItemModel item = (MenuItemModel) view;
                if (item.getGroupId() == groupId && item.isRadioStyle()) {
                    menuItems.add((MenuItemModel) view);
                }
            }
        }
        return menuItems;
    }

    /**
     * Inflates with this view as parent only for layout params, then appends the item at the end.
     * While the popup is showing, returns false and changes nothing.
     */
    public boolean addItem(int resId) {
        if (isShowing()) {
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View item = inflater.inflate(resId, this, false);
        addView(item);

        if (item instanceof MenuItemModel) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItemModel item = (MenuItemModel) v;
                    onItemClicked(item);
                }
            });
        }

        return true;
    }

    /**
     * Returns true even when no view has this id; false only while the popup is showing.
     */
    public boolean removeItem(int id) {
        if (isShowing()) {
            return false;
        }

        View view = findViewById(id);
        if (view != null) {
            removeView(view);
        }

        return true;
    }

    /**
     * GONE takes the item out of layout, so it adds nothing to the measured height. An unknown id
     * is ignored.
     */
    public void showItem(int id, boolean show) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Popup window whose content is the menu's ScrollView, and whose size and place are derived
     * from the anchor's position and the window's visible display frame.
     */
    private class PopupMenuWindow extends PopupWindow {
        /**
         * The start value matches no real screen position, so the first updatePosition always
         * computes a layout.
         */
        private int[] anchorLocation = {-Integer.MAX_VALUE, -Integer.MAX_VALUE};
        private int popupWidth;
        private int popupHeight;
        private int popupX;
        private int popupY;
        /**
         * With START and TOP gravity, the x and y passed to showAtLocation are offsets from the
         * host window's top-left corner.
         */
        private int gravity = Gravity.START | Gravity.TOP;
        private boolean showAbove;
        private boolean alignLeft;

        public PopupMenuWindow() {
            // Uses the menu's popup style; the menu never needs the soft keyboard.
            super(getContext(), null, 0, R.style.v2_smart_menu_popup);
            setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        }

        public void show() {
            if (anchorView == null) {
                return;
            }

            // Width is fixed at show time. refreshPosition reuses it, so item widths are not
            // measured again while the menu is open.
            popupWidth = measureWidth();
            setContentView(scrollView);
            setWidth(popupWidth);
            setFocusable(true);

            // Computes popupX, popupY and the height before showAtLocation needs them.
            updatePosition();

            View hostView = anchorView.getRootView();
            showAtLocation(hostView, gravity, popupX, popupY);
        }

        // Recomputes size and position only when the anchor has moved on screen.
        private boolean updatePosition() {
            boolean dirty = false;

            int[] loc = new int[2];
            anchorView.getLocationOnScreen(loc);
            if (loc[0] != anchorLocation[0] || loc[1] != anchorLocation[1]) {
                anchorLocation = loc;
                dirty = true;
            }

            if (!dirty) {
                return false;
            }

            // Each offset combines the popup background's padding with the anchor's padding, so
            // the popup's drawn frame lines up with the anchor's content rather than its padded
            // bounds.
            Drawable drawable = getBackground();
            Rect popupArea = new Rect();
            if (drawable != null) {
                drawable.getPadding(popupArea);
            }
            int right = popupArea.right - anchorView.getPaddingRight();
            int left = anchorView.getPaddingLeft() - popupArea.left;
            int top = popupArea.bottom - anchorView.getPaddingBottom();
            int bottom = anchorView.getPaddingTop() - popupArea.top;

            Rect visibleDisplayFrame = new Rect();
            anchorView.getWindowVisibleDisplayFrame(visibleDisplayFrame);

            final int anchorHeight = anchorView.getHeight();
            final int actualWidth = anchorView.getWidth();

            // heightAvailableAbove is the room from the anchor's top down to the frame bottom, and
            // heightAvailableBelow the room from the frame top down to the anchor's bottom. Both
            // use the visible display frame, which excludes system bars.
            final int heightAvailableBelow = anchorLocation[1] + anchorHeight
                    + top - visibleDisplayFrame.top;
            final int heightAvailableAbove = visibleDisplayFrame.bottom
                    - (anchorLocation[1] + bottom);

            final int heightNeeded = measureHeight();

            // If the menu fits in heightAvailableAbove, it drops down from the anchor's top;
            // otherwise it takes the larger room. For example, needed 800, above 600, below 1200:
            // showAbove becomes true, the height is min(800, 1200) = 800, and the popup grows
            // upward to end at the anchor's bottom.
            if (heightNeeded <= heightAvailableAbove) {
                showAbove = false;
            } else {
                showAbove = heightAvailableBelow > heightAvailableAbove;
            }

            // rightGap is the distance from the frame's left edge to the anchor's right edge. When
            // the popup is wider, it cannot be right-aligned with the anchor, so it starts at the
            // anchor's left edge instead; for example, an anchor at x 20 and 100 wide gives a gap
            // of 120, below a 400-wide popup.
            final int rightGap = anchorLocation[0] + actualWidth
                    + right - visibleDisplayFrame.left;
            alignLeft = rightGap < popupWidth && rightGap < visibleDisplayFrame.right;

            // The fit checks above use screen coordinates, but the final x and y use the location
            // in the window, which is what showAtLocation and update take.
            int[] popupLoc = new int[2];
            anchorView.getLocationInWindow(popupLoc);
            if (showAbove) {
                popupHeight = Math.min(heightNeeded, heightAvailableBelow);
                popupY = popupLoc[1] + anchorHeight + top - popupHeight;
            } else {
                popupHeight = Math.min(heightNeeded, heightAvailableAbove);
                popupY = popupLoc[1] + bottom;
            }

            if (alignLeft) {
                popupX = popupLoc[0] + left;
            } else {
                popupX = popupLoc[0] + actualWidth + right - popupWidth;
            }

            // Only the height is set here; the width stays as measured in show.
            setHeight(popupHeight);

            return true;
        }

        /**
         * Does nothing when the anchor has not moved. Otherwise it moves the open window in place,
         * and the last argument to update is true only when the side or the alignment changed.
         */
        @SuppressWarnings("deprecation")
        public void refreshPosition() {
            boolean lastShowAbove = showAbove;
            boolean lastAlignLeft = alignLeft;

            if (updatePosition()) {
                popupWindow.update(popupX, popupY, popupWidth, popupHeight,
                        lastShowAbove != showAbove || lastAlignLeft != alignLeft);
            }
        }

        /**
         * Measures every child unconstrained and takes the widest, even GONE items, then adds this
         * layout's padding and the popup background's horizontal padding, capped at maxWidth. For
         * example, a widest item of 300 with 16+16 layout padding and 8+8 background padding gives
         * 348.
         */
        private int measureWidth() {
            int childWidth = 0;
            int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View view = getChildAt(i);
                view.measure(w, w);
                int width = view.getMeasuredWidth();
                childWidth = Math.max(childWidth, width);
            }

            int width = childWidth + getPaddingLeft() + getPaddingRight();

            Drawable drawable = getBackground();
            if (drawable != null) {
                Rect padding = new Rect();
                drawable.getPadding(padding);
                width += padding.left + padding.right;
            }

            return Math.min(maxWidth, width);
        }

        /**
         * Measures the whole ScrollView unconstrained, so the result is the full content height.
         * Background padding and this layout's vertical padding are added only when the popup has
         * a background.
         */
        private int measureHeight() {
            int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            scrollView.measure(w, w);
            final int scrollViewHeight = scrollView.getMeasuredHeight();

            int prefHeight = scrollViewHeight;

            Drawable drawable = getBackground();
            if (drawable != null) {
                Rect padding = new Rect();
                drawable.getPadding(padding);
                prefHeight += padding.top + padding.bottom + getPaddingTop() + getPaddingBottom();
            }

            return prefHeight;
        }
    }
}
