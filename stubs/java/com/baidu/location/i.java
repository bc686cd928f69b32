/*
 * Stand-in for the Baidu location SDK's place near a fix, under the name the app uses: c() is its
 * name. The stand-in's fixes list none.
 */
package com.baidu.location;

public class i {

    private final String name;

    i(String name) {
        this.name = name;
    }

    public String c() {
        return name;
    }
}
