package com.lorretix.e_medicinepatient.activities.relaxation;

/**
 * One relaxation file: its address and its type ("text" or "video").
 */
public class RelaxationData {
    private String filePath;
    private String fileType;

    RelaxationData(String filePath, String fileType) {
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
