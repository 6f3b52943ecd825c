/*
 * Holds one row of the "prescription_data" table as plain fields with getters and setters.
 * PrescriptionDataDao fills it from a cursor and reads it back when binding statements.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "prescription_data".
 */
public class PrescriptionData {

    /**
     * Null until PrescriptionDataDao inserts the object and writes the SQLite row id back.
     */
    private Long id;
    private Long prescriptionId;
    private String date;
    /**
     * A nullable wrapper like id. type, by contrast, is a primitive and maps to a NOT NULL column.
     */
    private Long time_left;
    private int type;

    public PrescriptionData() {
    }

    public PrescriptionData(Long id, Long prescriptionId, String date, Long time_left, int type) {
        this.id = id;
        this.prescriptionId = prescriptionId;
        this.date = date;
        this.time_left = time_left;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(Long prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Long getTime_left() {
        return time_left;
    }

    public void setTime_left(Long time_left) {
        this.time_left = time_left;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
