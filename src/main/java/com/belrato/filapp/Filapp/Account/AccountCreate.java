/*
 * A sign-up screen that collects name, document number, phone, email and password (each of the
 * last two with a confirmation), checks them, posts the new account to the API and, once the
 * server approves it, fetches a token and stores the user locally. onCreate first finds the views,
 * then styles the toolbar, then takes the shared database, HTTP client and alerts from the
 * application object, and last attaches one shared text watcher that resets or flags field borders
 * while the user types. createAccount runs the checks and starts the request chain.
 * getTokenFromAPI ends it: it saves the user, calls the callback kept in the global state and
 * closes the screen.
 */
package com.belrato.filapp.Filapp.Account;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreate extends AppCompatActivity {

    private HttpClient client;
    private GlobalState globalState;
    private Context context;
    private DataBaseHandler dataBase;
    private Alerts alerts;
    /**
     * Filled by initLayoutComponents. They must be set before initListeners runs, because that
     * method calls addTextChangedListener on every one of them.
     */
    private EditText firstName, lastName, docNumber, phone, email, emailConfirmation;
    /**
     * The custom wrapper's getText returns a String here, and its inner EditText is reached
     * through getEditText for watchers and validation.
     */
    private PasswordEditText password, passwordConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_create);

        // The order matters: the listeners dereference the fields found first, and the alerts and
        // client from initGlobalVariables must exist before createAccount can run.
        initLayoutComponents();
        configureToolBar();
        initGlobalVariables();
        initListeners();
    }

    /**
     * The Up arrow enabled in configureToolBar just closes this screen, and returning true marks
     * the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initLayoutComponents() {
        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        docNumber = findViewById(R.id.docNumber);
        email = findViewById(R.id.email);
        emailConfirmation = findViewById(R.id.emailConfirmation);
        password = findViewById(R.id.password);
        passwordConfirmation = findViewById(R.id.passwordConfirmation);
        phone = findViewById(R.id.phone);
    }

    private void configureToolBar(){
        Window window = getWindow();

        // setStatusBarColor only exists from API 21, so older devices keep their default status
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        // Creación de la barra de herramientas
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        // The cast requires the root of the action_bar layout to be a ConstraintLayout, otherwise
        // a ClassCastException is thrown here.
        ConstraintLayout view = (ConstraintLayout) actionBar.getCustomView();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.side_nav_bar));

        // Editamos <TextField> de la barra de herramientas
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.TITLE_ACCOUNT_CREATE);
    }

    private void initGlobalVariables(){

        context = this;
        globalState = ((GlobalState) getApplication());

        alerts = globalState.getAlerts();

        // The database and client held by the application are reused so screens share one
        // instance, and they are created and registered only when none exists yet.
        dataBase = globalState.getDataBase();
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

    private void initListeners(){
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // At most one of these ends up set, because the edited text belongs to a single
                // field. The two kinds are kept apart since the password fields are a different
                // type.
                EditText current = null;
                PasswordEditText currentPassword = null;

                // All fields share one watcher, so the edited field is found by comparing the
                // Editable reference against each field's editable text.
                if(editable == firstName.getEditableText()){
                    current = firstName;
                }else if(editable == lastName.getEditableText()){
                    current = lastName;
                }else if(editable == docNumber.getEditableText()){
                    current = docNumber;
                }else if(editable == phone.getEditableText()){
                    current = phone;
                }else if(editable == email.getEditableText()){
                    current = email;
                }else if(editable == emailConfirmation.getEditableText()){
                    current = emailConfirmation;
                }

                if(editable == password.getEditableText()){
                    currentPassword = password;
                }else if(editable == passwordConfirmation.getEditableText()){
                    currentPassword = passwordConfirmation;
                }

                String emailText = email.getText().toString();
                String pass = password.getText();

                // Any edit first resets the border to normal, which clears an error mark left by a
                // failed check. Only the confirmation fields can then be flagged again.
                if(current != null){
                    current.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field));

                    if(current == emailConfirmation && !emailText.equals("") && !emailText.equals(emailConfirmation.getText().toString())){
                        current.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field_error));
                    }
                }else if(currentPassword != null){
                    currentPassword.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field));

                    if(currentPassword == passwordConfirmation && !pass.equals("") && !pass.equals(passwordConfirmation.getText())){
                        currentPassword.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field_error));
                    }
                }
            }
        };

        firstName.addTextChangedListener(textWatcher);
        lastName.addTextChangedListener(textWatcher);
        docNumber.addTextChangedListener(textWatcher);
        phone.addTextChangedListener(textWatcher);
        email.addTextChangedListener(textWatcher);
        emailConfirmation.addTextChangedListener(textWatcher);
        password.getEditText().addTextChangedListener(textWatcher);
        passwordConfirmation.getEditText().addTextChangedListener(textWatcher);
    }

    /**
     * Any non-empty text passes, including a single space. Empty text gets the error border and a
     * toast with the given message.
     */
    private boolean isNoEmpty(EditText target, String message){
        if(!target.getText().toString().equals("")){
            return true;
        }

        target.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field_error));
        alerts.showToast(getApplicationContext(), message);

        return false;
    }

    private boolean isEmailValid(EditText email, String message){
        String mail = email.getText().toString();
        String EMAIL_PATTERN = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pat = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pat.matcher(mail);

        if(!matcher.matches()) {
            email.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field_error));
            alerts.showToast(getApplicationContext(), message);
        }

        return matcher.matches();
    }

    /**
     * Counts characters, spaces included. With size 7, "1234567" passes and "123456" fails.
     */
    private boolean haveSize(EditText target, String message, int size){
        if((target.length() >= size)){
            return true;
        }

        target.setBackground(getResources().getDrawable(R.drawable.rectangle_text_field_error));
        alerts.showToast(getApplicationContext(), message);

        return false;
    }

    public void createAccount(View view) {
        // The && chain stops at the first failing check, so only one field is flagged and one
        // toast is shown per tap. Phone has no emptiness check, so an empty phone is reported
        // through haveSize with the INVALID_PHONE message.
        if (isNoEmpty(firstName, Utilities.getString(context, R.string.EMPTY_FIRST_NAME)) &&
                isNoEmpty(lastName, Utilities.getString(context, R.string.EMPTY_LAST_NAME)) &&
                isNoEmpty(docNumber, Utilities.getString(context, R.string.EMPTY_DOC_NUMBER)) &&
                isNoEmpty(email, Utilities.getString(context, R.string.EMPTY_EMAIL)) &&
                isEmailValid(email, Utilities.getString(context, R.string.INVALID_EMAIL)) &&
                isNoEmpty(emailConfirmation, Utilities.getString(context, R.string.EMPTY_EMAIL_CONFIRMATION)) &&
                isEmailValid(emailConfirmation, Utilities.getString(context, R.string.INVALID_EMAIL)) &&
                isNoEmpty(password.getEditText(), Utilities.getString(context, R.string.EMPTY_PASSWORD)) &&
                isNoEmpty(passwordConfirmation.getEditText(), Utilities.getString(context, R.string.EMPTY_PASSWORD_CONFIRMATION)) &&
                haveSize(docNumber, Utilities.getString(context, R.string.INVALID_DOC_NUMBER), 7) &&
                haveSize(phone, Utilities.getString(context, R.string.INVALID_PHONE), 5) &&
                haveSize(password.getEditText(), Utilities.getString(context, R.string.PASSWORD_TOO_SHORT_MESSAGE), 8)
        ){
            // The matching of the two emails and the two passwords is only checked after every
            // field check passes, and a mismatch shows a toast without marking any field.
            if(email.getText().toString().equals(emailConfirmation.getText().toString())){
                if(password.getText().equals(passwordConfirmation.getText())) {
                    // Creación de cliente

                    RequestParams params = new RequestParams();
                    // Only the main email and password are sent; the confirmation fields stay on
                    // the device.
                    params.put("first_name", firstName.getText().toString());
                    params.put("last_name", lastName.getText().toString());
                    params.put("doc_number", docNumber.getText().toString());
                    params.put("phone_number", phone.getText().toString());
                    params.put("email", email.getText().toString());
                    params.put("password", password.getText());

                    // The account counts as created only when the top-level status is "success"
                    // and data.status is "APPROVED". Any other reply, or a missing key that raises
                    // JSONException, shows the connection-failed alert and keeps the screen open.
                    client.postFromApi("account", "1.0/", params, null, null, context, new OnJSONResponseCallback() {
                        @Override
                        public void onJSONResponse(JSONObject response) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if(response.getString("status").equals("success") && data.getString("status").equals("APPROVED")){
                                    // The email and password are read again from the fields at the
                                    // time the response arrives.
                                    getTokenFromAPI(email.getText().toString(), password.getText());
                                }else{
                                    alerts.showConnectionFailedAlert(context);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                alerts.showConnectionFailedAlert(context);
                            }
                        }
                    });

                }else {
                    alerts.showToast(context, Utilities.getString(context, R.string.PASSWORDS_INCONSISTENCY));
                }
            }else{
                alerts.showToast(context, Utilities.getString(context, R.string.EMAILS_INCONSISTENCY));
            }

        }
    }

    /**
     * The credentials go to the client as a string array for the token request. If the reply lacks
     * auth_key, the JSONException path shows an alert and nothing is stored.
     */
    private void getTokenFromAPI(final String email, final String password){

        String[] strArray = new String[]{email, password};

        client.getFromApi("token", "", "", context, null, strArray, new OnJSONResponseCallback() {
            @Override
            public void onJSONResponse(JSONObject response) {
                try {
                    // Guardamos el usuario en la base de datos local
                    User user = new User();
                    user.email = email;
                    // Only the salted PBKDF2 string from AccountLogin.hashPassword is saved, never
                    // the typed password.
                    user.password = AccountLogin.hashPassword(password);
                    user.token = response.getString("auth_key");
                    user.token_update = Utilities.currentTime();

                    // The user is inserted before the callback fires, because the callback
                    // AccountLogin registers calls getToken, which reads the last user from this
                    // database.
                    dataBase.insertUser(user);

                    OnBooleanCallback accountCreateCallback = globalState.getAccountCreateCallback();

                    // The callback is null when nothing was registered in the global state, and
                    // then the screen simply closes.
                    if(accountCreateCallback != null){
                        accountCreateCallback.onBooleanResponse(true);
                    }

                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    alerts.showConnectionFailedAlert(context);
                }

            }
        });
    }


}
