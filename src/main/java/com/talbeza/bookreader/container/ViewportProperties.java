package com.talbeza.bookreader.container;

/**
 * Parsed viewport settings; NaN, or null for userScalable, marks a property that was not given.
 */
public class ViewportProperties {

    /**
     * Besides numbers, width and height may hold -1 for device-width and -2 for device-height.
     */
    private double width = Double.NaN;
    private double height = Double.NaN;

    private double initialScale = Double.NaN;
    private double minimumScale = Double.NaN;
    private double maximumScale = Double.NaN;
    private double targetDensity = Double.NaN;
    private Boolean userScalable = null;

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ViewportProperties)) {
            return false;
        }

        ViewportProperties that = (ViewportProperties) o;

        // Two unset (NaN) values count as equal here.
        if (valuesEqual(this.width, that.width) && valuesEqual(this.height, that.height) && valuesEqual(this.initialScale, that.initialScale) && valuesEqual(this.minimumScale, that.minimumScale) && valuesEqual(this.maximumScale, that.maximumScale) && valuesEqual(this.targetDensity, that.targetDensity)) {
            if (this.userScalable == null) {
                return that.userScalable == null;
            } else {
                return userScalable.equals(that.userScalable);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Accumulated in a long, then folded to an int by XOR of its high and low 32 bits.
        long hash = 0;

        hash *= 31;
        hash ^= Double.doubleToLongBits(this.width);

        hash *= 31;
        hash ^= Double.doubleToLongBits(this.height);

        hash *= 31;
        hash ^= Double.doubleToLongBits(this.initialScale);

        hash *= 31;
        hash ^= Double.doubleToLongBits(this.minimumScale);

        hash *= 31;
        hash ^= Double.doubleToLongBits(this.maximumScale);

        hash *= 31;
        hash ^= Double.doubleToLongBits(this.targetDensity);

        // An unset userScalable leaves the hash unchanged, with no extra multiplication.
        if (userScalable != null) {
            hash *= 31;
            hash ^= userScalable.hashCode();
        }

        return (int) (hash ^ (hash >>> 32));
    }

    /**
     * Splits on ',' or ';', e.g. "width=device-width, initial-scale=1" sets width to -1 and
     * initialScale to 1.0.
     */
    private void parseContent(String s) {

        for (int i = 0; i < s.length(); ) {

            // Skips separators, '=' and whitespace before the next name.
            while (i < s.length() && isTokenChar(s.charAt(i))) {
                i++;
            }
            if (i < s.length()) {
                i = skipToken(s, i);
            }
        }
    }

    /**
     * Reads one name=value pair from a name character and returns where it stopped; a name with no
     * value, as in "width,", sets nothing.
     */
    private int skipToken(String s, int start) {
        int length = s.length();

        int i = start;
        while (i < length && !isTokenChar(s.charAt(i))) {
            i++;
        }

        // A name ended by a delimiter has no value, so the pair is skipped.
        if (i >= length || isDelimiter(s.charAt(i))) {
            return i;
        }

        String name = s.substring(start, i);

        // Moves to the '=' or delimiter that follows the name.
        while (i < length && !isNameChar(s.charAt(i))) {
            i++;
        }

        if (i >= length || isDelimiter(s.charAt(i))) {
            return i;
        }

        // Skips '=' and whitespace, so "width = 320" also gives the value "320".
        while (i < length && isValueChar(s.charAt(i))) {
            i++;
        }

        if (i >= length || isDelimiter(s.charAt(i))) {
            return i;
        }

        int vstart = i;

        while (i < length && !isTokenChar(s.charAt(i))) {
            i++;
        }

        String value = s.substring(vstart, i);

        // Names match case-insensitively; unknown names are ignored.
        applyProperty(name, value);

        return i;
    }

    private void applyProperty(String name, String value) {
        if ("width".equalsIgnoreCase(name)) {
            double width = parseWidth(value);
            if (!Double.isNaN(width)) {
                this.width = width;
            }
        }

        if ("height".equalsIgnoreCase(name)) {
            // Height follows the width rules, including device-width and device-height.
            double height = parseWidth(value);
            if (!Double.isNaN(height)) {
                this.height = height;
            }
        }

        if ("initial-scale".equalsIgnoreCase(name)) {
            double initScale = parseScale(value);
            if (!Double.isNaN(initScale)) {
                this.initialScale = initScale;
            }
        }

        if ("minimum-scale".equalsIgnoreCase(name)) {
            double minScale = parseScale(value);
            if (!Double.isNaN(minScale)) {
                this.minimumScale = minScale;
            }
        }

        if ("maximum-scale".equalsIgnoreCase(name)) {
            double maxScale = parseScale(value);
            if (!Double.isNaN(maxScale)) {
                this.maximumScale = maxScale;
            }
        }

        if ("user-scalable".equalsIgnoreCase(name)) {
            Boolean userScalable = parseUserScalable(value);
            if (userScalable != null) {
                this.userScalable = userScalable;
            }
        }

        if ("target-densityDpi".equalsIgnoreCase(name)) {
            // 項目名としては認識するが、値は保持しない
        }

    }



    /**
     * Never returns null; a null string throws NullPointerException from length().
     */
    public static ViewportProperties parse(String s) {
        ViewportProperties props = new ViewportProperties();

        props.parseContent(s);

        return props;
    }

    private static boolean valuesEqual(double d1, double d2) {
        if (Double.isNaN(d1)) {
            return Double.isNaN(d2);
        } else {
            return d1 == d2;
        }
    }

    private static boolean isNameChar(int c) {
        return isDelimiter(c) || c == '=';
    }

    private static boolean isValueChar(int c) {
        return c == '=' || isWhitespace(c);
    }

    private static boolean isTokenChar(int c) {
        return isDelimiter(c) || isValueChar(c);
    }

    private static boolean isDelimiter(int c) {
        return c == ',' || c == ';';
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t';
    }

    /**
     * Gives -1 for device-width, -2 for device-height, NaN for negatives (the caller ignores it),
     * 1 for non-numeric text, else clamps to 1..10000; e.g. "0.5" gives 1 and "20000" gives 10000.
     */
    private static double parseWidth(String value) {
        if ("device-width".equalsIgnoreCase(value)) {
            return -1;
        } else if ("device-height".equalsIgnoreCase(value)) {
            return -2;
        }

        double w;
        try {
            w = Double.parseDouble(value);
            if (w < 0) {
                return Double.NaN;
            }
            return Math.min(Math.max(w, 1), 10000);
        } catch (NumberFormatException e) {
            // 数値でない場合は既定値を返す
        }

        return 1;
    }

    /**
     * "yes" gives 1.0, device-width or device-height give 10.0, negatives give NaN (ignored),
     * non-numeric text gives 0.1, else clamps to 0.1..10; e.g. "0.01" gives 0.1.
     */
    private static double parseScale(String value) {
        if ("yes".equalsIgnoreCase(value)) {
            return 1.0;
        } else if ("device-width".equalsIgnoreCase(value) || "device-height".equalsIgnoreCase(value)) {
            return 10.0;
        }

        double d;
        try {
            d = Double.parseDouble(value);
            if (d < 0.0) {
                return Double.NaN;
            }
            return Math.min(Math.max(d, 0.1), 10.0);
        } catch (NumberFormatException e) {
            // 数値でない場合は既定値を返す
        }

        return 0.1;
    }

    /**
     * True for yes, device-width, device-height or any number whose absolute value is at least 1;
     * false otherwise, e.g. "-1" is true and "0.5" false.
     */
    private static boolean parseUserScalable(String value) {
        boolean userScalable = "yes".equalsIgnoreCase(value);

        if (!userScalable && !"device-width".equalsIgnoreCase(value) && !"device-height".equalsIgnoreCase(value)) {
            if ("no".equalsIgnoreCase(value)) {
                userScalable = false;
            } else {
                try {
                    double numeric = Double.parseDouble(value);
                    if ((numeric <= -1.0) || (1.0 <= numeric)) {
                        userScalable = true;
                    } else {
                        userScalable = false;
                    }
                } catch (NumberFormatException e) {
                    userScalable = false;
                }
            }
        } else {
            userScalable = true;
        }
        return userScalable;
    }
}
