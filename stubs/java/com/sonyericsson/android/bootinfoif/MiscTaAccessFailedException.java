/*
 * Stand-in for the MiscTA library's access failure, thrown when a trim-area unit can't be read.
 */
package com.sonyericsson.android.bootinfoif;

public class MiscTaAccessFailedException extends Exception {

    public MiscTaAccessFailedException(String message) {
        super(message);
    }
}
