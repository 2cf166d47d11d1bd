// Stand-in for the host's API: the title of an asset.
package com.day.cq.dam.commons.util;

import org.apache.sling.api.resource.Resource;

public final class UIHelper {
    private UIHelper() {
    }

    /** dc:title of the asset's metadata, else jcr:title of its content, else its name. */
    public static String getTitle(Resource resource) {
        if (resource == null) {
            return "";
        }
        Resource metadata = resource.getChild("jcr:content/metadata");
        Resource content = resource.getChild("jcr:content");
        String title = metadata == null ? null : metadata.getValueMap().get("dc:title", String.class);
        if (title == null && content != null) {
            title = content.getValueMap().get("jcr:title", String.class);
        }
        return title != null ? title : resource.getName();
    }
}
