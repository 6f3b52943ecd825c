/*
 * Data holder for one masker row. Its ten fields match the columns MaskerDao reads and writes by
 * position. MaskerDao's readEntity(cursor, offset) builds instances with the full constructor, and
 * readEntity(cursor, entity, offset) refills an existing instance through the setters.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "masker".
 */
public class Masker {

    /**
     * Database key. It is null before insert, and MaskerDao.updateKeyAfterInsert sets it from the
     * new row id.
     */
    private Long id;
    /**
     * A separate int from id, stored in its own NOT NULL column; it defaults to 0 until set.
     */
    private int maskerID;
    private String name;
    /**
     * amplitude and option are primitives too, so MaskerDao always binds them and never stores
     * NULL for them.
     */
    private int amplitude;
    private String category;
    private int option;
    /**
     * fileUrl and filePath are independent nullable text columns; either may be set without the
     * other.
     */
    private String fileUrl;
    private String filePath;
    private String user;
    /**
     * Nullable, so a masker can exist without a prescription link.
     */
    private Long prescription_id;

    public Masker() {
    }

    public Masker(Long id, int maskerID, String name, int amplitude, String category, int option, String fileUrl, String filePath, String user, Long prescription_id) {
        this.id = id;
        this.maskerID = maskerID;
        this.name = name;
        this.amplitude = amplitude;
        this.category = category;
        this.option = option;
        this.fileUrl = fileUrl;
        this.filePath = filePath;
        this.user = user;
        this.prescription_id = prescription_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMaskerID() {
        return maskerID;
    }

    public void setMaskerID(int maskerID) {
        this.maskerID = maskerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Long getPrescription_id() {
        return prescription_id;
    }

    public void setPrescription_id(Long prescription_id) {
        this.prescription_id = prescription_id;
    }

}
