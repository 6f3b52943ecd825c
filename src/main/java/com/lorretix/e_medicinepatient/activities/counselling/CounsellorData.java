package com.lorretix.e_medicinepatient.activities.counselling;

/**
 * One counselling file of a doctor: its id, its address (content) and its type ("text" or "video").
 */
public class CounsellorData {
    private long id;
    private String filePath;
    private String fileType;

    CounsellorData(long id, String filePath, String fileType) {
        this.id = id;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }
}
