/*
 * Holds one row of the "user" table as plain fields, keyed by name rather than by a numeric id.
 * UserDao reads and writes every field and maps the Boolean fields to nullable INTEGER columns.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "user".
 */
public class User {

    /**
     * UserDao uses this as the primary key, so it must be set before the object is saved.
     */
    private String name;
    private String password;
    private String token;
    private String first_name;
    private String last_name;
    private String initials;
    /**
     * Boolean wrappers allow three states: true, false and null. Null is stored as NULL, not as 0.
     */
    private Boolean is_email_verified;
    private Boolean is_mobile_verified;
    private Boolean has_agreed;
    private Boolean is_fcm_sent;

    public User() {
    }

    /**
     * The parameter order matches UserDao's column ordinals 0 to 9, which UserDao's readEntity
     * relies on when calling this constructor.
     */
    public User(String name, String password, String token, String first_name, String last_name, String initials, Boolean is_email_verified, Boolean is_mobile_verified, Boolean has_agreed, Boolean is_fcm_sent) {
        this.name = name;
        this.password = password;
        this.token = token;
        this.first_name = first_name;
        this.last_name = last_name;
        this.initials = initials;
        this.is_email_verified = is_email_verified;
        this.is_mobile_verified = is_mobile_verified;
        this.has_agreed = has_agreed;
        this.is_fcm_sent = is_fcm_sent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public Boolean getIs_email_verified() {
        return is_email_verified;
    }

    public void setIs_email_verified(Boolean is_email_verified) {
        this.is_email_verified = is_email_verified;
    }

    public Boolean getIs_mobile_verified() {
        return is_mobile_verified;
    }

    public void setIs_mobile_verified(Boolean is_mobile_verified) {
        this.is_mobile_verified = is_mobile_verified;
    }

    public Boolean getHas_agreed() {
        return has_agreed;
    }

    public void setHas_agreed(Boolean has_agreed) {
        this.has_agreed = has_agreed;
    }

    public Boolean getIs_fcm_sent() {
        return is_fcm_sent;
    }

    public void setIs_fcm_sent(Boolean is_fcm_sent) {
        this.is_fcm_sent = is_fcm_sent;
    }

}
