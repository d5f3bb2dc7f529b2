/*
 * Fetches a user's POP3 inbox and stores each message not yet saved for that party and address in
 * SupplyChainReceivedEmail. It then answers with one page of the stored mail as JSON.
 * jsonEmailAndSave drives the work: it loads the known message ids through getReceivedEmailDB and
 * keys each message by getUid. It skips known messages with isReceivedEmail and hands new ones to
 * saveEmail. saveEmail builds the row from getFrom and collectParts and writes up to three
 * attachments through saveFile. Progress lives in an EmailRecieveProcess placed in the HttpSession
 * before fetching starts and marked finished whether fetching succeeds or fails.
 */
package org.ofbiz.myportal.supplychain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

import com.sun.mail.pop3.POP3Folder;

/**
 * 收取邮件：从用户邮箱的 POP3 服务器收取新邮件，保存到 SupplyChainReceivedEmail，
 * 附件(最多3个)保存到 webapp 的 images/emaildownfile/ 下.
 */
public class ReceiveOneMail {

	/**
	 * Module name passed to Debug with each log entry.
	 */
	public static final String module = ReceiveOneMail.class.getName();

	/** 收取进度在 session 中的键 */
	private static final String PROCESS = EmailRecieveProcess.class.getName();

	/** 每封邮件保存的附件数(实体中有3组附件字段) */
	private static final int MAX_ATTACH = 3;

	/**
	 * 邮箱的 POP3 地址：与发信时的 smtp.<域名>.com 相同，收信服务器为 pop3.<域名>.com，
	 * 登录名为邮箱地址.
	 * @param email 邮箱地址，如 user@example.com
	 * @param pwd 邮箱密码
	 */
	public static URLName getURLName(String email, String pwd) {
		// The host is the text between the @ and the next dot. For an address at example.com this
		// gives example, so the server is pop3.example.com on the default port.
		int index = email.indexOf('@');
		int dot = email.indexOf('.', index);
		String host = email.substring(index + 1, dot);
		return new URLName("pop3", "pop3." + host + ".com", -1, null, email, pwd);
	}

	/**
	 * 已保存到本地的该邮箱邮件的 messageId 列表.
	 */
	public static ArrayList<String> getReceivedEmailDB(String partyId, String email, GenericDelegator delegator) throws GenericEntityException {
		// Rows without a messageId are skipped, so such mail can never match as already received.
		ArrayList<String> messageIds = new ArrayList<String>();
		List<GenericValue> emails = delegator.findByAnd("SupplyChainReceivedEmail", UtilMisc.toMap("partyId", partyId, "toEmail", email));
		for (GenericValue gv : emails) {
			String messageId = gv.getString("messageId");
			if (messageId != null) {
				messageIds.add(messageId);
			}
		}
		return messageIds;
	}

	/**
	 * 该邮件是否已保存到本地.
	 */
	public static boolean isReceivedEmail(String uid, ArrayList<String> receivedIds) {
		// A null uid is never known, so a message with neither a Message-ID nor a POP3 UID is
		// saved again on every fetch.
		return uid != null && receivedIds.contains(uid);
	}

