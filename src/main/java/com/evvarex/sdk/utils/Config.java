/*
 * Builds the catalogue and events service URLs for the environment stored in environment.dat, and
 * exposes settings read from string resources. The constructor reads the environment once and
 * caches the "oneword" and "logs" resources, while the SDK version is looked up again on every
 * call. Each URL getter picks a template for the current environment and fills its placeholders
 * from RequestInfo. It then passes the result through atServer, which can swap the scheme and host
 * for the value of a system property.
 */
package com.evvarex.sdk.utils;

import android.content.Context;

import com.evvarex.sdk.media.Environment;
import com.evvarex.sdk.media.RequestInfo;

public class Config {
    private static final String CATALOGUE_GET_URL_PROD              	= "https://sdk-cch.vendor.example/cch/get/v1/catalog/{appid}/{appversion}/{channel}/{language}";
    private static final String CATALOGUE_UPDATE_URL_PROD           	= "https://sdk-cch-up.vendor.example/cch/update/v1/catalog/{appid}/{appversion}/{channel}/{language}/{timestamp}";
    private static final String CATALOGUE_GET_URL_PRE               	= "https://sdk-cch-env0.vendor.example/cch/get/v1/catalog/{appid}/{appversion}/{channel}/{language}";
    private static final String CATALOGUE_UPDATE_URL_PRE            	= "https://sdk-cch-env0.vendor.example/cch/update/v1/catalog/{appid}/{appversion}/{channel}/{language}/{timestamp}";
    private static final String CATALOGUE_GET_URL_STAGING           	= "https://sdk-cch-env1.vendor.example/cch/get/v1/catalog/{appid}/{appversion}/{channel}/{language}";
    private static final String CATALOGUE_UPDATE_URL_STAGING        	= "https://sdk-cch-env1.vendor.example/cch/update/v1/catalog/{appid}/{appversion}/{channel}/{language}/{timestamp}";
    /**
     * The development templates contain no placeholders, so the replace calls leave them unchanged
     * and every request gets the same fixed URL.
     */
    private static final String CATALOGUE_GET_URL_DEV               	= "https://sdk-cch-env0.vendor.example/cch/update/v1/catalog/sdk_id2/2/nick/en/0";
    private static final String CATALOGUE_UPDATE_URL_DEV            	= "https://sdk-cch-env0.vendor.example/cch/update/v1/catalog/sdk_id2/2/nick/en/0";
    private static final String EVENTS_URL_PROD                     	= "https://sdk-evc.vendor.example/evc/set/v1/";
    private static final String EVENTS_URL_PRE						    = "https://sdk-evc-env0.vendor.example/evc/set/v1/";
    private static final String EVENTS_URL_STAGING         				= "https://sdk-evc-env1.vendor.example/evc/set/v1/";
    private static final String EVENTS_URL_DEV         					= "https://sdk-evc-env0.vendor.example/evc/set/v1/";
    
    /**
     * This is read only in the constructor, so changing it after the singleton exists has no
     * effect.
     */
    public static String ENVIRONMENT_FILE = "environment.dat";

    /**
     * System property with a scheme and host, such as "http://127.0.0.1:8080", that replaces those
     * of every catalogue and events URL. Unset, the URLs stay as written.
     */
    public static final String SERVER_PROPERTY = "evvarex.server";

    /**
     * Names of string resources looked up at run time through getIdentifier.
     */
    private class Params {
        static final String ONEWORD = "oneword";
        static final String SDK_VERSION = "sdk_version";
        static final String LOGS = "logs";
    }

    private static Config instance;
    private Context context;
    private Environment environment;
    private String word;
    private String logs;

