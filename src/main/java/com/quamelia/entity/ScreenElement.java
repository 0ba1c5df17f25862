/*
 * Holds the five values that one plist dictionary gives a screen button. LandingActivity builds
 * one per element and hands it to handleEvent on a tap. Every field is final, and any string is
 * null when its key is absent.
 */
package com.quamelia.entity;

/** One element of a screen's plist. */
public class ScreenElement {
    private final String title, type, typeExtra, customProperty;
    private final boolean isProtected;

    public ScreenElement(String title, String type, String typeExtra, String customProperty, boolean isProtected) {
        this.title = title;
        this.type = type;
        this.typeExtra = typeExtra;
        this.customProperty = customProperty;
        this.isProtected = isProtected;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeExtra() {
        return typeExtra;
    }

    public String getCustomProperty() {
        return customProperty;
    }

    public boolean isProtected() {
        return isProtected;
    }
}
