package com.belrato.filapp.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrato.filapp.Domain.Device;
import com.belrato.filapp.Domain.Job;
import com.belrato.filapp.Domain.ProviderFilapp;
import com.belrato.filapp.Domain.Service;
import com.belrato.filapp.Domain.Site;
import com.belrato.filapp.Domain.Ticket;
import com.belrato.filapp.Domain.User;
import com.belrato.filapp.GlobalState.Metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite cache of tickets, jobs, sites, services, providers, settings, devices and users.
 * One instance is shared through GlobalState. Every value goes in as a bound argument or through
 * ContentValues; only the column names below (and the Domain getFields lists) reach the SQL text.
 */
public class DataBaseHandler extends SQLiteOpenHelper {

    public static final String DB_NAME = "local_data.db";
    public static final int DB_VERSION = 1;

    //**********************************************************************************************
    // region ---- TABLES AND COLUMNS ----
    //**********************************************************************************************

    private static final String TABLE_TICKETS = "tickets";
    private static final String TABLE_JOBS = "jobs";
    private static final String TABLE_SITES = "sites";
    private static final String TABLE_SERVICES = "services";
    private static final String TABLE_PROVIDERS = "providers";
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_DEVICES = "devices";
    private static final String TABLE_USERS = "users";

    // Column names follow the Domain field names, so Ticket.getFields and Site.getFields map
    // straight onto them. The first column of each list is the primary key.
    private static final String[] TICKET_COLUMNS = {"id", "slot_name", "status", "site_id",
            "service_id", "printable", "issue_date", "current_ticket", "attention_time",
            "time_remaining_worst", "time_remaining_best", "tickets_remaining",
            "go_to_waiting_room"};
    private static final String[] JOB_COLUMNS = {"id", "service_id", "site_id", "fields", "status",
            "created_date"};
    private static final String[] SITE_COLUMNS = {"id", "name", "location_name",
            "location_latitude", "location_longitude", "area", "provider", "last_activity",
            "last_use"};
    private static final String[] SERVICE_COLUMNS = {"id", "name", "site", "enabled"};
    private static final String[] PROVIDER_COLUMNS = {"id", "name", "logo_url"};
    private static final String[] SETTING_COLUMNS = {"name", "time"};
    private static final String[] DEVICE_COLUMNS = {"id", "token", "API_id", "token_update"};
    private static final String[] USER_COLUMNS = {"email", "password", "token", "token_update"};

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_LAST_USE = "last_use";
    private static final String COLUMN_SETTING_NAME = "name";
    private static final String COLUMN_SETTING_TIME = "time";
    private static final String COLUMN_TOKEN_UPDATE = "token_update";

    // Setting names written by ApiRestDataBaseBridge through insertSettings.
    private static final String SITES_CACHE_TIME = "sites_cache_time";
    private static final String PROVIDERS_CACHE_TIME = "providers_cache_time";
    private static final String SERVICES_CACHE_TIME = "services_cache_time";

    //endregion

