package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathConverter;

/**
 * A topic reference: a repository path, or a GUID reference ("GUID-&lt;id&gt;.&lt;extension&gt;").
 */
public class Reference {
    private final String value;

    /**
     * Package-private: references are made through ReferenceFactory.
     */
    Reference(String value) {
        this.value = value;
    }

    /** This reference in the converter's form. */
    public Reference accept(PathConverter converter) {
        // Returns a Reference; this one is never changed, since its value is final.
        return converter.convert(this);
    }

    public String getString() {
        return value;
    }
}
