/*
 * Drives the supply-chain mail pages over HTTP and checks the results in the database, in files on
 * disk and in recipients' mailboxes read back over POP3. mailUser creates a login whose Person row
 * holds its own mailbox address and mail password. mailbox logs into a mailbox with that same
 * password and renders each message as a comparable string. The tests cover mailbox settings,
 * sending with and without attachments, fetching received mail, downloading and deleting it, and
 * the sent box. They also check what is refused to other users, to anonymous callers and to users
 * with no mail settings.
 */
package org.ofbiz.myportal.supplychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.util.ByteArrayDataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;
import org.junit.Test;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.myportal.MyPortalTestCase;

/** Mailbox settings, sending, receiving and the sent box, through the mail stand-in of the test domain example.com. */
public class MailWebTest extends MyPortalTestCase {

	/** A user whose own mailbox is id@example.com. */
	private static Client mailUser(String id) throws Exception {
		// Storing emailAddress and emailPwd on the Person row gives the login the mail settings
		// that the send and fetch pages require. Without them those pages refuse, as the last two
		// tests show.
		createUser(id);
		store("Person", "partyId", id, "emailAddress", id + "@example.com", "emailPwd", "pw");
		return new Client(id, "ofbiz");
	}

	/** Subject, To header and attachments (|name=text) of each mail in the mailbox, read over POP3. */
	private static List<String> mailbox(String address) throws Exception {
		// Uses POP3 on port 110 with the password mailUser stores, so only mailboxes created
		// through mailUser, or mailed to with that password, can be read.
		Store store = Session.getInstance(new Properties()).getStore(new URLName("pop3", "pop3.example.com", 110, null, address, "pw"));
		store.connect();
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			List<String> mails = new ArrayList<String>();
			for (Message message : inbox.getMessages()) {
				// Each message starts as "subject to recipients", which is the prefix matched
				// against the expected list in the send test.
				StringBuilder mail = new StringBuilder(message.getSubject()).append(" to ").append(javax.mail.internet.InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
				// The cast requires multipart content; every mail read here is sent as multipart,
				// and a plain-text message would fail with ClassCastException.
				Multipart parts = (Multipart) message.getContent();
				for (int i = 0; i < parts.getCount(); i++) {
					Part part = parts.getBodyPart(i);
					// Only parts that carry a file name count as attachments. The message body has
					// none, so it adds nothing, and an attachment becomes "|name=text".
					if (part.getFileName() != null) {
						mail.append('|').append(part.getFileName()).append('=').append(IOUtils.toString(part.getInputStream(), "UTF-8"));
					}
				}
				mails.add(mail.toString());
			}
			return mails;
		} finally {
			// Closing in finally releases the POP3 connection even when reading a message throws.
			store.close();
		}
	}

	@Test
	public void mailboxSettingsAreStoredAndReadBack() throws Exception {
		Client user = mailUser("j24");
		// An empty password is refused with a message, and the row is left unchanged.
		assertEquals("邮箱密码不能为空", text(user, "submitEmailSetData", "email", "j24@example.com", "pwd", ""));
		// Surrounding spaces are trimmed from the address and password, and the address is
		// lowercased. The double quotes in the signature come back as single quotes in the
		// settings answer.
		assertEquals("设置成功!", text(user, "submitEmailSetData", "email", " J24New@Example.com ", "pwd", " secret ", "isDelete", "Y", "signature", "张三 \"销售部\""));
		GenericValue person = find("Person", "partyId", "j24");
		assertEquals("j24new@example.com", person.get("emailAddress"));
		assertEquals("secret", person.get("emailPwd"));
		JSONObject settings = user.post(APP + "getEmailSetData");
		assertEquals("j24new@example.com", settings.get("emailAddress"));
		assertEquals("secret", settings.get("pwd"));
		assertEquals("Y", settings.get("isDelete"));
		assertEquals("张三 '销售部'", settings.get("signature"));
	}

