/*
 * Declares a yes/no membership test for a single int value.
 */
package net.zalvezo.labs.util;

public interface IntContains {
    boolean contains(int value);
}
