/*
 * Holds a game's name, image string and URL string, all passed to the constructor and replaceable
 * through setters with no validation.
 */
package com.belretra.traffic.bean;

public class Game {

    private String game_name;
    private String game_img;
    private String game_url;

    /**
     * Argument order is name, image, then URL, and all three are strings, so passing two of them
     * in swapped order still compiles.
     */
    public Game(String game_name, String game_img, String game_url) {
        this.game_name = game_name;
        this.game_img = game_img;
        this.game_url = game_url;
    }

    public String getGame_img() {
        return game_img;
    }

    public String getGame_name() {
        return game_name;
    }

    public String getGame_url() {
        return game_url;
    }

    public void setGame_img(String game_img) {
        this.game_img = game_img;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }
}