	@Test
	public void mailGoesOutWithItsAttachmentAndIsKeptInTheSentBox() throws Exception {
		Client user = mailUser("j25");
		// This is where send keeps the upload. It is deleted first so the exists checks reflect
		// only this run.
		File upload = new File("004_myportal/webapp/myportal/WEB-INF/supplychain/uploadfile/j25quote.txt");
		upload.delete();
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		// TO holds two entries split by a semicolon. The malformed one is dropped, so the
		// recipient list and toEmail hold only the valid address.
		form.put("TO", "j25to@example.com;not-an-address");
		form.put("topic", "报价单 j25");
		form.put("content", "<p>您好</p>");
		// A byte[] value in the form becomes a file part named by its key, which send receives as
		// the attachment.
		form.put("j25quote.txt", "price list 25".getBytes(StandardCharsets.UTF_8));
		assertEquals("success", JSONObject.fromObject(new String(user.multipart(APP + "send", form), StandardCharsets.UTF_8)).get("result"));
		assertEquals(java.util.Arrays.asList("报价单 j25 to j25to@example.com|j25quote.txt=price list 25"), mailbox("j25to@example.com"));
		GenericValue sent = list("SupplyChainSendedEmail", "createUserId", "j25").get(0);
		assertEquals("j25to@example.com", sent.get("toEmail"));
		// attachmentName stores each file name followed by a semicolon.
		assertEquals("j25quote.txt;", sent.get("attachmentName"));
		assertFalse("the upload is removed once sent", upload.exists());

		// With no recipient at all, send answers with an error, and the upload is kept on disk
		// rather than removed.
		form.remove("TO");
		JSONObject noRecipient = JSONObject.fromObject(new String(user.multipart(APP + "send", form), StandardCharsets.UTF_8));
		assertEquals("error", noRecipient.get("result"));
		assertEquals("收件人和密送不能同时为空", noRecipient.get("_ERROR_MESSAGE_"));
		assertTrue("a refused mail leaves its upload behind", upload.exists());
		// Requesting the upload path directly must not return its contents.
		String served = new String(new Client().send("myportal/supplychain/uploadfile/j25quote.txt", "text/plain", new byte[0]), StandardCharsets.UTF_8);
		assertFalse("uploads are not served by the web server", served.contains("price list 25"));
		upload.delete();

		// sendNoneAttach echoes the posted orderId in its answer alongside the success message.
		JSONObject plain = user.post(APP + "sendNoneAttach", "toEmail", "j25plain@example.com", "topic", "采购单", "content", "请发货", "orderId", "j25o");
		assertEquals("邮件发送成功", plain.get("_EVENT_MESSAGE_"));
		assertEquals("j25o", plain.get("orderId"));
		assertEquals(1, mailbox("j25plain@example.com").size());
		// Each successful send adds one row to the sender's sent box, one for the attachment route
		// and one for the plain route.
		assertEquals(2, list("SupplyChainSendedEmail", "createUserId", "j25").size());

		// testAA answers an anonymous caller with a JSON object carrying a name field.
		assertEquals("张三", JSONObject.fromObject(text(new Client(), "testAA", "content", "x")).get("name"));
	}

	@Test
	public void senderWithADottedAddressSends() throws Exception {
		// A login id containing a dot gives a sender address with a dot, and both the multipart
		// and the plain route still deliver.
		Client user = mailUser("j25.dot");
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		form.put("TO", "j25dot@example.com");
		form.put("topic", "点号");
		form.put("content", "c");
		assertEquals("success", JSONObject.fromObject(new String(user.multipart(APP + "send", form), StandardCharsets.UTF_8)).get("result"));
		assertEquals("邮件发送成功", user.post(APP + "sendNoneAttach", "toEmail", "j25dot@example.com", "topic", "t", "content", "c").get("_EVENT_MESSAGE_"));
		assertEquals(2, mailbox("j25dot@example.com").size());
	}

	@Test
	public void receivedMailLeavesTheServerOnlyWhenSetSo() throws Exception {
		Client user = mailUser("j26del");
		// In the N round the fetched mail stays on the server, so the mailbox holds one message.
		// In the Y round the fetch removes every message it reads, including the first, so the
		// count is zero. The isDelete value is the failure message, naming the round.
		for (String isDelete : new String[] { "N", "Y" }) {
			text(user, "submitEmailSetData", "email", "j26del@example.com", "pwd", "pw", "isDelete", isDelete);
			user.post(APP + "sendNoneAttach", "toEmail", "j26del@example.com", "topic", isDelete, "content", "c");
			text(user, "getSynchronizationEmail");
			assertEquals(isDelete, "N".equals(isDelete) ? 1 : 0, mailbox("j26del@example.com").size());
		}
		// The Y round reads the first mail again but stores it only once, so two mails give two
		// received rows.
		assertEquals(2, list("SupplyChainReceivedEmail", "partyId", "j26del").size());
	}

