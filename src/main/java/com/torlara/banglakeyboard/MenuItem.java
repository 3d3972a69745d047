package com.torlara.banglakeyboard;

/**
 * Plain value holder for one key of the base Bangla layout: its title and code, and the label
 * and code that it shows after a consonant.
 */
public class MenuItem {

    private int code;
    private String title, label;
    private int labelCode;

    public MenuItem(String title, int code, String label, int labelCode) {
        this.title = title;
        this.code = code;
        this.label = label;
        this.labelCode = labelCode;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {return label;}

    public int getLabelCode() {
        return labelCode;
    }
}
