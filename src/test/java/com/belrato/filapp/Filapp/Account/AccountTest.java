/*
 * Drives account features through the ticket list's navigation drawer against the test server:
 * login through an options dialog, an e-mail form and a password form; account creation in
 * AccountCreate; password change; and the link and information items. menu() fires a drawer item,
 * submit() fills a dialog's first field and clicks confirm, and outcomes are read from the
 * database's last user, the latest toast, the latest alert's title and the next started activity.
 * ShadowDialog and ShadowAlertDialog hold the latest dialogs across steps, so helpers reset or
 * compare them to avoid reading a stale one. Stored passwords are checked never to contain the
 * typed text.
 */
package com.belrato.filapp.Filapp.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrato.filapp.ApiRest.Url;
import com.belrato.filapp.CustomLayoutComponents.PasswordEditText;
import com.belrato.filapp.DataBase.DataBaseHandler;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.Filapp.Information;
import com.belrato.filapp.Filapp.Ticket.TicketCollection;
import com.belrato.filapp.GlobalState.GlobalState;
import com.belrato.filapp.R;
import com.belrato.filapp.Start;
import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer, login, create account and change password, run from the ticket list. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private TicketCollection home;
    private NavigationView nav;
    private DataBaseHandler db;

    @Before
    public void setUp() {
        Start.host();
        // The activity is fully set up so its drawer and menu exist before any test calls menu().
        home = Robolectric.buildActivity(TicketCollection.class).setup().get();
        nav = home.findViewById(R.id.nav_view);
        // The app's own handler, so rows the login flow stores are visible here.
        db = ((GlobalState) home.getApplication()).getDataBase();
    }

    @Test
    public void loginFromDrawerStoresTokenAndLogoutClearsIt() {
        menu(R.id.login);
        Dialog options = ShadowDialog.getLatestDialog();
        // option2 of this dialog leads to the e-mail form and option1 to account creation.
        assertEquals(text(R.string.LOGIN), ((TextView) options.findViewById(R.id.title)).getText().toString());
        options.findViewById(R.id.option2).performClick();
        Dialog emailForm = ShadowDialog.getLatestDialog();
        // An address without a dot after @ is rejected with a toast and the form stays open, so
        // the same dialog is resubmitted next.
        submit(emailForm, "ana@example");
        assertEquals(text(R.string.INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
        submit(emailForm, "ana@example.com");
        // A valid address is checked with the server, and the form closes before the password form
        // opens.
        Start.idleUntil(() -> !emailForm.isShowing(), 5);
        Dialog passwordForm = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.PASSWORD), field(passwordForm, R.id.field1).getHint().toString());
        submit(passwordForm, "secreto123");
        Start.idleUntil(() -> db.getLastUser() != null, 5);

        User user = db.getLastUser();
        assertEquals("ana@example.com", user.email);
        // The stored password must not contain the typed text.
        assertFalse(user.password.contains("secreto123"));
        assertFalse(user.token.isEmpty());
        assertFalse(options.isShowing() || passwordForm.isShowing());
        assertLoggedInMenu(true);
        // A stored user answers at once, with no dialog.
        User[] answer = {null};
        // With a stored user, AccountLogin calls back at once; assertSame below shows no new
        // dialog was opened.
        new AccountLogin((GlobalState) home.getApplication(), home, u -> answer[0] = u).getToken();
        assertEquals(user.token, answer[0].token);
        assertSame(passwordForm, ShadowDialog.getLatestDialog());

        // Once logged in, the same item acts as logout and removes the stored user.
        menu(R.id.login);
        assertNull(db.getLastUser());
        assertLoggedInMenu(false);
    }

    @Test
    public void loginOffersAccountForUnknownEmailAndRejectsWrongPassword() {
        menu(R.id.login);
        ShadowDialog.getLatestDialog().findViewById(R.id.option2).performClick();
        Dialog emailForm = ShadowDialog.getLatestDialog();
        // A unique unknown address gets the no-account alert, whose OK starts AccountCreate.
        submit(emailForm, "nadie" + System.nanoTime() + "@example.com");
        assertEquals(text(R.string.NO_ACCOUNT_TITLE), waitAlertTitle());
        ok();
        assertEquals(AccountCreate.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The existing example account with a wrong password gets the authentication alert; its OK
        // opens the ticket list and no user is stored.
        logIn("ana@example.com", "otraclave1");
        assertEquals(text(R.string.AUTHENTICATION_FAILED_TITLE), waitAlertTitle());
        assertEquals(text(R.string.AUTHENTICATION_FAILED_MESSAGE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        assertEquals(TicketCollection.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(db.getLastUser());
    }

    @Test
    public void createAccountStoresUserAndResumesLogin() {
        menu(R.id.login);
        Dialog options = ShadowDialog.getLatestDialog();
        String email = createAccount();
        User user = db.getLastUser();
        assertEquals(email, user.email);
        assertFalse(user.password.contains("clave1234"));
        assertFalse(user.token.isEmpty());
        // Creating the account also closes the login options opened before it.
        assertFalse(options.isShowing());
        assertLoggedInMenu(true);

        // The e-mail is taken now: the server's dialog, whose OK opens the ticket list.
        AccountCreate again = fill(Robolectric.buildActivity(AccountCreate.class).setup().get(), email);
        clickCreate(again);
        assertEquals(text(R.string.EMAIL_IN_USE_TITLE), waitAlertTitle());
        ok();
        // The form stays open; only the dialog's OK moves on to the ticket list.
        assertFalse(again.isFinishing());
        assertEquals(TicketCollection.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createAccountChecksEachField() {
        AccountCreate form = Robolectric.buildActivity(AccountCreate.class).setup().get();
        // Each row gives a field, a bad value and the expected toast. Each round refills valid
        // data, breaks that one field and expects its toast plus the error mark on it, for example
        // a docNumber of "123456" gives INVALID_DOC_NUMBER. The seven characters of "clave12" are
        // too short, while the nine of "clave1234" pass.
        Object[][] cases = {
                {R.id.firstName, "", R.string.EMPTY_FIRST_NAME},
                {R.id.lastName, "", R.string.EMPTY_LAST_NAME},
                {R.id.docNumber, "", R.string.EMPTY_DOC_NUMBER},
                {R.id.email, "", R.string.EMPTY_EMAIL},
                {R.id.email, "ana@example", R.string.INVALID_EMAIL},
                {R.id.emailConfirmation, "", R.string.EMPTY_EMAIL_CONFIRMATION},
                {R.id.emailConfirmation, "ana.example.com", R.string.INVALID_EMAIL},
                {R.id.password, "", R.string.EMPTY_PASSWORD},
                {R.id.passwordConfirmation, "", R.string.EMPTY_PASSWORD_CONFIRMATION},
                {R.id.docNumber, "123456", R.string.INVALID_DOC_NUMBER},
                {R.id.phone, "6001", R.string.INVALID_PHONE},
                {R.id.password, "clave12", R.string.PASSWORD_TOO_SHORT_MESSAGE},
        };
        for (Object[] c : cases) {
            fill(form, "campo@example.com");
            EditText target = edit(form, (int) c[0]);
            target.setText((String) c[1]);
            clickCreate(form);
            // The bad value is the assertion message, so a failure names the case.
            assertEquals((String) c[1], text((int) c[2]), ShadowToast.getTextOfLatestToast());
            assertTrue((String) c[1], marked(target));
        }
        // Typing again clears the mark.
        edit(form, R.id.phone).setText("600111");
        assertFalse(marked(edit(form, R.id.phone)));

        fill(form, "campo@example.com");
        // A differing confirmation is marked as it is typed, before any click.
        edit(form, R.id.emailConfirmation).setText("campo@example.es");
        assertTrue(marked(edit(form, R.id.emailConfirmation)));
        clickCreate(form);
        assertEquals(text(R.string.EMAILS_INCONSISTENCY), ShadowToast.getTextOfLatestToast());

        fill(form, "campo@example.com");
        edit(form, R.id.passwordConfirmation).setText("clave12345");
        assertTrue(marked(form.findViewById(R.id.passwordConfirmation)));
        clickCreate(form);
        assertEquals(text(R.string.PASSWORDS_INCONSISTENCY), ShadowToast.getTextOfLatestToast());
        // After the two mismatch cases no request reaches the server: no alert appears during the
        // wait and the form stays open.
        Start.idleUntil(() -> false, 0.5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(form.isFinishing());
    }

    @Test
    public void changePasswordIsStoredAndTheOldOneFails() throws Exception {
        menu(R.id.login);
        String email = createAccount();
        // Kept to show that a rejected change leaves the stored row as it was.
        String stored = db.getLastUser().password;
        menu(R.id.changePsw);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, form.findViewById(R.id.field3).getVisibility());
        // A wrong current password is reported by a toast read right after the click, with no
        // wait.
        changePassword(form, "clave0000", "nueva1234", "nueva1234");
        assertEquals(text(R.string.INVALID_CURRENT_PASSWORD), ShadowToast.getTextOfLatestToast());
        changePassword(form, "clave1234", "nueva1234", "nueva4321");
        assertEquals(text(R.string.NEW_PASSWORDS_INCONSISTENCY), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The five-letter "corta" gets the too-short alert, and the stored password is unchanged.
        changePassword(form, "clave1234", "corta", "corta");
        assertEquals(text(R.string.PASSWORD_TOO_SHORT_TITLE), waitAlertTitle());
        ok();
        assertEquals(stored, db.getLastUser().password);

        changePassword(form, "clave1234", "nueva1234", "nueva1234");
        assertEquals(text(R.string.PASSWORD_UPDATED_TITLE), waitAlertTitle());
        // After the update the stored value differs from the old one and still does not contain
        // the new text.
        assertFalse(db.getLastUser().password.contains("nueva1234") || db.getLastUser().password.equals(stored));
        assertFalse(form.isShowing());

        // The user is logged in here, so this item logs out before logIn opens the login again.
        menu(R.id.login);
        logIn(email, "clave1234");
        assertEquals(text(R.string.AUTHENTICATION_FAILED_TITLE), waitAlertTitle());
        assertNull(db.getLastUser());
        logIn(email, "nueva1234");
        Start.idleUntil(() -> db.getLastUser() != null, 5);
        assertFalse(db.getLastUser().password.contains("nueva1234"));

        // Changed on another phone: the server, not this phone's row, decides the current password.
        HttpURLConnection put = (HttpURLConnection) new URL(Start.server().url() + "1.0/account").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((db.getLastUser().token + ":").getBytes()));
        put.getOutputStream().write("{\"password\": \"otra12345\"}".getBytes());
        assertEquals(200, put.getResponseCode());
        ShadowAlertDialog.reset();
        menu(R.id.changePsw);
        // The phone still tries nueva1234 as the current password; the server rejects it because
        // it now holds otra12345.
        changePassword(ShadowDialog.getLatestDialog(), "nueva1234", "final1234", "final1234");
        assertEquals(text(R.string.AUTHENTICATION_FAILED_TITLE), waitAlertTitle());
        ok();
        menu(R.id.login);
        logIn(email, "otra12345");
        assertTrue(Start.idleUntil(() -> db.getLastUser() != null, 5));
    }

    @Test
    public void drawerOpensLinksAndInformation() {
        // items and pages are parallel arrays: each drawer item must open the page at the same
        // index with ACTION_VIEW.
        int[] items = {R.id.forgotPsw, R.id.playstore, R.id.twitter};
        String[] pages = {Url.RECOVER_PASSWORD, Url.PLAYSTORE, Url.TWITTER};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(pages[i]), intent.getData());
        }
        menu(R.id.info);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The info item's intent is used to build the Information screen, whose custom action bar
        // title is then checked.
        Information info = Robolectric.buildActivity(Information.class, intent).setup().get();
        TextView title = info.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(text(R.string.INFORMATION_TITLE), title.getText().toString());
    }

    // ---- helpers ----

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void menu(int item) {
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        Start.idleUntil(() -> true, 0);
    }

    private void assertLoggedInMenu(boolean in) {
        assertEquals(text(in ? R.string.LOGOUT : R.string.LOGIN), nav.getMenu().findItem(R.id.login).getTitle().toString());
        assertEquals(in, nav.getMenu().findItem(R.id.changePsw).isVisible());
    }

    private static EditText field(Dialog dialog, int id) {
        // Dialog fields are PasswordEditText wrappers, so the inner EditText is what gets typed
        // into.
        return ((PasswordEditText) dialog.findViewById(id)).getEditText();
    }

    private static void submit(Dialog form, String value) {
        field(form, R.id.field1).setText(value);
        form.findViewById(R.id.confirmationBtn).performClick();
    }

    /**
     * In this form field1 is the current password, field2 the new one and field3 its confirmation;
     * submit fills field1 last and confirms.
     */
    private static void changePassword(Dialog form, String current, String password, String confirmation) {
        field(form, R.id.field2).setText(password);
        field(form, R.id.field3).setText(confirmation);
        submit(form, current);
    }

    /** Logs in from the drawer's login item with the e-mail and password forms. */
    private void logIn(String email, String password) {
        // Clears the previous alert so the caller's waitAlertTitle only sees a dialog raised by
        // this login.
        ShadowAlertDialog.reset();
        menu(R.id.login);
        ShadowDialog.getLatestDialog().findViewById(R.id.option2).performClick();
        Dialog emailForm = ShadowDialog.getLatestDialog();
        submit(emailForm, email);
        Start.idleUntil(() -> !emailForm.isShowing(), 5);
        submit(ShadowDialog.getLatestDialog(), password);
    }

    /** From the open login options: create account with a new e-mail and password clave1234. */
    private String createAccount() {
        // option1 of the open login options starts AccountCreate, and its intent is reused to
        // build the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.option1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        String email = "nueva" + System.nanoTime() + "@example.museum"; // a top-level domain of six letters
        AccountCreate form = fill(Robolectric.buildActivity(AccountCreate.class, intent).setup().get(), email);
        clickCreate(form);
        assertTrue(Start.idleUntil(form::isFinishing, 5));
        return email;
    }

    private static EditText edit(AccountCreate form, int id) {
        View view = form.findViewById(id);
        // Handles both plain EditText fields and PasswordEditText wrappers on the form.
        return view instanceof PasswordEditText ? ((PasswordEditText) view).getEditText() : (EditText) view;
    }

    private static AccountCreate fill(AccountCreate form, String email) {
        int[] ids = {R.id.firstName, R.id.lastName, R.id.docNumber, R.id.phone, R.id.email, R.id.emailConfirmation, R.id.password, R.id.passwordConfirmation};
        // All values are valid together, so each case in createAccountChecksEachField breaks
        // exactly one rule.
        String[] values = {"Luis", "Perez Gil", "50123456", "600111222", email, email, "clave1234", "clave1234"};
        for (int i = 0; i < ids.length; i++) {
            edit(form, ids[i]).setText(values[i]);
        }
        return form;
    }

    /** Clicks the form's create button, whose layout onClick is createAccount. */
    private static void clickCreate(AccountCreate form) {
        // The button has no id, so it is found as the last child of the column holding firstName;
        // the text check makes a layout change fail loudly rather than click the wrong view.
        ViewGroup column = (ViewGroup) form.findViewById(R.id.firstName).getParent();
        Button button = (Button) column.getChildAt(column.getChildCount() - 1);
        assertEquals(text(R.string.CREATE_ACCOUNT), button.getText().toString());
        button.performClick();
    }

    private static boolean marked(View view) {
        // A field counts as marked when its background was created from the error drawable.
        return shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.rectangle_text_field_error;
    }

    private static String waitAlertTitle() {
        assertTrue(Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void ok() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to the limit of 1 for the dialog to close after OK.
        Start.idleUntil(() -> !alert.isShowing(), 1);
    }
}
