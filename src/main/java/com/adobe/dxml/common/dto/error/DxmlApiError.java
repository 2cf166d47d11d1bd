package com.adobe.dxml.common.dto.error;

import org.json.JSONObject;

/**
 * An API error; its string form is the JSON body of the error answer.
 */
public class DxmlApiError {
    protected final DxmlErrorCodes code;
    protected final String message;

    public DxmlApiError(DxmlErrorCodes code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // code must not be null. A null message leaves the "message" key out of the JSON, because
        // org.json drops keys put with null.
        return new JSONObject().put("code", code.name()).put("message", message).toString();
    }
}
