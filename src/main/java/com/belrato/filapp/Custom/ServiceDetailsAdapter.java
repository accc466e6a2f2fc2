/*
 * Shows four labelled facts about one service read from a JSON object: waiting time, tickets
 * remaining, site name and provider name. The constructor builds a label array from string
 * resources and a value array from the JSON. getView pairs the two arrays by position in a freshly
 * inflated row whose minimum height is a share of the screen height. Labels and values must stay
 * in the same order, because setData indexes both arrays with one position.
 */
package com.belrato.filapp.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrato.filapp.GlobalState.Metrics;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsAdapter extends BaseAdapter {

    private Context context;
    private int displayHeight;
    private View view;
    private ConstraintLayout container;
    private JSONObject service;
    private String fieldsNames[];
    private String fieldsValues[];
    private TextView fieldName;
    private TextView fieldValue;

    public ServiceDetailsAdapter(JSONObject service, Context context, DisplayMetrics displayMetrics){
        this.service = service;
        this.context = context;
        this.displayHeight = displayMetrics.heightPixels;
        // Both arrays are filled once here, so getCount and getView see the same rows for the
        // adapter's lifetime. A service lacking any expected key leaves fieldsValues null and the
        // list empty.
        getServiceData();
    }

    @Override
    public int getCount() {
        // Counts labels but tests values: after a successful parse both arrays hold four entries,
        // and a null value array yields zero rows, so no row is ever requested.
        return fieldsValues == null ? 0 : fieldsNames.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the formatted value text, not its label.
        return fieldsValues[i];
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(R.layout.activity_information_adapter, null);

        initComponents();
        calculateCellHeigth();
        setData(i);

        return this.view;
    }

    private void getServiceData(){
        // The order of these labels fixes the row order, and fieldsValues below is built in the
        // same order, with waiting time first and provider last.
        fieldsNames = new String[]{Utilities.getString(context, R.string.WAITING_TIME), Utilities.getString(context, R.string.TICKETS_REMAINING), Utilities.getString(context, R.string.SITE), Utilities.getString(context, R.string.PROVIDER)};
        try {
            // The path service.metrics.time.waiting must exist in full, because getJSONObject
            // throws on any missing level and the catch below then leaves fieldsValues unset. This
            // local variable hides the field of the same name, so the site and provider lookups
            // below use this.service to read the top-level object.
            JSONObject service = this.service.getJSONObject("service");
            JSONObject metrics = service.getJSONObject("metrics");
            JSONObject time = metrics.getJSONObject("time");
            JSONObject waiting = time.getJSONObject("waiting");
            int min = waiting.getInt("min");
            int max = waiting.getInt("max");
            String waitingText;
            // Equal bounds show a single time. Otherwise a range is built: min 5 and max 10 become
            // the BETWEEN text, formatted 5, the AND text and formatted 10, joined by spaces.
            if (min == max){
                waitingText = Utilities.setFormateTime(max);
            }else {
                waitingText = Utilities.getString(context, R.string.BETWEEN)+ " " + Utilities.setFormateTime(min) + " " + Utilities.getString(context, R.string.AND) + " " + Utilities.setFormateTime(max);
            }

            JSONObject tickets = metrics.getJSONObject("tickets");
            JSONObject site = this.service.getJSONObject("site");
            JSONObject provider = this.service.getJSONObject("provider");
            // Every value is read before the array is assigned, so a failure on any key leaves the
            // array null rather than partly filled.
            fieldsValues = new String[]{waitingText,tickets.getString("remaining"), site.getString("name"), provider.getString("name")};
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("PROVIDER_DETAIL", "error_getService: " + e.toString());
        }
    }

    private void initComponents(){
        this.container = view.findViewById(R.id.container);
        this.fieldName = view.findViewById(R.id.fieldName);
        this.fieldValue = view.findViewById(R.id.fieldValue);
    }

    private void calculateCellHeigth(){
        // Row minimum height is the screen height divided by
        // Metrics.CANT_SERVICES_DETAILS_DISPLAY, rounded down.
        int cellHeight = this.displayHeight / Metrics.CANT_SERVICES_DETAILS_DISPLAY;
        container.setMinHeight(cellHeight);
    }

    private void setData(int position){
        // Appends a colon and a space to the label, so a label X becomes "X: ".
        fieldName.setText(fieldsNames[position].concat(": "));
        fieldValue.setText(fieldsValues[position]);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
