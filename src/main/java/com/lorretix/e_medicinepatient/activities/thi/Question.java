/*
 * Holds one questionnaire item as the server sent it: its text, the numeric id its answer is keyed
 * by, and its options as a raw JSON array read only when displayed.
 */
package com.lorretix.e_medicinepatient.activities.thi;

import org.json.JSONArray;

class Question
{
    private String description;
    private int id;
    private JSONArray options;

    Question(String description, int id, JSONArray options)
    {
        this.description = description;
        this.id = id;
        this.options = options;
    }

    String getDescription() {
        return description;
    }

    int getId() {
        return id;
    }

    JSONArray getOptions() {
        return options;
    }
}
