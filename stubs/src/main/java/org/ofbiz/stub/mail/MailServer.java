/*
 * Stands in for the outside mail server of the users' mailboxes (004_myportal: SendEmail sends
 * through smtp.<domain>.com, ReceiveOneMail reads pop3.<domain>.com). GreenMail with SMTP on port
 * 25 and POP3 on port 110 of one loopback address; stubs/hosts maps the test mail domain's host
 * names (smtp.example.com, pop3.example.com) to that address. Authentication is disabled, so
 * mailboxes are created on demand: mail to user@example.com lands in the mailbox whose POP3 login
 * is user@example.com.
 *
 * Usage: MailServer (runs until stopped); the host's Start calls start()/stop().
 */
package org.ofbiz.stub.mail;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailServer {

	/** The loopback address stubs/hosts gives to smtp.example.com and pop3.example.com. */
	public static final String ADDRESS = "127.0.0.3";
	public static final int SMTP_PORT = 25;
	public static final int POP3_PORT = 110;

	private static GreenMail greenMail;

	public static synchronized void start() {
		if (greenMail != null) {
			return;
		}
		GreenMail server = new GreenMail(new ServerSetup[] {
				new ServerSetup(SMTP_PORT, ADDRESS, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(POP3_PORT, ADDRESS, ServerSetup.PROTOCOL_POP3) });
		server.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		server.start();
		greenMail = server;
	}

	public static synchronized void stop() {
		if (greenMail != null) {
			greenMail.stop();
			greenMail = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				stop();
			}
		}));
		System.out.println("MailServer: SMTP " + ADDRESS + ":" + SMTP_PORT + ", POP3 " + ADDRESS + ":" + POP3_PORT);
		Thread.currentThread().join();
	}
}
