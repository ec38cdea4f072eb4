// Stand-in for part of DataFixerUpper's error reporting: not the real library.
package com.mojang.serialization;

/** Thrown by a codec that cannot read (or write) a value; parse/encodeStart turn it into an error result. */
public class DecodeException extends IllegalArgumentException {
    public DecodeException(String message) {
        super(message);
    }
}
