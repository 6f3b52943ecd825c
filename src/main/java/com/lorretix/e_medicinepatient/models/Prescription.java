/*
 * Holds one prescription row, including masking settings, dates and a user string, and lazily
 * loads the Medicines rows that belong to it. A DaoSession must first be attached through
 * __setDaoSession; getMedicines then asks the session's MedicinesDao for rows whose prescriptionId
 * equals this entity's id. The result is cached in the medicines field, so later calls return the
 * same list without querying again.
 */
package com.lorretix.e_medicinepatient.models;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "prescription".
 */
public class Prescription {

    private Long id;
    private Long prescription_id;
    private String prescribed_date;
    private String appointment_date;
    private int masking_frequency;
    private int masking_time;
    private int masking_amplitude;
    private int diversion_time;
    private String user;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PrescriptionDao myDao;

    /**
     * Cache for the to-many relationship; null means not loaded yet, and once set it is never
     * reloaded by this class.
     */
    private List<Medicines> medicines;

    public Prescription() {
    }

    public Prescription(Long id, Long prescription_id, String prescribed_date, String appointment_date, int masking_frequency, int masking_time, int masking_amplitude, int diversion_time, String user) {
        this.id = id;
        this.prescription_id = prescription_id;
        this.prescribed_date = prescribed_date;
        this.appointment_date = appointment_date;
        this.masking_frequency = masking_frequency;
        this.masking_time = masking_time;
        this.masking_amplitude = masking_amplitude;
        this.diversion_time = diversion_time;
        this.user = user;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: both the session and the DAO reference become null.
        myDao = daoSession != null ? daoSession.getPrescriptionDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPrescription_id() {
        return prescription_id;
    }

    public void setPrescription_id(Long prescription_id) {
        this.prescription_id = prescription_id;
    }

    public String getPrescribed_date() {
        return prescribed_date;
    }

    public void setPrescribed_date(String prescribed_date) {
        this.prescribed_date = prescribed_date;
    }

    public String getAppointment_date() {
        return appointment_date;
    }

    public void setAppointment_date(String appointment_date) {
        this.appointment_date = appointment_date;
    }

    public int getMasking_frequency() {
        return masking_frequency;
    }

    public void setMasking_frequency(int masking_frequency) {
        this.masking_frequency = masking_frequency;
    }

    public int getMasking_time() {
        return masking_time;
    }

    public void setMasking_time(int masking_time) {
        this.masking_time = masking_time;
    }

    public int getMasking_amplitude() {
        return masking_amplitude;
    }

    public void setMasking_amplitude(int masking_amplitude) {
        this.masking_amplitude = masking_amplitude;
    }

    public int getDiversion_time() {
        return diversion_time;
    }

    public void setDiversion_time(int diversion_time) {
        this.diversion_time = diversion_time;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /** To-many relationship, resolved on first access. */
    public List<Medicines> getMedicines() {
        // Fast path skips the query once the list has been loaded.
        if (medicines == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Without an attached session the relation cannot be resolved, so the call fails
                // instead of returning an empty list.
                throw new DaoException("Entity is detached from DAO context");
            }
            MedicinesDao targetDao = daoSession.getMedicinesDao();
            // id is unboxed to long here, so an entity whose id is still null throws
            // NullPointerException.
            List<Medicines> medicinesNew = targetDao._queryPrescription_Medicines(id);
            // The query runs outside the lock, so two threads may both load; the second check
            // keeps the first stored list and discards the later one.
            synchronized (this) {
                if (medicines == null) {
                    medicines = medicinesNew;
                }
            }
        }
        return medicines;
    }

}
