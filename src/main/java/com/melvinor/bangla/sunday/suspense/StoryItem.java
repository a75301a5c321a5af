/*
 * Holds the metadata of one story as plain getter and setter pairs, and is Serializable so
 * instances can be written into bundles or streams; getFieldByCode lets the player read whichever
 * field a single-letter code selects.
 */
package com.melvinor.bangla.sunday.suspense;

import java.io.Serializable;
import java.util.Date;

public class StoryItem implements Serializable {
    /**
     * The title also names the downloaded file and is what MyPlayBackService shows as the track
     * name.
     */
    private String title;
    private Date date;
    private String category;
    private String language;
    private String artist;
    private String album;
    private String genre;
    private String year;
    private String source;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }


    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Codes A to G select category, language, artist, album, genre, year and source, ignoring
     * case, so g returns the source; any other code, such as Z, falls back to category, and a null
     * code throws NullPointerException.
     */
    public String getFieldByCode(String sourceCode) {
        return sourceCode.equalsIgnoreCase("A") ?
                getCategory() : sourceCode.equalsIgnoreCase("B") ?
                getLanguage() : sourceCode.equalsIgnoreCase("C") ?
                getArtist() : sourceCode.equalsIgnoreCase("D") ?
                getAlbum() : sourceCode.equalsIgnoreCase("E") ?
                getGenre() : sourceCode.equalsIgnoreCase("F") ?
                getYear() : sourceCode.equalsIgnoreCase("G") ?
                getSource() : getCategory();
    }


}
