/*
 * Shows learning statistics per unit in an expandable list. Position 0 is an overall summary and
 * positions 1 to N are the units, and each row gets two count texts and a progress pie. resetTimer
 * sizes the per-unit GroupState list and installs a fresh StatisticsAdapter with unit count plus
 * one groups, whose views are filled by bindGroupView and bindOverlay. On phones an expanded group
 * shows an overlay child with a percent and four single-level pies, and the previously expanded
 * group is collapsed. On tablets the expansion is undone and selectGroup fills two included views
 * instead. onRowChanged marks a unit dirty so its pie is set directly on the next bind.
 */
package com.ixvebex.vokTrainer.Views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.download.ScreenController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatisticsView extends ScreenController implements android.widget.TabHost.OnTabChangeListener {

	ListView listView;
	ExpandableListView expandableList;
	
	List<String> groupTitles;
	HashMap<String, List<String>> childTexts;
		
	/**
	 * One entry per unit, indexed by list position minus one; resetTimer sizes it through
	 * ensureGroups and onHide empties it.
	 */
	ArrayList<GroupState> groupStates = new ArrayList<GroupState>();

	public StatisticsView(MainActivity activity) {
		super(activity);
		
	}
	
	/**
	 * Adds the single tab "TAB 1" and turns off all caps on its title. Returns early when the
	 * layout has no tab host, and any exception while reaching the title view is swallowed so the
	 * screen still opens.
	 */
	private void setupTabs() {
		
		TabHost tabs = rootView.findViewById(R.id.tabHost1);
		
		if (tabs == null) {
			return;
		}
		
		tabs.setup();

		TabHost.TabSpec spec=tabs.newTabSpec("TAB 1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getCaption(R.string.form_statistics_tab1_caption));
		tabs.addTab(spec);
		
		try {
			
			// Only index 0 is visited, matching the one tab added above.
			for (int i=0; i<1; i++) {
				TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);   
				tv.setAllCaps(false);
			}

			tabs.setOnTabChangedListener(this);
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Rebuilds the list only when its size differs from the unit count, so visit counts and dirty
	 * flags survive repeated calls. A changed count starts every unit over with zero visits and
	 * dirty set.
	 */
	private void ensureGroups() {
		int size = activity.getUnitCount();
		if (groupStates.size() != size) {
			groupStates.clear();
			for (int i=0; i<size; i++) {
				groupStates.add(new GroupState());
			}
		}
	}
	
	private void findListView() {
		if (rootView != null) {
			expandableList = rootView.findViewById(R.id.statisticslistView1);	
		}		
	}

	@Override
	protected int getLayoutId() {
		// Tablets use a separate layout; selectGroup, which only tablets reach, looks up its
		// includeStats views in it.
		return activity.isTablet() ? R.layout.cview_statistics_tabform_tablet : R.layout.cview_statistics_tabform;
	}

	@Override
	protected void onInit() {

		super.onInit();
		
		if (rootView == null) {
			return;
		}

		setFormCaption(R.string.form_caption_statistik);
		
		listenClickById(R.id.statsListviewContainer2);
				
		setupTabs();		

		expandableList = rootView.findViewById(R.id.statisticslistView1);			
		listView = null;
		
		listenItemClickById(R.id.statisticslistView1);

		if (expandableList != null) {
			
			if (activity.isTablet()) {

				try {
					// Hides the expand indicator on tablets, where groups never stay expanded.
					expandableList.setGroupIndicator(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				// Lives in the listener and remembers the last group expanded on a phone.
				int previousGroup = -1;

				@Override
				public void onGroupExpand(int groupPosition) {
					
					activity.trackPage("statistik/tagestraining/unit", "statistik");
					
					if (activity.isTablet()) {
						
						// On tablets the group is collapsed at once and its detail is shown
						// through selectGroup; getChildView returns null there for the same
						// reason.
						expandableList.collapseGroup(groupPosition);
						selectGroup(groupPosition);
						
					}
					else {					
						// Expanding a different group collapses the previous one, so a phone shows
						// at most one overlay at a time.
						if(groupPosition != previousGroup)
							expandableList.collapseGroup(previousGroup);
						previousGroup = groupPosition;
					}
				}
			});			
		}
	}
	
	private int pendingGroup = 0;
	private int selectedGroup = 0;
	
	@Override
	public boolean isLocked() {
		return false;
	}
			
	@Override
	public void onRowChanged(int tag, int id) {
		super.onRowChanged(tag, id);
		// Tag 3 is what WordPoolCardView.evaluate sends with the rated card's id. An id inside the
		// list range marks that entry dirty so bindGroupView sets its pie values directly instead
		// of animating; out-of-range ids are ignored.
		if (tag == 3) {
			if (id >= 0 && id < groupStates.size()) {
				groupStates.get(id).dirty = true;
			}
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		// Dropping the states means the next resetTimer recreates them, all dirty with zero
		// visits.
		groupStates.clear();
	}
	
	private void resetChildren(int limit) {
	}
	
	/**
	 * Per-unit drawing state. visits counts how often the unit's pie was bound, and dirty starts
	 * true and is cleared by the first bind that uses setPieValues.
	 */
	private class GroupState {
		public int visits = 0;
		public boolean dirty = true;
	}
	
	/**
	 * Maps each group key to its child list. With rebuildAdapter's data all keys are null and
	 * share one one-element list, so every group has exactly one child.
	 */
	public class StatisticsAdapter extends BaseExpandableListAdapter   {
		
		private List<String> groups;
		private HashMap<String, List<String>> children;
	 
		public StatisticsAdapter(Context context,
				List<String> groupKeys, HashMap<String, List<String>> children) {
			this.groups = groupKeys;
			this.children = children;
		}
	 
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groups.get(groupPosition)).get(childPosition);
		}
		
	 
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	 
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
		
			// Tablets show details outside the list, so no child view is built.
			if (activity.isTablet()) {
				return null;
				
			}
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cview_statistics_overlay, null);
			}
			
			// The single child is the overlay for its group; childPosition is not needed because
			// each group has one child.
			if (convertView != null) {
				bindOverlay(convertView, groupPosition);
			}
			
			return convertView;
		}
	 
		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groups.get(groupPosition)).size();
		}
	 
		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}
	 
		@Override
		public int getGroupCount() {
			return groups.size();
		}
	 
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
	 
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			boolean created = false;
			
			if (convertView == null) {
				// Only freshly inflated rows pass created as true, so recycled rows never start
				// the pie animation.
				convertView = activity.isTablet() ? inflater.inflate(R.layout.cview_statistics_listitem_tablet, null) : inflater.inflate(R.layout.cview_statistics_listitem, null);
				created = true;
			}

			if (convertView != null) {
				
				bindGroupView(convertView, groupPosition, isExpanded, created, false);
				
			}
			
			return convertView;
		}
	 
		@Override
		public boolean hasStableIds() {
			return false;
		}
	 
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Fills a list row, or the tablet detail view, for list position id. reused is true only for
	 * the detail view, whose background is left alone. Position 0 becomes unit -1, which is passed
	 * on to the activity unchanged and shows the overall caption.
	 */
	private void bindGroupView(View convertView, int id, boolean isExpanded, boolean created, boolean reused) {

		if (convertView == null) {
			return;
		}

		// group 0 is the overall summary, units start at group 1
		id--;

		if (activity.isTablet()) {
			if (!reused) {
				// id + 1 is the list position again: the row matching selectedGroup is highlighted
				// and every other row has its background cleared, which also resets recycled rows.
				if (id + 1 == selectedGroup) {
					convertView.setBackgroundResource(R.drawable.listitem_light_blue);
				}
				else {
					convertView.setBackgroundResource(0);
				}
			}
		}

		TextView tv1 = convertView.findViewById(R.id.panel_stat_caption1);
		if (tv1 != null) {
			if (id<0) {
				tv1.setText(getCaption(R.string.form_statistics_detail_gesamt));
			}
			else {
				tv1.setText(activity.getUnitCaption(id));
			}
		}

		TextView tv2 = convertView.findViewById(R.id.panel_stat_caption2);
		if (tv2 != null) {
			// getUnitCounts fills two values, shown as counts[0] of counts[1] through the n_von_m
			// pattern.
			int[] counts = new int[2];
			activity.getUnitCounts(id, counts);
			tv2.setText(FormatUtils.format(getCaption(R.string.form_statistics_n_von_m), String.valueOf(counts[0]), String.valueOf(counts[1])));
		}

		CCustomProgressPie pie = convertView.findViewById(R.id.cCustomProgressPie1);
		
		if (pie != null) {

			// The summary row keeps no state, so it never counts visits, never takes the dirty
			// path and never animates.
			if (id >= 0) {
				groupStates.get(id).visits++;
			}
			
			
			float[] levels = new float[4];
			activity.getUnitLevels(id, levels, true);
			
			// A dirty unit gets setPieValues once and is then clean. Later binds use setValues and
			// animate only on a new view while visits is below 3. For a new unit: bind 1 (visits
			// 1) sets values directly, bind 2 (visits 2) on a fresh view animates, and from bind 3
			// on there is no animation.
			if (id >= 0 && groupStates.get(id).dirty) {

				groupStates.get(id).dirty = false;
				
				pie.setPieValues(levels);
				
			}
			else {
				pie.setValues(levels);
				
				if (created && id>=0 && groupStates.get(id).visits<3) {
					pie.startAnimation();
				}				
			}
			
		}
		
	}
	
	/**
	 * Copies the first count entries, so both arrays must hold at least count values.
	 */
	private void copyValues(float []dest, float[] source, int count) {
		
		for (int i=0;i<count;i++) {
			dest[i] = source[i];
		}
		
	}
	
	/**
	 * Fills the overlay for list position id with a percent, the counts[0] and remaining numbers,
	 * four pies and four level numbers. Like bindGroupView it shifts id down by one, so position 0
	 * asks the activity for unit -1.
	 */
	private void bindOverlay(View convertView, int id) {

		if (convertView == null) {
			return;
		}

		id--;

		int[] counts = new int[2];
		activity.getUnitCounts(id, counts);

		// This is a truncated percent: 7 of 9 gives 700/9 = 77. A total of 0 gives 0.
		int percent = counts[1] != 0 ? (counts[0]*100/counts[1]) : 0;

		TextView tvOvrl1 = convertView.findViewById(R.id.panel_text1);
		if (tvOvrl1 != null) {
			tvOvrl1.setText(String.valueOf(percent)+getCaption(R.string.generic_prozentzeichen));
		}	

		TextView tvOvrl2 = convertView.findViewById(R.id.panel_text2);
		if (tvOvrl2 != null) {
			tvOvrl2.setText(String.valueOf(counts[0]));
		}	

		TextView tvOvrl3 = convertView.findViewById(R.id.panel_text3);
		if (tvOvrl3 != null) {
			// Remaining count is total minus counts[0]; for example, 7 of 9 shows 2.
			tvOvrl3.setText(String.valueOf(counts[1]-counts[0]));
		}	

		float[] levels = new float[4];
		activity.getUnitLevels(id, levels, true);		
		
		// One scratch array serves all four pies. Each copyValues rewrites all four entries, so
		// the zeroing done for one pie never carries over to the next.
		float[] tempValues = new float[4];
		
		CCustomProgressPie pie = convertView.findViewById(R.id.cCustomProgressPie1);
		if (pie != null) {
	
			// Each pie keeps one level and zeroes the other three: pie 1 keeps index 0, pie 2
			// index 1, pie 3 index 2 and pie 4 index 3.
			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[2] = 0;
			tempValues[1] = 0;
					
			pie.setPieValues(tempValues);
		}
		
		pie = convertView.findViewById(R.id.cCustomProgressPie2);
		if (pie != null) {
	
			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[2] = 0;
			tempValues[0] = 0;
					
			pie.setPieValues(tempValues);
			
		}

		pie = convertView.findViewById(R.id.cCustomProgressPie3);
		if (pie != null) {
	
			copyValues(tempValues, levels, 4);
			tempValues[3] = 0;
			tempValues[1] = 0;
			tempValues[0] = 0;
					
			pie.setPieValues(tempValues);
						
		}

		pie = convertView.findViewById(R.id.cCustomProgressPie4);
		if (pie != null) {
	
			copyValues(tempValues, levels, 4);
			tempValues[2] = 0;
			tempValues[1] = 0;
			tempValues[0] = 0;
					
			pie.setPieValues(tempValues);
						
		}
		
		// The false call overwrites levels, so it must come after all four pies have used the true
		// values.
		activity.getUnitLevels(id, levels, false);

		TextView tv1 = convertView.findViewById(R.id.cCustomProgressText1);
		if (tv1 != null) {
			// The cast truncates, so a level of 2.7 shows as 2.
			tv1.setText(String.valueOf((int)levels[0]));
		}

		TextView tv2 = convertView.findViewById(R.id.cCustomProgressText2);
		if (tv2 != null) {
			tv2.setText(String.valueOf((int)levels[1]));
		}

		TextView tv3 = convertView.findViewById(R.id.cCustomProgressText3);
		if (tv3 != null) {
			tv3.setText(String.valueOf((int)levels[2]));
		}

		TextView tv4 = convertView.findViewById(R.id.cCustomProgressText4);
		if (tv4 != null) {
			tv4.setText(String.valueOf((int)levels[3]));
		}

	}
	
	/**
	 * A negative id hides the detail container. Otherwise the id is remembered for row
	 * highlighting, and the two included views are bound by the same code as a list row and its
	 * overlay. selectedGroup starts at 0, so on a tablet the first resetTimer shows the summary.
	 */
	private void selectGroup(int id) {

		if (rootView == null) {
			return;
		}

		if (id < 0) {
			selectedGroup = -1;
			setChildVisibility(R.id.statsListviewContainer2, View.GONE);
			return;
		}

		selectedGroup = id;

		View v;

		v = rootView.findViewById(R.id.includeStats1);
		if (v != null) {
			// reused is true, so the included view's own background is not touched.
			bindGroupView(v, id, false, false, true);
		}

		v = rootView.findViewById(R.id.includeStats2);
		if (v != null) {
			bindOverlay(v, id);
		}

		showChild(R.id.statsListviewContainer2);

	}
	
	/**
	 * groupCount is the unit count + 1 for the summary row. All keys are null, so childTexts ends up with
	 * one entry.
	 */
	private void rebuildAdapter(int groupCount) {
		
		if (expandableList == null) {
			return;
		}
		
		if (rootView == null) {
			return;
		}
		
		groupTitles = new ArrayList<String>();
		childTexts = new HashMap<String, List<String>>();
		
		for (int i=0;i<groupCount;i++) {
			
			groupTitles.add(null);
			
			List<String> child = new ArrayList<String>();
			child.add(null);
			
			childTexts.put(groupTitles.get(i), child);
		}

		StatisticsAdapter adapter = new StatisticsAdapter(rootView.getContext(), groupTitles, childTexts);
		expandableList.setAdapter(adapter);		
	}
		

	@Override
	public void resetTimer() {
		
		// The states are sized before the adapter is rebuilt, so bindGroupView finds one entry per
		// unit when the new rows are bound.
		ensureGroups();
		findListView();
				
		rebuildAdapter(0);
		// The list first gets an empty adapter, then one with a group per unit plus the summary at
		// position 0.
		rebuildAdapter(activity.getUnitCount()+1);
	
		resetChildren(0);
		resetChildren(activity.getUnitCount());
		
		setFormCaption(R.string.form_caption_statistik);
		
		if (activity.isTablet()) {
			// Rebinds the detail views so the remembered selection shows the current data.
			selectGroup(selectedGroup);
		}
	}

	@Override
	public void onRelease() {
		
		// Leaves the list with an empty adapter after release.
		rebuildAdapter(0);
		resetChildren(0);
		
	}

	@Override
	public void onDataReady(Object extra) {
		

        // A non-null extra selects tab index 1 and null selects index 0; exceptions from
        // setCurrentTab are swallowed.
        TabHost tabs = rootView.findViewById(R.id.tabHost1);
        if (tabs == null) {
        	return;
        }
        
		try {

	        if (extra != null) {
	        	tabs.setCurrentTab(1);
	        } else {
	        	tabs.setCurrentTab(0);
	        }			
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onTabChanged(String tabId) {

		// Only the tab added in setupTabs is tracked.
		if (tabId.equals("TAB 1")) {
			activity.trackPage("statistik/tagestraining", "statistik");
		}
		
	}
	
}
