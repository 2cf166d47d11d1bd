package com.adobe.dxml.common.dto.error;

/**
 * An API error answered as plain text.
 */
public class DxmlApiErrorText extends DxmlApiError {
    public DxmlApiErrorText(DxmlErrorCodes code, String message) {
        super(code, message);
    }

    @Override
    public String toString() {
        // Plain-text form, e.g. "TECHNICAL_ERROR: timeout". A null message prints as "null".
        return code.name() + ": " + message;
    }
}
