package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

public final class MiscUtils {
    private MiscUtils() {
    }

    /** A resolver working with the given session. */
    public static ResourceResolver getResourceResolver(ResourceResolverFactory factory, Session session) throws LoginException {
        // The resolver works with the caller's session instead of logging in.
        return factory.getResourceResolver(Collections.singletonMap("user.jcr.session", (Object) session));
    }

    /**
     * Writes a zip of the named entries to out, leaving out open. Names without content (null) are
     * left out; folder, when not null, is the folder the entries are put in.
     */
    public static void zipFiles(List<String> names, OutputStream out, Function<String, InputStream> content, String folder)
            throws IOException {
        // The zip stream is only finished, never closed, so out stays open for the caller.
        ZipOutputStream zip = new ZipOutputStream(out);
        for (String name : names) {
            InputStream in = content.apply(name);
            if (in == null) {
                continue;
            }
            // Names are not de-duplicated, and a repeated entry name makes putNextEntry throw
            // ZipException.
            zip.putNextEntry(new ZipEntry(folder == null ? name : folder + "/" + name));
            // Each content stream is closed after its entry, even when copying fails.
            try (InputStream stream = in) {
                IOUtils.copy(stream, zip);
            }
            zip.closeEntry();
        }
        // finish writes the zip's central directory without closing out.
        zip.finish();
    }
}
