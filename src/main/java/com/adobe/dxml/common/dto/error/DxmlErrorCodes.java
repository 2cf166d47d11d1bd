/*
 * Lists the error codes; DxmlApiError writes a code's name into its answer.
 */
package com.adobe.dxml.common.dto.error;

public enum DxmlErrorCodes {
    TECHNICAL_ERROR
}
