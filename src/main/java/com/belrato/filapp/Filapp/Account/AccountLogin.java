/*
 * Runs the sign-in flow for a caller that is not an activity: it returns a stored user if one
 * exists, otherwise it guides the person through dialogs to create an account or log in, and hands
 * the result to an OnUserCallback. getToken is the entry point. With no stored user it shows an
 * options dialog whose buttons go through onClick either to AccountCreate or to a credentials
 * form. showForm reuses that form in three modes: the email step leads to checkEmail, the password
 * step to getTokenFromAPI, and a password change to a server token check and then
 * changePasswordFromApi. The user field is shared state filled in step by step across these
 * callbacks, and passwords are saved locally as salted PBKDF2 strings from hashPassword and
 * checked with isPassword.
 */
package com.belrato.filapp.Filapp.Account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.belrato.filapp.ApiRest.HttpClient;
import com.belrato.filapp.ApiRest.OnJSONResponseCallback;
import com.belrato.filapp.CustomLayoutComponents.PasswordEditText;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.GlobalState.Alerts;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.GlobalState.OnBooleanCallback;
import com.belrato.filapp.GlobalState.Utilities;
import com.belrato.filapp.R;
import com.loopj.android.http.RequestParams;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogin implements View.OnClickListener {

    private GlobalState globalState;
    private Context context;
    /**
     * Receives the user either straight from the database or after a successful token request.
     */
    private OnUserCallback callback;
    private DataBaseHandler dataBase;
    private Alerts alerts;
    private HttpClient client;
    /**
     * getToken loads this from the database or starts it empty. The form steps then set the email
     * and the typed password, and getTokenFromAPI replaces the password with its hash before
     * saving.
     */
    private User user;
    /**
     * dialog is the credentials form and dialogOptions the two-choice dialog. getTokenFromAPI
     * dismisses both after a login.
     */
    private Dialog dialog, dialogOptions;

    /**
     * The context must be able to show dialogs and start activities, since both Dialog and
     * startActivity use it.
     */
    public AccountLogin(GlobalState globalState, Context context, OnUserCallback callback) {
        this.globalState = globalState;
        this.context = context;
        this.callback = callback;

        initGlobalVariables();
    }

    /**
     * Like the sign-up screen, this reuses the application's database and client and creates them
     * only when none is held yet.
     */
    private void initGlobalVariables(){
        dataBase = globalState.getDataBase();
        alerts = globalState.getAlerts();

        if(dataBase == null){
            dataBase = new DataBaseHandler(context, DataBaseHandler.DB_NAME, null, DataBaseHandler.DB_VERSION);
            globalState.setDataBase(dataBase);
        }

        client = globalState.getClient();
        if(client == null){
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void getToken(){
        // Consultar usuario de la base de datos local
        user = dataBase.getLastUser();

        if(user != null) {
            callback.onUserResponse(user);
        }else{
            user = new User();
            showLoginOptions();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showLoginOptions() {
        // Both buttons use this object as their listener, and onClick tells them apart by view id.
        dialogOptions = new Dialog(context);
        dialogOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogOptions.setContentView(R.layout.scl_alert_option_selector);
        // The transparent background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialogOptions.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title, subtitle;
        Button option1, option2;

        title = dialogOptions.findViewById(R.id.title);
        subtitle = dialogOptions.findViewById(R.id.subtitle);
        option1 = dialogOptions.findViewById(R.id.option1);
        option2 = dialogOptions.findViewById(R.id.option2);

        title.setText(Utilities.getString(context, R.string.LOGIN));
        subtitle.setText(Utilities.getString(context, R.string.CHOOSE_OPTION));
        option1.setText(Utilities.getString(context, R.string.CREATE_ACCOUNT));
        option2.setText(Utilities.getString(context, R.string.LOGIN));

        option1.setOnClickListener(this);
        option2.setOnClickListener(this);

        dialogOptions.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showForm(boolean email, boolean newPassword){

        this.dialog = new Dialog(context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.scl_alert_form);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView title, subtitle;
        PasswordEditText field1, field2, field3;
        Button confirmationBtn;

        title = this.dialog.findViewById(R.id.title);
        subtitle = this.dialog.findViewById(R.id.subtitle);
        field1 = this.dialog.findViewById(R.id.field1);
        field2 = this.dialog.findViewById(R.id.field2);
        field3 = this.dialog.findViewById(R.id.field3);
        confirmationBtn = this.dialog.findViewById(R.id.confirmationBtn);

        // The watcher resets the border on each edit. Only in change mode does it flag the
        // current-password field or the confirmation field again.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void afterTextChanged(Editable s) {
                PasswordEditText current = null;

                if(s == field1.getEditableText()){
                    current = field1;
                }else if(s == field2.getEditableText()){
                    current = field2;
                }else if(s == field3.getEditableText()){
                    current = field3;
                }

                if(current != null) {
                    current.setBackground(context.getResources().getDrawable(R.drawable.rectangle_text_field));

                    if (newPassword) {
                        String _password = field1.getText();
                        String newPasswordText = field2.getText();
                        String newPasswordConfirmation = field3.getText();

                        // Because && binds tighter than ||, this reads as: field1 holds a password
                        // that does not match the stored hash, or field3 differs from a non-empty
                        // new password. isPassword runs a full 10000-iteration derivation on every
                        // keystroke in field1.
                        if(current == field1 && !isPassword(_password, user.password) || current == field3 && !newPasswordText.equals("") && !newPasswordText.equals(newPasswordConfirmation)){
                            current.setBackground(context.getResources().getDrawable(R.drawable.rectangle_text_field_error));
                        }
                    }
                }

            }
        };

        field1.getEditText().addTextChangedListener(textWatcher);
        field2.getEditText().addTextChangedListener(textWatcher);
        field3.getEditText().addTextChangedListener(textWatcher);

        title.setText(Utilities.getString(context, R.string.CREDENTIALS));
        subtitle.setText(Utilities.getString(context, R.string.TYPE_DATA));
        // This runs in every mode. The password modes then call isPassword(true) on field1 as
        // well.
        field1.isEmail(true);
        confirmationBtn.setText(Utilities.getString(context, R.string.CONTINUE));

        if(email){
            field1.setHint(Utilities.getString(context, R.string.EMAIL));
        }else if(newPassword) {
            field2.setVisibility(View.VISIBLE);
            field3.setVisibility(View.VISIBLE);

            field1.isPassword(true);
            field2.isPassword(true);
            field3.isPassword(true);

            field1.setHint(Utilities.getString(context, R.string.CURRENT_PASSWORD));
            field2.setHint(Utilities.getString(context, R.string.NEW_PASSWORD));
            field3.setHint(Utilities.getString(context, R.string.NEW_PASSWORD_CONFIRMATION));
        }else{
            field1.isPassword(true);
            field1.setHint(Utilities.getString(context, R.string.PASSWORD));
        }


        confirmationBtn.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {
                String value1, value2, value3;

                value1 = field1.getText();
                value2 = field2.getText();
                value3 = field3.getText();

                // Every mode needs field1, and change mode also needs field2 and field3.
                if(value1.equals("") || (newPassword && (value1.equals("") || value2.equals("") || value3.equals("")))) {
                    alerts.showToast(context, Utilities.getString(context, R.string.TYPE_DATA));
                }else{
                    if(email) {
                        if(isEmailValid(field1.getEditText(), Utilities.getString(context, R.string.INVALID_EMAIL))) {
                            // The email is kept on the shared user before the server check, so the
                            // later password step and token request use it.
                            user.email = value1;
                            checkEmail();
                        }
                    }else if(newPassword){
                        // The password is checked first against the stored hash on the device, and
                        // then the server confirms it by issuing a token for the email and current
                        // password. Only a reply that contains auth_key goes on to the change.
                        if(isPassword(value1, user.password)) {
                            if(value2.equals(value3)){
                                // El servidor comprueba la contraseña actual antes del cambio
                                client.getFromApi("token", "", "", context, null, new String[]{user.email, value1}, new OnJSONResponseCallback() {
                                    @Override
                                    public void onJSONResponse(JSONObject response) {
                                        if(response.has("auth_key")) {
                                            changePasswordFromApi(value2);
                                        }else{
                                            alerts.showConnectionFailedAlert(context);
                                        }
                                    }
                                });
                            }else{
                                alerts.showToast(context, Utilities.getString(context, R.string.NEW_PASSWORDS_INCONSISTENCY));
                            }
                        }else{
                            alerts.showToast(context, Utilities.getString(context, R.string.INVALID_CURRENT_PASSWORD));
                        }
                    }else{
                        // The plain password stays on user only until getTokenFromAPI swaps it for
                        // its hash after the token arrives.
                        user.password = value1;
                        getTokenFromAPI();
                    }

                }
            }
        });

        this.dialog.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void changePassword(){
        if(user == null){
            user = dataBase.getLastUser();
        }

        showForm(false, true);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.option1:

                // The callback is registered before AccountCreate starts. That screen calls it
                // with true after saving the new user, and then getToken finds that user and
                // passes it on.
                globalState.setAccountCreateCallback(new OnBooleanCallback() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onBooleanResponse(boolean response) {
                        if(response){
                            dialogOptions.dismiss();
                            getToken();
                        }
                    }
                });

                Intent newAccount = new Intent(context, AccountCreate.class);
                context.startActivity(newAccount);
                break;
            case R.id.option2:
                // The options dialog stays open under the form and is dismissed by getTokenFromAPI
                // after a login.
                showForm(true, false);
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void checkEmail(){

        HttpClient client = globalState.getClient();
        if(client == null){
            client = new HttpClient(globalState);
            globalState.setClient(client);
        }

        client.getFromApi("account_check", user.email, "1.0/", context, null, null, new OnJSONResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onJSONResponse(JSONObject response) {
                try {
                    if(!response.getString("status").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        Boolean email_exist = data.getBoolean("email_exists");

                        if(email_exist){
                            dialog.dismiss();
                            showForm(false, false);
                        }else{
                            // No account-create callback is registered on this path, so
                            // AccountCreate runs whatever callback the global state holds, if any.
                            alerts.showNoAccuntAlert(context, new OnBooleanCallback() {
                                @Override
                                public void onBooleanResponse(boolean response) {
                                    if(response) {
                                        Intent accountCreate = new Intent(context, AccountCreate.class);
                                        context.startActivity(accountCreate);
                                    }
                                }
                            });
                        }

                    }else if(response.getString("message").equals("INVALID_EMAIL")){
                        alerts.showToast(context, Utilities.getString(context, R.string.INVALID_EMAIL));
                    }else{
                        alerts.showConnectionFailedAlert(context);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    alerts.showConnectionFailedAlert(context);
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void getTokenFromAPI(){

        String[] strArray = new String[]{user.email, user.password};
        client.getFromApi("token", "", "", context, null, strArray, new OnJSONResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onJSONResponse(JSONObject response) {
                try {
                    user.token = response.getString("auth_key");
                    user.token_update = Utilities.currentTime();
                    // Hashing before insertUser keeps the typed password out of the database. The
                    // callback runs before the dialogs close.
                    user.password = hashPassword(user.password);

                    dataBase.insertUser(user);
                    callback.onUserResponse(user);
                    dialogOptions.dismiss();
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    alerts.showConnectionFailedAlert(context);
                }

            }
        });
    }

    /**
     * The token travels in the string array of the PUT request. On success the password returned
     * in data is hashed, the user is saved again and the form closes before the confirmation alert
     * appears.
     */
    private void changePasswordFromApi(String newPassword){

        String[] strArray = new String[]{user.token};
        RequestParams params = new RequestParams();
        params.put("password", newPassword);

        client.putFromApi("account", "1.0/", "", params, null, strArray, context, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject response) {
                try {
                    if(response.getString("status").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        user.password = hashPassword(data.getString("password"));
                        dataBase.insertUser(user);
                        dialog.dismiss();
                        alerts.updatedPassword(context, null);
                    }else{
                        alerts.showConnectionFailedAlert(context);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    alerts.showConnectionFailedAlert(context);
                }
            }
        });
    }

    /**
     * Same pattern as the sign-up screen, but this one only shows a toast and does not change the
     * field border.
     */
    private boolean isEmailValid(EditText email, String message){
        String mail = email.getText().toString();
        String EMAIL_PATTERN = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pat = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pat.matcher(mail);

        if(!matcher.matches()) {
            alerts.showToast(context, message);
        }

        return matcher.matches();
    }

    /** Lo que se guarda de la contraseña: sal aleatoria y PBKDF2 ("sal:hash" en Base64), nunca el texto plano. */
    static String hashPassword(String password){
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, salt);
    }

    private static String hashPassword(String password, byte[] salt){
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key gives 32 bytes. With
            // NO_WRAP, the 16-byte salt encodes to 24 characters and the hash to 44, so the result
            // is 69 characters including the colon.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm is turned into an unchecked exception, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /** Compara la contraseña escrita con lo guardado por hashPassword. */
    private static boolean isPassword(String password, String stored){
        // The salt is taken from the text before the first colon, the password is hashed again
        // with it, and the whole "salt:hash" string is compared with MessageDigest.isEqual. A null
        // value or one without a colon returns false.
        if(stored == null || stored.indexOf(':') < 0){
            return false;
        }
        byte[] salt = Base64.decode(stored.substring(0, stored.indexOf(':')), Base64.NO_WRAP);
        return MessageDigest.isEqual(hashPassword(password, salt).getBytes(), stored.getBytes());
    }
}
