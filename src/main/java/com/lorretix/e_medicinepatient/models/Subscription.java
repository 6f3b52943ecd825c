/*
 * Holds one row of the "subscription" table: an id that SubscriptionDao fills in after insert, and
 * an expiry date kept as text.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "subscription".
 */
public class Subscription {

    private Long id;
    /**
     * Kept as a String; this class parses and checks nothing.
     */
    private String expiry_date;

    public Subscription() {
    }

    public Subscription(Long id, String expiry_date) {
        this.id = id;
        this.expiry_date = expiry_date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

}
