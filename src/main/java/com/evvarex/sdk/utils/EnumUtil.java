/*
 * Returns fixed enum constants through static methods. 3G is mapped to the ASYNC load condition
 * and Wi-Fi to ASYNC_WIFI, and the clean conditions, the three qualities and two environments are
 * exposed one method each.
 */
package com.evvarex.sdk.utils;

import com.evvarex.sdk.media.CleanCondition;
import com.evvarex.sdk.media.Environment;
import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.Quality;

public class EnumUtil {
    public static LoadCondition get3GLoad() {
        return LoadCondition.ASYNC;
    }

    public static LoadCondition getWifiLoad() {
        return LoadCondition.ASYNC_WIFI;
    }

    public static CleanCondition getOldClean() {
        return CleanCondition.OLD;
    }

    public static CleanCondition getAllClean() {
        return CleanCondition.ALL;
    }

    public static Quality getHighQuality() {
        return Quality.HIGH;
    }

    public static Quality getMediumQuality() {
        return Quality.MEDIUM;
    }

    public static Quality getLowQuality() {
        return Quality.LOW;
    }

    /**
     * Only STAGING and PRODUCTION have getters here; DEVELOPMENT and PRE_PRODUCTION, which Config
     * also handles, do not.
     */
    public static Environment getStagingEnvironment() {
        return Environment.STAGING;
    }

    public static Environment getProductionEnvironment() {
        return Environment.PRODUCTION;
    }
}
