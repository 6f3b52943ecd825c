/*
 * Holds a mutable title string and an int thumbnail value for one card, with a getter and a setter
 * for each; the constructor sets both.
 */
package com.lorretix.e_medicinepatient.activities.profile;

public class CardItem {
    private String Title;
    private int Thumbnail;
    public CardItem(String title, int thumbnail) {
        this.Title = title;
        this.Thumbnail = thumbnail;
    }

    public String getTitle() {
        return Title;
    }

    public int getThumbnail() {
        return Thumbnail;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setThumbnail(int thumbnail) {
        this.Thumbnail = thumbnail;
    }
}
