/*
 * Holds a payment as the caller reports it. The app id and version go to the Event superclass, and
 * the other fields are plain properties that the stats entity Payment later copies. The two
 * constructors differ only in the payout type, so a null payout can be accepted and normalized.
 */
package com.evvarex.sdk.stats.events;

/**
 * Payment event
 * 
 */
public class Payment extends Event {

    private Float payout;

    private String currency;

    private String provider;

    private String event_name;

    /**
     * Either constructor replaces this empty-array default with whatever it receives, including
     * null.
     */
    private String[] channel = new String[] {};

    private String p1;

    private String p2;

    public Payment(
            String appId,
            float payout,
            String currency,
            String provider,
            String eventName,
            String[] channel,
            float appVersion,
            String p1,
            String p2
            ) {
        super(appId, appVersion);

        this.payout = payout;
        this.currency = currency;
        this.provider = provider;
        this.event_name = eventName;
        this.channel = channel;
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Java picks this overload for a Float argument or a null literal, while a primitive float
     * argument selects the constructor above.
     */
    public Payment(
            String appId,
            Float payout,
            String currency,
            String provider,
            String eventName,
            String[] channel,
            float appVersion,
            String p1,
            String p2
            ) {
        super(appId, appVersion);

        // A null payout is stored as -1.0f, so getPayout, which unboxes the field, returns -1.0
        // instead of throwing.
        if (payout == null) {
            this.payout = -1.0f;
        } else {
            this.payout = payout;
        }

        this.currency = currency;
        this.provider = provider;
        this.event_name = eventName;
        this.channel = channel;
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * Unboxing cannot meet null on the shown paths, since both constructors and setPayout always
     * assign a value.
     */
    public float getPayout() {
        return payout;
    }

    public void setPayout(float payout) {
        this.payout = payout;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getEventName() {
        return event_name;
    }

    public void setEventName(String event_name) {
        this.event_name = event_name;
    }

    public String[] getChannel() {
        return channel;
    }

    public void setChannel(String[] channel) {
        this.channel = channel;
    }

    public String getP1() {
        return p1;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public String getP2() {
        return p2;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }
}
