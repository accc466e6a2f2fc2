/*
 * Builds and shows the app's alert dialogs, toasts and loading dialog, keeping no state beyond
 * four type constants. Two builders do the work. showDialog uses the stock AlertDialog and
 * swallows failures, while showCustomDialog inflates R.layout.alert and hides or fills its views
 * by type. The public methods only pick string resources, button visibility and a type, then
 * delegate to one of them. Answers reach the caller through OnBooleanCallback, true for the
 * positive button and false for the negative one, and showLoadingAlert returns its Dialog so the
 * caller can close it later.
 */
package com.belrato.filapp.GlobalState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.belrato.filapp.Filapp.Account.AccountCreate;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.R;

import pl.droidsonroids.gif.GifImageView;

public class Alerts {

    /**
     * Type keys read by showCustomDialog's switch; each one selects an icon and which buttons stay
     * visible.
     */
    private static final String SUCCESS_TYPE = "success";
    private static final String ERROR_TYPE = "error";
    private static final String INFO_TYPE = "info";
    private static final String LOADING_TYPE = "loading";

    //**********************************************************************************************
    // region ---- DIALOGS FUNCTIONS ----
    //**********************************************************************************************

    public void showDialog(Context context, Boolean showNegative, String title, String message, String positiveText, String negativeText, final OnBooleanCallback callback){
        //Check if the activity was closed
        try {
            // A non-Activity context makes this cast throw; the catch below logs it and answers
            // the callback with false. A null context casts to null and is stopped by the next
            // check, so nothing shows and no callback runs.
            Activity activity = (Activity) context;
            // If the activity is finishing, nothing is shown and the callback is never called.
            if (context != null && !activity.isFinishing()){
                // The two branches differ only in the negative button; in both, message and title
                // may be null or empty and are passed to the builder as given.
                if (showNegative){
                    new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (callback != null) callback.onBooleanResponse(true);
                                }
                            })
                            .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (callback != null) callback.onBooleanResponse(false);
                                }
                            })
                            .show().setCanceledOnTouchOutside(false);
                }else {
                    new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (callback != null) callback.onBooleanResponse(true);
                                }
                            })
                            .show().setCanceledOnTouchOutside(false);
                }
            }
        } catch (Exception e) {
            // Any failure while building or showing is reported as false, the same answer the
            // negative button gives.
            Log.e("Error", e.toString());
            if (callback != null) callback.onBooleanResponse(false);
        }
    }

    /**
     * Builds the app's own alert from R.layout.alert. Unlike showDialog it has no try/catch, so a
     * non-Activity context throws to the caller. When the activity is finishing, it returns a
     * Dialog that is neither configured nor shown, which callers can still dismiss safely as an
     * object.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private Dialog showCustomDialog(final Context context, boolean showNegative,
                                    String title, String message, String positiveText,
                                    String negativeText, String type,
                                    final OnBooleanCallback callback){

        Activity activity = (Activity) context;

        final Dialog dialog = new Dialog(context);

        if (!activity.isFinishing()){

            // requestFeature has to run before setContentView, or Android throws; dropping the
            // window title leaves only the layout's own title view.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert);

            // The transparent window background means only what the layout itself draws is
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);

            // Localizar las Controles
            TextView tv_title = dialog.findViewById(R.id.title);
            TextView tv_message = dialog.findViewById(R.id.message);
            ImageView iv_type_icon = dialog.findViewById(R.id.typeIcon);
            Button bt_cancel = dialog.findViewById(R.id.cancelBtn);
            Button  bt_acept = dialog.findViewById(R.id.aceptBtn);
            GifImageView pb_progress = dialog.findViewById(R.id.progress);

            // Seteamos los valores

            if(title != null){
                // A null or empty title hides the title view instead of leaving a blank row; the
                // message below gets the same treatment.
                if(!title.equals("")){
                    tv_title.setText(title);
                }else{
                    tv_title.setVisibility(View.GONE);
                }
            }else{
                tv_title.setVisibility(View.GONE);
            }

            if(message != null){
                if(!message.equals("")){
                    tv_message.setText(message);
                }else{
                    tv_message.setVisibility(View.GONE);
                }
            }else{
                tv_message.setVisibility(View.GONE);
            }

            // Null or empty button texts keep whatever text the layout defines for that button.
            if(positiveText != null && !positiveText.equals("")){
                bt_acept.setText(positiveText);
            }

            if(negativeText != null && !negativeText.equals("")){
                bt_cancel.setText(negativeText);
            }

            // showNegative only ever hides cancel; the SUCCESS and LOADING cases below hide it
            // too, whatever was passed.
            if (!showNegative) {
                bt_cancel.setVisibility(View.GONE);
            }

            // type must not be null, since switching on a null String throws NullPointerException;
            // every caller here passes one of the four constants. A type matching no case keeps
            // the layout's default icon.
            switch (type){
                case SUCCESS_TYPE:
                    iv_type_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_succes_circle));
                    bt_cancel.setVisibility(View.GONE);
                    break;
                case ERROR_TYPE:
                    iv_type_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_error_circle));
                    break;
                case INFO_TYPE:
                    iv_type_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_warning));
                    break;
                case LOADING_TYPE:
                    // Loading keeps only the title and the progress animation. With no buttons,
                    // the dialog stays up until the caller dismisses the instance it got back.
                    tv_message.setVisibility(View.GONE);
                    iv_type_icon.setVisibility(View.GONE);
                    bt_acept.setVisibility(View.GONE);
                    bt_cancel.setVisibility(View.GONE);
                    pb_progress.setVisibility(View.VISIBLE);
                    break;
            }

            // The callback runs before the dismiss, with false for cancel and true for accept;
            // with a null callback the buttons only close the dialog.
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) callback.onBooleanResponse(false);
                    dialog.dismiss();
                }
            });

            bt_acept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) callback.onBooleanResponse(true);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
        return dialog;
    }

    //endregion

    //**********************************************************************************************
    // region ---- TOAST FUNCTIONS ----
    //**********************************************************************************************
    public void showToast(Context context, String message){

        // Shown for LENGTH_LONG with a vertical offset of 50.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.NO_GRAVITY, 0, 50);
        toast.show();
    }

    //endregion

    //**********************************************************************************************
    // region ---- ALERTS FUNCTIONS ----
    //**********************************************************************************************


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showDisableGPSAlert(Context context, OnBooleanCallback callback){
        // Two-button info dialog: the callback gets true for the confirmation text and false for
        // the deny text.
        showCustomDialog(context, true,
                Utilities.getString(context, R.string.DISABLE_GPS_TITLE),
                Utilities.getString(context, R.string.DISABLE_GPS_MESSAGE),
                Utilities.getString(context, R.string.DISABLE_GPS_CONFIRMATION_TEXT),
                Utilities.getString(context, R.string.DISABLE_GPS_DENEGATE_TEXT),
                INFO_TYPE,
                callback);
    }

    public void showCanNotGetLocation(Context context, OnBooleanCallback callback) {
        // With showNegative false the CANCEL text is never shown, so OK, reporting true, is the
        // only answer; the same holds for each showDialog call below that passes false.
        showDialog(context, false,
                Utilities.getString(context, R.string.NO_LOCATION_TITLE),
                Utilities.getString(context, R.string.NO_LOCATION_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showRequestTicket(Context context, OnBooleanCallback callback){
        // Null button texts keep the layout's accept label, and SUCCESS hides cancel, so the
        // buttons can only answer true; TicketRequest relies on that to open TicketCollection.
        showCustomDialog(context, false,
                Utilities.getString(context, R.string.REQUEST_TICKET_TITLE),
                Utilities.getString(context, R.string.REQUEST_TICKET_MESSAGE),
                null,
                null,
                SUCCESS_TYPE,
                callback);
    }

    /**
     * This overload hands the answer to the caller; the one-argument overload below opens
     * AccountCreate itself.
     */
    public void showNoAccuntAlert(Context context, OnBooleanCallback callback){
        showDialog(context, true,
                Utilities.getString(context, R.string.NO_ACCOUNT_TITLE),
                Utilities.getString(context, R.string.NO_ACCOUNT_MESSAGE),
                Utilities.getString(context, R.string.NO_ACCOUNT_COMFIRMATION_TEXT),
                Utilities.getString(context, R.string.NO_ACCOUNT_DENEGATE_TEXT),
                callback);
    }

    public void updatedPassword(Context context, OnBooleanCallback callback) {
        showDialog(context, false,
                Utilities.getString(context, R.string.PASSWORD_UPDATED_TITLE),
                Utilities.getString(context, R.string.PASSWORD_UPDATED_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void dumpTicket(Context context, OnBooleanCallback callback){
        // Info dialog with both buttons; cancel answers false and confirmation answers true.
        showCustomDialog(context, true,
                Utilities.getString(context, R.string.DUMP_TICKET_TITLE),
                Utilities.getString(context, R.string.DUMP_TICKET_MESSAGE),
                Utilities.getString(context, R.string.DUMP_TICKET_CONFIRMATION_TEXT),
                Utilities.getString(context, R.string.CANCEL),
                INFO_TYPE,
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void deleteTicket(Context context, OnBooleanCallback callback){
        // The null title hides the title view, leaving the message and the two buttons.
        showCustomDialog(context, true, null,
                Utilities.getString(context, R.string.DELETE_TICKET_MESSAGE),
                Utilities.getString(context, R.string.DELETE_TICKET_CONFIRMATION_TEXT),
                Utilities.getString(context, R.string.CANCEL),
                INFO_TYPE,
                callback);
    }

    public void dumpedTicket(Context context, OnBooleanCallback callback){
        showDialog(context,  false,
                Utilities.getString(context, R.string.DUMPED_TICKET_TITLE),
                Utilities.getString(context, R.string.DUMPED_TICKET_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    void showOfflineSiteAlert(Context context){
        // Package-private and without a callback; cancel is hidden, so the OK button only closes
        // the dialog.
        showCustomDialog(context, false,  null,
                Utilities.getString(context, R.string.SITE_OFFLINE_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                INFO_TYPE,
                null);
    }

    public void showConnectionFailedAlert(final Context context) {
        // Reads strings straight from the resources and, when OK is pressed, starts
        // TicketCollection from the given context without intent flags.
        showDialog(context, false,
                context.getResources().getString(R.string.NOT_FOUND_TITLE),
                context.getResources().getString(R.string.NOT_FOUND_MESSAGE),
                context.getResources().getString(R.string.OK),
                context.getResources().getString(R.string.CANCEL),
                new OnBooleanCallback() {
                    @Override
                    public void onBooleanResponse(boolean response) {
                        if (response) {
                            Intent intent = new Intent(context, TicketCollection.class);
                            context.startActivity(intent);
                        }
                    }
                });
    }

    public void showDisableLocationAlert(Context context, OnBooleanCallback callback){
        showDialog(context, true,
                Utilities.getString(context, R.string.DISABLE_LOCATION_TITLE),
                Utilities.getString(context, R.string.DISABLE_LOCATION_MESSAGE),
                Utilities.getString(context, R.string.LOCATION_COMFIRMATION_TEXT),
                Utilities.getString(context, R.string.LOCATION_DENEGATE_TEXT),
                callback);
    }

    public void showNoNearSitesAlert(Context context, OnBooleanCallback callback){
        // The empty title is passed to the stock AlertDialog as given, not hidden as
        // showCustomDialog would do.
        showDialog(context,  false,  "",
                Utilities.getString(context, R.string.NO_NEAR_SITES_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                callback);

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showNoRecentSitesAlert(Context context, OnBooleanCallback callback){
        // Info type with showNegative false, so only OK is shown and the callback can only receive
        // true from the buttons.
        showCustomDialog(context,  false,
                Utilities.getString(context, R.string.NO_RESENT_SITES_TITTLE),
                Utilities.getString(context, R.string.NO_RESENT_SITES_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                INFO_TYPE,
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showOutAttentioSchedulerAlert(Context context) {
        // With null button texts and no callback, the layout's accept label is shown and pressing
        // it only closes the dialog.
        showCustomDialog(context, false,
                Utilities.getString(context, R.string.OUT_ATTENTION_SCHEDULER_TITLE),
                Utilities.getString(context, R.string.OUT_ATTENTION_SCHEDULER_MESSAGE),
                null,
                null,
                INFO_TYPE,
                null);
    }

    /**
     * On accept, starts AccountCreate from the given context; the deny button only closes the
     * dialog.
     */
    public void showNoAccuntAlert(final Context context){
        showDialog(context, true,
                Utilities.getString(context, R.string.NO_ACCOUNT_TITLE),
                Utilities.getString(context, R.string.NO_ACCOUNT_MESSAGE),
                Utilities.getString(context, R.string.NO_ACCOUNT_COMFIRMATION_TEXT),
                Utilities.getString(context, R.string.NO_ACCOUNT_DENEGATE_TEXT),
                new OnBooleanCallback() {
                    @Override
                    public void onBooleanResponse(boolean response) {
                        if(response){
                            Intent intent = new Intent(context, AccountCreate.class);
                            context.startActivity(intent);
                        }
                    }
                });
    }

    public void showNoServicesAlert(Context context, OnBooleanCallback callback){
        showDialog(context,  false,
                Utilities.getString(context, R.string.NO_SERVICES_TITLE),
                Utilities.getString(context, R.string.NO_SERVICES_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                callback);
    }

    public void showNoDeviceAlert(Context context){
        // There is no callback, so OK only closes the dialog; TicketRequest shows it on each
        // device registration failure.
        showDialog(context, false,
                Utilities.getString(context, R.string.NO_DEVICE_ID_TITLE),
                Utilities.getString(context, R.string.NO_DEVICE_ID_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                null);
    }

    public void showDisableCameraAlert(Context context, OnBooleanCallback callback){
        showDialog(context, true,
                Utilities.getString(context, R.string.DISABLE_CAMERA_TITLE),
                Utilities.getString(context, R.string.DISABLE_CAMERA_MESSAGE),
                Utilities.getString(context, R.string.CAMERA_COMFIRMATION_TEXT),
                Utilities.getString(context, R.string.CAMERA_DENEGATE_TEXT),
                callback);
    }

    public void showNoSitesAlert(Context context, OnBooleanCallback callback){
        showDialog(context, false,
                Utilities.getString(context, R.string.NO_SITES_TITLE),
                Utilities.getString(context, R.string.NO_SITES_MESSAGE),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showJobFailedAlert(Context context, String siteName, String serviceName){
        // FAILED_JOB_MESSAGE is used as a format string whose placeholders receive siteName and
        // then serviceName, in that order.
        showCustomDialog(context, false,
                Utilities.getString(context, R.string.FAILED_JOB_TITLE),
                String.format(Utilities.getString(context, R.string.FAILED_JOB_MESSAGE),
                        siteName,
                        serviceName
                ),
                Utilities.getString(context, R.string.OK),
                Utilities.getString(context, R.string.CANCEL),
                ERROR_TYPE,
                null);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public Dialog showLoadingAlert(Context context, String message){
        // The message goes into the title slot because the loading type hides the message view; a
        // null message hides the title too, leaving only the progress view. The Dialog is returned
        // so the caller can dismiss it.
        return  showCustomDialog(context, false,
                message,
                null,
                null,
                null,
                LOADING_TYPE,
                null);

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showRateQuestion(Context context, OnBooleanCallback callback){
        // The null title hides the title view; confirmation answers true and denial answers false.
        showCustomDialog(context, true,
                null,
                Utilities.getString(context, R.string.RATE_QUESTION_MESSAGE),
                Utilities.getString(context, R.string.RATE_QUESTION_CONFIRMATION_TEXT),
                Utilities.getString(context, R.string.RATE_QUESTION_DENEGATE_TEXT),
                INFO_TYPE,
                callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showRateUs(Context context, OnBooleanCallback callback){
        // Same shape as the rate question: no title, info icon, and true for the rate button.
        showCustomDialog(context, true,
                null,
                Utilities.getString(context, R.string.RATE_APP),
                Utilities.getString(context, R.string.RATE),
                Utilities.getString(context, R.string.CANCEL),
                INFO_TYPE,
                callback);
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showSendEmail(Context context, OnBooleanCallback callback){
        // No title; the confirmation button answers true and CANCEL answers false.
        showCustomDialog(context, true,
                null,
                Utilities.getString(context, R.string.SEND_EMAIL_MESSAGE),
                Utilities.getString(context, R.string.SEND_EMAIL_CONFIRMATION_TEXT),
                Utilities.getString(context, R.string.CANCEL),
                INFO_TYPE,
                callback);
    }



    //endregion
}
