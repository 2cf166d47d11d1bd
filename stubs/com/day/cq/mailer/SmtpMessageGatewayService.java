// Stand-in for the host's mail service: hands each mail to commons-email for the SMTP server of
// the settings host.smtp.host and host.smtp.port (default 127.0.0.1:3025), sender host.mail.from.
package com.day.cq.mailer;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class SmtpMessageGatewayService implements MessageGatewayService {
    @Override
    public void send(HtmlEmail email) throws EmailException {
        email.setHostName(System.getProperty("host.smtp.host", "127.0.0.1"));
        email.setSmtpPort(Integer.getInteger("host.smtp.port", 3025));
        if (email.getFromAddress() == null) {
            email.setFrom(System.getProperty("host.mail.from", "noreply@localhost"));
        }
        email.send();
    }
}
