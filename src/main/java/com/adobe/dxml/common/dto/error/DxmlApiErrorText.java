package com.adobe.dxml.common.dto.error;

/**
 * An API error answered as plain text.
 */
public class DxmlApiErrorText {
    private final DxmlErrorCodes code;
    private final String message;

    public DxmlApiErrorText(DxmlErrorCodes code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code.name() + ": " + message;
    }
}
