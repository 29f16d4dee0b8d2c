package com.dravario.powerkeyboard.utils;

/** A row of LanguageListAdapter; the key sounds screen shows a sound's name and duration. */
public class LanguageItem {
    private String name;
    private String path;
    private String duration;
    private boolean playing;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCode() {
        return path;
    }

    public String getDescription() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /** A playing row shows its stop button. */
    public boolean isAdded() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