	/**
	 * 收取新邮件并保存，然后返回收件箱的一页(格式与 searchReceivedEmail 相同，新收的邮件 isNew 为 true).
	 * 进度(EmailRecieveProcess)以类名为键保存在 session 中，收完后标记为已完成.
	 * @param start 页码(从0开始)
	 * @param limit 每页数量
	 * @param path 附件保存目录
	 * @return result 为 success 或 error，content 为 JSON 或错误提示
	 */
	public static Map<String, String> jsonEmailAndSave(String email, String pwd, int start, int limit, String partyId,
			GenericDelegator delegator, String path, HttpSession session) {
		Map<String, String> result = new HashMap<String, String>();
		EmailRecieveProcess process = new EmailRecieveProcess();
		// Clears the _processwaitCount attribute and puts the fresh progress object in place, so a
		// poll during this fetch reads this run's progress, not a previous run's.
		session.removeAttribute(PROCESS + "_processwaitCount");
		session.setAttribute(PROCESS, process);

		List<String> newEmailIds = new ArrayList<String>();
		Store store = null;
		Folder folder = null;
		boolean isDelete = false;
		try {
			GenericValue emailSet = delegator.findByPrimaryKey("SupplyChainEmailSet", UtilMisc.toMap("partyId", partyId, "emailAddress", email));
			// Deleting needs a read-write folder. Otherwise the inbox is opened read-only.
			isDelete = emailSet != null && "Y".equals(emailSet.getString("isDelete"));
			Session mailSession = Session.getDefaultInstance(System.getProperties(), null);
			store = mailSession.getStore(getURLName(email.trim(), pwd.trim()));
			store.connect();
			folder = store.getFolder("INBOX");
			folder.open(isDelete ? Folder.READ_WRITE : Folder.READ_ONLY);

			// The list grows as messages are saved, so a second copy with the same id within one
			// fetch is skipped too.
			ArrayList<String> receivedIds = getReceivedEmailDB(partyId, email, delegator);
			Message[] messages = folder.getMessages();
			if (messages.length > 0) {
				process.setCount(messages.length);
			}
			for (int i = 0; i < messages.length; i++) {
				process.setIndex(i);
				MimeMessage msg = (MimeMessage) messages[i];
				String uid = getUid(folder, msg);
				if (!isReceivedEmail(uid, receivedIds)) {
					// newEmailIds collects emailIds, not uids, because the page below compares
					// them with each row's emailId to set isNew.
					newEmailIds.add(saveEmail(msg, uid, email, partyId, delegator, path));
					if (uid != null) {
						receivedIds.add(uid);
					}
				}
				// When deleting, every message is flagged, including ones stored on an earlier
				// fetch. The flags take effect when the folder is closed with expunge set.
				if (isDelete) {
					msg.setFlag(Flags.Flag.DELETED, true);
				}
			}
		} catch (Exception e) {
			// Any failure, including a wrong password or host, ends with an error answer. Messages
			// saved before the failure stay stored, and finally still closes the connection and
			// marks progress finished.
			Debug.logError(e, "receive email error: " + email, module);
			result.put("result", "error");
			result.put("content", "提示：收取邮件时出错，请检查您的邮箱和密码的设置");
			return result;
		} finally {
			try {
				if (folder != null && folder.isOpen()) {
					// Closing with isDelete true expunges the flagged messages. A read-only folder
					// is closed without expunging.
					folder.close(isDelete);
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				Debug.logWarning(e, "close mail store error", module);
			}
			// 收完后进度留在 session 中(已完成)，getReceiveEmailPercentage 据此答 1
			process.setFinished();
		}

		JSONObject resultObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm");
		try {
			// Newest first by sendDate, over all stored mail for this address, not just this
			// fetch.
			List<GenericValue> emails = delegator.findByAnd("SupplyChainReceivedEmail", UtilMisc.toMap("partyId", partyId, "toEmail", email), UtilMisc.toList("-sendDate"));
			// start is a page number. start 2 with limit 10 covers rows 20 to 29, cut at the list
			// size. A page past the end leaves root empty, while results still gives the total.
			int lowIndex = start * limit;
			int highIndex = Math.min(lowIndex + limit, emails.size());
			resultObject.put("results", emails.size());
			for (int j = lowIndex; j < highIndex; j++) {
				GenericValue gv = emails.get(j);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", gv.getString("fromEmail"));
				jsonObject.put("subject", gv.getString("subject"));
				jsonObject.put("sendDate", format.format(gv.getTimestamp("sendDate")));
				jsonObject.put("id", gv.getString("emailId"));
				jsonObject.put("isNew", newEmailIds.contains(gv.getString("emailId")));
				// Attachment names are numbered without gaps: if only slot 3 holds a name, it is
				// sent as attach1 and attachCount is 1.
				int i = 0;
				for (int n = 1; n <= MAX_ATTACH; n++) {
					String attachRealName = gv.getString("attachRealName" + n);
					if (attachRealName != null && attachRealName.length() > 0) {
						jsonObject.put("attach" + (++i), attachRealName);
					}
				}
				jsonObject.put("attachCount", i);
				jsonObject.put("to", gv.getString("toEmail"));
				jsonArray.add(jsonObject);
			}
			resultObject.put("root", jsonArray);
		} catch (GenericEntityException e) {
			Debug.logError(e, "find received email error", module);
			result.put("result", "error");
			result.put("content", "提示：查询已收邮件时出错，请稍后再试");
			return result;
		}
		result.put("result", "success");
		result.put("content", resultObject.toString());
		return result;
	}

	/**
	 * 邮件的唯一标识：Message-ID(去掉尖括号)，没有时用 POP3 的 UID.
	 */
	private static String getUid(Folder folder, MimeMessage msg) throws MessagingException {
		String uid = msg.getMessageID();
		if (uid != null) {
			// Strips one leading < and one trailing >, so <abc@host> becomes abc@host.
			uid = uid.replaceAll("^<|>$", "");
		} else if (folder instanceof POP3Folder) {
			// POP3Folder can supply the server's UID when there is no Message-ID. For any other
			// folder type the uid stays null.
			uid = ((POP3Folder) folder).getUID(msg);
		}
		return uid;
	}

	/**
	 * 保存一封邮件及其附件，返回 emailId.
	 */
	private static String saveEmail(MimeMessage msg, String uid, String email, String partyId, GenericDelegator delegator, String path)
			throws MessagingException, IOException, GenericEntityException {
		// emailId comes from the delegator's sequence and is independent of the message id kept in
		// messageId.
		String emailId = delegator.getNextSeqId("SupplyChainReceivedEmail");
		GenericValue gv = delegator.makeValue("SupplyChainReceivedEmail", UtilMisc.toMap("emailId", emailId, "partyId", partyId, "toEmail", email, "messageId", uid));
		gv.set("fromEmail", getFrom(msg));
		gv.set("subject", msg.getSubject() == null ? "" : msg.getSubject());
		Date sendDate = msg.getSentDate();
		// A missing sent date falls back to the time of saving, so rows written here always have a
		// sendDate to sort and format.
		gv.set("sendDate", sendDate == null ? UtilDateTime.nowTimestamp() : new Timestamp(sendDate.getTime()));

		StringBuilder html = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		List<Part> attachments = new ArrayList<Part>();
		collectParts(msg, html, plain, attachments);
		// HTML wins over plain text. Plain text is used only when no HTML part was found.
		gv.set("content", html.length() > 0 ? html.toString() : plain.toString());

		// With no path, no attachment is written or recorded.
		if (path != null) {
			File dir = new File(path);
			dir.mkdirs();
			// Only the first three attachments are kept, matching the three field groups. Later
			// ones are neither written nor listed.
			for (int n = 1; n <= attachments.size() && n <= MAX_ATTACH; n++) {
				Part part = attachments.get(n - 1);
				String realName = part.getFileName() == null ? "attachment" + n : MimeUtility.decodeText(part.getFileName()).trim();
				// The extension is taken from the last dot and kept only if it is a dot plus 1 to
				// 10 letters or digits. So report.PDF keeps .PDF and a.tar.gz keeps .gz, while a
				// name whose only dot comes first gets no extension.
				int dot = realName.lastIndexOf('.');
				String ext = dot > 0 ? realName.substring(dot) : "";
				if (!ext.matches("\\.[A-Za-z0-9]{1,10}")) {
					ext = "";
				}
				// 附件目录也是静态资源目录，文件名不可猜测，只经 LoadFile 按邮件取得
				String tempName = emailId + "_" + UUID.randomUUID().toString().replace("-", "") + ext;
				// The stored name is the emailId, an underscore, 32 hex digits of a UUID and the
				// checked extension. The decoded original name is kept separately for display.
				saveFile(part, new File(dir, tempName));
				gv.set("attachRealName" + n, realName);
				gv.set("attachTempName" + n, tempName);
			}
		}
		delegator.create(gv);
		return emailId;
	}

	private static void saveFile(Part part, File file) throws MessagingException, IOException {
		InputStream in = part.getInputStream();
		OutputStream out = new FileOutputStream(file);
		// Copies in 8 KB chunks. Both streams are closed even when copying fails.
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * 发件人，格式为 名字&amp;lt;地址&amp;gt;(收件箱列表按此格式取联系人).
	 */
	private static String getFrom(MimeMessage msg) throws MessagingException {
		Address[] from = msg.getFrom();
		// A message without a From header stores null as fromEmail.
		if (from == null || from.length == 0) {
			return null;
		}
		if (!(from[0] instanceof InternetAddress)) {
			// A non-internet address uses its text form both as the name and as the address.
			return from[0].toString() + "&lt;" + from[0].toString() + "&gt;";
		}
		InternetAddress address = (InternetAddress) from[0];
		String personal = address.getPersonal();
		// Angle brackets are stripped from the display name so that only the escaped pair marks
		// the address. With no display name the address itself serves as the name, giving
		// address&lt;address&gt;.
		String name = (personal == null || personal.trim().length() == 0) ? address.getAddress() : personal.replace("<", "").replace(">", "").trim();
		return name + "&lt;" + address.getAddress() + "&gt;";
	}

	/**
	 * 取出正文(html 或纯文本)和附件.
	 */
	private static void collectParts(Part part, StringBuilder html, StringBuilder plain, List<Part> attachments) throws MessagingException, IOException {
		// Multiparts are walked recursively, so bodies and attachments nested at any depth are
		// found.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				collectParts(multipart.getBodyPart(i), html, plain, attachments);
			}
		} else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			// A part with a file name or an attachment disposition counts as an attachment even if
			// its type is text, because this check comes before the text checks.
			attachments.add(part);
		} else if (part.isMimeType("text/html")) {
			// Several HTML or plain parts are joined in order. Parts of any other type without a
			// file name, such as inline images, are dropped.
			html.append((String) part.getContent());
		} else if (part.isMimeType("text/plain")) {
			plain.append((String) part.getContent());
		}
	}
}
