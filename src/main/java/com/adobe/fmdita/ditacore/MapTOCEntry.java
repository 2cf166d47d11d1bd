package com.adobe.fmdita.ditacore;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * One topic reference of a map.
 */
public class MapTOCEntry {
    private final Element element;

    /** parent: the entry this one is nested in, null at the top of the map. */
    public MapTOCEntry(Element element, MapTOCEntry parent) {
        this.element = element;
    }

    /** The href, "" when there is none. */
    public String getHref() {
        // DOM gives "" for an absent attribute, so this never returns null.
        return element.getAttribute("href");
    }

    /** The scope, "" when not given (local). */
    public String getScope() {
        return element.getAttribute("scope");
    }

    /** The format, or "ditamap" for a reference to a .ditamap file when not given. */
    public String getFormat() {
        String format = element.getAttribute("format");
        // Fragment and query are cut before taking the extension, and case is ignored. For
        // example, "sub.DITAMAP#x" gives "ditamap".
        if (format.isEmpty() && "ditamap".equalsIgnoreCase(FilenameUtils.getExtension(getHref().replaceAll("[#?].*", "")))) {
            return "ditamap";
        }
        // An explicit format is returned as given, even for a .ditamap href.
        return format;
    }
}
