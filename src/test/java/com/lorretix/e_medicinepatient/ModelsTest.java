/*
 * Checks that a prescription and its medicines written through the greenDAO session come back from
 * the database with their fields and their link intact. Clearing the session before reading makes
 * the load go to the database instead of returning the objects greenDAO cached on insert.
 */
package com.lorretix.e_medicinepatient;

import static org.junit.Assert.assertEquals;

import com.lorretix.e_medicinepatient.models.DaoSession;
import com.lorretix.e_medicinepatient.models.Medicines;
import com.lorretix.e_medicinepatient.models.Prescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The greenDAO tables through the session the App holds. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest
{
    @Test
    public void prescriptionReadsBackItsMedicines()
    {
        DaoSession session = TestSupport.db();
        long id = session.getPrescriptionDao().insert(new Prescription(null, 501L, "2026-12-01", "2026-12-31", 4000, 30, 60, 20, "PT100001"));
        // Each medicine row points at the prescription by the id its insert returned.
        session.getMedicinesDao().insert(new Medicines(null, 801, "Betahistine", 10, 2, "08:00", "2026-12-11 08:00:00", id));
        session.getMedicinesDao().insert(new Medicines(null, 802, "Vitamin B12", 5, 1, "09:00", "2026-12-06 09:00:00", id));
        session.clear();

        Prescription stored = session.getPrescriptionDao().loadAll().get(0);
        List<Medicines> medicines = stored.getMedicines();
        assertEquals(4000, stored.getMasking_frequency());
        assertEquals(2, medicines.size());
        // Index 1 is the second medicine inserted, so this relies on the medicines coming back in
        // insertion order.
        assertEquals("Vitamin B12", medicines.get(1).getName());
        assertEquals(1, medicines.get(1).getDosage());
    }
}
