package com.talbeza.bookreader.container;

public class Rectangle {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public Rectangle(int left, int top, int width, int height) {
        this.left   = left;
        this.top    = top;
        this.width  = width;
        this.height = height;
    }

    /**
     * Places the rectangle at the origin; sizes are not checked, so negative values pass.
     */
    public Rectangle(int width, int height) {
        this.left = 0;
        this.top = 0;
        this.width  = width;
        this.height = height;
    }
}
