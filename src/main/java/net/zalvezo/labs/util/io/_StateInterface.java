/*
 * Each state's process takes a code point stream with byte and int arrays, and returns the state
 * to run next.
 */
package net.zalvezo.labs.util.io;

import java.io.IOException;

import net.zalvezo.labs.util.fast.ByteArray;
import net.zalvezo.labs.util.fast.IntArray;

interface _StateInterface {
	public _StateInterface process(CodePointStream cps, ByteArray ba, IntArray ia)  throws IOException;
}