	@Test
	public void receivedMailIsFetchedListedDownloadedAndDeleted() throws Exception {
		Client user = mailUser("j26");
		// Sends the mail over SMTP with commons-mail, so it reaches the mailbox the way outside
		// mail would, with one text attachment.
		MultiPartEmail mail = new MultiPartEmail();
		mail.setHostName("smtp.example.com");
		mail.setCharset("UTF-8");
		mail.setFrom("j26from@example.com", "李四");
		mail.addTo("j26@example.com");
		mail.setSubject("询价 j26");
		mail.setMsg("请报价");
		byte[] attachment = "附件内容 26".getBytes(StandardCharsets.UTF_8);
		mail.attach(new ByteArrayDataSource(attachment, "text/plain"), "j26.txt", "", EmailAttachment.ATTACHMENT);
		mail.send();

		Client anonymous = new Client();
		Client other = mailUser("j26other");
		// isHavingNewEmail counts mail on the server not yet fetched. For anonymous callers, and
		// for a user asking about someone else's party, size is empty instead.
		assertEquals(1, JSONObject.fromObject(text(user, "isHavingNewEmail", "partyId", "j26")).getInt("size"));
		for (Client stranger : new Client[] { anonymous, other }) {
			assertEquals("", JSONObject.fromObject(text(stranger, "isHavingNewEmail", "partyId", "j26")).get("size"));
		}
		// This lookup answers an anonymous caller with the partyId of the given login id.
		assertEquals("j26", JSONObject.fromObject(text(anonymous, "getEmailAndpwdAndPartyId", "userLoginId", "j26")).get("partyId"));

		JSONObject fetched = JSONObject.fromObject(text(user, "getSynchronizationEmail"));
		assertEquals(1, fetched.getInt("results"));
		JSONObject received = fetched.getJSONArray("root").getJSONObject(0);
		assertEquals("询价 j26", received.get("subject"));
		// The sender is rendered as display name plus the HTML-escaped angle-bracketed address.
		// Attachment names appear as attach1, attach2 and so on.
		assertEquals("李四&lt;j26from@example.com&gt;", received.get("from"));
		assertEquals(true, received.get("isNew"));
		assertEquals("j26.txt", received.get("attach1"));
		// After a fetch this progress answer is "1". With no mail settings it is "-1", as the
		// last-but-one test shows.
		assertEquals("1", text(user, "getReceiveEmailPercentage"));
		// After the fetch nothing counts as new any more, so size goes back to empty.
		assertEquals("", JSONObject.fromObject(text(user, "isHavingNewEmail", "partyId", "j26")).get("size"));
		// fetched again: the mail is known by its Message-ID and not stored twice
		JSONObject again = JSONObject.fromObject(text(user, "getSynchronizationEmail"));
		assertEquals(1, again.getInt("results"));
		assertEquals(false, again.getJSONArray("root").getJSONObject(0).get("isNew"));

		// searchReceivedEmail matches part of the subject. The fetched mail is now listed with
		// isNew false.
		JSONArray found = JSONObject.fromObject(text(user, "searchReceivedEmail", "subject", "j26")).getJSONArray("root");
		assertEquals(1, found.size());
		assertEquals(false, found.getJSONObject(0).get("isNew"));
		// Fetching also records the sender in the user's MyContact list under the display name.
		assertEquals("李四", list("MyContact", "partyId", "j26", "emailAddress", "j26from@example.com").get(0).get("contactName"));
		assertEquals(0, JSONObject.fromObject(text(user, "searchReceivedEmail", "subject", "报价")).getJSONArray("root").size());

		String emailId = received.getString("id");
		// LoadFile takes the received mail id and the URL-encoded attachment name as form fields,
		// and answers with the raw attachment bytes.
		byte[] download = user.send("myportal/LoadFile", "application/x-www-form-urlencoded",
				("emailId=" + emailId + "&filename=" + URLEncoder.encode("j26.txt", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(attachment, download);

		// The attachment is also saved on disk under a generated temporary name, held in
		// attachTempName1.
		String tempName = find("SupplyChainReceivedEmail", "emailId", emailId).getString("attachTempName1");
		File saved = new File("004_myportal/webapp/myportal/images/emaildownfile", tempName);
		assertTrue(saved.exists());
		// only the owner gets the attachment, and only by the name the mail shows
		String[][] refused = { { "j26other", "j26.txt" }, { "j26", tempName } };
		for (String[] r : refused) {
			byte[] body = new Client(r[0], "ofbiz").send("myportal/LoadFile", "application/x-www-form-urlencoded", ("emailId=" + emailId + "&filename=" + r[1]).getBytes(StandardCharsets.UTF_8));
			assertFalse(r[0] + " " + r[1], java.util.Arrays.equals(attachment, body));
		}
		// A delete by another user answers "no email" and leaves both the row and the saved file.
		assertEquals("no email", JSONObject.fromObject(text(other, "deleteOneDBEmailInReceivedBox", "emailId", emailId)).get("error"));
		assertTrue(saved.exists());
		// The owner's delete removes the row and the saved attachment file together.
		assertEquals("success", JSONObject.fromObject(text(user, "deleteOneDBEmailInReceivedBox", "emailId", emailId)).get("success"));
		assertNull(find("SupplyChainReceivedEmail", "emailId", emailId));
		assertFalse(saved.exists());
	}

	@Test
	public void sentBoxListsShowsAndDeletesOwnMail() throws Exception {
		Client user = mailUser("j27");
		// Two sent rows with different send dates let the paging check show that the newest comes
		// first.
		store("SupplyChainSendedEmail", "emailId", "j27a", "createUserId", "j27", "toEmail", "a@example.com", "subject", "旧", "content", "x",
				"sendDate", java.sql.Timestamp.valueOf("2026-01-01 08:00:00"));
		store("SupplyChainSendedEmail", "emailId", "j27b", "createUserId", "j27", "toEmail", "b@example.com", "subject", "Bob's 新\\",
				"content", "<p class=\"a\">第一行\n第二行</p>", "attachmentName", "a.txt;", "sendDate", java.sql.Timestamp.valueOf("2026-02-01 08:00:00"));
		// With VIEW_INDEX 0 and VIEW_SIZE 1 only one row is returned, but emailCount still gives
		// the total of two.
		JSONObject page = JSONObject.fromObject(text(user, "seachSendedEmail", "VIEW_INDEX", "0", "VIEW_SIZE", "1"));
		assertEquals(2, page.getInt("emailCount"));
		assertEquals("j27b", page.getJSONArray("emails").getJSONObject(0).get("emailId"));
		// sendDate is rendered as "yyyy-MM-dd HH:mm:ss".
		assertEquals("2026-02-01 08:00:00", page.getJSONArray("emails").getJSONObject(0).get("sendDate"));
		// An apostrophe and a trailing backslash in the subject survive the JSON answer unchanged.
		assertEquals("Bob's 新\\", page.getJSONArray("emails").getJSONObject(0).get("subject"));

		// another user neither reads nor deletes them
		Client other = mailUser("j27other");
		assertEquals("no email", JSONObject.fromObject(text(other, "getOneEmailContentInSendBox", "emailId", "j27b")).get("error"));
		assertEquals("no email", JSONObject.fromObject(text(other, "deleteOneEmailInSendBox", "emailId", "j27a")).get("error"));
		assertTrue(find("SupplyChainSendedEmail", "emailId", "j27a") != null);

		JSONObject one = JSONObject.fromObject(text(user, "getOneEmailContentInSendBox", "emailId", "j27b"));
		// Double quotes in the stored content come back as single quotes, and the newline is
		// removed.
		assertEquals("<p class='a'>第一行第二行</p>", one.get("content"));
		assertEquals("a.txt;", one.get("attachmentName"));

		assertEquals("success", JSONObject.fromObject(text(user, "deleteOneEmailInSendBox", "emailId", "j27b")).get("success"));
		assertNull(find("SupplyChainSendedEmail", "emailId", "j27b"));
		// Deleting a row that no longer exists gives the same "no email" answer as deleting
		// someone else's row.
		assertEquals("no email", JSONObject.fromObject(text(user, "deleteOneEmailInSendBox", "emailId", "j27b")).get("error"));
	}

	@Test
	public void withoutMailboxSettingsNothingIsSentOrFetched() throws Exception {
		createUser("j26none");
		Client user = new Client("j26none", "ofbiz");
		// This login has no mail settings, so sending is refused with the settings message and no
		// sent row is written.
		assertEquals("提示：您的邮箱或邮箱密码未设置", user.post(APP + "sendNoneAttach", "toEmail", "j26x@example.com", "topic", "t", "content", "c").get("_ERROR_MESSAGE_"));
		assertTrue(list("SupplyChainSendedEmail", "createUserId", "j26none").isEmpty());
		assertEquals("提示：您的邮箱或邮箱密码未设置", JSONObject.fromObject(text(user, "getSynchronizationEmail")).get("error"));
		assertEquals("-1", text(user, "getReceiveEmailPercentage"));
	}

	@Test
	public void withoutLoginNothingIsServed() throws Exception {
		JSONObject refused = new Client().post(APP + "getEmailSetData");
		assertEquals("error", refused.get("result"));
		assertEquals("请先登录", refused.get("_ERROR_MESSAGE_"));
		// LoadFile without a login is refused by the servlet, which answers with a 404 page.
		String page = new String(new Client().send("myportal/LoadFile", "application/x-www-form-urlencoded", "emailId=x&filename=a.txt".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		// the servlet's own refusal (its message is not latin-1, so the error page shows it as ?)
		assertTrue(page, page.contains("HTTP ERROR 404"));
	}
}
