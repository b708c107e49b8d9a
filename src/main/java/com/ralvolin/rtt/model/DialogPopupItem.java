/*
 * Plain holder for a popup entry's title together with bootStrapImage and color strings.
 */
package com.ralvolin.rtt.model;

public class DialogPopupItem {

    public DialogPopupItem(String title, String bootStrapImage, String color) {
        this.title = title;
        this.bootStrapImage = bootStrapImage;
        this.color = color;
    }

    public String title;

    public String bootStrapImage;

    public String color;
}
