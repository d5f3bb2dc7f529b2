/*
 * Serves the portal's mailbox requests. Each public method reads request parameters and the
 * session's userLogin, looks up the user's Person record for the mail address and password, and
 * writes a short JSON-like reply to the response while returning an event result string.
 * isHavingNewEmail and getSynchronizationEmail reach the mail server through ReceiveOneMail.
 * searchReceivedEmail reads only stored SupplyChainReceivedEmail rows through
 * searchReceivedEmailDB, which also adds each listed sender to the user's contacts via
 * addMyContacterList. getReceiveEmailPercentage polls an EmailRecieveProcess kept in the HTTP
 * session, and the only shared static state is the date format behind the synchronized formatDate.
 */
package org.ofbiz.myportal.supplychain;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import javolution.util.FastList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.model.DynamicViewEntity;
import org.ofbiz.entity.transaction.GenericTransactionException;
import org.ofbiz.entity.transaction.TransactionUtil;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;

public class ReceiveEmailService {
	/**
	 * Bundle name for localized labels such as the not-logged-in message.
	 */
	public static final String resource = "MyPortalUiLabels";

	private static String dateformat = "yy-MM-dd HH:mm";
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance goes through the
	 * synchronized formatDate.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat(dateformat);

	/**
	 * Counts the inbox messages of the given party that are not stored yet and
	 * writes them as {size:n}; an empty size is written when there are none, the
	 * party is not the logged-in user's or the mailbox cannot be read.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static String isHavingNewEmail(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/xml;charset=UTF-8");
		int size = 0;
		String userPartyId = request.getParameter("partyId");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		// The requested partyId must match the logged-in user's own partyId after trimming, so one
		// user cannot count another user's mailbox.
		if (userPartyId == null || "".equals(userPartyId) || userLogin == null || !userPartyId.trim().equals(userLogin.getString("partyId"))) {
			response.getWriter().write("{size:\"\"}");
			return "success";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue person = null;
		try {
			person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userPartyId.trim()));
		} catch (GenericEntityException e1) {
			response.getWriter().write("{size:\"\"}");
			return "success";
		}
		if (person == null) {
			response.getWriter().write("{size:\"\"}");
			return "success";
		}
		String email = person.getString("emailAddress");
		String pwd = person.getString("emailPwd");
		// Both the address and the password are needed to build the store URL, so a missing one
		// ends with the empty reply instead of a connection attempt.
		if (email == null || pwd == null) {
			response.getWriter().write("{size:\"\"}");
			return "success";
		}
		email = email.trim();
		pwd = pwd.trim();

		Folder folder = null;
		Store store = null;
		try {
			Properties props = System.getProperties();
			Session session = Session.getDefaultInstance(props, null);
			URLName urln = ReceiveOneMail.getURLName(email, pwd);
			store = session.getStore(urln);
			store.connect();
			// Loads the Message-IDs already saved for this party and address, which
			// isReceivedEmail checks each server message against.
			ArrayList<String> emailIdArr = ReceiveOneMail.getReceivedEmailDB(userPartyId, email, delegator);
			folder = store.getFolder("INBOX");
			// Read-only, so counting never changes flags on the server.
			folder.open(Folder.READ_ONLY);
			Message message[] = folder.getMessages();
			for (int i = 0; i < message.length; i++) {
				MimeMessage msg = (MimeMessage) message[i];
				String uid = msg.getMessageID();
				if (uid != null) {
					// Strips one leading '<' and one trailing '>' so server IDs match the stored
					// form, e.g. "<abc@host>" becomes "abc@host".
					uid = uid.replaceAll("^<|>$", "");
				}
				if (!ReceiveOneMail.isReceivedEmail(uid, emailIdArr)) {
					size++;
				}
			}
		} catch (Exception e) {
			// Any connection or read failure is only logged; size keeps whatever count was reached
			// and the finally block still writes a reply.
			System.out.println("=================================userPartyId is " + userPartyId + ",when isHavingNewEmail to connect store, err,my be your email or pwd err.");
		} finally {
			try {
				if (folder != null) {
					// Closing with false leaves deleted messages on the server; close errors are
					// ignored so the reply below is always written.
					folder.close(false);
				}
				if (store != null) {
					store.close();
				}
			} catch (Exception e) {
			}
			// A count of zero is reported as an empty size, the same reply as the early-return
			// cases, so the client cannot tell "no new mail" from "could not check".
			if (size == 0) {
				response.getWriter().write("{size:\"\"}");
			} else {
				response.getWriter().write("{size:" + size + "}");
			}
		}
		return "success";
	}

	/*
	 * Looks up the partyId of the given userLoginId and writes it as JSON.
	 */
	public static String getEmailAndpwdAndPartyId(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/xml;charset=UTF-8");
		String userLoginId = null;
		userLoginId = request.getParameter("userLoginId");
		// Only a missing parameter is rejected here; an empty one goes on to a lookup that
		// normally finds no UserLogin.
		if (userLoginId == null) {
			response.getWriter().write("{partyId:\"\"}");
			return "success";
		}
		StringBuffer sb = new StringBuffer();
		try {
			GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
			GenericValue userLogin = delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", userLoginId));
			if (null != userLogin && null != userLogin.getString("partyId")) {
				sb.append("{partyId:\"").append(userLogin.getString("partyId")).append("\"}");
			} else {
				sb = new StringBuffer("{partyId:\"\"}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sb = new StringBuffer("{partyId:\"\"}");
			return "success";
		} finally {
			// Runs on every path, including the catch that returns early, so the client always
			// gets either the partyId or the empty reply.
			response.getWriter().write(sb.toString());
		}

		return "success";

	}

	/**
	 * This method will not recieve the email from server. It just check the
	 * session attribute and the process of receiving is working by process or
	 * thread. If the attribute is not exist, it will waite 50 times loop. Else
	 * it will return the percentage of the receiving.
	 */
	public static String getReceiveEmailPercentage(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String retstr = "";
		HttpSession session = request.getSession();
		EmailRecieveProcess process = (EmailRecieveProcess) session
				.getAttribute(EmailRecieveProcess.class.getName());
		// No process in the session means receiving has not started yet; the client gets -1 while
		// a per-session wait counter is advanced.
		if (process == null) {
			retstr = "-1";
			String processwaitCount = (String) session
					.getAttribute(EmailRecieveProcess.class.getName()
							+ "_processwaitCount");
			if (processwaitCount == null) {
				session.setAttribute(EmailRecieveProcess.class.getName()
						+ "_processwaitCount", "1");
			} else {
				int pcount = Integer.parseInt(processwaitCount);
				// Tracing the counter: the first call stores "1", later calls store pcount + 1, so
				// calls 1 to 51 write -1 and call 52 writes "1" and clears both attributes, ending
				// the wait.
				if (pcount > 50) {
					response.getWriter().write("1");
					session.removeAttribute(EmailRecieveProcess.class
							.getName()
							+ "_processwaitCount");
					session.removeAttribute(EmailRecieveProcess.class
							.getName());
					return "success";
				} else {
					session.setAttribute(EmailRecieveProcess.class.getName()
							+ "_processwaitCount", String.valueOf(pcount + 1));
				}
			}
		} else if (process.isFinished()) {
			retstr = "1";
		} else {
			// The factors of 100 cancel, so this is the fraction (index + 1) / count, e.g. index 4
			// of count 10 writes "0.5"; the value is not a percentage despite the method name.
			retstr = String.valueOf(((process.getIndex() + 1) * 100.00)
					/ (process.getCount() * 100.00));
		}
		response.getWriter().write(retstr);
		return "success";
	}

	/**
	 * Fetches the mail of the logged-in user from the mail server, saves it and
	 * writes one page of it as JSON.
	 */
	public static String getSynchronizationEmail(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String email = null;
		String pwd = null;
		response.setContentType("text/xml;charset=UTF-8");
		int start = 0;
		int limit = 15;
		if (request.getParameter("start") != null) {
			// start is a page index, not a row offset (see searchReceivedEmailDB); a non-numeric
			// value throws NumberFormatException out of the method.
			start = Integer.parseInt(request.getParameter("start"));
		}
		if (request.getParameter("limit") != null) {
			limit = Integer.parseInt(request.getParameter("limit"));
		}

		String sb = "";
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = "";
		if (userLogin == null) {
			sb = "{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}";
			response.getWriter().write(sb);
			// Not logged in is the only case that returns "error"; every other failure is reported
			// inside the JSON body with "success".
			return "error";
		} else {
			userPartyId = userLogin.getString("partyId");
			GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
			try {
				GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userPartyId));
				email = (String) person.get("emailAddress");
				pwd = (String) person.get("emailPwd");
				if (email != null && pwd != null) {
					// Attachment files of the fetched mail are written under this web-app
					// directory, resolved to a real file path.
					String path = request.getSession().getServletContext().getRealPath("/images/emaildownfile/");
					// ReceiveOneMail fetches, stores and pages the mail; its map carries "result"
					// as "error" or "success" and "content" as the message or the JSON page.
					Map<String, String> result = ReceiveOneMail.jsonEmailAndSave(email, pwd, start, limit, userPartyId, delegator, path, request.getSession());
					String res = result.get("result");
					if ("error".equals(res)) {
						sb = "{error:'" + result.get("content") + "'}";
					} else if ("success".equals(res)) {
						sb = result.get("content");
					}
				} else {
					// Fixed error message sent when the Person has no mail address or no mail
					// password.
					sb = "{error:'\u63d0\u793a\uff1a\u60a8\u7684\u90ae\u7bb1\u6216\u90ae\u7bb1\u5bc6\u7801\u672a\u8bbe\u7f6e'}";
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
				sb = "{error:'\u63d0\u793a\uff1a\u67e5\u627e\u60a8\u7684\u90ae\u7bb1\u65f6\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u90ae\u7bb1\u548c\u5bc6\u7801\u7684\u8bbe\u7f6e'}";
			}
		}
		response.getWriter().write(sb);
		return "success";
	}

	/**
	 * Searches the stored received mail of the logged-in user by subject and
	 * sender and writes one page of it as JSON.
	 */
	@SuppressWarnings({ "unchecked" })
	public static String searchReceivedEmail(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/xml;charset=UTF-8");
		
		String sb = "";
		String subject = null;
		String fromEmail = null;
		
		String email = null;
		String pwd = null;

		int start = 0;
		int limit = 15;
		if (request.getParameter("start") != null) {
			start = Integer.parseInt(request.getParameter("start"));
		}
		if (request.getParameter("limit") != null) {
			limit = Integer.parseInt(request.getParameter("limit"));
		}
		if (request.getParameter("subject") != null) {
			subject = request.getParameter("subject");
		}
		if (request.getParameter("fromEmail") != null) {
			fromEmail = request.getParameter("fromEmail");
		}

		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String userPartyId = "";
		if (userLogin == null) {
			sb = "{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}";
			response.getWriter().write(sb);
			return "error";
		} else {
			userPartyId = userLogin.getString("partyId");
			GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
			try {
				GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userPartyId));
				email = (String) person.get("emailAddress");
				pwd = (String) person.get("emailPwd");
				// The password is not used by the search, but a missing one still produces the
				// not-configured error, matching getSynchronizationEmail.
				if (email != null && pwd != null) {
					Map<String, String> result = searchReceivedEmailDB(request, response, start, limit, delegator, userPartyId, email, subject, fromEmail);

					String res = result.get("result");
					if ("error".equals(res)) {
						sb = "{error:'" + result.get("content") + "'}";
					} else if ("success".equals(res)) {
						sb = result.get("content");
					}
				} else {
					sb = "{error:'\u63d0\u793a\uff1a\u60a8\u7684\u90ae\u7bb1\u6216\u90ae\u7bb1\u5bc6\u7801\u672a\u8bbe\u7f6e'}";
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
				// Fixed error message for a failed Person lookup.
				sb = "{error:'\u63d0\u793a\uff1a\u67e5\u627e\u5f53\u524d\u7528\u6237\u65f6\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458'}";
			}
		}
		response.getWriter().write(sb);
		return "success";
	}

