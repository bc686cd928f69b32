/*
 * Stand-in for the Baidu location SDK's place near a fix (a POI), with its name. The stand-in's
 * fixes list none.
 */
package com.baidu.location;

public class Poi {

    private final String name;

    Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
