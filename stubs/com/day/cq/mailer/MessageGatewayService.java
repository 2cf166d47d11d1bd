// Stand-in for the host's API: the mail service that sends the project's HTML mails.
package com.day.cq.mailer;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public interface MessageGatewayService {
    void send(HtmlEmail email) throws EmailException;
}