	/**
	 * Formats into the pattern yy-MM-dd HH:mm under the class lock, because the shared
	 * SimpleDateFormat keeps internal state between calls.
	 */
	private static synchronized String formatDate(Timestamp date) {
		return format.format(date);
	}

	/**
	 * Pages the stored received mail of one party and address, newest sendDate first, optionally
	 * filtered by substring on subject and sender. The map returned holds "result" as "success"
	 * with the JSON {results: total, root: [...]} or "error" with a message. Each listed sender is
	 * also added to the user's contacts.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> searchReceivedEmailDB(HttpServletRequest request, HttpServletResponse response,
			int start, int limit, GenericDelegator delegator, String partyId, String toEmail, String subject, String fromEmail) throws GenericTransactionException {
		StringBuffer sb = new StringBuffer();
		JSONObject resultObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Map<String, String> result = new HashMap<String, String>();
		List<String> fieldsToSelect = FastList.newInstance();
		List<String> orderBy = FastList.newInstance();
		orderBy.add("sendDate DESC");
		int viewIndex = start;
		int viewSize = limit;
		int lowIndex = 0;
		int highIndex = 0;
		List<GenericValue> receivedEmailList = null;
		int receivedEmailListSize = 0;
		// The view spans the single entity SupplyChainReceivedEmail; each alias exposes one column
		// under the same name for the conditions and field list below.
		DynamicViewEntity dynamicView = new DynamicViewEntity();
		dynamicView.addMemberEntity("SCSE", "SupplyChainReceivedEmail");
		dynamicView.addAlias("SCSE", "emailId");
		dynamicView.addAlias("SCSE", "partyId");
		dynamicView.addAlias("SCSE", "toEmail");
		dynamicView.addAlias("SCSE", "fromEmail");
		dynamicView.addAlias("SCSE", "messageId");
		dynamicView.addAlias("SCSE", "subject");
		dynamicView.addAlias("SCSE", "sendDate");
		dynamicView.addAlias("SCSE", "content");
		dynamicView.addAlias("SCSE", "attachRealName1");
		dynamicView.addAlias("SCSE", "attachRealName2");
		dynamicView.addAlias("SCSE", "attachRealName3");
		dynamicView.addAlias("SCSE", "attachTempName1");
		dynamicView.addAlias("SCSE", "attachTempName2");
		dynamicView.addAlias("SCSE", "attachTempName3");
		fieldsToSelect.add("emailId");
		fieldsToSelect.add("partyId");
		fieldsToSelect.add("toEmail");
		fieldsToSelect.add("fromEmail");
		fieldsToSelect.add("messageId");
		fieldsToSelect.add("subject");
		fieldsToSelect.add("sendDate");
		fieldsToSelect.add("content");
		fieldsToSelect.add("attachRealName1");
		fieldsToSelect.add("attachRealName2");
		fieldsToSelect.add("attachRealName3");
		fieldsToSelect.add("attachTempName1");
		fieldsToSelect.add("attachTempName2");
		fieldsToSelect.add("attachTempName3");

		try {
			TransactionUtil.begin();
			List<EntityCondition> conditionList = new ArrayList<EntityCondition>();
			conditionList.add(EntityCondition.makeCondition("partyId", EntityOperator.EQUALS, partyId));
			conditionList.add(EntityCondition.makeCondition("toEmail", EntityOperator.EQUALS, toEmail));
			if (subject != null && subject.length() > 0) {
				// The search text is wrapped in % wildcards, so "report" matches any subject
				// containing it.
				conditionList.add(EntityCondition.makeCondition("subject", EntityOperator.LIKE, "%" + subject + "%"));
			}
			if (fromEmail != null && fromEmail.length() > 0) {
				conditionList.add(EntityCondition.makeCondition("fromEmail", EntityOperator.LIKE, "%" + fromEmail + "%"));
			}
			// A scroll-insensitive read-only cursor is needed so the iterator can jump to the last
			// row below to count matches.
			EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
			EntityListIterator pli = delegator.findListIteratorByCondition(dynamicView, EntityCondition.makeCondition(conditionList), null, fieldsToSelect, orderBy, findOpts);
			// Converts the page index to 1-based rows: start 2 with limit 15 gives lowIndex 31 and
			// highIndex 45, so rows 31 to 45 are read.
			lowIndex = viewIndex * viewSize + 1;
			highIndex = (viewIndex + 1) * viewSize;
			receivedEmailList = pli.getPartialList(lowIndex, viewSize);
			// Moving to the last row makes currentIndex the total number of matches, which is sent
			// as "results" for the client's pager.
			pli.last();
			receivedEmailListSize = pli.currentIndex();
			if (highIndex > receivedEmailListSize) {
				highIndex = receivedEmailListSize;
			}
			pli.close();
			int count = receivedEmailList.size();
			resultObject.put("results", receivedEmailListSize);
			for (int j = 0; j < count; j++) {
				GenericValue gv = receivedEmailList.get(j);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", gv.getString("fromEmail"));
				jsonObject.put("subject", gv.getString("subject"));
				// A null sendDate would reach the formatter; stored rows are expected to carry
				// one.
				jsonObject.put("sendDate", formatDate(gv.getTimestamp("sendDate")));
				jsonObject.put("id", gv.getString("emailId"));
				jsonObject.put("isNew", false);
				String sender = gv.getString("fromEmail");
				if (sender != null && sender.length() > 0) {
					// The search itself records each sender as a contact; addMyContacterList skips
					// senders already present for this user.
					addMyContacterList(request, response, sender);
				}
				String attachRealName1 = gv.getString("attachRealName1");
				String attachRealName2 = gv.getString("attachRealName2");
				String attachRealName3 = gv.getString("attachRealName3");
				// Attachments are numbered without gaps: if only names 1 and 3 are set, they
				// become attach1 and attach2 with attachCount 2.
				int i = 0;
				if (attachRealName1 != null && attachRealName1.length() > 0) {
					jsonObject.put("attach" + (++i), attachRealName1);
				}
				if (attachRealName2 != null && attachRealName2.length() > 0) {
					jsonObject.put("attach" + (++i), attachRealName2);
				}
				if (attachRealName3 != null && attachRealName3.length() > 0) {
					jsonObject.put("attach" + (++i), attachRealName3);
				}
				jsonObject.put("attachCount", i);
				jsonObject.put("to", gv.getString("toEmail"));
				jsonArray.add(jsonObject);
			}
			sb.append("]}");
			resultObject.put("root", jsonArray);
		} catch (GenericEntityException e) {
			// On a query failure the transaction is rolled back and an error map is returned; the
			// finally block still calls commit afterwards.
			TransactionUtil.rollback();
			e.printStackTrace();
			result.put("result", "error");
			result.put("content", "\u63d0\u793a\uff1a\u67e5\u8be2\u5df2\u6536\u90ae\u4ef6\u65f6\u51fa\u9519\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
			return result;
		} finally {
			TransactionUtil.commit();
		}

		result.put("result", "success");
		result.put("content", resultObject.toString());
		return result;
	}

	/**
	 * Adds the sender, given as "name&lt;address&gt;", to the contacts of the
	 * logged-in user unless the contact already exists.
	 */
	public static String addMyContacterList(HttpServletRequest request, HttpServletResponse response, String sender) {
		// Parses the sender, checks for an exact existing contact, and otherwise stores a new
		// contact in the user's ungrouped group, creating that group when it does not exist yet.
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		response.setContentType("text/xml;charset=UTF-8");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		StringBuffer jsonString = new StringBuffer();
		String username = null;
		String email = null;
		sender = sender.replace("&gt;", "");
		System.out.print(sender);
		// Expects the form name&lt;address&gt; with the markers HTML-escaped; after removing
		// "&gt;" the part before "&lt;" is the name and the part after it is the address.
		String[] arr = sender.split("&lt;");
		username = arr[0];
		email = arr[1];
		String partyid = userLogin.getString("partyId");

		if (partyid == null || "".equals(partyid)) {
			request.setAttribute("_ERROR_MESSAGE_", "\u63d0\u793a\uff1a\u5f53\u524d\u7528\u6237\u5bf9\u5e94\u7684partyId\u4e0d\u5b58\u5728");
			return "error";
		}
		List<GenericValue> arrlist = new ArrayList<GenericValue>();

		try {
			// A duplicate is an exact match on party, trimmed name and trimmed address, so the
			// same address under another name is stored again.
			List<GenericValue> mycontacters = delegator.findByAnd("MyContact", UtilMisc.toMap("partyId", partyid, "contactName", username.trim(), "emailAddress", email.trim()));
			if (mycontacters.size() > 0) {
				request.setAttribute("_ERROR_MESSAGE_", "\u63d0\u793a\uff1a\u6240\u6dfb\u52a0\u7684\u8054\u7cfb\u4eba\u5df2\u5b58\u5728");
				return "error";
			} else {
				// Each party has one default group whose ID is the partyId followed by "N_A".
				String myContactGroupId = partyid + "N_A";
				GenericValue contactGroup = delegator.findByPrimaryKey("MyContactGroup", UtilMisc.toMap("myContactGroupId", myContactGroupId));

				if (contactGroup == null) {
					// Fixed label used as the default group's name.
					contactGroup = delegator.makeValue("MyContactGroup", UtilMisc.toMap("myContactGroupId", myContactGroupId, "partyId", partyid, "contactGroupName", "\u672a\u5206\u7ec4"));
					arrlist.add(contactGroup);
				}
				String myContactId = delegator.getNextSeqId("MyContact");
				Map<String, String> prop = UtilMisc.toMap("myContactId", myContactId);
				prop.put("partyId", partyid);
				prop.put("myContactGroupId", myContactGroupId);
				prop.put("contactName", username.trim());
				prop.put("emailAddress", email.trim());
				arrlist.add(delegator.makeValue("MyContact", prop));
				// Stores the new group, when one was made, together with the contact in one call,
				// so the contact's group reference points to an existing row.
				delegator.storeAll(arrlist);

				request.setAttribute("_ERROR_MESSAGE_", "\u53d1\u751f\u9519\u8bef");
				return "success";
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
			request.setAttribute("_ERROR_MESSAGE_", "\u63d0\u793a\uff1a\u540e\u53f0\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u8054\u7cfb");
			return "error";
		}

	}

}
