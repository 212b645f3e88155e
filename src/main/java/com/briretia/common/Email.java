package com.briretia.common;

import com.briretia.common.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Email is a class to provide functionality to send a basic email.
 */
public class Email {
	/**
	 * Sends an email with the given parameters, using the mail.smtp* settings of the given config.
	 * @param to List of email addresses to send to. Must be valid email addresses.
	 * @param from Email address to send from. Must be a valid email address.
	 * @param subject Subject of the email.
	 * @param body Body of the email.
	 * @throws MessagingException throws when the given email addresses are invalid. (probably)
	 */
	public static void sendEmail(Config config, List<String> to, String from, String subject, String body) throws MessagingException {		 
		// Only keys starting with "mail.smtp" reach the session, including mail.smtp.user and
		// mail.smtp.password used below.
		Properties p = new Properties();
		// Add any mail.smtp configuration into the properties object to be used by the session.
		for (String valueKey : config.valueKeys()) {
			if (valueKey.startsWith("mail.smtp")) {
				p.put(valueKey, config.value(valueKey));
			}
		}
		
		// If we require authentication (default off i.e. anonymous)
		Session session;
		
		// Only "true" in any case turns authentication on; a missing or other value leaves it off.
		if (Boolean.parseBoolean(p.getProperty("mail.smtp.auth", "false"))) {
			p.put("mail.smtp.auth", "true");
			// Get the username and password from the properties table.
			final String emailUsername = p.getProperty("mail.smtp.user");
			final String emailPassword = p.getProperty("mail.smtp.password");			
			
			// Create an authenticator
			Authenticator auth = new Authenticator() {
				public PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(emailUsername, emailPassword);
				}
			};
			
			// The default session is created once per JVM, so properties and authenticator from
			// the first call are kept by later calls.
			session = Session.getDefaultInstance(p, auth);
		} else {
			session = Session.getDefaultInstance(p);
		}
		
		
		Multipart emailMp = new MimeMultipart();
		
		MimeBodyPart bodyPart = new MimeBodyPart();
		// The body is sent as a single text/plain part in UTF-8.
		bodyPart.setText(body, "UTF-8");

		emailMp.addBodyPart(bodyPart);
		
		Message email = new MimeMessage(session);
		
		email.setFrom(new InternetAddress(from));
		
		List<InternetAddress> recipients = new ArrayList<InternetAddress>();
		// Every address is parsed before anything is sent, so one malformed address throws
		// AddressException and no mail goes out.
		for (String toAddress : to) {
			recipients.add(new InternetAddress(toAddress));
		}
		
		email.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
		
		email.setSubject(subject);
		
		email.setContent(emailMp);
		
		// Connects with the session's SMTP settings, sends, and closes the connection.
		Transport.send(email);
		
	}
}
