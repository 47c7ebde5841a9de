/*
 * Shows one row per App with its assigned count and description, and opens a screen for the app
 * whose row is tapped. setAppList supplies the list and redraws the rows. Each bind stores its App
 * on the ViewHolder so that the holder's click handler knows which app to open. On a tap the
 * target activity is chosen from the app's code, and the App is passed as the "app" extra and also
 * set as the current app on MaximobileApplication before the activity starts.
 */
package com.talrifen.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.AssetFiberSearchActivity;
import com.talrifen.activity.FiberSearchActivity;
import com.talrifen.activity.R;
import com.talrifen.activity.RecordListActivity;
import com.talrifen.model.App;
import com.talrifen.model.Utils;

import java.util.List;

/**
 * adapter for Apps
 *
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Null until setAppList is called; getItemCount then reports 0, so no row is bound against a
     * null list.
     */
    private List<App> mAppItems;

    public AppsAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_apps, viewGroup, false);
        return new ViewHolder(mContext, view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        App app = mAppItems.get(position);
        // A null count is shown as "0" rather than as empty text.
        viewHolder.mCountTv.setText(app.getAssingCount() != null ? app.getAssingCount() : "0");
        viewHolder.mCountTv.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Regular.ttf"));
        viewHolder.mDescTv.setText(app.getDescription());
        viewHolder.mDescTv.setTypeface(Utils.loadFontTypeface(mContext, "fonts/Roboto-Regular.ttf"));
        // Kept for onClick, which reads it at tap time; a recycled holder is rebound to the App of
        // its new row here.
        viewHolder.app = app;
    }


    @Override
    public int getItemCount() {
        if (mAppItems == null) {
            return 0;
        }
        return mAppItems.size();
    }

    public void setAppList(List<App> appList) {
        mAppItems = appList;
        // Redraws every row, since the whole list may have changed.
        notifyDataSetChanged();

    }

    /**
     * holds the view of the reclerview item
     * 
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mCountTv;
        public TextView mDescTv;
        public App app;
        /**
         * Used to build and start the Intent in onClick.
         */
        public Context mContext;

        public ViewHolder(final Context mContext, final View view) {
            super(view);
            mCountTv = view.findViewById(R.id.counttv);
            mDescTv = view.findViewById(R.id.desctv);
            this.mContext = mContext;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent = null;
            // Only the exact codes REDFIBER and ASSET get their own search screens; any other
            // code, null included, opens RecordListActivity.
            if ("REDFIBER".equals(app.getApp())) {
                intent = new Intent(mContext, FiberSearchActivity.class);
            } else if ("ASSET".equals(app.getApp())) {
                intent = new Intent(mContext, AssetFiberSearchActivity.class);
            } else {
                intent = new Intent(mContext, RecordListActivity.class);
            }
            intent.putExtra("app", app);
            // Set before starting so later screens can read it from the application;
            // FiberSearchResultAdapter reads it this way when a search result is tapped.
            MaximobileApplication.get().setCurrentApp(app);
            mContext.startActivity(intent);
        }
    }
}
