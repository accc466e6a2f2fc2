/*
 * Constants for the API's request paths, plus a few absolute links. HttpClient builds each request
 * URL as BASE_URL + version + resource, and appends "/identifier" when the identifier is not
 * empty.
 */
package com.belrato.filapp.ApiRest;

public class Url {

    /**
     * These three are complete URLs, not paths to join with BASE_URL.
     */
    public static final String RECOVER_PASSWORD = "https://api.service.example/account/recover_password";
    public static final String PLAYSTORE = "https://play.google.com/store/apps/details?id=com.belrato.filapp";
    public static final String TWITTER = "https://www.twitter.com/exampleapp";

    public static final String TICKET = "ticket";
    public static final String JOB = "job";
    public static final String SITE_GET = "site";
    public static final String SITES_GET = "sites";
    public static final String PROVIDERS_GET = "providers";
    public static final String SERVICE_GET = "service";
    public static final String ACCOUNT_CREATE = "account";
    public static final String ACCOUNT_GET_TOKEN = "token";
    public static final String ACCOUNT_CHECK = "account_check";
    public static final String DEVICE = "device";

    /**
     * Package-private, so only ApiRest code builds request URLs from it. The system property
     * api.base.url, when set, points the app at another server.
     */
    static final String BASE_URL = System.getProperty("api.base.url", "https://api.service.example/");

    /**
     * Each version ends in "/", so VERSION_1 + TICKET gives "1.0/ticket", and an identifier "abc"
     * makes it "1.0/ticket/abc".
     */
    public static final String VERSION_1 = "1.0/";
    public static final String VERSION_1_1 = "1.1/";
}
