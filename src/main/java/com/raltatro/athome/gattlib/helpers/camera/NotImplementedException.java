/*
 * Unchecked exception that WavBuilder throws for unsupported audio formats.
 */
package com.raltatro.athome.gattlib.helpers.camera;

public class NotImplementedException extends RuntimeException {
    public NotImplementedException(String string) {
    }

    public NotImplementedException() {
    }
}
