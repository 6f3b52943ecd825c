/*
 * Holds one row of the medicines table: a nullable key, the medicine's id and name, the number of
 * days and dosage, start and end times as text, and the id of the owning prescription.
 * Prescription.getMedicines returns lists of these objects.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "medicines".
 */
public class Medicines {

    private Long id;
    /**
     * A primitive long, so it defaults to 0 and is always written to the NOT NULL MEDICINE_ID
     * column.
     */
    private long medicineId;
    private String name;
    /**
     * days and dosage are ints, so a no-argument instance stores 0 for both.
     */
    private int days;
    private int dosage;
    private String start_time;
    private String end_date_time;
    /**
     * Links this row to a prescription; MedicinesDao._queryPrescription_Medicines selects rows by
     * this value.
     */
    private long prescriptionId;

    public Medicines() {
    }

    public Medicines(Long id, long medicineId, String name, int days, int dosage, String start_time, String end_date_time, long prescriptionId) {
        this.id = id;
        this.medicineId = medicineId;
        this.name = name;
        this.days = days;
        this.dosage = dosage;
        this.start_time = start_time;
        this.end_date_time = end_date_time;
        this.prescriptionId = prescriptionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(long medicineId) {
        this.medicineId = medicineId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getDosage() {
        return dosage;
    }

    public void setDosage(int dosage) {
        this.dosage = dosage;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public long getPrescriptionId() {
        return prescriptionId;
    }

    public void setPrescriptionId(long prescriptionId) {
        this.prescriptionId = prescriptionId;
    }

}