    /**
     * The environment and the cached resources are fixed when the first instance is built.
     */
    public static Config getInstance(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }
        return instance;
    }

    public Config(Context context) {
        this.context = context;
        // Reads the app's private file; a missing or unreadable file, or unknown content, falls
        // back to PRODUCTION.
        environment = FilesConfig.getEnvironmentFromFile(context, ENVIRONMENT_FILE);
        word = getStringResource(Params.ONEWORD);
        logs = getStringResource(Params.LOGS);
    }

    public String getWord() {
        return word;
    }

    /**
     * Appends name directly to the environment's base URL, which already ends in "/". An
     * environment not listed here returns "", and atServer passes that through unchanged.
     */
    public String getEventsUrl(String name) {
        String eventsPath;
        switch (environment) {
            case PRODUCTION:
                eventsPath = EVENTS_URL_PROD;
                break;
            case STAGING:
                eventsPath = EVENTS_URL_STAGING;
                break;
            case DEVELOPMENT:
                eventsPath = EVENTS_URL_DEV;
                break;
            case PRE_PRODUCTION:
            	eventsPath = EVENTS_URL_PRE;
            	break;
            default:
                return "";
        }
        return atServer(eventsPath + name);
    }

    /**
     * There is no default case, so an unlisted environment yields "". The RequestInfo fields must
     * be non-null, since String.replace throws NullPointerException on a null replacement.
     */
    public String getGetCatalogueUrl(RequestInfo requestInfo) {
        String catalogueUrl = "";
        switch (environment) {
            case PRODUCTION:
                catalogueUrl = CATALOGUE_GET_URL_PROD.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage());
                break;
            case STAGING:
                catalogueUrl = CATALOGUE_GET_URL_STAGING.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage());
                break;
            case DEVELOPMENT:
                catalogueUrl = CATALOGUE_GET_URL_DEV.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage());
                break;
            case PRE_PRODUCTION:
                catalogueUrl = CATALOGUE_GET_URL_PRE.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage());
                break;
        }
        return atServer(catalogueUrl);
    }

    /**
     * The timestamp is written as a plain decimal number in the last path segment.
     */
    public String getUpdateCatalogueUrl(RequestInfo requestInfo, long timestamp){
        String catalogueUrl = "";
        switch (environment) {
            case PRODUCTION:
                catalogueUrl = CATALOGUE_UPDATE_URL_PROD.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage()).replace("{timestamp}", String.valueOf(timestamp));
                break;
            case STAGING:
                catalogueUrl = CATALOGUE_UPDATE_URL_STAGING.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage()).replace("{timestamp}", String.valueOf(timestamp));
                break;
            case DEVELOPMENT:
                catalogueUrl = CATALOGUE_UPDATE_URL_DEV.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage()).replace("{timestamp}", String.valueOf(timestamp));
                break;
            case PRE_PRODUCTION:
                catalogueUrl = CATALOGUE_UPDATE_URL_PRE.replace("{appid}", requestInfo.getAppId()).replace("{appversion}", requestInfo.getAppVersion()).replace("{channel}", requestInfo.getChannel()).replace("{language}", requestInfo.getLanguage()).replace("{timestamp}", String.valueOf(timestamp));
                break;
        }
        return atServer(catalogueUrl);
    }

    private static String atServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.equals("") || url.equals("")) {
            return url;
        }
        return server + url.substring(url.indexOf("/", url.indexOf("//") + 2));
    }

    /**
     * A missing or empty resource gives 1. Text that is not a number makes Float.parseFloat throw
     * NumberFormatException.
     */
    public float getSdkVersion() {
        String sdkVersion = getStringResource(Params.SDK_VERSION);
        float result = 0;
        if (sdkVersion != null && !sdkVersion.equals("")) {
            result = Float.parseFloat(sdkVersion);
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Returns null when no string resource has that name.
     */
    private String getStringResource(String name) {
        String res = null;
        int resId = getResourceId(name);
        if (resId > 0) {
            res = context.getString(resId);
        }
        return res;
    }

    /**
     * getIdentifier returns 0 when the name is not found, which getStringResource treats as
     * absent.
     */
    private int getResourceId(String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Only the text "true", in any letter case, turns logging on; null or any other value turns it
     * off.
     */
    public boolean isLogActive () {
        boolean result = false;
        if (logs != null && !logs.equals("") && logs.equalsIgnoreCase("true")) {
            result = true;
        }
        return result;
    }
}
