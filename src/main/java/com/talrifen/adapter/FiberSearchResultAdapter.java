/*
 * Lists fiber search results with one row per record, showing its id, up to three listed attribute
 * values and a flag chosen from a numeric attribute. The attribute name given to the constructor
 * is handed to every ViewHolder and sent on to the detail screen. Tapping a row starts
 * RecordItemDetailActivity for a result, with the tapped record, the current app from
 * MaximobileApplication and that attribute name.
 */
package com.talrifen.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * adapter for Fiber Search result.
 *
 */
public class FiberSearchResultAdapter extends RecyclerView.Adapter<FiberSearchResultAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held as given; getItemCount treats null as an empty result.
     */
    private ArrayList<RecordListResponse.Record> records;
    /**
     * Not used for display; it only travels through each ViewHolder into the detail Intent.
     */
    private String attributeName;
    public FiberSearchResultAdapter(Context mContext, ArrayList<RecordListResponse.Record> records, String attributeName) {
        this.mContext = mContext;
        this.records = records;
        this.attributeName = attributeName;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final LinearLayout rootLay = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_record_search, viewGroup, false);
        return new ViewHolder(mContext, rootLay,attributeName);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        RecordListResponse.Record record = records.get(position);
        TextView recordIdTv = viewHolder.mRootLay.findViewById(R.id.val1);
        TextView val2Tv = viewHolder.mRootLay.findViewById(R.id.val2);
        TextView val3Tv = viewHolder.mRootLay.findViewById(R.id.val3);
        TextView val4Tv = viewHolder.mRootLay.findViewById(R.id.val4);
        View circleSuccess = viewHolder.mRootLay.findViewById(R.id.successflag);
        View redCross = viewHolder.mRootLay.findViewById(R.id.routeflag);
        recordIdTv.setText("#" + record.getRecordid());
        // Sorts the record's own attribute list in place, by the attributes' natural order, so the
        // same attributes land in val2 to val4 on every bind; the record keeps the sorted order
        // afterwards.
        Collections.sort(record.getAttributeList());
        List<String> values = new ArrayList<String>();
        double duration=0;
        for (RecordListResponse.Record.Attribute attribute : record.getAttributeList()) {
            // Only attributes flagged "1" are shown, in sorted order; for example five flagged
            // attributes show the first three, and one flagged attribute fills val2 and leaves
            // val3 and val4 empty.
            if ("1".equals(attribute.getIsList())) {
                values.add(attribute.getAttributeValue());
            }
            // The duration comes from the attribute whose label equals this literal; if several
            // match, the last one in sorted order that parses wins.
            if("S\u00fcre".equals(attribute.getLabel())){
                try {
                    // Double.valueOf trims surrounding whitespace and accepts decimals such as
                    // "60.5", which then shows the route flag.
                    duration = Double.valueOf(attribute.getAttributeValue());
                } catch (NumberFormatException | NullPointerException e) {
                    // An empty, missing or non-numeric value leaves duration at 0.
                }
            }
        }
        // Each text view is set on every bind, empty when the record has no such value, so a
        // recycled row shows no text from an earlier record.
        val2Tv.setText(values.size()>0 ? values.get(0) : "");
        val3Tv.setText(values.size()>1 ? values.get(1) : "");
        val4Tv.setText(values.size()>2 ? values.get(2) : "");

        // Values above 54 show the route flag; 54 itself or no matching attribute (duration stays
        // 0) shows the success flag.
        if(duration > 54){
            circleSuccess.setVisibility(View.GONE);
            redCross.setVisibility(View.VISIBLE);
        } else {
            circleSuccess.setVisibility(View.VISIBLE);
            redCross.setVisibility(View.GONE);
        }

        recordIdTv.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Bold.ttf"));
        val2Tv.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Light.ttf"));
        val3Tv.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Regular.ttf"));
        val4Tv.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Thin.ttf"));
        // Stored so onClick sends the record bound now, not the one this recycled holder showed
        // before.
        viewHolder.mRecord = record;
    }

    @Override
    public int getItemCount() {
        if (records == null) {
            return 0;
        }
        return records.size();
    }

    /**
     * holds the view of the reclerview item
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mRootLay;
        public RecordListResponse.Record mRecord;
        public Context mContext;
        /**
         * Replaced in the constructor by the adapter's value, which may be null, so every holder
         * carries the same name.
         */
        private String attributeName = "";
        public ViewHolder(final Context mContext, final LinearLayout rootLayout, String attributeName) {
            super(rootLayout);
            this.mRootLay = rootLayout;
            this.mContext = mContext;
            this.attributeName = attributeName;
            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // mContext must be an AppCompatActivity because the start call casts it; the detail
            // screen's result returns to that activity with request code 100.
            Intent intent = new Intent(mContext, RecordItemDetailActivity.class);
            intent.putExtra("item_record", mRecord);
            // The app comes from MaximobileApplication, where AppsAdapter stores it when an app
            // row is tapped, not from the record itself.
            intent.putExtra("app", MaximobileApplication.get().getCurrentApp());
            intent.putExtra("attributeName", attributeName);
            ((AppCompatActivity) mContext).startActivityForResult(intent, 100);
        }
    }
}
