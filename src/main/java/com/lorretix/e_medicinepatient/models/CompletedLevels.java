/*
 * Data holder for one completed game level, identified by game name and level number, with a
 * nullable id as its row key.
 */
package com.lorretix.e_medicinepatient.models;

/**
 * Entity mapped to table "completed_levels".
 */
public class CompletedLevels {

    private Long id;
    private String game_name;
    /**
     * A primitive int, so an instance built with the empty constructor reports level 0 until it is
     * set.
     */
    private int game_level;

    public CompletedLevels() {
    }

    public CompletedLevels(Long id, String game_name, int game_level) {
        this.id = id;
        this.game_name = game_name;
        this.game_level = game_level;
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

}
