/*
 * Holds one medicine_intake row in memory: a nullable key, the medicine's id and name, an intake
 * time kept as text, and a boolean status, with a no-argument constructor and an all-fields one.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "medicine_intake".
 */
public class MedicineIntake {

    private Long id;
    /**
     * A primitive long, so a freshly constructed instance carries 0 here; the matching column is
     * NOT NULL and the DAO binds it without a null check.
     */
    private long medicineId;
    private String medicineName;
    private String intake_time;
    /**
     * Stored by the DAO as 1 or 0 in an INTEGER column.
     */
    private boolean status;

    public MedicineIntake() {
    }

    public MedicineIntake(Long id, long medicineId, String medicineName, String intake_time, boolean status) {
        this.id = id;
        this.medicineId = medicineId;
        this.medicineName = medicineName;
        this.intake_time = intake_time;
        this.status = status;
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

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }

    public String getIntake_time() {
        return intake_time;
    }

    public void setIntake_time(String intake_time) {
        this.intake_time = intake_time;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

}
