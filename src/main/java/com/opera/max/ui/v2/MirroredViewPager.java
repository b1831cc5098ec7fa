/*
 * ViewPager whose saved state holds only the item id of the current page, plus an adapter base
 * that knows whether the layout runs right to left. On restore, the pager searches its adapter for
 * the page with the saved id and moves to it, so the selection follows the page rather than its
 * index.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.AbsSavedState;

public class MirroredViewPager extends ViewPager {

	public MirroredViewPager(Context context) {
		super(context);
	}

	public MirroredViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class MirroredPagerState extends BaseSavedState {
		/**
		 * Item id of the selected page, as returned by the adapter's getItemId.
		 */
		public long position;

		MirroredPagerState(Parcel in) {
			super(in);
			this.position = in.readLong();
		}

		public MirroredPagerState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeLong(position);
		}

		public static final Parcelable.Creator<MirroredPagerState> CREATOR = android.support.v4.os.ParcelableCompat.newCreator(new android.support.v4.os.ParcelableCompatCreatorCallbacks<MirroredPagerState>() {
			@Override
			public MirroredPagerState createFromParcel(Parcel in, ClassLoader loader) {
				return new MirroredPagerState(in);
			}

			@Override
			public MirroredPagerState[] newArray(int size) {
				return new MirroredPagerState[size];
			}
		});
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// The super state is still built, but its return value is dropped.
		super.onSaveInstanceState();
		// Only the current page's item id is saved, not the pager's own state
		Parcelable ss = AbsSavedState.EMPTY_STATE;
		PagerAdapter adapter = getAdapter();
		if (adapter instanceof MirroredPagerAdapter) {
			MirroredPagerAdapter mirrored = (MirroredPagerAdapter) adapter;
			MirroredPagerState rhss = new MirroredPagerState(ss);
			rhss.position = mirrored.getItemId(getCurrentItem());
			ss = rhss;
		}

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof MirroredPagerState)) {
			// States from other sources go to super unchanged.
			super.onRestoreInstanceState(state);
		} else {
			MirroredPagerState rhss = (MirroredPagerState) state;
			super.onRestoreInstanceState(rhss.getSuperState());
			PagerAdapter adapter = getAdapter();
			if (adapter instanceof MirroredPagerAdapter) {
				MirroredPagerAdapter mirrored = (MirroredPagerAdapter) adapter;
				int position = mirrored.getCount();
				// Linear search over all pages; if no page has the saved id, the current item is
				// left as it is. With FragmentPagerAdapter's default ids, which equal positions, a
				// saved id of 2 selects index 2.
				for (int i = 0; i < position; ++i) {
					if (mirrored.getItemId(i) == rhss.position) {
						setCurrentItem(i);
						break;
					}
				}
			}
		}
	}

	public static abstract class MirroredPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		private final boolean mirrored;

		public MirroredPagerAdapter(Configuration configuration, FragmentManager p) {
			super(p);

			// The direction is read once from the configuration passed in, so a later direction
			// change needs a new adapter.
			mirrored = UiUtils.isLayoutRtl(configuration);
		}

		/**
		 * Maps a logical page index to an adapter index, reversing the order in RTL layouts; for
		 * example, with 4 pages in RTL, 0 maps to 3 and 3 maps to 0.
		 */
		public int getMirroredPosition(int position) {
			return mirrored ? getCount() - position - 1 : position;
		}

	}
}
