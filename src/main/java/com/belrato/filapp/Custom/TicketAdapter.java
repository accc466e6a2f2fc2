/*
 * Draws one ticket card per TicketJob, where each entry carries a pending job, an issued ticket,
 * or both. getView inflates a fresh row, binds its widgets, and makes sure a shared database
 * handle and HTTP client exist in GlobalState. It then prepares per-row copies of the three card
 * shapes, sets a minimum height and fills the row. A job paints a pending card from the stored
 * site, provider and service. A ticket then overwrites the card with its printable code, its queue
 * figures and a border coloured by status. A missing site, provider or service is fetched from the
 * API and written into views captured from that row.
 */
package com.belrato.filapp.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.ApiRestDataBaseBridge.ApiRestDataBaseBridge;
import com.belrato.filapp.CustomLayoutComponents.ResizableImageView;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.TicketJob;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.Metrics;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketAdapter extends BaseAdapter{

    private Context context;
    private List<TicketJob> ticketsJobs;
    private int displayHeight;
    private View view;
    private ConstraintLayout container;
    private ResizableImageView logo;
    private TextView printable;
    private TextView serviceName;
    private TextView ticketsRemaining;
    private TextView time;
    private TextView statusText;
    private ResizableImageView statusIcon;
    private View ticketLeftNoch;
    private View ticketRightNoch;
    private View ticketContainer;
    private GlobalState globalState;
    private DataBaseHandler dataBase;
    private HttpClient client;
    private ApiRestDataBaseBridge apiRestDataBaseBridge;
    /**
     * Per-row copies of the card and notch backgrounds, recreated for each row in
     * initGlobalvariables and recoloured in setData.
     */
    private GradientDrawable drawableTicket;
    private GradientDrawable drawableRightNoch;
    private GradientDrawable drawableLeftNoch;

    public TicketAdapter(List<TicketJob> ticketsJobs, Context context, DisplayMetrics displayMetrics, GlobalState globalState){
        this.ticketsJobs = ticketsJobs;
        this.context = context;
        this.displayHeight = displayMetrics.heightPixels;
        this.globalState = globalState;
    }

    @Override
    public int getCount() {
        return ticketsJobs.size();
    }

    @Override
    public Object getItem(int i) {
        return ticketsJobs.get(i);
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        // Each call inflates a new row and ignores the recycled view, so the views captured by
        // callbacks belong to one row only.
        this.view = layoutInflater.inflate(R.layout.activity_ticket_adapter, null);

        initComponents();
        // Must run after initComponents and before setData, because setData reads the database,
        // the client and the drawables set here.
        initGlobalvariables();
        calculateCellHeigth();
        setData(i);

        return this.view;
    }

    private void initComponents(){
        this.container = view.findViewById(R.id.container);
        this.serviceName = view.findViewById(R.id.serviceName);
        this.printable = view.findViewById(R.id.printable);
        this.ticketsRemaining = view.findViewById(R.id.ticketsRemaining);
        this.time = view.findViewById(R.id.time);
        this.statusText = view.findViewById(R.id.statusText);
        this.statusIcon = view.findViewById(R.id.statusIcon);
        this.logo = view.findViewById(R.id.logo);
        this.ticketContainer = view.findViewById(R.id.ticketContainer);
        this.ticketLeftNoch = view.findViewById(R.id.leftNoch);
        this.ticketRightNoch = view.findViewById(R.id.rightNoch);
    }

    private void initGlobalvariables(){
        this.dataBase = this.globalState.getDataBase();
        this.apiRestDataBaseBridge = new ApiRestDataBaseBridge(this.globalState, this.context);
        if (this.dataBase == null){
            this.dataBase = new DataBaseHandler(this.context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            this.globalState.setDataBase(this.dataBase);
        }
        // The HTTP client is shared through GlobalState in the same way as the database;
        // setService uses it to fetch missing services.
        this.client = this.globalState.getClient();
        if (client == null){
            this.client = new HttpClient(this.globalState);
            this.globalState.setClient(this.client);
        }
        // The three shapes are recoloured below with setStroke to mark the status.
        // mutate gives each row its own copy, so one row's colour does not repaint the others.
        this.drawableTicket = (GradientDrawable)this.context.getResources().getDrawable(R.drawable.ticket).mutate();
        this.drawableRightNoch = (GradientDrawable)this.context.getResources().getDrawable(R.drawable.half_circle_rigth).mutate();
        this.drawableLeftNoch = (GradientDrawable)this.context.getResources().getDrawable(R.drawable.half_circle_left).mutate();
    }

    private void calculateCellHeigth(){
        // Row minimum height is the screen height divided by Metrics.CANT_TICKETS_DISPLAY, rounded
        // down.
        int cellHeight = this.displayHeight / Metrics.CANT_TICKETS_DISPLAY;
        this.container.setMinHeight(cellHeight);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setData(int position){
        // Either part may be null. When both exist, the ticket branch runs second and replaces the
        // job's placeholder texts and black border.
        Job job = this.ticketsJobs.get(position).job;
        Ticket ticket = this.ticketsJobs.get(position).ticket;

        if (job != null){
            // This branch reads the site and the service from the database and takes the first
            // match, using get(0) and provider.logo_url without checks. It therefore assumes the
            // site, its provider and the service are already stored.
            Site site = this.dataBase.getSites("id", job.siteId).get(0);
            ProviderFilapp provider = this.dataBase.getProvider("id", site.provider);
            Service service = this.dataBase.getServices("id", job.serviceId).get(0);
            Picasso.get()
                    .load(provider.logo_url)
                    .error(R.drawable.ic_orange_ant)
                    .into(logo);
            // Placeholders that stay until a ticket, if present, supplies real values.
            printable.setText("--- ---");
            serviceName.setText(service.name);
            time.setText(Utilities.getString(context, R.string.GETTING_INFO));
            statusText.setText(Utilities.getString(context, R.string.PENDING_STATUS));
            statusIcon.setImageResource(R.drawable.ic_pending);

            ticketContainer.invalidate();
            ticketLeftNoch.invalidate();
            ticketRightNoch.invalidate();

            // A black 2 dp border marks the pending state; at a density of 3 that is 6 pixels.
            drawableTicket.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.black));
            drawableLeftNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.black));
            drawableRightNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.black));

            ticketContainer.setBackground(drawableTicket);
            ticketLeftNoch.setBackground(drawableLeftNoch);
            ticketRightNoch.setBackground(drawableRightNoch);
        }

        if (ticket != null){
            printable.setText(ticket.printable);
            // The site leads to the provider logo and the service gives the name. Either may be
            // fetched from the API and fill in later, into this row's own views.
            setSite(ticket.site_id, logo);
            // setService writes into this row's service name view, captured before any fetch
            // starts.
            setService(ticket.service_id);
            // Only WAIT shows the queue position and the expected time. Every other status shows
            // the slot and the attention date instead.
            if (ticket.status.equals("WAIT")){
                ticketsRemaining.setText(String.format(Utilities.getString(context, R.string.TICKETS_REMAINING_MESSAGE), ticket.tickets_remaining));
                // Being sent to the waiting room replaces the time estimate.
                if (ticket.go_to_waiting_room){
                    time.setText(Utilities.getString(context, R.string.GO_TO_WAITING_ROOM));
                }else{
                    String timeFormated;
                    // Equal best and worst times show a single value. Best 5 and worst 12 instead
                    // become the BETWEEN text, formatted 5, the AND text and formatted 12, which
                    // are then placed into TIME_REMAINING_MESSAGE.
                    if (ticket.time_remaining_best == ticket.time_remaining_worst){
                        timeFormated = Utilities.setFormateTime(ticket.time_remaining_worst);
                    }else{
                        timeFormated = Utilities.getString(context, R.string.BETWEEN)+ " " + Utilities.setFormateTime(ticket.time_remaining_best) + " " + Utilities.getString(context, R.string.AND) + " " + Utilities.setFormateTime(ticket.time_remaining_worst);
                    }
                    time.setText(String.format(Utilities.getString(context, R.string.TIME_REMAINING_MESSAGE), timeFormated));
                }
            }else {
                // The literal text null counts as no slot; in that case ticketsRemaining keeps its
                // layout text.
                if (!ticket.slot_name.equals("null")){
                    ticketsRemaining.setText(String.format(Utilities.getString(context, R.string.SLOT), ticket.slot_name));
                }
                if (!ticket.attention_time.equals("null")){
                    // The attention time is converted from GMT to local time before formatting.
                    // When there is none, DUMP_MESSAGE is shown.
                    time.setText(String.format(Utilities.getString(context, R.string.ATTENTION_DATE), Utilities.GMTDateToLocal(ticket.attention_time)));
                }else {
                    time.setText(Utilities.getString(context, R.string.DUMP_MESSAGE));
                }
            }

            // Sets the status text, icon and border colour: WAIT uses the primary colour, SERVING
            // yellow, and FINISHED and DUMPED light gray. Any other status keeps the job's pending
            // look, or the layout's look when there is no job.
            switch (ticket.status){
                case "WAIT":
                    statusText.setText(Utilities.getString(context, R.string.WAIT_STATUS));
                    statusIcon.setImageResource(R.drawable.ic_waiting);

                    drawableTicket.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.colorPrimary));
                    drawableLeftNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.colorPrimary));
                    drawableRightNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.colorPrimary));

                    // The backgrounds are assigned after each stroke change, so the views show the
                    // recoloured drawables.
                    ticketContainer.setBackground(drawableTicket);
                    ticketLeftNoch.setBackground(drawableLeftNoch);
                    ticketRightNoch.setBackground(drawableRightNoch);
                    break;
                case "SERVING":
                    statusText.setText(Utilities.getString(context, R.string.SERVING_STATUS));
                    statusIcon.setImageResource(R.drawable.ic_calling);
                    drawableTicket.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.yellow));
                    drawableLeftNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.yellow));
                    drawableRightNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.yellow));
                    ticketContainer.setBackground(drawableTicket);
                    ticketLeftNoch.setBackground(drawableLeftNoch);
                    ticketRightNoch.setBackground(drawableRightNoch);
                    break;
                case "FINISHED":
                    statusText.setText(Utilities.getString(context, R.string.FINISHED_STATUS));
                    statusIcon.setImageResource(R.drawable.ic_finished);

                    drawableTicket.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.ligthGray));
                    drawableLeftNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.ligthGray));
                    drawableRightNoch.setStroke(convertDpToPx(2), context.getResources().getColor(R.color.ligthGray));

                    ticketContainer.setBackground(drawableTicket);
                    ticketLeftNoch.setBackground(drawableLeftNoch);
                    ticketRightNoch.setBackground(drawableRightNoch);
                    break;
                case "DUMPED":
                    statusText.setText(Utilities.getString(context, R.string.DUMPED_STATUS));
                    statusIcon.setImageResource(R.drawable.ic_dumped);

                    drawableTicket.setStroke(convertDpToPx(2), this.context.getResources().getColor(R.color.ligthGray));
                    drawableLeftNoch.setStroke(convertDpToPx(2),this.context.getResources().getColor(R.color.ligthGray));
                    drawableRightNoch.setStroke(convertDpToPx(2),this.context.getResources().getColor(R.color.ligthGray));

                    ticketContainer.setBackground(drawableTicket);
                    ticketLeftNoch.setBackground(drawableLeftNoch);
                    ticketRightNoch.setBackground(drawableRightNoch);
                    break;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setProvider(String providerId, final ResizableImageView logo){
        ProviderFilapp provider = this.dataBase.getProvider("id", providerId);
        if (provider != null){
            Picasso.get()
                    .load(provider.logo_url)
                    .error(R.drawable.ic_orange_ant)
                    .into(logo);
        }else {
            // The logo comes in as a parameter, so the callback fills this row's view rather than
            // whatever the logo field holds by then.
            this.apiRestDataBaseBridge.getProvidersAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean ok) {
                    // One fetch: a provider still missing leaves the logo empty.
                    if (ok && dataBase.getProvider("id", providerId) != null)
                        setProvider(providerId, logo);
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setSite(String siteId, final ResizableImageView logo){
        List<Site> sites = this.dataBase.getSites("id", siteId);
        if (sites.size() > 0){
            setProvider(sites.get(0).provider, logo);
        }else {
            this.apiRestDataBaseBridge.getSitesFromAPI(new OnBooleanCallback() {
                @Override
                public void onBooleanResponse(boolean ok) {
                    // One fetch: a site still missing leaves the logo empty.
                    if (ok && dataBase.getSites("id", siteId).size() > 0)
                        setSite(siteId, logo);
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setService(String serviceId){
        // Captures the current row's view before any asynchronous call, because by the time the
        // response arrives the serviceName field may point at a later row.
        final TextView serviceName = this.serviceName;
        List<Service> services = this.dataBase.getServices("id", serviceId);
        if (services.size() > 0){
            serviceName.setText(services.get(0).name);
        }else {
            // Service not stored locally yet: fetch it, cache it and show its name
            this.client.getFromApi("service", serviceId,"1.0/", this.context, null, null, new OnJSONResponseCallback() {
                @Override
                public void onJSONResponse(JSONObject response) {
                    try {
                        if (response.getString("status").equals("success")) {
                            JSONObject details = response.getJSONObject("data").getJSONObject("service");
                            List<Service> services = new ArrayList<>();
                            Service service = new Service();
                            service.id = details.getString("id");
                            service.name = details.getString("name");
                            service.enabled = true;
                            services.add(service);

                            dataBase.insertServices(services);
                            serviceName.setText(service.name);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private int convertDpToPx(int dp){
        // Uses the system display density and truncates the result, so 2 dp at a density of 2.75
        // gives 5.5, which becomes 5 pixels.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
}
