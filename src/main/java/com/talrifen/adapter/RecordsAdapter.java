package com.talrifen.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.activity.RecordItemDetailActivity;
import com.talrifen.activity.RecordListActivity;
import com.talrifen.fragment.RecordItemDetailFragment;
import com.talrifen.model.App;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.piwik.sdk.extra.TrackHelper;

/**
 * RecyclerView adapter for one record list tab. The shown list is records; recordsForSearching
 * holds the full set that filterByRecordId filters from, so a search can always be undone by passing
 * an empty text.
 */
public class RecordsAdapter extends RecyclerView.Adapter<RecordsAdapter.ViewHolder> {

	private ArrayList<RecordListResponse.Record> records = new ArrayList<>();
	private ArrayList<RecordListResponse.Record> recordsForSearching = new ArrayList<>();
	private Context mContext;

	private String tab;
	private String attributeName;
	App app;

	public void setList(ArrayList<RecordListResponse.Record> records) {
		this.records = records;
		// Keep a separate copy so filtering the shown list does not clear the search source
		this.recordsForSearching = records != null ? new ArrayList<>(records) : null;
		notifyDataSetChanged();
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}


	/**
	 * With a null context the constructor returns early, leaving tab and app unset; binding a row
	 * would then fail on app. A non-null context must be a RecordListActivity or the cast throws.
	 */
	public RecordsAdapter(Context mContext, String tab) {
		this.mContext = mContext;
		if (mContext == null)
			return;
		this.tab = tab;
		this.app = ((RecordListActivity)mContext).currentApp();
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public RecordsAdapter(final Context mContext, ArrayList<RecordListResponse.Record> records, String tab, String attributeName) {
		this.mContext = mContext;
		if (mContext == null)
			return;
		this.records.addAll(records);
		this.recordsForSearching.addAll(records);
		this.tab = tab;
		this.attributeName = attributeName;
		this.app = ((RecordListActivity)this.mContext).currentApp();
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_record, parent, false);
		return new ViewHolder(mContext, v, this.tab, this.attributeName);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Each row is rebuilt from the record itself: the route flag, the "#" id, then up to three
		// attribute values flagged "1" for the list, in sorted order.
		final RecordListResponse.Record item = records.get(position);

		holder.mRootLay.findViewById(R.id.routeflag).setVisibility(app.getUpdateStatus(item, tab) ? View.VISIBLE : View.INVISIBLE);
		TextView tv1,tv2,tv3,tv4;
		tv1 = holder.mRootLay.findViewById(R.id.val1);
		tv2 = holder.mRootLay.findViewById(R.id.val2);
		tv3 = holder.mRootLay.findViewById(R.id.val3);
		tv4 = holder.mRootLay.findViewById(R.id.val4);

		tv1.setText("#"+item.getRecordid());
		
		// Sorts the record's own attribute list in place, so the order the first three values are
		// taken in is the attributes' natural order. Attribute must be Comparable.
		Collections.sort(item.getAttributeList());
		List<String> values = new ArrayList();
		for(RecordListResponse.Record.Attribute attribute: item.getAttributeList()){
			if("1".equals(attribute.getIsList())){
				values.add(attribute.getAttributeValue());
			}
		}
		// Each text view is set on every bind, empty when the record has fewer values, so a
		// recycled row keeps no text from the record it showed before.
		tv2.setText(values.size() > 0 ? values.get(0) : "");
		tv3.setText(values.size() > 1 ? values.get(1) : "");
		tv4.setText(values.size() > 2 ? values.get(2) : "");

		tv1.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Bold.ttf"));
		tv2.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Light.ttf"));
		tv3.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Regular.ttf"));
		tv4.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Thin.ttf"));
		// The holder reads mRecord on click, so it must be set on every bind or a recycled row
		// opens the record it showed earlier.
		holder.mRecord = item;
	}

	@Override
	public int getItemCount() {
		if(records == null)
			return 0;
		return records.size();
	}

	/**
	 * Matches the search text as a substring of the record id, so "12" matches ids 12, 112 and
	 * 1205. Empty or null text restores the full list.
	 */
	public void filterByRecordId(String searchText) {
		records.clear();

		// Search records for record id
		if (TextUtils.isEmpty(searchText)) {
			records.addAll(recordsForSearching);
		} else {
			for (RecordListResponse.Record record : recordsForSearching) {
				if (String.valueOf(record.getRecordid()).contains(searchText)) {
					records.add(record);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears both lists, so a later search shows nothing until new records are loaded.
	 */
	public void clearAdapter() {
		records.clear();
		recordsForSearching.clear();
		notifyDataSetChanged();
	}



	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public LinearLayout mRootLay;
		public RecordListResponse.Record mRecord;
		public Context mContext;
		private String tab = "";
		private String attributeName = "";

		/**
		 * Tab and attributeName are fixed when the holder is created and passed on to the detail
		 * screen on every click.
		 */
		public ViewHolder(Context mContext, LinearLayout v, String tab, String attributeName) {
			super(v);
			this.mRootLay = v;
			this.mContext = mContext;
			this.tab = tab;
			this.attributeName = attributeName;
			mRootLay.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Only the two known tabs log a tracking event; any other tab opens the detail without
			// one. A null tab throws here.
			if (tab.equals("MY_ASSIGNMENTS"))
			{
				TrackHelper.track().event("ASSIGNMENT_DETAIL_VIEWED", MaximobileApplication.get().getCurrentApp().getApp()).with(MaximobileApplication.get().getTracker());
			}
			else if(tab.equals("MY_REQUESTS"))
			{
				TrackHelper.track().event("REQUEST_DETAIL_VIEWED", MaximobileApplication.get().getCurrentApp().getApp()).with(MaximobileApplication.get().getTracker());
			}
			// Two-pane layouts swap the detail fragment into the side container; otherwise a
			// separate detail activity opens with request code 100 and the same four values as
			// extras.
			if (((RecordListActivity) mContext).isTwoPane()) {
				Bundle arguments = new Bundle();
				arguments.putSerializable("item_record", mRecord);
				arguments.putSerializable("app", ((RecordListActivity) mContext).currentApp());
				arguments.putString("tab", tab);
				arguments.putString("attributeName",attributeName);
				RecordItemDetailFragment fragment = new RecordItemDetailFragment();
				fragment.setArguments(arguments);
				((RecordListActivity) mContext).getSupportFragmentManager().beginTransaction()
						.replace(R.id.demanditem_detail_container, fragment)
						.commit();

			} else {
				Intent intent = new Intent(mContext, RecordItemDetailActivity.class);
				intent.putExtra("item_record", mRecord);
                intent.putExtra("app", ((RecordListActivity) mContext).currentApp());
                intent.putExtra("tab", tab);
				intent.putExtra("attributeName",attributeName);
               ((AppCompatActivity) mContext).startActivityForResult(intent, 100);

			}
		}
	}
}
