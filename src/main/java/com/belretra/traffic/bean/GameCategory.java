/*
 * Groups a list of Game objects under a category name and an integer id, for callers that fill it
 * through the constructors and setters.
 */
package com.belretra.traffic.bean;

import java.util.List;

public class GameCategory {

    private int category_id;
    private String category_name;
    /**
     * Stays null until setGameList is called, and getGameList returns the stored list object
     * itself, so changes a caller makes to it show up here.
     */
    private List<Game> gameList;

    /**
     * Leaves the id at 0 and both the name and the list at null.
     */
    public GameCategory() {
    }

    public GameCategory(String category_name) {
        this.category_name = category_name;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public List<Game> getGameList() {
        return gameList;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public void setGameList(List<Game> gameList) {
        this.gameList = gameList;
    }
}
