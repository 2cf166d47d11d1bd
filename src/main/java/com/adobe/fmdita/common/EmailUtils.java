/*
 * Builds an HTML mail from a parameter map and hands it to the mail gateway for delivery.
 */
package com.adobe.fmdita.common;

import com.day.cq.mailer.MessageGatewayService;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public final class EmailUtils {
    private EmailUtils() {
    }

    /** Sends the HTML "msg" with "subject" to the address "recipient" through the mail service. */
    public static void sendHTMLEmail(Map<String, String> params, MessageGatewayService gateway) throws EmailException {
        HtmlEmail email = new HtmlEmail();
        // UTF-8 lets non-ASCII subject and body text be encoded.
        email.setCharset(StandardCharsets.UTF_8.name());
        email.addTo(params.get("recipient"));
        email.setSubject(params.get("subject"));
        email.setHtmlMsg(params.get("msg"));
        // The caller supplies the gateway, and failures surface as EmailException.
        gateway.send(email);
    }
}
