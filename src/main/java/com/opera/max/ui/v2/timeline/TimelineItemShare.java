/*
 * Turns a savings milestone into a share prompt. After the parent's setup it restyles the card and
 * attaches a popup menu to the card's menu icon. The menu's items share the current savings, reset
 * the reminder cooldown, or mute the reminder tracker, and the last two are followed by a timeline
 * refresh. share is static, so it can be called with only a context and a byte count. It opens a
 * share chooser with formatted text, logs the action and records the share in the reminder
 * tracker.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

public class TimelineItemShare extends TimelineItemSavingsMilestone {
	private PopupMenu menu;

	public TimelineItemShare(Context context) {
		super(context);
	}

	public TimelineItemShare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemShare(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		findViewById(R.id.v2_timeline_item_event_layout).setBackgroundResource(R.drawable.v2_card_arrow_purple);

		((ImageView)findViewById(R.id.v2_timeline_item_event_icon)).setImageResource(R.drawable.share_32x32);
		((TextView)findViewById(R.id.v2_timeline_item_event_prompt)).setText(R.string.v2_touch_to_share_now);

		ImageView menuView = (ImageView)findViewById(R.id.v2_timeline_item_event_menu);
		menuView.setImageResource(R.drawable.v2_icon_small_menu_white);

		// The menu is created once per inflated view and anchored to the menu icon; a click on the
		// icon only shows it.
		menu = new PopupMenu(getContext(), menuView);
		menu.inflate(R.menu.v2_card_share_menu);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				assert item != null;
				if (item != null) {
					switch (item.getItemId()) {
						case R.id.v2_menu_share:
							long savings = getSavings();
							assert savings > 0;
							// A savings value of zero produces no share, and neither does the -1
							// held before the first update. The item is still reported as handled.
							if (savings > 0) {
								share(getContext(), savings);
							}
							return true;
						case R.id.v2_menu_remind_me_later:
							endSavingsSession();
							return true;
						case R.id.v2_menu_dont_show_again:
							mute();
							return true;
					}
				}
				// Item ids not listed above return false, reporting the click as not handled.
				return false;
			}
		});

		menuView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.show();
			}
		});
	}

	public static void share(Context context, long savings) {
		IntentUtils.shareText(context, context.getString(R.string.v2_charge_up_2_share_chooser_title),
				context.getString(R.string.v2_app_name), context.getString(R.string.v2_timeline_card_share_text,
						DataSizeFormatter.formatBytesWithUnit(savings)));
		StatisticsTracker.logUiAction(context, StatisticsTracker.EventName.SHARE_CARD_CLICKED);
		ShareReminderTracker.getInstance(context).share();
	}

}
