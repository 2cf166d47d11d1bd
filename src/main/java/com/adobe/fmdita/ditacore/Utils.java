package com.adobe.fmdita.ditacore;

import org.w3c.dom.Element;

public final class Utils {
    private Utils() {
    }

    /** Whether the element's DITA class attribute holds the class token, e.g. "map/topicref". */
    public static boolean hasClass(Element element, String cls) {
        // Padding with spaces matches whole tokens only, so "map/topic" does not match
        // "map/topicref".
        return (" " + element.getAttribute("class") + " ").contains(" " + cls + " ");
    }
}
