/*
 * Immutable pixel area with public final fields and no checks on sign or bounds.
 */
package gcd.bint.model;

/**
 * Area of a bitmap in pixels.
 */
public class Rectangle {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