    public DataBaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_TICKETS + " ("
                + "id TEXT PRIMARY KEY, slot_name TEXT, status TEXT, site_id TEXT, "
                + "service_id TEXT, printable TEXT, issue_date TEXT, current_ticket TEXT, "
                + "attention_time TEXT, "
                + "time_remaining_worst INTEGER, time_remaining_best INTEGER, "
                + "tickets_remaining INTEGER, go_to_waiting_room TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_JOBS + " ("
                + "id TEXT PRIMARY KEY, service_id TEXT, site_id TEXT, fields TEXT, status TEXT, "
                + "created_date TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SITES + " ("
                + "id TEXT PRIMARY KEY, name TEXT, location_name TEXT, location_latitude REAL, "
                + "location_longitude REAL, area TEXT, provider TEXT, last_activity TEXT, "
                + "last_use INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_SERVICES + " ("
                + "id TEXT PRIMARY KEY, name TEXT, site TEXT, enabled INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PROVIDERS + " ("
                + "id TEXT PRIMARY KEY, name TEXT, logo_url TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " ("
                + "name TEXT PRIMARY KEY, time INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_DEVICES + " ("
                + "id TEXT PRIMARY KEY, token TEXT, API_id TEXT, token_update INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_USERS + " ("
                + "email TEXT PRIMARY KEY, password TEXT, token TEXT, token_update INTEGER)");
    }

    /**
     * Everything stored here can be fetched again from the API, so an upgrade simply drops and
     * recreates the tables. The user has to log in again afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String[] tables = {TABLE_TICKETS, TABLE_JOBS, TABLE_SITES, TABLE_SERVICES,
                TABLE_PROVIDERS, TABLE_SETTINGS, TABLE_DEVICES, TABLE_USERS};
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    //**********************************************************************************************
    // region ---- TICKETS ----
    //**********************************************************************************************

    /**
     * Inserts the ticket or replaces the stored row with the same id (a refresh from the API).
     * Text values are stored with String.valueOf, so a missing one is kept as the text "null", the
     * form org.json gives and the one the ticket adapters compare against.
     */
    public void insertTicket(Ticket ticket) {
        ContentValues values = new ContentValues();
        values.put("id", ticket.id);
        values.put("slot_name", String.valueOf(ticket.slot_name));
        values.put("status", String.valueOf(ticket.status));
        values.put("site_id", String.valueOf(ticket.site_id));
        values.put("service_id", String.valueOf(ticket.service_id));
        values.put("printable", String.valueOf(ticket.printable));
        values.put("issue_date", String.valueOf(ticket.issue_date));
        values.put("current_ticket", String.valueOf(ticket.current_ticket));
        values.put("attention_time", String.valueOf(ticket.attention_time));
        values.put("time_remaining_worst", ticket.time_remaining_worst);
        values.put("time_remaining_best", ticket.time_remaining_best);
        values.put("tickets_remaining", ticket.tickets_remaining);
        values.put("go_to_waiting_room", String.valueOf(ticket.go_to_waiting_room));

        upsert(getWritableDatabase(), TABLE_TICKETS, COLUMN_ID, ticket.id, values);
    }

    /**
     * Writes Ticket.getFields()/getValues() over the stored row with the ticket's id. Nothing is
     * inserted when no such row exists.
     */
    public void updateTicket(Ticket ticket) {
        String[] fields = ticket.getFields();
        String[] fieldValues = ticket.getValues();

        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.length; i++) {
            values.put(fields[i], String.valueOf(fieldValues[i]));
        }

        getWritableDatabase().update(TABLE_TICKETS, values, COLUMN_ID + " = ?",
                new String[]{ticket.id});
    }

    /**
     * An empty or null attribute reads every ticket; otherwise only those whose attribute column
     * equals value.
     */
    public ArrayList<Ticket> getTickets(String attribute, String value) {
        ArrayList<Ticket> tickets = new ArrayList<>();
        Cursor cursor = query(TABLE_TICKETS, TICKET_COLUMNS, attribute, value);
        try {
            while (cursor.moveToNext()) {
                Ticket ticket = new Ticket();
                ticket.id = getString(cursor, "id");
                ticket.slot_name = getString(cursor, "slot_name");
                ticket.status = getString(cursor, "status");
                ticket.site_id = getString(cursor, "site_id");
                ticket.service_id = getString(cursor, "service_id");
                ticket.printable = getString(cursor, "printable");
                ticket.issue_date = getString(cursor, "issue_date");
                ticket.current_ticket = getString(cursor, "current_ticket");
                ticket.attention_time = getString(cursor, "attention_time");
                ticket.time_remaining_worst = getInt(cursor, "time_remaining_worst");
                ticket.time_remaining_best = getInt(cursor, "time_remaining_best");
                ticket.tickets_remaining = getInt(cursor, "tickets_remaining");
                ticket.go_to_waiting_room = getBoolean(cursor, "go_to_waiting_room");
                tickets.add(ticket);
            }
        } finally {
            cursor.close();
        }
        return tickets;
    }

    /**
     * Same filter as getTickets, so an empty or null attribute deletes every ticket.
     */
    public void deleteTickets(String attribute, String value) {
        delete(TABLE_TICKETS, TICKET_COLUMNS, attribute, value);
    }

    //endregion

    //**********************************************************************************************
    // region ---- JOBS ----
    //**********************************************************************************************

    /**
     * Inserts the job or replaces the stored row with the same id, e.g. a job marked DELETED.
     */
    public void insertJob(Job job) {
        ContentValues values = new ContentValues();
        values.put("id", job.id);
        values.put("service_id", job.serviceId);
        values.put("site_id", job.siteId);
        values.put("fields", job.fields);
        values.put("status", job.status);
        values.put("created_date", job.created_date);

        upsert(getWritableDatabase(), TABLE_JOBS, COLUMN_ID, job.id, values);
    }

    public ArrayList<Job> getJobs(String attribute, String value) {
        ArrayList<Job> jobs = new ArrayList<>();
        Cursor cursor = query(TABLE_JOBS, JOB_COLUMNS, attribute, value);
        try {
            while (cursor.moveToNext()) {
                Job job = new Job();
                job.id = getString(cursor, "id");
                job.serviceId = getString(cursor, "service_id");
                job.siteId = getString(cursor, "site_id");
                job.fields = getString(cursor, "fields");
                job.status = getString(cursor, "status");
                job.created_date = getString(cursor, "created_date");
                jobs.add(job);
            }
        } finally {
            cursor.close();
        }
        return jobs;
    }

    /**
     * deleteJobs(null, null) clears the table; with an attribute only the matching jobs go.
     */
    public void deleteJobs(String attribute, String value) {
        delete(TABLE_JOBS, JOB_COLUMNS, attribute, value);
    }

    //endregion

    //**********************************************************************************************
    // region ---- SITES ----
    //**********************************************************************************************

    /**
     * Writes Site.getFields()/getValues() over the stored site with the same id, or inserts the
     * site when it is new. An update leaves last_use alone, so the recent list survives a refresh.
     */
    public void insertSites(List<Site> sites) {
        List<ContentValues> rows = new ArrayList<>();
        for (Site site : sites) {
            ContentValues values = siteValues(site);
            values.put(COLUMN_ID, site.id);
            rows.add(values);
        }
        upsertAll(TABLE_SITES, rows);
    }

    /**
     * Stores site.last_use for the site, or the current time when the caller left it unset. A site
     * not stored yet is inserted with its fields.
     */
    public void updateRecentSite(Site site) {
        if (site.last_use <= 0) {
            site.last_use = System.currentTimeMillis() / 1000L;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_LAST_USE, site.last_use);
        int updated = db.update(TABLE_SITES, values, COLUMN_ID + " = ?", new String[]{site.id});
        if (updated == 0) {
            values = siteValues(site);
            values.put(COLUMN_ID, site.id);
            values.put(COLUMN_LAST_USE, site.last_use);
            db.insert(TABLE_SITES, null, values);
        }
    }

    public ArrayList<Site> getSites(String attribute, String value) {
        return readSites(query(TABLE_SITES, SITE_COLUMNS, attribute, value));
    }

    /**
     * Sites that have been opened at least once (last_use set), most recent first.
     */
    public ArrayList<Site> getRecentSites() {
        Cursor cursor = getReadableDatabase().query(TABLE_SITES, SITE_COLUMNS,
                COLUMN_LAST_USE + " > 0", null, null, null, COLUMN_LAST_USE + " DESC");
        return readSites(cursor);
    }

    /**
     * True when the sites cache time is set and younger than Metrics.SITES_CACHE_TIME seconds. An
     * empty fetch still sets the time, so this can be true with no sites stored.
     */
    public boolean searchSitesDataBase() {
        return isCacheFresh(SITES_CACHE_TIME, Metrics.SITES_CACHE_TIME);
    }

    //endregion

    //**********************************************************************************************
    // region ---- SERVICES ----
    //**********************************************************************************************

    /**
     * Inserts each service or replaces the stored row with the same id.
     */
    public void insertServices(List<Service> services) {
        List<ContentValues> rows = new ArrayList<>();
        for (Service service : services) {
            ContentValues values = new ContentValues();
            values.put("id", service.id);
            values.put("name", service.name);
            values.put("site", service.site);
            values.put("enabled", service.enabled ? 1 : 0);
            rows.add(values);
        }
        upsertAll(TABLE_SERVICES, rows);
    }

    public ArrayList<Service> getServices(String attribute, String value) {
        ArrayList<Service> services = new ArrayList<>();
        Cursor cursor = query(TABLE_SERVICES, SERVICE_COLUMNS, attribute, value);
        try {
            while (cursor.moveToNext()) {
                Service service = new Service();
                service.id = getString(cursor, "id");
                service.name = getString(cursor, "name");
                service.site = getString(cursor, "site");
                service.enabled = getInt(cursor, "enabled") != 0;
                services.add(service);
            }
        } finally {
            cursor.close();
        }
        return services;
    }

    public void deleteServices(String attribute, String value) {
        delete(TABLE_SERVICES, SERVICE_COLUMNS, attribute, value);
    }

    /**
     * True when the services cache time (written by Services) is set and younger than
     * Metrics.SERVICES_CACHE_TIME seconds.
     */
    public boolean searchServicesDataBase() {
        return isCacheFresh(SERVICES_CACHE_TIME, Metrics.SERVICES_CACHE_TIME);
    }

    //endregion

    //**********************************************************************************************
    // region ---- PROVIDERS ----
    //**********************************************************************************************

    /**
     * Inserts each provider or replaces the stored row with the same id.
     */
    public void insertProvider(List<ProviderFilapp> providers) {
        List<ContentValues> rows = new ArrayList<>();
        for (ProviderFilapp provider : providers) {
            ContentValues values = new ContentValues();
            values.put("id", provider.id);
            values.put("name", provider.name);
            values.put("logo_url", provider.logo_url);
            rows.add(values);
        }
        upsertAll(TABLE_PROVIDERS, rows);
    }

    /**
     * The first provider whose attribute column equals value, or null when there is none.
     */
    public ProviderFilapp getProvider(String attribute, String value) {
        ArrayList<ProviderFilapp> providers =
                readProviders(query(TABLE_PROVIDERS, PROVIDER_COLUMNS, attribute, value));
        return providers.size() > 0 ? providers.get(0) : null;
    }

    public ArrayList<ProviderFilapp> getProviders() {
        return readProviders(query(TABLE_PROVIDERS, PROVIDER_COLUMNS, null, null));
    }

    public void deleteProviders() {
        getWritableDatabase().delete(TABLE_PROVIDERS, null, null);
    }

    /**
     * True when the providers cache time is set and younger than Metrics.PROVIDERS_CACHE_TIME
     * seconds.
     */
    public boolean searchProvidersDataBase() {
        return isCacheFresh(PROVIDERS_CACHE_TIME, Metrics.PROVIDERS_CACHE_TIME);
    }

    //endregion

    //**********************************************************************************************
    // region ---- SETTINGS ----
    //**********************************************************************************************

    /**
     * Stores a time in seconds (Utilities.currentTime) under key, replacing the previous one.
     */
    public void insertSettings(String key, long time) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SETTING_NAME, key);
        values.put(COLUMN_SETTING_TIME, time);
        upsert(getWritableDatabase(), TABLE_SETTINGS, COLUMN_SETTING_NAME, key, values);
    }

    //endregion

    //**********************************************************************************************
    // region ---- DEVICES ----
    //**********************************************************************************************

    /**
     * Inserts the device or replaces the stored row with the same id, e.g. once it gets API_id.
     */
    public void insertDevice(Device device) {
        ContentValues values = new ContentValues();
        values.put("id", device.id);
        values.put("token", device.token);
        values.put("API_id", device.API_id);
        values.put("token_update", device.token_update);
        upsert(getWritableDatabase(), TABLE_DEVICES, COLUMN_ID, device.id, values);
    }

    /**
     * The device with the newest token_update (the last written one on a tie), or null.
     */
    public Device getLastDevice() {
        Cursor cursor = getReadableDatabase().query(TABLE_DEVICES, DEVICE_COLUMNS, null, null,
                null, null, COLUMN_TOKEN_UPDATE + " DESC, rowid DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Device device = new Device();
            device.id = getString(cursor, "id");
            device.token = getString(cursor, "token");
            device.API_id = getString(cursor, "API_id");
            device.token_update = getLong(cursor, "token_update");
            return device;
        } finally {
            cursor.close();
        }
    }

    //endregion

    //**********************************************************************************************
    // region ---- USERS ----
    //**********************************************************************************************

    /**
     * Inserts the user or replaces the stored row with the same email, e.g. a changed password.
     */
    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("email", user.email);
        values.put("password", user.password);
        values.put("token", user.token);
        values.put("token_update", user.token_update);
        upsert(getWritableDatabase(), TABLE_USERS, COLUMN_EMAIL, user.email, values);
    }

    /**
     * The user with the newest token_update (the last written one on a tie), or null.
     */
    public User getLastUser() {
        Cursor cursor = getReadableDatabase().query(TABLE_USERS, USER_COLUMNS, null, null, null,
                null, COLUMN_TOKEN_UPDATE + " DESC, rowid DESC", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User();
            user.email = getString(cursor, "email");
            user.password = getString(cursor, "password");
            user.token = getString(cursor, "token");
            user.token_update = getLong(cursor, "token_update");
            return user;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every stored user (logout).
     */
    public void deleteUsers() {
        getWritableDatabase().delete(TABLE_USERS, null, null);
    }

    //endregion

    //**********************************************************************************************
    // region ---- HELPERS ----
    //**********************************************************************************************

    /**
     * Returns the table's own column name for attribute, so caller text never reaches the SQL.
     * Throws IllegalArgumentException for a name the table doesn't have.
     */
    private static String column(String[] columns, String attribute) {
        for (String column : columns) {
            if (column.equals(attribute)) {
                return column;
            }
        }
        throw new IllegalArgumentException("Unknown column: " + attribute);
    }

    /**
     * An empty or null attribute means no filter. A null value matches rows where the column is
     * NULL, since null can't be bound as an argument.
     */
    private static String selection(String[] columns, String attribute, String value) {
        if (attribute == null || attribute.isEmpty()) {
            return null;
        }
        String column = column(columns, attribute);
        return value == null ? column + " IS NULL" : column + " = ?";
    }

    private static String[] selectionArgs(String attribute, String value) {
        if (attribute == null || attribute.isEmpty() || value == null) {
            return null;
        }
        return new String[]{value};
    }

    /**
     * Rows come back in rowid order, i.e. the order they were first stored in.
     */
    private Cursor query(String table, String[] columns, String attribute, String value) {
        return getReadableDatabase().query(table, columns, selection(columns, attribute, value),
                selectionArgs(attribute, value), null, null, null);
    }

    /**
     * Updates the row whose keyColumn equals key, or inserts values when there is none. Unlike
     * CONFLICT_REPLACE this keeps the rowid, so a refreshed row keeps its place in the lists. A
     * null key can't be matched and is always inserted.
     */
    private static void upsert(SQLiteDatabase db, String table, String keyColumn, String key,
                               ContentValues values) {
        if (key != null && db.update(table, values, keyColumn + " = ?", new String[]{key}) > 0) {
            return;
        }
        db.insert(table, null, values);
    }

    /**
     * Upserts every row on its id, in one transaction.
     */
    private void upsertAll(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                upsert(db, table, COLUMN_ID, values.getAsString(COLUMN_ID), values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void delete(String table, String[] columns, String attribute, String value) {
        getWritableDatabase().delete(table, selection(columns, attribute, value),
                selectionArgs(attribute, value));
    }

    /**
     * The columns taken from Site.getFields()/getValues(). id and last_use are not among them, so
     * the callers add id, and last_use is only written by updateRecentSite.
     */
    private static ContentValues siteValues(Site site) {
        String[] fields = site.getFields();
        String[] fieldValues = site.getValues();

        ContentValues values = new ContentValues();
        for (int i = 0; i < fields.length; i++) {
            values.put(fields[i], fieldValues[i]);
        }
        return values;
    }

    private ArrayList<Site> readSites(Cursor cursor) {
        ArrayList<Site> sites = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Site site = new Site();
                site.id = getString(cursor, "id");
                site.name = getString(cursor, "name");
                site.location_name = getString(cursor, "location_name");
                site.location_latitude = getDouble(cursor, "location_latitude");
                site.location_longitude = getDouble(cursor, "location_longitude");
                site.area = getString(cursor, "area");
                site.provider = getString(cursor, "provider");
                site.last_activity = getString(cursor, "last_activity");
                site.last_use = getLong(cursor, "last_use");
                sites.add(site);
            }
        } finally {
            cursor.close();
        }
        return sites;
    }

    private ArrayList<ProviderFilapp> readProviders(Cursor cursor) {
        ArrayList<ProviderFilapp> providers = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ProviderFilapp provider = new ProviderFilapp();
                provider.id = getString(cursor, "id");
                provider.name = getString(cursor, "name");
                provider.logo_url = getString(cursor, "logo_url");
                providers.add(provider);
            }
        } finally {
            cursor.close();
        }
        return providers;
    }

    /**
     * True when the time stored under key is set and at most maxAge seconds old. A time in the
     * future (the clock went back) counts as stale.
     */
    private boolean isCacheFresh(String key, int maxAge) {
        Cursor cursor = getReadableDatabase().query(TABLE_SETTINGS, SETTING_COLUMNS,
                COLUMN_SETTING_NAME + " = ?", new String[]{key}, null, null, null);
        try {
            if (!cursor.moveToFirst()
                    || cursor.isNull(cursor.getColumnIndexOrThrow(COLUMN_SETTING_TIME))) {
                return false;
            }
            long age = (System.currentTimeMillis() / 1000L) - getLong(cursor, COLUMN_SETTING_TIME);
            return age >= 0 && age < maxAge;
        } finally {
            cursor.close();
        }
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * go_to_waiting_room is stored as the text String.valueOf gives ("true"/"false"), both by
     * insertTicket and by updateTicket through Ticket.getValues().
     */
    private static boolean getBoolean(Cursor cursor, String column) {
        String value = getString(cursor, column);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    //endregion
}
