/*
 * Sits in com.parse, Parse's own package; the queue is nulled first so Parse.destroy() doesn't
 * reach it.
 */
package com.parse;

/**
 * Parse keeps its state in the JVM, while each test starts the app anew: this lets the next
 * start initialise it again. The host grants no permission while the app starts, so Parse made
 * its command cache without a connectivity notifier, which destroy() can't stop: it is dropped.
 */
public class ParseReset {
    public static void destroy() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
