package com.parse;

/**
 * Parse keeps static state while Robolectric makes a new Application for each test: call
 * reset() in @After so the next test can initialise Parse again.
 */
public final class ParseTestReset {
    public static void reset() {
        Parse.destroy();
    }
}
