/*
 * Holds a doctor's display name and ID for the counselling list; the ID keys that doctor's file
 * list.
 */
package com.lorretix.e_medicinepatient.activities.counselling;

public class Counsellor {
    private String doctorName;
    private long doctorID;

    Counsellor(String doctorName, long doctorID) {
        this.doctorName = doctorName;
        this.doctorID = doctorID;
    }

    public long getDoctorID() {
        return doctorID;
    }

    public String getDoctorName() {
        return doctorName;
    }
}
