/*
 * Feeds a list view with one label and value row per detail of a queue ticket or, when there is no
 * ticket, of a pending job. The constructor makes sure a database handler exists, then builds two
 * parallel lists by looking up service, site and provider names in it. Each getView call inflates
 * a new row, binds its views into shared fields, sets its minimum height from the screen height
 * and fills it from the lists at that position.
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

import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.TicketJob;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;

import java.util.ArrayList;
import java.util.List;

public class TicketInformationAdapter extends BaseAdapter {

    // UI variables
    private int displayHeight;
    /**
     * Row views; every getView call replaces all of them before filling that row.
     */
    private ConstraintLayout container;
    private TextView fieldName, fieldValue;
    private View view;

    // Global variables
    private TicketJob ticketJob; // Ticket or Job
    private GlobalState globalState;
    private Context context;
    private DataBaseHandler dataBase;

    // Data
    private List<String> fieldsNames, fieldsValues;

    public TicketInformationAdapter(TicketJob ticketJob, Context context, GlobalState globalState, DisplayMetrics displayMetrics) {
        this.ticketJob = ticketJob;
        this.context = context;
        this.globalState = globalState;

        displayHeight = displayMetrics.heightPixels;

        // Must run before getData, which reads services, sites and providers through dataBase.
        initGlobalVariables();
        getData();
    }

    @Override
    public int getCount() {
        // Row count follows the label list; getData adds exactly one value for every label, so
        // both lists have the same size.
        return fieldsNames.size();
    }

    @Override
    public Object getItem(int i) {
        return fieldsValues.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(context).inflate(com.belrato.filapp.R.layout.activity_information_adapter, null);

        this.view = view;

        // Order matters: initComponents looks up the views inside this.view, and the next two
        // steps write to those views.
        initComponents();
        calculateCellHeigth();
        setData(i);

        return view;
    }

    /**
     * Init variables that we share with another fields
     */
    private void initGlobalVariables() {
        dataBase = globalState.getDataBase();

        // Creates the handler only when none is stored yet, and stores it in the global state so
        // later lookups reuse it.
        if (dataBase == null) {
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }
    }

    private Service getService(String serviceId) {
        // Takes the first service the id lookup returns; the id is expected to match exactly one.
        return dataBase.getServices("id", serviceId).get(0); // Get the first and the unique service.
    }

    /**
     * Index i of fieldsNames labels index i of fieldsValues. A ticket takes precedence when both
     * are set; with neither, both lists stay empty and no rows show.
     */
    private void getData() {
        fieldsNames = new ArrayList<>();
        fieldsValues = new ArrayList<>();

        Ticket ticket = ticketJob.ticket;
        Job job = ticketJob.job;

        if (ticket != null) {
            // Set data to fieldsValue and fieldsNames

            if (!ticket.slot_name.equals("null")) {
                // The slot row is skipped when the slot name holds the text "null".
                fieldsNames.add(Utilities.getString(context, R.string.SLOT_NAME));
                fieldsValues.add(ticket.slot_name);
            }

            fieldsNames.add(Utilities.getString(context, R.string.SERVICE));
            fieldsValues.add(getService(ticket.service_id).name);

            Site site = getSite(ticket.site_id);
            fieldsNames.add(Utilities.getString(context, R.string.SITE));
            fieldsValues.add(site.name);

            fieldsNames.add(Utilities.getString(context, R.string.PROVIDER));
            fieldsValues.add(getProvider(site.provider).name);

            fieldsNames.add(Utilities.getString(context, R.string.STATUS));
            // The status label is added here but its value only after both switches, which keeps
            // the lists paired. The status text maps to 0-3 and then to a localised string; any
            // other status stays -1 and yields an empty value.
            int status = -1;
            switch (ticket.status) {
                case "WAIT":
                    status = 0;
                    break;
                case "SERVING":
                    status = 1;
                    break;
                case "FINISHED":
                    status = 2;
                    break;
                case "DUMPED":
                    status = 3;
                    break;
            }

            String statusField = "";
            switch (status) {
                case 0:
                    statusField = Utilities.getString(context, R.string.WAIT_STATUS);
                    break;
                case 1:
                    statusField = Utilities.getString(context, R.string.SERVING_STATUS);
                    break;
                case 2:
                    statusField = Utilities.getString(context, R.string.FINISHED_STATUS);
                    break;
                case 3:
                    statusField = Utilities.getString(context, R.string.DUMPED_STATUS);
                    break;
            }

            fieldsValues.add(statusField);

            fieldsNames.add(Utilities.getString(context, R.string.WAITING_TIME));
            String time;
            // Equal estimates show a single time; best 5 and worst 8 instead give the BETWEEN
            // text, formatted 5, the AND text and formatted 8, joined by spaces.
            if (ticket.time_remaining_best == ticket.time_remaining_worst)
                time = Utilities.setFormateTime(ticket.time_remaining_worst);
            else
                time = Utilities.getString(context, R.string.BETWEEN) + " " +
                        Utilities.setFormateTime(ticket.time_remaining_best) + " " +
                        Utilities.getString(context, R.string.AND) + " " +
                        Utilities.setFormateTime(ticket.time_remaining_worst);
            fieldsValues.add(time);

            fieldsNames.add(Utilities.getString(context, R.string.TICKETS_REMAINING));
            fieldsValues.add(String.valueOf(ticket.tickets_remaining));

            // Shown only for waiting tickets whose current ticket is non-empty.
            if (!ticket.current_ticket.equals("") && ticket.status.equals("WAIT")) {
                fieldsNames.add(Utilities.getString(context, R.string.CURRENT_TICKET));
                fieldsValues.add(ticket.current_ticket);
            }

            fieldsNames.add(Utilities.getString(context, R.string.ISSUE_DATE));
            fieldsValues.add(Utilities.GMTDateToLocal(ticket.issue_date));

            // The attention time row is skipped when it holds the text "null".
            if (!ticket.attention_time.equals("null")) {
                fieldsNames.add(Utilities.getString(context, R.string.ATTENTION_TIME));
                fieldsValues.add(Utilities.GMTDateToLocal(ticket.attention_time));
            }

        } else if (job != null) {
            // Set data to fieldsValue and fieldsNames

            fieldsNames.add(Utilities.getString(context, R.string.SERVICE));
            // Jobs show only service, site, provider and a fixed pending status, whatever their
            // own status field holds.
            fieldsValues.add(getService(job.serviceId).name);

            Site site = getSite(job.siteId);
            fieldsNames.add(Utilities.getString(context, R.string.SITE));
            fieldsValues.add(site.name);

            fieldsNames.add(Utilities.getString(context, R.string.PROVIDER));
            fieldsValues.add(getProvider(site.provider).name);

            fieldsNames.add(Utilities.getString(context, R.string.STATUS));
            fieldsValues.add(Utilities.getString(context, R.string.PENDING_STATUS));
        }
    }

    private Site getSite(String siteId) {
        return dataBase.getSites("id", siteId).get(0); // Get the first and the unique site.
    }

    private ProviderFilapp getProvider(String providerId) {
        return dataBase.getProvider("id",providerId);
    }

    private void initComponents() {
        container = view.findViewById(R.id.container);
        fieldName = view.findViewById(R.id.fieldName);
        fieldValue = view.findViewById(R.id.fieldValue);
    }

    /**
     * Set cell height relative to device screen.
     */
    private void calculateCellHeigth() {
        // Integer division: a 1920-pixel-high screen gives rows at least 174 pixels high, about
        // eleven rows per screen.
        int cellHeigth = (displayHeight / 11);
        container.setMinHeight(cellHeigth);
    }

    private void setData(int i) {
        // The label gets a ": " suffix; the value is shown as stored.
        fieldName.setText(fieldsNames.get(i).concat(": "));
        fieldValue.setText(fieldsValues.get(i));
    }

}
