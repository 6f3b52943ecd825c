/*
 * Data holder for one masker usage period: the masker used, start and end times as text, and an
 * optional prescription link, with a nullable id as its row key. The empty constructor and the
 * setters allow field-by-field filling. The full constructor sets all five fields at once.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "masker_usage".
 */
public class MaskerUsage {

    /**
     * Boxed, so null can mean the row has not been stored yet.
     */
    private Long id;
    /**
     * Nullable, so a usage row need not name a masker.
     */
    private Long maskerId;
    /**
     * Times are kept as strings, so ordering or comparing them depends on the format the writing
     * code uses.
     */
    private String start_date_time;
    private String end_date_time;
    /**
     * Boxed Long, so a usage can exist without a prescription.
     */
    private Long prescription_id;

    public MaskerUsage() {
    }

    public MaskerUsage(Long id, Long maskerId, String start_date_time, String end_date_time, Long prescription_id) {
        this.id = id;
        this.maskerId = maskerId;
        this.start_date_time = start_date_time;
        this.end_date_time = end_date_time;
        this.prescription_id = prescription_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMaskerId() {
        return maskerId;
    }

    public void setMaskerId(Long maskerId) {
        this.maskerId = maskerId;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    public void setStart_date_time(String start_date_time) {
        this.start_date_time = start_date_time;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public Long getPrescription_id() {
        return prescription_id;
    }

    public void setPrescription_id(Long prescription_id) {
        this.prescription_id = prescription_id;
    }

}
