/*
 * Stand-in for the image picker's Image model (the picker is not served as a package): the path of
 * one picked image.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
