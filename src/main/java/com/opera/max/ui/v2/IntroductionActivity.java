/*
 * Runs the app's feature walkthrough as a swipeable pager of fragments, in one of two modes chosen
 * by the "introduction" extra. Without the extra (the first-run path from showIfFirstRun), the
 * pager has four pages ending in a live boost page. Pressing skip there, or finishing a boost,
 * marks the first run as shown, and a finished boost swaps in a result page whose Done button
 * leaves for MainActivity. With the extra set (launchIntroduction), only the three image pages
 * appear and leaving simply finishes. Fragments reach back into the activity through getActivity()
 * casts to call its private steps.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.BoostUIService;
import com.opera.max.ui.v2.boost.IntroductionBoostButtonArea;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.Checkmark;
import com.opera.max.ui.v6.MultiListenViewPager;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.UrgencyColors;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.ConnectionRetry;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

public final class IntroductionActivity extends VpnUtils.VpnPermissionActivity {
	private MultiListenViewPager viewPager;
	private boolean introductionMode;

	public IntroductionActivity() {
		super(false);
	}

	/**
	 * Starts the walkthrough only while FIRST_RUN_EXPERIENCE_SHOWN is false, and returns whether
	 * it did. Once markFirstRunShown has run, this returns false without side effects.
	 */
	public static boolean showIfFirstRun(Context context) {
		boolean started = false;
		Settings2 settings = Settings2.getInstance(context);
		if (!settings.getBooleanSetting(Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN)) {
			ConnectionRetry.init();
			context.startActivity(new Intent(context, IntroductionActivity.class));
			started = true;
		}
		return started;
	}

	public static void launchIntroduction(Context context) {
		Intent intent = new Intent(context, IntroductionActivity.class);
		// The extra switches the activity into introduction mode: three pages, and both back and
		// leaving simply finish.
		intent.putExtra("introduction", true);
		context.startActivity(intent);
		if (context instanceof Activity) {
			// The slide animation is applied only when the caller is an Activity, since only an
			// Activity can be given a transition.
			UiUtils.animateSlideForward((Activity) context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_activity_introduction);
		// The translucent status flag exists from API 19 on, so older devices keep the default
		// status bar.
		if(Build.VERSION.SDK_INT >= 19){
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
		
		introductionMode = getIntent().getBooleanExtra("introduction", false);

		viewPager = (MultiListenViewPager) findViewById(R.id.v2_introduction_view_pager);
		// With at most four pages and a limit of 3, every page stays within range of any current
		// page, so created pages, the boost page included, are kept while swiping.
		viewPager.setOffscreenPageLimit(3);
		IntroductionPagerAdapter pagerAdapter = new IntroductionPagerAdapter(getResources().getConfiguration(), getSupportFragmentManager(), introductionMode);
		viewPager.setAdapter(pagerAdapter);
		// Starts on adapter index 0 in left-to-right layouts and on the last index (getCount() -
		// 1) in right-to-left ones; for example, 4 pages in RTL gives index 3.
		viewPager.setCurrentItem(pagerAdapter.getMirroredPosition(0));

		CirclePageTabIndicator indicator = (CirclePageTabIndicator) findViewById(R.id.guide_page_indicator);
		indicator.setViewPager(viewPager);
	}

	@Override
	public void onBackPressed() {
		if (introductionMode) {
			finish();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.animateSlideBack(this);
	}

	/**
	 * Leaves the walkthrough. Introduction mode just finishes, while first-run mode starts
	 * SavingsAssistant and BoostUIService (if enabled), opens MainActivity and then finishes.
	 * Called by the skip button and by the result page's Done button.
	 */
	private void getScreenName() {
		if (introductionMode) {
			finish();
		} else {
			SavingsAssistant.getInstance().start();
			
			BoostUIService.startIfEnabled(this);
			Intent intent = new Intent(this, MainActivity.class);
            if (intent != null) {
                startActivity(intent);
            }
			finish();
		}
	}

	/**
	 * Records completion so showIfFirstRun stops relaunching, turns on auto start and logs the
	 * terms-accepted event. Callers run this before leaving or before showing the result page.
	 */
	private void markFirstRunShown() {
		Settings2 settings = Settings2.getInstance(this);
		settings.setBooleanSetting(Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
		AppSettings.setAutoStart(this, true);
		StatisticsTracker.logUiAction(this, StatisticsTracker.EventName.FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED);
	}

	private void showResultPage() {
		// Replaces the whole content container, pager included, with the result page. The commit
		// is asynchronous and applies on a later main-thread pass.
		Fragment fragment = new ResultFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment).commit();
	}

	/**
	 * Shared base for the pages. Every helper looks up views in contentView, so subclasses must
	 * assign the inflated layout before calling any of them.
	 */
	public static class IntroductionFragment extends Fragment {
		View contentView;

		void setBackgroundColorRes(int colorId) {
			contentView.setBackgroundColor(ViewUtils.getColor2(contentView.getContext(), colorId));
		}

		void setImageRes(int imageResId) {
			ImageView imageView = (ImageView) contentView.findViewById(R.id.v2_introduction_image);
			imageView.setImageResource(imageResId);
		}

		/**
		 * Hides the image and shows the checkmark at progress 0, so playCheckmarkAnimation can
		 * draw it in from empty.
		 */
		void setupCheckmark() {
			contentView.findViewById(R.id.v2_introduction_image).setVisibility(View.GONE);
			Checkmark checkmark = (Checkmark) contentView.findViewById(R.id.v2_intro_checkbox);
			checkmark.setVisibility(View.VISIBLE);
			checkmark.setProgress(0);
		}

		public void playCheckmarkAnimation() {
			Checkmark checkmark = (Checkmark) contentView.findViewById(R.id.v2_intro_checkbox);
			checkmark.playIntroAnimation(null);
		}

		void setHeadline(int textResId) {
			TextView text = (TextView) contentView.findViewById(R.id.v2_introduction_headline);
			text.setText(textResId);
		}

		void setMessage(int textResId) {
			TextView text = (TextView) contentView.findViewById(R.id.v2_introduction_message);
			text.setText(textResId);
		}

		void setButton(int textResId, View.OnClickListener listener) {
			Button button = (Button) contentView.findViewById(R.id.v2_introduction_button);
			button.setText(textResId);
			button.setOnClickListener(listener);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("google.issue.19211", "1");

			super.onSaveInstanceState(outState);
		}
	}

	public static final class SavingFragment extends IntroductionFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.v2_fragment_img_introduction, container, false);
			setBackgroundColorRes(R.color.v6_introduction_saving_bg);

			setImageRes(R.drawable.saving_guide);
			
			return contentView;
		}
	}

	public static final class AdBlockFragment extends IntroductionFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.v2_fragment_img_introduction, container, false);
			setBackgroundColorRes(R.color.v6_introduction_ad_block_bg);

			setImageRes(R.drawable.ad_guide);

			return contentView;
		}
	}

	public static final class WifiProtectFragment extends IntroductionFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.v2_fragment_img_introduction, container, false);
			setBackgroundColorRes(R.color.v6_introduction_wifi_protect_bg);

			setImageRes(R.drawable.wifi_guide);

			return contentView;
		}
	}
	
	/**
	 * Page that runs a real boost. Its background follows the boost dial's urgency level, and its
	 * button area drives the move to the result page.
	 */
	public static final class BoostFragment extends IntroductionFragment {
		private final UrgencyColors urgencyHelper = new UrgencyColors();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.v2_fragment_introduction_boost, container, false);

			setHeadline(R.string.v2_introduction_boost_headline);
			setMessage(R.string.v2_introduction_boost_message);

			setupBoostArea();
			
			// Skip records completion and leaves directly, bypassing the result page.
			setButton(R.string.v2_skip, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					IntroductionActivity activity = (IntroductionActivity) getActivity();
					activity.markFirstRunShown();
					activity.getScreenName();
				}
			});
			return contentView;
		}

		@Override
		public void onResume() {
			super.onResume();
			IntroductionBoostButtonArea button = getBoostArea();
			// Visibility events mirror the fragment lifecycle: SHOW on resume, HIDE on pause and
			// REMOVE when the view is destroyed.
			button.onVisibilityEvent(VisibilityContract.VisibilityAction.SHOW);
		}

		@Override
		public void onPause() {
			super.onPause();
			IntroductionBoostButtonArea button = getBoostArea();
			button.onVisibilityEvent(VisibilityContract.VisibilityAction.HIDE);
		}

		@Override
		public void onDestroyView() {
			// Listeners are cleared before REMOVE so that later callbacks from the area no longer
			// reach this fragment.
			IntroductionBoostButtonArea button = getBoostArea();
			button.setListener(null);
			button.setUiUrgencyLevelChangeListener(null);
			button.onVisibilityEvent(VisibilityContract.VisibilityAction.REMOVE);
			super.onDestroyView();
		}


		private IntroductionBoostButtonArea getBoostArea() {
			return (IntroductionBoostButtonArea) contentView.findViewById(R.id.v2_boost_button_area);
		}

		private void setupBoostArea() {
			final IntroductionBoostButtonArea button = getBoostArea();
			button.initMode(true);
			button.setListener(new IntroductionBoostButtonArea.IntroductionListener() {
				@Override
				public void onBoostPressed() {
				}

				@Override
				public void onBoostDone() {
					// A finished boost marks the first run as shown and swaps in ResultFragment;
					// its Done button then leaves via getScreenName.
					IntroductionActivity activity = (IntroductionActivity) getActivity();
					activity.markFirstRunShown();
					activity.showResultPage();
				}
			});
			button.setUiUrgencyLevelChangeListener(new BoostDialView.UrgencyLevelListener() {
				@Override
				public void onUrgencyLevelChanged(int level) {
					updateBackground(button);
				}
			});
			// Sets the initial background once; later changes arrive through the urgency listener.
			updateBackground(button);
		}
		
		private void updateBackground(IntroductionBoostButtonArea button) {
			int uiUrgencyLevel = button.getUiUrgencyLevel();
			contentView.setBackgroundColor(urgencyHelper.getUrgencyColor(uiUrgencyLevel));
		}
	}
	
	public static final class ResultFragment extends IntroductionFragment {
		/**
		 * Guards the checkmark animation so it plays on the first resume of this fragment instance
		 * only, not on every later resume.
		 */
		private boolean resultShown;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			contentView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);
			setBackgroundColorRes(R.color.v2_material_green_primary);

			setupCheckmark();

			setHeadline(R.string.v2_introduction_result_headline);
			setMessage(R.string.v2_introduction_result_message);

			setButton(R.string.v2_done, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((IntroductionActivity) getActivity()).getScreenName();
				}
			});
			return contentView;
		}

		@Override
		public void onResume() {
			if (!resultShown) {
				resultShown = true;
				playCheckmarkAnimation();
			}
			super.onResume();
		}
	}

	/**
	 * Adapter index equals page order in getItem: 0 saving, 1 ad block, 2 Wi-Fi protect, 3 boost.
	 * Any other index falls back to the saving page.
	 */
	private final class IntroductionPagerAdapter extends MirroredViewPager.MirroredPagerAdapter {
		
		private final boolean introMode;
		public IntroductionPagerAdapter(Configuration configuration, FragmentManager fm, boolean introMode) {
			super(configuration, fm);
			this.introMode = introMode;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 1:
				fragment = new AdBlockFragment();
				break;
			case 2:
				fragment = new WifiProtectFragment();
				break;
			case 3:
				fragment = new BoostFragment();
				break;
			default:
				fragment = new SavingFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Introduction mode drops the last index, so BoostFragment is only created in
			// first-run mode.
			return introMode ? 3 : 4;
		}
	}
}
