package com.dravario.powerkeyboard.model;

/** A bundled key sound: its name without extension and its asset path. */
public class MusicDataModel {
    public String name;
    public String path;

    public MusicDataModel(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
