/*
 * Marks a range of an int array by offset and length.
 */
package net.zalvezo.labs.util;

public class IntWindow {
    public int[] data;
    public int offset;
    public int length;
}
