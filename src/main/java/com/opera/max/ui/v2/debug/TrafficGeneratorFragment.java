/*
 * Builds a list of planned app traffic bursts and writes them into usage history. Entries are
 * AppDetails kept sorted by start delay. The add menu item opens an AppDetailsDialog whose delay
 * starts where the latest entry ends, and tapping a row reopens the dialog for that entry;
 * selectedIndex tells onConfirm whether to replace a row or append one. Each generate item cuts
 * every entry into 30 s slices keyed by timestamp, replays them once for cellular and once for
 * Wi-Fi offset by the total span, and then closes the activity.
 */
package com.opera.max.ui.v2.debug;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class TrafficGeneratorFragment extends ListFragment implements AppDetailsDialog.AppDetailsListener {

	private GeneratorAdapter adapter;

	private IconCache iconLoader;

	/**
	 * The row being edited in the open dialog, or -1 when the dialog is adding a new entry.
	 */
	private int selectedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GeneratorAdapter rows read their icons from this cache; it is released in onDestroy.
		iconLoader = new IconCache(getActivity(), 24);
		adapter = new GeneratorAdapter();
				setListAdapter(adapter);
		((TrafficGeneratorActivity)getActivity()).setDetailsListener(this);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.drarino.safedata.R.layout.v2_traffic_generator, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TrafficGeneratorActivity)getActivity()).setDetailsListener(this);
		iconLoader.release();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(com.drarino.safedata.R.menu.v2_menu_traffic_generator, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			switch (item.getItemId()) {
				case com.drarino.safedata.R.id.v2_menu_debug_traffic_generator_add:
					addApp();
					return true;

				case com.drarino.safedata.R.id.v2_menu_debug_traffic_generator_generate_forward:
					generateTraffic(true);
					return true;

				case com.drarino.safedata.R.id.v2_menu_debug_traffic_generator_generate_backward:
					generateTraffic(false);
					return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		// The clicked row's AppDetails seeds the dialog, and the position is kept so that
		// onConfirm can replace that row.
		AppDetailsDialog dialog = AppDetailsDialog.newInstance((AppDetailsDialog.AppDetails)l.getItemAtPosition(position));
		dialog.show(getFragmentManager(), null);
		selectedIndex = position;
	}

	@Override
	public void onConfirm(AppDetailsDialog.AppDetails details) {
		// The edited row is removed before the new values are added, so an edit replaces the entry
		// instead of duplicating it. addEntry re-sorts, so the entry may move if its delay
		// changed.
		if (selectedIndex != -1)
			adapter.removeEntry(selectedIndex);
		adapter.addEntry(details);
	}

	private void addApp() {
		// The preset delay is the latest end time, so the new burst starts after all the others.
		// Entries (delay 0 s, 60 s) and (30 s, 90 s) give 120,000 ms.
		AppDetailsDialog dialog = AppDetailsDialog.newInstanceWithDelay(adapter.getTotalEndMs());
		dialog.show(getFragmentManager(), null);
		selectedIndex = -1;
	}

	private void generateTraffic(boolean past) {
		// With no entries, nothing is written and the screen stays open.
		if (adapter.getCount() == 0)
			return;

		generateForCarriers(past);
		getActivity().finish();
	}

	private void generateForCarriers(boolean past) {
		long startTime = TimeRange.now();
		scheduleTraffic(past, NetworkTypes.CarrierType.CARRIER_CELLULAR, startTime);
		// Wi-Fi starts one full span away from the cellular start: later when past is true and
		// earlier when it is false. With a 120,000 ms span and past true, the two runs start at
		// now and now + 120,000 ms.
		long extra = past ? adapter.getTotalEndMs() : -adapter.getTotalEndMs();
		scheduleTraffic(past, NetworkTypes.CarrierType.CARRIER_WIFI, extra + startTime);
	}

	private void scheduleTraffic(boolean past, NetworkTypes.CarrierType carrierType, long startTime) {
		// The time given to the NetworkState is startTime when past is true, and otherwise
		// startTime minus the total span.
		long baseTime = past ? startTime : startTime - adapter.getTotalEndMs();
		final int historySliceInterval = 30000;
		int multiplier = 3;

		NetworkTypes.NetworkState networkState =
				new NetworkTypes.NetworkState(baseTime,
						carrierType,
						NetworkTypes.RoamingState.ROAMING_HOME,
						CobrandingManager.currentCoBranding(getActivity()),
						true,
						true);

		SortedMap<Long, List<WebMonitors.RecordKey>> replay = new TreeMap<Long, List<WebMonitors.RecordKey>>();
		ArrayList<AppDetailsDialog.AppDetails> entries = adapter.getEntries();
		// Slice offsets are added to startTime when past is true and subtracted when it is false.
		long effectiveDelayDirection = past ? 1 : -1;

		for (AppDetailsDialog.AppDetails entry : entries) {
			// One slice for each started 30 s of duration, plus one for the end. 45,000 ms gives
			// ceil(1.5) + 1 = 3 slices at offsets 0, 30,000 and 45,000 ms; the last offset is
			// capped by the min below.
			int historySlices = (int)Math.ceil((double)entry.duration / historySliceInterval) + 1;
			// Integer division spreads the bytes evenly and drops any remainder: 10 MB over 3
			// slices is 3,495,253 bytes each, so one byte is lost.
			long sliceUsage = entry.usage / historySlices;
			long sliceSavings = entry.savings / historySlices;

			for (int slice = 0; slice < historySlices; slice++) {
				long sliceDelay = Math.min(slice * historySliceInterval, entry.duration);
				long timeStamp = startTime + (entry.delay + sliceDelay) * effectiveDelayDirection;
				// The byte arguments are the slice usage and the slice usage plus savings.
				WebMonitors.RecordKey sliceKey = new WebMonitors.RecordKey(entry.appId, carrierType,
						NetworkTypes.RoamingState.ROAMING_HOME, true, multiplier, sliceUsage, sliceUsage + sliceSavings, 0);
				// Slices from different entries that land on the same timestamp share one list,
				// and the TreeMap keeps the timestamps in ascending order.
				if (!replay.containsKey(timeStamp))
					replay.put(timeStamp, new ArrayList<WebMonitors.RecordKey>());
				replay.get(timeStamp).add(sliceKey);
			}
		}

		// Each carrier type's whole map is replayed in a single call.
		WebUsageManager.getInstance().replayHistory(networkState, replay);
	}

	private static String formatDuration(long time) {
		// Same h:mm:ss formatting as AppDetailsDialog.formatDuration.
		int seconds = (int)(time / 1000);
		seconds %= 60;
		int minutes = (int)(time / 1000) % 3600/ 60;
		int hours = (int)(time / 1000) / 3600;
		return String.format(Locale.getDefault(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
	}

	private class GeneratorAdapter extends BaseAdapter {
		/**
		 * Raw list of AppDetails, which addEntry keeps sorted by delay.
		 */
		private final ArrayList entries = new ArrayList();

		private final LayoutInflater inflater;

		private ApplicationManager appManager;

		public GeneratorAdapter() {
			inflater = getActivity().getLayoutInflater();
			appManager = ApplicationManager.getInstance();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return getEntryAt(position);
		}

		public AppDetailsDialog.AppDetails getEntryAt(int position) {
			return (AppDetailsDialog.AppDetails)entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply the positions.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(com.drarino.safedata.R.layout.v2_traffic_generator_item, parent, false);
				final GeneratorItemHolder holder = new GeneratorItemHolder();

				holder.position = position;
				holder.icon = (ImageView)view.findViewById(com.drarino.safedata.R.id.icon);
				holder.name = (TextView)view.findViewById(com.drarino.safedata.R.id.name);
				holder.info = (TextView)view.findViewById(com.drarino.safedata.R.id.info);

				view.findViewById(com.drarino.safedata.R.id.remove).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeEntry(holder.position);
					}
				});

				view.setTag(holder);
			}

			AppDetailsDialog.AppDetails dd = getEntryAt(position);
			ApplicationManager.AppEntry app = appManager.getEntry(dd.appId);
			GeneratorItemHolder holder = (GeneratorItemHolder)view.getTag();

			// Refreshed on every bind because rows are recycled. The remove button reads this
			// field, so it removes the entry now shown in the row, not the one the row was first
			// created for.
			holder.position = position;
			holder.icon.setImageDrawable(iconLoader.getIcon(dd.appId));
			// An app id the manager does not return an entry for shows an empty name.
			holder.name.setText(app == null ? "" : app.getLabel());
			String info = String.format("Used: %s Saved:%s Time:%s Delay:%s",
					DataSizeFormatter.formatBytesWithUnit(dd.usage),
					DataSizeFormatter.formatBytesWithUnit(dd.savings),
					formatDuration(dd.duration),
					formatDuration(dd.delay)
			);
			holder.info.setText(info);
			return view;
		}

		public void addEntry(AppDetailsDialog.AppDetails entry) {
			entries.add(entry);
			// Collections.sort is stable, so entries with equal delays keep their insertion order.
			sortEntries();
			notifyDataSetChanged();
		}

		private void sortEntries() {
			Collections.sort(entries, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByDelay((AppDetailsDialog.AppDetails)o1, (AppDetailsDialog.AppDetails)o2);
				}

				public int compareByDelay(AppDetailsDialog.AppDetails left, AppDetailsDialog.AppDetails right) {
					if (left.delay < right.delay)
						return -1;
					else if (left.delay == right.delay)
						return 0;
					else
						return 1;
				}
			});
		}

		public void removeEntry(int index) {
			// Removing an entry leaves the rest in sorted order, so no re-sort is needed.
			entries.remove(index);
			notifyDataSetChanged();
		}

		public ArrayList getEntries() {
			// Returns the adapter's own list, not a copy, and scheduleTraffic iterates it
			// directly.
			return entries;
		}

		// Latest end time (delay + duration) over all entries, in milliseconds
		public long getTotalEndMs() {
			// An empty list gives 0.
			long total = 0;
			for (AppDetailsDialog.AppDetails entry : (ArrayList<AppDetailsDialog.AppDetails>)entries)
				total = Math.max(total, entry.delay + entry.duration);
			return total;
		}

		private class GeneratorItemHolder {
			public int position;
			public ImageView icon;
			public TextView name;
			public TextView info;
		}
	}
}
