/*
 * Tracks a display level for each hint type, stores each as a packed integer in shared
 * preferences, and decides which hints are active so views can draw a small hint icon. Levels only
 * rise through updateLevel, from new (0) to opened (1) to displayed (2), and reaching 3 or more
 * drops the hint entirely. selectHints picks the active hints, keeping only the highest-priority
 * eligible ones. triggerTimedHint repeats that choice once 48 hours pass with no active hint at
 * level 1 or lower. HintObserver instances read the shared singleton state and get change
 * callbacks posted to the MainHandler handler.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.Styleables;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("boxing")
public class HintManager {

    private static HintManager instance;

    /**
     * Lazily creates the single shared instance on first call; later calls ignore the context
     * passed in.
     */
    public static HintManager getInstance(Context context) {
        if (instance == null)
            instance = new HintManager(context);

        return instance;
    }

    // Optional overrides of the starting level and install version; null keeps the stored state
    private static final Integer overrideLevel = null;
    private static final Integer overrideVersion = null;

    public interface HintListener {
        void onHintChanged();
    }

    /**
     * Each constant carries a group, a set of flag bits and a priority. The group is compared
     * against the starting level at first run and filters selection. Flags 1, 2, 4 and 8 are
     * tested by selection, and flag 8 also pins the hint at first run. Selection keeps only the
     * highest priority.
     */
    public enum HintType {
        SummaryCardToggle(0, 3, 1000),
        LaunchApplicationButton(0, 3, 1000),
        AppDetails(0, 3, 1000),
        SavingsNotificationSetting(0, 3, 2000),
        AppSavingsBlocking(0, 3, 3000),
        AppMobileBlocking(0, 3, 3000),
        AppWifiBlocking(0, 3, 3000),
        AppBackgroundBlocking(2, 3, 3000),

        SummaryCardToggleBgFg(2, 11, 1000),

        AppBox(3, 3, 3000),
        ;

        private final int group;
        private final int flags;
        private final int priority;

        private HintType(int group, int flags, int priority) {
            this.group = group;
            this.flags = flags;
            this.priority = priority;
        }

        /**
         * The observer watches only this hint and reports active while the hint is active at or
         * below the given level.
         */
        public HintObserver withLevel(int level) {
            HashSet<HintManager.HintType> hintSet = new HashSet<>();
            hintSet.add(this);
            return new HintObserver(hintSet, level);
        }

        /**
         * Level 2 keeps the observer active through the displayed state.
         */
        public HintObserver withDefaultLevel() {
            return withLevel(2);
        }

        /**
         * Delegates to updateLevel, so a level not above the stored one is ignored.
         */
        public void setLevel(Context c, int level) {
            HintManager.getInstance(c).updateLevel(this, level);
        }

        /**
         * Level 3 removes the hint from the level map and the active set, after which updateLevel
         * ignores it.
         */
        public void hide(Context c) {
            HintManager.getInstance(c).updateLevel(this, 3);
        }

        /**
         * Moves the hint to level 1 unless it is already at 1 or beyond.
         */
        public void markOpened(Context c) {
            HintManager.getInstance(c).updateLevel(this, 1);
        }

        public void markDisplayed(Context c) {
            HintManager.getInstance(c).updateLevel(this, 2);
        }
    };

    /**
     * The app counts as updated when the last update came at least 60000 ms after the first
     * install; a failed package lookup counts as not updated.
     */
    private static boolean wasUpdated(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (packageInfo.lastUpdateTime - packageInfo.firstInstallTime) >= 60000;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Drawable hintIcon;
    /**
     * Level per hint; a hint absent here is hidden, and encodeState stores it as 3.
     */
    private final Map<HintType, Integer> levels = new HashMap<HintType, Integer>();
    /**
     * Filled by selectHints and refreshActiveHints; observers and hasActiveHintAtLevel read it.
     */
    private final Set<HintType> activeHints = new HashSet<HintType>();
    /**
     * Filled with flag 8 hints at first run; while pinned they are skipped by selectHints, and
     * dismiss removes them.
     */
    private final Set<HintType> pinnedHints = new HashSet<HintType>();
    /**
     * Holds observers with a non-null listener until setListener(null); HintObserver keeps Object
     * equality, so membership is by identity.
     */
    private final Set<HintObserver> observers = new HashSet<HintObserver>();
    /**
     * Stored as INSTALL_VERSION; when it differs from 3, refreshActiveHints scans groups from 3
     * downward.
     */
    private final int installVersion;

    /**
     * Shared observer with no hints: setListener does nothing and isActive is always false.
     */
    public static final HintObserver EMPTY = new HintObserver(new HashSet<HintType>(0));

    private HintManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("com.opera.max.ui.features", 0);

        // With a starting level override, stored state is wiped first so the code below takes the
        // fresh-install path.
        if (overrideLevel != null) {
            prefs.edit().clear().commit();
        }

        // -1 marks a missing key for both stored versions.
        int oldInstallVersion = prefs.getInt("INSTALL_VERSION", -1);
        int oldVersion = prefs.getInt("CURRENT_VERSION", -1);
        int currentLevel;
        int currentVersion;

        // Stored state is decoded only when an install version exists. The low three bits are the
        // level, 0x10 means active and 0x20 means pinned, and levels of 3 or more are skipped so
        // the hint stays hidden. For example, 0x31 loads as level 1, active and pinned.
        if (oldInstallVersion != -1) {
            for (HintType hint : HintType.values()) {
                if (prefs.contains(hint.toString())) {
                    int encoded = prefs.getInt(hint.toString(), 3);
                    if ((encoded & 7) < 3) {
                        levels.put(hint, encoded & 7);
                        if ((encoded & 0x10) != 0)
                            activeHints.add(hint);
                        if ((encoded & 0x20) != 0)
                            pinnedHints.add(hint);
                    }
                }
            }
        }

        // A stored CURRENT_VERSION of 3 means setup already ran, so the decoded state is used as
        // is.
        if (oldVersion == 3) {
            installVersion = oldInstallVersion;
        } else {
            if (oldInstallVersion == -1) {
                // A fresh install starts at level -1, so every group (0, 2, 3) is above it and all
                // hints become new. An updated install starts at 0, so only group 2 and 3 hints
                // become new.
                if (overrideLevel == null)
                    currentLevel = wasUpdated(appContext) ? 0 : -1;
                else
                    currentLevel = overrideLevel;
                currentVersion = (overrideVersion != null) ? overrideVersion : 3;
            } else {
                // Existing older state reuses its two stored values as the starting level and
                // version.
                currentLevel = oldVersion;
                currentVersion = oldInstallVersion;
            }

            installVersion = currentVersion;

            // Each hint whose group exceeds the starting level is set to level 0, overwriting any
            // decoded level, and is pinned too if it has flag 8.
            for (HintType hint : HintType.values()) {
                if (hint.group > currentLevel) {
                    levels.put(hint, 0);
                    if ((hint.flags & 8) == 8) {
                        pinnedHints.add(hint);
                    }
                }
            }

            // Below version 3, active hints are picked from group 3 only, without writing the
            // active bit to storage.
            if (3 > currentVersion) {
                refreshActiveHints(3, false);
            }

            // Open editor and apply changes to state file

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("INSTALL_VERSION", currentVersion);
            editor.putInt("CURRENT_VERSION", 3);
            // Resetting the clear time delays the first timed hint by 48 hours.
            editor.putLong("LAST_HINT_CLEARED_TIME", System.currentTimeMillis());

            // Encode levels
            for (HintType hint : levels.keySet())
                editor.putInt(hint.toString(), encodeState(hint));

            editor.apply();
        }

        // Without a network connection, level 4 hides AppMobileBlocking if it is still tracked,
        // and updateLevel persists that.
        if (!UiUtils.isNetworkConnected(context)) {
            updateLevel(HintType.AppMobileBlocking, 4);
        }

        // Bounds are set once to the intrinsic size, because drawIcon only translates the canvas
        // before drawing.
        hintIcon = context.getResources().getDrawable(R.drawable.ic_hint_16);
        if (hintIcon != null)
            hintIcon.setBounds(0, 0, hintIcon.getIntrinsicWidth(), hintIcon.getIntrinsicHeight());
    }

    /**
     * Packs the state in the layout the constructor decodes. A hint absent from levels yields 3,
     * which loads back as hidden; an active hint at level 2 gives 0x12.
     */
    private int encodeState(HintType hint) {
        Integer level = levels.get(hint);
        if (level == null)
            return 3;

        return
                (activeHints.contains(hint) ? 0x10 : 0) |
                (pinnedHints.contains(hint) ? 0x20 : 0) |
                level;
    }

    /**
     * True when some active hint without flag 4 has a level at or below the given one; hints
     * absent from levels never count.
     */
    private boolean hasActiveHintAtLevel(int level) {
        for (HintType hint : activeHints) {
            if ((hint.flags & 4) != 0)
                continue;

            Integer hintLevel = levels.get(hint);
            if (hintLevel != null && hintLevel <= level)
                return true;
        }

        return false;
    }

    /**
     * Acts only when no active hint sits at level 1 or lower and enough time has passed since
     * LAST_HINT_CLEARED_TIME. It then re-selects across all groups, marks the result active in
     * storage and notifies every registered observer, returning whether any hint became active.
     */
    public boolean triggerTimedHint() {
        if (!hasActiveHintAtLevel(1)) {
            long lastCleared = prefs.getLong("LAST_HINT_CLEARED_TIME", 0);
            long now = System.currentTimeMillis();

            if (now - lastCleared >= 172800000) { // 48 hours
                if (refreshActiveHints(-1, true)) {
                    // Listeners run later on the MainHandler handler rather than inside this call.
                    MainHandler.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            for (HintObserver observer : observers) {
                                observer.listener.onHintChanged();
                            }
                        }
                    });

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A specific group selects from that group only. Otherwise, with an install version other than
     * 3, groups 3, 2, 1 and 0 are tried in turn and the first non-empty result wins; with version
     * 3 all groups are searched at once. Hints with flag 4 at level 1 or lower are then added
     * regardless of priority. Returns whether anything is active.
     */
    private boolean refreshActiveHints(int group, boolean willForce) {
        if (group != -1) {
            selectHints(group, 1);
        } else if (installVersion != 3) {
            for (int level = 3; level > -1; level--) {
                selectHints(level, 1);
                if (!activeHints.isEmpty())
                    break;
            }
        } else {
            selectHints(-1, 1);
        }

        for (Map.Entry<HintType, Integer> entry : levels.entrySet()) {
            HintType hint = entry.getKey();

            if (entry.getValue() <= 1 && (hint.flags & 4) != 0 &&
                    (group == -1 || hint.group == group) &&
                    (hint.group == 3 && (hint.flags & 1) != 0 || (hint.flags & 3) != 0)) {
                activeHints.add(hint);
            }
        }

        if (willForce) {
            SharedPreferences.Editor editor = prefs.edit();
            for (HintType hint : activeHints) {
                // A missing stored value is read as 0, so the write yields level 0 with the active
                // bit set.
                editor.putInt(hint.toString(), prefs.getInt(hint.toString(), 0) | 0x10);
            }
            editor.apply();
        }

        return !activeHints.isEmpty();
    }

    /**
     * Replaces the active set with the eligible hints of the highest priority, keeping ties. A
     * hint is eligible at or below the given level, in the given group (any group when it is -1 or
     * lower), and without flag 4. Below group 3 it needs flag 1 or 2, in group 3 it needs flag 1,
     * and a flag 8 hint is skipped while pinned. Example: if AppDetails (1000) and
     * AppSavingsBlocking (3000) are both eligible, only the 3000 hints remain.
     */
    private void selectHints(int group, int level) {
        activeHints.clear();

        int maxPriority = 0;
        for (Map.Entry<HintType, Integer> entry : levels.entrySet()) {
            HintType hint = entry.getKey();

            if (entry.getValue() <= level && (group <= -1 || hint.group == group) &&
                    (hint.flags & 4) == 0 &&
                    (hint.group >= 3 || (hint.flags & 3) != 0) &&
                    (hint.group != 3 || (hint.flags & 1) != 0) &&
                    ((hint.flags & 8) != 8 || !pinnedHints.contains(hint))) {
                // A lower priority than the current maximum is dropped; a higher one discards the
                // earlier picks.
                if (hint.priority == maxPriority) {
                    activeHints.add(hint);
                } else if (hint.priority > maxPriority) {
                    activeHints.clear();
                    activeHints.add(hint);
                    maxPriority = hint.priority;
                }
            }
        }
    }

    /**
     * Parses the NewFeature string as an optional level prefix (NEW, OPENED or DISPLAYED), a
     * colon, then hint names joined by '|'. For example, "OPENED:AppDetails|AppBox" yields level 1
     * with two hints. An unknown prefix keeps level 2, and unknown names are skipped.
     */
    public HintObserver fromAttributes(AttributeSet attrs) {
        if (attrs == null)
            return EMPTY;

        TypedArray types = appContext.obtainStyledAttributes(attrs, Styleables.Styleable.NewFeature, 0, 0);
        HashSet<HintType> hintSet = new HashSet<HintType>();
        int level = 2;

        try {
            String attrValue = types.getString(0);
            if (attrValue != null) {
                int levelIndex = attrValue.indexOf(':');
                // A colon at index 0 is not treated as a prefix, so the whole string is parsed as
                // names.
                if (levelIndex > 0) {
                    String levelStr = attrValue.substring(0, levelIndex);
                    if ("NEW".equals(levelStr)) {
                        level = 0;
                    } else if ("OPENED".equals(levelStr)) {
                        level = 1;
                    } else if ("DISPLAYED".equals(levelStr)) {
                        level = 2;
                    }

                    attrValue = attrValue.substring(levelIndex + 1);
                }

                List<String> hintNameList = StringUtils.split(attrValue, '|', false);
                for (String hintName : hintNameList) {
                    try {
                        hintSet.add(HintType.valueOf(hintName.trim()));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            types.recycle();
        }

        // An empty result returns the shared EMPTY observer, whose setListener is a no-op.
        if (hintSet.isEmpty())
            return EMPTY;

        return new HintObserver(hintSet, level);
    }

    /**
     * Null entries are skipped and duplicates collapse in the set.
     */
    public HintObserver ofHints(HintType[] hints, int level) {
        Set<HintType> hintSet = new HashSet<HintType>();
        for (HintType hint : hints) {
            if (hint != null)
                hintSet.add(hint);
        }

        if (hintSet.isEmpty())
            return EMPTY;

        return new HintObserver(hintSet, level);
    }

    /**
     * Returns the resource id at index 1 of the NewFeature attributes, or -1 when it is absent or
     * attrs is null.
     */
    public int getResourceId(AttributeSet attrs) {
        if (attrs == null)
            return -1;

        TypedArray types = appContext.obtainStyledAttributes(attrs, Styleables.Styleable.NewFeature, 0, 0);
        try {
            return types.getResourceId(1, -1);
        } finally {
            types.recycle();
        }
    }

    /**
     * Pairs a fixed set of hints with a level threshold; all state is read from the singleton,
     * fetched through the application context.
     */
    public static class HintObserver {
        private final Set<HintType> hints;
        private final int level;
        private HintListener listener;

        private HintObserver(Set<HintType> hints) {
            this(hints, 2);
        }

        private HintObserver(Set<HintType> hints, int level) {
            this.hints = hints;
            this.level = level;
        }

        /**
         * A non-null listener registers this observer with the manager and a null one unregisters
         * it; an empty hint set is never registered.
         */
        public void setListener(HintListener listener) {
            if (hints.isEmpty())
                return;

            this.listener = listener;
            HintManager.getInstance(BoostApplication.getAppContext()).registerObserver(this, listener != null);
        }

        /**
         * Example: with threshold 2, an active hint at level 1 gives true; a hidden hint has no
         * level and never counts.
         */
        public boolean isActive() {
            HintManager manager = HintManager.getInstance(BoostApplication.getAppContext());

            for (HintType hint : hints) {
                if (manager.activeHints.contains(hint)) {
                    Integer hintLevel = manager.levels.get(hint);
                    if (hintLevel != null && hintLevel <= level)
                        return true;
                }
            }

            return false;
        }
    }

    private void registerObserver(HintObserver observer, boolean register) {
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /**
     * Raises a hint's level and persists it. A hint missing from levels, or a level not above the
     * current one, is ignored; reaching 3 or more removes the hint from levels and from the active
     * set.
     */
    private void updateLevel(final HintType hint, int level) {
        if (levels.containsKey(hint)) {
            int currentLevel = levels.get(hint);
            if (level > currentLevel) {
                if (level >= 3) {
                    levels.remove(hint);
                    activeHints.remove(hint);
                } else {
                    levels.put(hint, level);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(hint.toString(), encodeState(hint));
                // When no active hint at level 1 or lower remains, the clear time is reset, which
                // restarts the wait before triggerTimedHint may pick new hints.
                if (!hasActiveHintAtLevel(1))
                    editor.putLong("LAST_HINT_CLEARED_TIME", System.currentTimeMillis());
                editor.apply();

                // Only observers watching this hint are notified, later on the MainHandler
                // handler.
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (HintObserver observer : observers) {
                            if (observer.hints.contains(hint))
                                observer.listener.onHintChanged();
                        }
                    }
                });
            }

        }
    }

    /**
     * Only a hint that was pinned has its new state stored and a timed hint attempted; once
     * unpinned, selectHints can pick it.
     */
    public void dismiss(HintType hint) {
        if (pinnedHints.remove(hint)) {
            prefs.edit().putInt(hint.toString(), encodeState(hint)).apply();
            triggerTimedHint();
        }
    }

    /**
     * Offsets start as container's position inside holder, plus a spot that depends on the view
     * type. A missing icon, a missing drawable or layout, or any other view type draws nothing.
     */
    public void draw(Canvas canvas, View container, View holder) {
        if (hintIcon == null)
            return;

        boolean rtl = (ViewCompat.getLayoutDirection(container) == View.LAYOUT_DIRECTION_RTL);
        PointF offset = new PointF();
        // save and restore wrap the translate in drawIcon so the canvas is left as it was.
        canvas.save();
        accumulateOffset(offset, container, holder);
        try {
            if (container instanceof TextView) {
                TextView tv = (TextView)container;

                // The drawable on the reading-start side is preferred; if it is absent, the
                // end-side one is used.
                int firstDrawable = rtl ? 2 : 0;  // left/right
                int secondDrawable = rtl ? 0 : 2; // left/right

                Drawable[] drawables = tv.getCompoundDrawables();

                if (drawables[firstDrawable] != null)
                    secondDrawable = firstDrawable;

                if (drawables[secondDrawable] != null) {
                    Rect bounds = drawables[secondDrawable].copyBounds();
                    // The anchor is centred vertically between the top and bottom compound
                    // paddings. Horizontally it sits on the drawable's edge toward the end of the
                    // reading direction. Example: LTR, width 200, paddingRight 10, right drawable
                    // gives x = 190.
                    float rcDrawable = tv.getHeight() - tv.getCompoundPaddingBottom() - tv.getCompoundPaddingTop();
                    float offsetY = tv.getCompoundPaddingTop() + (rcDrawable - bounds.height()) / 2;

                    if (secondDrawable == 2) {
                        offset(offset,
                                tv.getWidth() - tv.getPaddingRight() - (rtl ? bounds.width() : 0),
                                offsetY);
                    } else {
                        offset(offset, tv.getPaddingLeft() + (rtl ? 0 : bounds.width()), offsetY);
                    }

                    drawIcon(canvas, holder, offset);
                } else {
                    // With no side drawable, the icon follows the first text line, measured from
                    // the content box origin.
                    Layout layout = tv.getLayout();
                    offset(offset, tv.getCompoundPaddingLeft(), tv.getCompoundPaddingTop());
                    if (layout != null) {
                        // Ascent is negative, so this point lies 90% of the ascent above the
                        // baseline, near the top of the first line.
                        float lineBase = layout.getLineBaseline(0) + layout.getLineAscent(0) * 0.9f;
                        // textSize holds the width between the left and right compound paddings.
                        float textSize = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
                        float lineWidth = layout.getLineMax(0);
                        int direction = layout.getParagraphDirection(0);
                        int alignSign = UiUtils.resolveAlignmentSign(direction, layout.getParagraphAlignment(0));
                        // Integer division: an icon 16 pixels wide gives a step of 4.
                        float stepX = hintIcon.getIntrinsicWidth() / 4;
                        if (alignSign == 0) {
                            float offsetX = (textSize - lineWidth) / 2f;
                            if (direction == Layout.DIR_LEFT_TO_RIGHT)
                                offset(offset, offsetX + lineWidth + stepX, lineBase);
                            else
                                offset(offset, offsetX - stepX, lineBase);
                        } else if (alignSign == -1) {
                            offset(offset, textSize - lineWidth - stepX, lineBase);
                        } else {
                            offset(offset, lineWidth + stepX, lineBase);
                        }

                        drawIcon(canvas, holder, offset);
                    }
                }
            } else if (container instanceof ImageView) {
                ImageView iv = (ImageView)container;
                Drawable drawable = iv.getDrawable();
                if (drawable != null) {
                    Rect bounds = drawable.copyBounds();

                    // Only CENTER shifts to the centred drawable's origin; other scale types treat
                    // the view origin as the drawable's top-left.
                    switch (iv.getScaleType()) {
                        case CENTER:
                            offset(offset, (container.getWidth() - bounds.width()) / 2,
                                    (container.getHeight() - bounds.height()) / 2);
                            break;
                        default:
                            break;
                    }

                    // In LTR the anchor moves to the drawable's right edge; in RTL it stays on the
                    // left edge.
                    if (!rtl)
                        offset(offset, bounds.width(), 0f);

                    drawIcon(canvas, holder, offset);
                }
            }
        } finally {
            canvas.restore();
        }
    }

    /**
     * Centres the icon on pt and clamps it inside visibleTest's width and height, changing pt in
     * place. Example: icon 16 wide, holder 100 wide, pt.x 95: 95 + 8 exceeds 100, so x becomes 84;
     * a negative left edge becomes 0.
     */
    private void drawIcon(Canvas canvas, View visibleTest, PointF pt) {
        float width = hintIcon.getIntrinsicWidth();
        float height = hintIcon.getIntrinsicHeight();
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;

        if (pt.x - halfWidth < 0)
            pt.x = 0;
        else if (pt.x + halfWidth > visibleTest.getWidth())
            pt.x = visibleTest.getWidth() - width;
        else
            pt.x -= halfWidth;

        if (pt.y - halfHeight < 0)
            pt.y = 0;
        else if (pt.y + halfHeight > visibleTest.getHeight())
            pt.y = visibleTest.getHeight() - height;
        else
            pt.y -= halfHeight;

        canvas.translate(pt.x, pt.y);
        hintIcon.draw(canvas);
    }

    /**
     * Sums getX and getY of container and each ancestor up to, but not including, holder, stopping
     * early at a parent that is not a View. This gives container's position in holder's
     * coordinates when holder is an ancestor.
     */
    private static void accumulateOffset(PointF offset, View container, View holder) {
        while (container != null && container != holder) {
            offset.x += container.getX();
            offset.y += container.getY();

            ViewParent parent = container.getParent();
            if (!(parent instanceof View))
                break;
            container = (View)parent;
        }
    }

    private static void offset(PointF offset, float x, float y) {
        offset.x += x;
        offset.y += y;
    }
}
