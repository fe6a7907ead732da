/*
 * Checked exception that only carries a detail message, handed unchanged to Exception.
 */
package com.fentenex.core.exceptions;

public class BitmapSizeException extends Exception {

    private static final long serialVersionUID = -9086199523732299914L;

    public BitmapSizeException(String detail) {
        super(detail);
    }
}
