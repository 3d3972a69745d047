package com.torlara.banglakeyboard;

/**
 * One word of a suggestion list with its frequency, read from the word database.
 */
public class Word {

    private String text;
    private int rank;

    public Word(String text, int rank) {
        this.text = text;
        this.rank = rank;
    }

    public String getText() {
        return text;
    }

    public int getRank() {
        return rank;
    }
}
