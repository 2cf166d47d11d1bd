/*
 * Checked exception that carries a message together with its underlying cause.
 */
package com.adobe.fmdita.exception;

public class ApplicationException extends Exception {
    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
