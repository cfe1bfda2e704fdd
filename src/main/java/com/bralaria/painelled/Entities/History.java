/*
 * Sugar ORM record holding one panel configuration: four colours, text, speed, size, direction,
 * blink speed and two blink flags. Setters fill it and addNewHistory persists it. equals and
 * hashCode compare the eleven setting fields and ignore the id Sugar assigns, so two rows with
 * identical settings count as equal. Being Serializable lets a record travel as an Intent extra
 * between the list activities and the main screen.
 */
package com.bralaria.painelled.Entities;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Objects;

/**
 * One saved set of panel settings, stored by Sugar ORM in the HISTORY table. equals compares the
 * settings only, not the id, so MainActivity can skip a record equal to the latest one.
 */
public class History extends SugarRecord implements Serializable {
    /**
     * Pins the serialised form, so a record placed in an Intent reads back as the same class
     * shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Colours are packed ARGB ints; 0 is the value left when a setter was never called.
     */
    private int color, color2, color3, color4;
    private String text;
    private int speed, size, direction, blinkSpeed;
    private boolean blinkText, blinkBackground;

    /** Sugar creates records through this constructor. */
    public History() {
    }

    /**
     * Persists through SugarRecord.save; the id that save returns is discarded.
     */
    public void addNewHistory() {
        save();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public int getColor3() {
        return color3;
    }

    public void setColor3(int color3) {
        this.color3 = color3;
    }

    public int getColor4() {
        return color4;
    }

    public void setColor4(int color4) {
        this.color4 = color4;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getBlinkSpeed() {
        return blinkSpeed;
    }

    public void setBlinkSpeed(int blinkSpeed) {
        this.blinkSpeed = blinkSpeed;
    }

    public boolean isBlinkText() {
        return blinkText;
    }

    public void setBlinkText(boolean blinkText) {
        this.blinkText = blinkText;
    }

    public boolean isBlinkBackground() {
        return blinkBackground;
    }

    public void setBlinkBackground(boolean blinkBackground) {
        this.blinkBackground = blinkBackground;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a Favorite never equals a History with the same settings, and
        // the reverse.
        if (o == null || getClass() != o.getClass()) return false;
        History other = (History) o;
        // text goes through Objects.equals, so a null text equals only another null text.
        return color == other.color
                && color2 == other.color2
                && color3 == other.color3
                && color4 == other.color4
                && speed == other.speed
                && size == other.size
                && direction == other.direction
                && blinkSpeed == other.blinkSpeed
                && blinkText == other.blinkText
                && blinkBackground == other.blinkBackground
                && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal records share a hash; the id is left
        // out to match.
        return Objects.hash(color, color2, color3, color4, text, speed, size, direction,
                blinkSpeed, blinkText, blinkBackground);
    }
}
