/*
 * Fills a list view with one card row per installed app, showing its icon, its name and a switch.
 * The switch state comes from a boolean preference keyed by the app's package name, with false as
 * the default. Rows are recycled through a ViewHolder kept in each view's tag. A tap on the switch
 * goes to the caller's listener, while a tap on the row stores the flipped state itself. update
 * swaps the list and redraws.
 */
package com.evdelix.studio.torchfalsh.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelix.studio.torchfalsh.Model.InstalledAppsData;
import com.evdelix.studio.torchfalsh.R;
import com.evdelix.studio.torchfalsh.Shared;

import java.util.ArrayList;

public class AdaptorInstalledApps extends BaseAdapter {

    Context context;
    ArrayList<InstalledAppsData> installedAppsList;
    View.OnClickListener onClickListener;

    public AdaptorInstalledApps(Context context, ArrayList<InstalledAppsData> installedAppsList, View.OnClickListener onClickListener) {
        this.context = context;
        this.installedAppsList = installedAppsList;
        this.onClickListener = onClickListener;

    }

    @Override
    public int getCount() {
        // The row count follows whatever list update last set, so it matches the list that getView
        // reads.
        return installedAppsList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder viewHolder;
        // Only a new row is inflated and has its child views looked up; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_installed_apps, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.appIcon.setImageBitmap(installedAppsList.get(position).getAppIcon());
        viewHolder.appName.setText(installedAppsList.get(position).getAppName());
        // Each bind re-reads the preference, so a recycled row does not keep the previous app's
        // switch state.
        viewHolder.switchFlashEnable.setChecked(Shared.getInstance().getBooleanValueFromPreference(installedAppsList.get(position).getPackageName(), false, context));
        viewHolder.switchFlashEnable.setOnClickListener(onClickListener);
        // The position tag lets the shared listener tell which app's switch was tapped; for
        // example, the third row carries 2.
        viewHolder.switchFlashEnable.setTag(position);
        // Tapping the row toggles the switch and stores the new state for this package
        viewHolder.main_layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved value is computed before the switch flips, so both end in the same new
                // state: a checked switch stores false and then shows unchecked.
                Shared.getInstance().saveBooleanToPreferences(installedAppsList.get(position).getPackageName(), !viewHolder.switchFlashEnable.isChecked(), context);
                viewHolder.switchFlashEnable.setChecked(!viewHolder.switchFlashEnable.isChecked());
            }
        });

        return convertView;
    }


    /**
     * Stores the given list reference, then notifyDataSetChanged makes the view call getCount and
     * getView again.
     */
    public void update(ArrayList<InstalledAppsData> notificationAppsList) {
        this.installedAppsList = notificationAppsList;
        notifyDataSetChanged();
    }


    class ViewHolder {
        private SwitchCompat switchFlashEnable;
        private TextView appName;
        private ImageView appIcon;
        LinearLayout main_layout1;
        CardView cardView;

        ViewHolder(View v) {
            cardView = v.findViewById(R.id.cardview);
            // The card background is set once, when the row is first created, because recycled
            // rows keep their holder.
            cardView.setCardBackgroundColor(context.getResources().getColor(R.color.strip_bg));
            switchFlashEnable = v.findViewById(R.id.switchFlashEnable);
            appIcon = v.findViewById(R.id.appIcon);
            appName = v.findViewById(R.id.appName);
            main_layout1 = v.findViewById(R.id.main_layout1);
        }
    }
}
