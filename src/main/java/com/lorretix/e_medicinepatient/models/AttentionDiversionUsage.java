/*
 * Data holder for one game session row: the game name and level, the score, start and end times as
 * text, and an optional prescription link. The empty constructor and the setters let persistence
 * code fill an instance field by field. The full constructor sets all seven fields in one step.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "diversion_usage".
 */
public class AttentionDiversionUsage {

    /**
     * Boxed, so null can mean the row has no database key yet.
     */
    private Long id;
    private String game_name;
    /**
     * game_level and score are primitives, so they read as 0 on an instance built with the empty
     * constructor until they are set.
     */
    private int game_level;
    private int score;
    /**
     * Kept as text. The start time GameScreenActivity passes to DiversionActivity.saveLevel is in
     * the pattern yyyy-MM-dd HH:mm:ss.
     */
    private String start_date_time;
    private String end_date_time;
    /**
     * Boxed Long, so a session can exist without a prescription.
     */
    private Long prescription_id;

    public AttentionDiversionUsage() {
    }

    public AttentionDiversionUsage(Long id, String game_name, int game_level, int score, String start_date_time, String end_date_time, Long prescription_id) {
        this.id = id;
        this.game_name = game_name;
        this.game_level = game_level;
        this.score = score;
        this.start_date_time = start_date_time;
        this.end_date_time = end_date_time;
        this.prescription_id = prescription_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public int getGame_level() {
        return game_level;
    }

    public void setGame_level(int game_level) {
        this.game_level = game_level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getStart_date_time() {
        return start_date_time;
    }

    public void setStart_date_time(String start_date_time) {
        this.start_date_time = start_date_time;
    }

    public String getEnd_date_time() {
        return end_date_time;
    }

    public void setEnd_date_time(String end_date_time) {
        this.end_date_time = end_date_time;
    }

    public Long getPrescription_id() {
        return prescription_id;
    }

    public void setPrescription_id(Long prescription_id) {
        this.prescription_id = prescription_id;
    }

}
