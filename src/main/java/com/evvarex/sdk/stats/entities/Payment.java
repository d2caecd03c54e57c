/*
 * Builds the flattened payment record from an events-package Payment. Fields supplied by the
 * caller are copied across, and the channel array is collapsed to one string through ChannelUtils.
 * Date, operating system, SDK version and uuid are filled in from DeviceUtils when the record is
 * constructed. Getters and setters then expose the short-named fields under descriptive names.
 */
package com.evvarex.sdk.stats.entities;

import com.evvarex.sdk.stats.utils.ChannelUtils;
import com.evvarex.sdk.stats.utils.DeviceUtils;

/**
 * Payment event
 * 
 */
public class Payment extends Event {

    // short field names are kept as they are, since they name the serialized keys
    private float pp;

    private String pc;

    private String ppv;

    private String ch;

    private String pn;

    private String p1;

    private String p2;

    public Payment(
            com.evvarex.sdk.stats.events.Payment payment
            ) {

        // Each value is read once here, so later setter calls on the source event do not change
        // this record.
        this.setAppId(payment.getAppId());
        this.setCountry(payment.getCountry());
        this.setOriginCountry(payment.getOriginCountry());
        this.setUserId(payment.getUserId());
        // The source holds the channel as a String array, but this record keeps a single String,
        // and ChannelUtils does the conversion.
        this.setChannel(ChannelUtils.getChannelString(payment.getChannel()));
        this.setAppVersion(payment.getAppVersion());
        // These values come from the running device rather than from the event, so they describe
        // where the record is built.
        this.setDate(DeviceUtils.getDate());
        this.setOperatingSystem(DeviceUtils.getOperatingSystem());
        this.setVersionOperatingSystem(DeviceUtils.getOperatingSystemVersion());
        this.setVersionSDK(DeviceUtils.getSDKVersion());
        this.setCurrency(payment.getCurrency());
        this.setNameEventPayment(payment.getEventName());
        // A source built with a null payout arrives here as -1.0.
        this.setPayout(payment.getPayout());
        this.setProvider(payment.getProvider());
        this.setUuid(DeviceUtils.getUuid());
        this.setP1(payment.getP1());
        this.setP2(payment.getP2());

    }

    public float getPayout() {
        return pp;
    }

    public void setPayout(float payout) {
        this.pp = payout;
    }

    public String getCurrency() {
        return pc;
    }

    public void setCurrency(String currency) {
        this.pc = currency;
    }

    public String getProvider() {
        return ppv;
    }

    public void setProvider(String provider) {
        this.ppv = provider;
    }

    public String getChannel() {
        return ch;
    }

    public void setChannel(String channel) {
        this.ch = channel;
    }

    public String getNameEventPayment() {
        return pn;
    }

    public void setNameEventPayment(String nameEventPayment) {
        this.pn = nameEventPayment;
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
