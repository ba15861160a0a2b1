/*
 * Holds one game: id and type are fixed at construction, while title and icon address start as
 * null and may be filled in later through the setters.
 */
package com.fenvaro.promotiongame.vo;

/** A game of the game center, as the page reports a click on it. type is 1 or 0. */
public class Game {
    private final int id;
    private final int type;
    private String title;
    private String iconUrl;

    public Game(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

}
