package com.evvarex.sdk.utils;

import com.evvarex.sdk.media.entities.Media;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaUtil {
    public static String UNIQUE_VALUE_SEPARATOR    = "¬/";
    public static String UNIQUE_KEY_VALUE_SEPARATOR = "#&";

    public static boolean valueIsContained(String[] requestedValues, String mediaValues, Logger logger) {
        boolean output = false;

        if (null == mediaValues || mediaValues.equals("") || null == requestedValues || requestedValues.length <= 0) {
            return output;
        }

        // Entries are comma-separated and compared trimmed and case-insensitively.
        String[] mediaValuesArray = mediaValues.split(",");

        for (String requestValue : requestedValues) {
            for (String mediaValue : mediaValuesArray) {
                if (requestValue.trim().equalsIgnoreCase(mediaValue.trim())) {
                    return true;
                }
            }
        }

        return output;
    }

    /**
     * Test per verificare la presenza dei valori richiesti nell'inventario
     *
     * @param requestedValues valori richiesti
     * @param mediaValues     valori presenti nell'inventario
     * @param allContained    flag per verificare la presenza di tutti i campi richiesti
     * @param logger          logger
     * @return lista dei valori trovati
     */
    public static List<String> getContainedValue(Map<String, Integer> requestedValues, String mediaValues,
                                                 boolean allContained, Logger logger) {
        List<String> output = new ArrayList<String>();
        boolean containedValue = false;

        if (null == mediaValues || mediaValues.equals("") || null == requestedValues || requestedValues.size() <= 0) {
            return output;
        }

        // valori dell'inventario
        String[] mediaValuesArray = mediaValues.split(",");

        //controllo del singolo valore richiesto
        for (Map.Entry<String, Integer> requestValue : requestedValues.entrySet()) {
            containedValue = false;
            // controllo che il value sia presente nell'inventario
            for (String mediaValue : mediaValuesArray) {
                if (requestValue.getKey().trim().equalsIgnoreCase(mediaValue.trim())) {
                    // A key matching several inventory entries is added once per match, e.g. "a"
                    // against "a,A" gives ["a","a"].
                    output.add(requestValue.getKey());
                    containedValue = true;
                }
            }

            //se il test è richiesto su tutti i valori e almeno uno non ha dato come risultato ne sistuisco l'output come vuoto e stoppo l'esecuzione
            if (!containedValue && allContained) {
                // In all-contained mode one missing key empties the whole result.
                output = new ArrayList<String>();
                break;
            }
        }

        return output;
    }

    public static boolean isValidFrequency(Media media) {
        long actualTimeSeconds = System.currentTimeMillis() / 1000L;
        long lastRequestedPeriod = media.getLastRequestedPeriod();
        // The period is in minutes, converted to seconds, e.g. 5 gives 300; lastRequestedPeriod
        // must be in epoch seconds.
        long periodSeconds = media.getPeriod() * 60;

        // Passes if the period has elapsed since the last request, if fewer requests than the
        // frequency cap were made, or if frequency is 0 (no cap).
        return ((actualTimeSeconds - lastRequestedPeriod) > periodSeconds ||
                media.getFrequency() > media.getRequestedTimes() ||
                media.getFrequency() == 0);
    }
}
