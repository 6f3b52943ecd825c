/*
 * Holds one medicine_usage row: a nullable key, a medicine id that may also be null, and the time
 * the medicine was taken as text, with a no-argument constructor and an all-fields one.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "medicine_usage".
 */
public class MedicineUsage {

    private Long id;
    private Long medicineId;
    private String taken_time;

    public MedicineUsage() {
    }

    public MedicineUsage(Long id, Long medicineId, String taken_time) {
        this.id = id;
        this.medicineId = medicineId;
        this.taken_time = taken_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMedicineId() {
        return medicineId;
    }

    public void setMedicineId(Long medicineId) {
        this.medicineId = medicineId;
    }

    public String getTaken_time() {
        return taken_time;
    }

    public void setTaken_time(String taken_time) {
        this.taken_time = taken_time;
    }

}
