/*
 * Lists services by name, one row per entry of the list given to the constructor. getView inflates
 * a fresh row, binds its container and name views into shared fields, sets the row's minimum
 * height from the screen height, then writes the name. Because the helpers read those fields, they
 * must run in that order and always act on the row just inflated.
 */
package com.belrato.filapp.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.GlobalState.Metrics;
import com.belrato.filapp.R;

import java.util.List;

public class ServiceAdapter extends BaseAdapter{

    private Context context;
    private List<Service> services;
    private int displayHeight;
    private View view;
    private ConstraintLayout container;
    private TextView serviceName;

    public ServiceAdapter(List<Service> services, Context context, DisplayMetrics displayMetrics){
        this.services = services;
        this.context = context;
        this.displayHeight = displayMetrics.heightPixels;
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int i) {
        return services.get(i);
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Every call builds a new row and ignores the recycled view passed in, so the view field
        // always refers to the newest row.
        this.view = layoutInflater.inflate(R.layout.activity_service_adapter, null);

        initComponents();
        calculateCellHeigth();
        setData(i);

        return this.view;
    }

    private void initComponents(){
        this.container = view.findViewById(R.id.container);
        this.serviceName = view.findViewById(R.id.serviceName);
    }

    private void calculateCellHeigth(){
        // Integer division drops any remainder: if Metrics.CANT_SERVICES_DISPLAY were 6, a
        // 1920-pixel-tall screen would give rows at least 320 pixels high.
        int cellHeight = this.displayHeight / Metrics.CANT_SERVICES_DISPLAY;
        this.container.setMinHeight(cellHeight);
    }

    private void setData(int position){
        this.serviceName.setText(services.get(position).name);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }
}
