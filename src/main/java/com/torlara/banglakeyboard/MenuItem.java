package com.torlara.banglakeyboard;

/**
 * Plain value holder for one menu entry. Nothing checks position against any list.
 */
public class MenuItem {

    private int iconId;
    private String title, label;
    private int position;

    public MenuItem(String title, int iconId, String label, int position) {
        this.title = title;
        this.iconId = iconId;
        this.label = label;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }

    public String getLabel() {return label;}

    public int getPosition() {
        return position;
    }
}
