package net.zalvezo.labs.util;

/**
 * Compares primitive ints without boxing. The sorts in this package only call intCompare.
 */
public interface IntComparator {
    /** Compares two ints. Returns a negative value if the left is less than the right, a positive value if it is greater, and 0 if they're the same. */
    int intCompare(int a,int b);
    
    /** Checks if two ints are the same.*/
    boolean intEqual(int a,int b);
}
