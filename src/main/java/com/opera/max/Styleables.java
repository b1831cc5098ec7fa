package com.opera.max;

import com.drarino.safedata.R;

/**
 * The attribute sets of the app's custom views, as obtainStyledAttributes takes them; each view
 * reads its attributes by their index in its set.
 */
public final class Styleables {

    /**
     * Each array is the generated R.styleable set, so index constants generated alongside it stay
     * valid; a new view needs its own declare-styleable resource.
     */
    public static final class Styleable {
        public static final int[] AppPassTicketWidget = R.styleable.AppPassTicketWidget;
        public static final int[] BlockAppsLists = R.styleable.BlockAppsLists;
        public static final int[] DigitalClock = R.styleable.DigitalClock;
        public static final int[] ExpandableWebLayout = R.styleable.ExpandableWebLayout;
        public static final int[] ListViewEx = R.styleable.ListViewEx;
        public static final int[] NewFeature = R.styleable.NewFeature;
        public static final int[] ProgressRing = R.styleable.ProgressRing;
        public static final int[] SmartMenuItemView = R.styleable.SmartMenuItemView;
        public static final int[] ViewAnimatorEx = R.styleable.ViewAnimatorEx;
    }
}
