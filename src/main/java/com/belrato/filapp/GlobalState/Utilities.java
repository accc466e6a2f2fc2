/*
 * Static helpers that read resource strings, give the time in Unix seconds, parse server
 * timestamps as GMT and format durations and local display times. An instance method opens the
 * Services screen for a site unless the site is stale. getDateFromString returns null when no
 * pattern matches, and its callers fall back to 0 seconds or to the raw text. goToServices relies
 * on currentTime and the parse path both counting in seconds.
 */
package com.belrato.filapp.GlobalState;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.belrato.filapp.Domain.Site;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utilities {

    private Alerts alerts = new Alerts();

    public static String getString(Context context, int resource) {
        return context.getResources().getString(resource);
    }

    public static long currentTime() {
        // Seconds since the epoch, so it can be subtracted directly from getSecondsdFromString
        // results.
        return (System.currentTimeMillis() / 1000L);
    }

    public static Date getDateFromString(String dateText) {
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss.SSSSSS"
        };
        // The server writes its times in GMT. SSS reads every digit as milliseconds, so a
        // microsecond fraction is cut to its first three digits.
        dateText = dateText.replaceFirst("(\\.\\d{3})\\d+", "$1");
        // Patterns are tried in order and the first success wins; text with a space instead of 'T'
        // fails the first two patterns before one of the last two parses it.
        for (String format : formats) {
            // A new formatter per attempt, because SimpleDateFormat keeps state and is not
            // thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(format, new Locale("es", "ES"));
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return sdf.parse(dateText);
            } catch (ParseException e) {
                // Each failed pattern prints a stack trace, so a space-separated text logs two
                // traces before it parses.
                e.printStackTrace();
            }
        }
        return null;
    }

    public static long compareDates(Date d1, Date d2) {
        // Difference in milliseconds, positive when d1 is later.
        return d1.getTime() - d2.getTime();
    }

    private static long getSecondsdFromString(String dateText) {
        Date dateApp = getDateFromString(dateText);
        // Unparseable text yields 0, so in goToServices the elapsed time becomes the whole current
        // epoch count and the site counts as offline.
        if (dateApp == null) { return 0; }
        return (dateApp.getTime()/1000L);
    }

    /**
     * Example: 3725 gives "1h:" with 125 left, then "2m:" with 5 left, so "1h:2m:5s"; 45 gives
     * "45s". No zero padding is added.
     */
    public static String setFormateTime(int seconds) {
        String time = "";
        if (seconds >= 3600){
            time += seconds / 3600;
            time +="h:";
            seconds = seconds % 3600;
        }
        if (seconds >= 60) {
            time += seconds / 60;
            time += "m:";
            seconds = seconds % 60;
        }
        time += seconds;
        time += "s";
        return time;
    }

    public static String GMTDateToLocal(String dateText) {
        Date date = getDateFromString(dateText);
        if (date == null) { return dateText; }
        // hh is the 12-hour clock, with a for AM/PM; Android's DateFormat formats in the device's
        // default time zone, which turns the GMT instant into local time.
        return DateFormat.format("hh:mm a dd-MM-yyyy", date).toString();
    }

    /**
     * Starts Services with the site's id under the "site" extra, or shows the offline alert for a
     * site whose last activity is older than Metrics.SITE_OFFLINE_TIME.
     */
    public void goToServices(Context context, Site site) {
        // A null last_activity, or the literal text "null", skips the staleness check and opens
        // Services directly.
        if (site.last_activity != null && !site.last_activity.equals("null")) {
            // A site last active 691201 seconds ago exceeds the 691200 limit and gets the alert;
            // exactly 691200 still opens Services.
            if (currentTime() - getSecondsdFromString(site.last_activity) > Metrics.SITE_OFFLINE_TIME) {
                alerts.showOfflineSiteAlert(context);
                return;
            }
            Intent services = new Intent(context, com.belrato.filapp.Filapp.Services.Services.class);
            services.putExtra("site", site.id);
            context.startActivity(services);
        } else {
            Intent services = new Intent(context, com.belrato.filapp.Filapp.Services.Services.class);
            services.putExtra("site", site.id);
            context.startActivity(services);
        }
    }
}
