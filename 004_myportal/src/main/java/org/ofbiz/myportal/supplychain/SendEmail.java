/*
 * Sends mail over SMTP from the logged-in user's own mailbox and stores one SupplyChainSendedEmail
 * row for each recipient of each sent message. In the multipart path, send first calls
 * sendFileToServer, which saves the uploaded files under the web application's WEB-INF directory
 * and fills a map with the form fields. send then checks that map, builds an HTML or plain-text
 * message with the files attached, sends it, deletes the saved files and records the send.
 * sendNoneAttach does the same for a plain form with To recipients and an HTML body only. Both
 * take the sender's address and password from the user's Person record, and return "success" or
 * "error" with the message placed in the _ERROR_MESSAGE_ request attribute.
 */
package org.ofbiz.myportal.supplychain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

/**
 * Holds only static request handlers and helpers; no instance state is shared between calls.
 */
public class SendEmail {
	/**
	 * Log category passed to Debug.logInfo in sendFileToServer.
	 */
	public static final String module = SendEmail.class.getName();
	/**
	 * 发送带附件的邮件
	 * @param request  request里面包括了模块请求过来的收件人信息，收件人和密送
	 * @param response
	 * @return success 或 error
	 */
	public static String send(HttpServletRequest request, HttpServletResponse response) {
		boolean flag = true;
		Map<String, String> params = new HashMap<String, String>();
		// This call must come first, because every form field below is read from params, and
		// params is filled only while the multipart body is parsed. The returned list holds the
		// saved copies of the uploads.
		List<File> files = sendFileToServer(params, request, response);//将上传的附件写到指定目录下
		String cc = params.get("CC");
		String to = params.get("TO");
		String bcc = params.get("BCC");
		String topic = params.get("topic");
		String content = params.get("content");
		String fujiacontent = params.get("fujiacontent");
		String isTxt = params.get("isTxt");
		
		ArrayList<String> toList = new ArrayList<String>();
		ArrayList<String> BCCList = new ArrayList<String>();

		StringBuffer attachmentName = new StringBuffer();
		if (to != null && !"".equals(to)){
			String[] tos = to.split(";");
			System.out.println("dd:" + tos.length);
			for (String email :tos){
				if (email.matches("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$")){
					toList.add(email);
				}
			}
		}
		if (bcc != null && !"".equals(bcc)){
			String[] bccS = bcc.split(";");
			for (String email :bccS){
				if (email.matches("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$")){
					BCCList.add(email);
				}
			}
		}

		// Taken together with the BCC check, this rejects the request only when both lists are
		// empty, so a message with BCC recipients only is allowed.
		if (toList.size() == 0){
			flag = false;
		}
		if (BCCList.size()> 0){
			flag = true;
		}
		if (flag == false){
			request.setAttribute("_ERROR_MESSAGE_", "收件人和密送不能同时为空");
			return "error";
		} else {
			if (topic == null || "".equals(topic)){
				request.setAttribute("_ERROR_MESSAGE_", "主题不能为空");
				return "error";
			} else {
				if (content == null){
					content = "";
				}
				// The extra text goes in front of the main content. The empty check below
				// therefore passes if either part has text.
				if (fujiacontent != null){
					content = fujiacontent + content;
				}
				// files.size() counts the uploads that were actually saved, so a form whose files
				// failed to save counts as having no attachment.
				if (content.length() == 0 && files.size() == 0){
					request.setAttribute("_ERROR_MESSAGE_", "您要做什么，邮件内容和附件都为空，不可以的啊");
					return "error";
				} else {
					GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
					String emailaddress = null;
					String pwd = null;
					GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
					// The session's userLogin supplies the partyId that is used to look up the
					// sender's Person record below.
					if (userLogin == null) {
						request.setAttribute("_ERROR_MESSAGE_", "当前用户未登录或状态失效，不能发送邮件");
						return "error";
					} else {
						if (userLogin.get("partyId") == null){
							request.setAttribute("_ERROR_MESSAGE_", "当前用户未设置邮箱");
							return "error";
						}
					}
					String errorMessage = "";
					MultiPartEmail email = null;
					// If the isTxt field is absent, the message is HTML. If it is present with any
					// value, even an empty one, a plain MultiPartEmail is used instead.
					if (isTxt == null){//所见即所得
						email = new HtmlEmail();
					}else{
						email = new MultiPartEmail();
					}
					try {
						// If no Person row exists, person is null and the get calls throw. The
						// catch below then reports the problem as a sending failure.
						GenericValue person = delegator.findByPrimaryKeyCache("Person", UtilMisc.toMap("partyId", userLogin.get("partyId")));
						emailaddress = (String)person.get("emailAddress");
						pwd = (String) person.get("emailPwd");
						String name = (String)person.get("firstName");
						if (emailaddress != null && pwd != null){
							emailaddress = emailaddress.trim();
							int index = emailaddress.indexOf('@');
							int dot = emailaddress.indexOf('.', index);
							String account = emailaddress.substring(0, index);
							String host = emailaddress.substring(index + 1, dot);
							email.setHostName("smtp." + host + ".com");
							email.setAuthentication(account, pwd.trim());
							email.setFrom(emailaddress.trim(), name == null? "":name);//这个user和pwd是发件人的账号和密码
							email.setSubject(topic);
							email.setCharset("UTF-8");
							// 不打印与邮件服务器交互的日志，其中含有认证信息
							email.setDebug(false);
							if (isTxt == null){
								// Commons Email rejects an empty message body. A placeholder body
								// is therefore set when only attachments are sent, and this
								// placeholder is also what gets stored as the content.
								if (content.length() == 0){
									content = "<div><div>";
								}
								((HtmlEmail)email).setHtmlMsg(content);
							} else {
								if (content.length() == 0){
									content = " ";
								}
								email.setMsg(content);
							}
							for (int i=0; i<files.size(); i++){
								if (files.get(i)!= null){
									EmailAttachment attachment = new EmailAttachment();
									attachment.setPath(files.get(i).getPath());
									attachment.setDisposition(EmailAttachment.ATTACHMENT);
									String filename = files.get(i).getName();
									// The byte count uses the platform default charset. For
									// "report.pdf", 10 bytes equal 10 characters, so the name is
									// kept as it is. A name with multibyte characters has more
									// bytes than characters, so it is MIME-encoded to survive the
									// mail headers.
									byte bytes[] = filename.getBytes();
									int bsize = bytes.length; // 取得byte数组的长度   
						            int fsize = filename.length();    // 取得字符串的长度   
						            if (Pattern.compile("[0-9]*").matcher(filename).matches()){
						            	attachment.setName(files.get(i).getName());
						            }else if (bsize == fsize)     // 如果是英文则byte[]的长度应该和字符串的长度相等   
						            {    
						            	attachment.setName(files.get(i).getName());
						            }    
						            else     // 如果是中文则byte[]的长度是字符串长度的整倍，有几个字符就说明有几个中文字   
						            {    
						            	attachment.setName(MimeUtility.encodeText(files.get(i).getName()));
						            }    
									// Every attached file name is added here, each followed by
									// ";". For example, two files give "a.pdf;b.doc;", and the
									// same string is stored on every recipient row.
									attachmentName.append(filename).append(";");
									email.attach(attachment);
								}
							}

							for (String toEmail :toList){
								email.addTo(toEmail);
							}//收件人
							for (String bccEmail : BCCList){
								email.addBcc(bccEmail);
							}//密送
							email.send();
							// The saved uploads are removed only after send() returns normally. If
							// any earlier step throws, the files stay in the upload directory.
							for (int i = 0; i<files.size(); i++){
								if (files.get(i)!= null){
									if (files.get(i).exists()){
										files.get(i).delete();
									}
								}
							}
							files = null;
						}else{
							errorMessage = "提示：您的邮箱或邮箱密码未设置";	
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorMessage = "提示：邮件发送失败,,请检查您的邮箱或邮箱密码是否正确，或者网络是否有问题";
					}
					// Sending and recording are separate steps, so rows are written only when
					// sending raised no error and the sender settings were present.
					if (errorMessage.equals("")){
						Timestamp now = UtilDateTime.nowTimestamp();
						ArrayList<GenericValue> sendEmailList = new ArrayList<GenericValue>();
						// Each To and BCC address gets its own row with a fresh sequence id, and
						// all rows share the same timestamp and content. For example, two To
						// addresses and one BCC address produce three rows.
						for (String toEmail:toList){
							String emailId = delegator.getNextSeqId("SupplyChainSendedEmail");//接受人业务对象
							Map<String, Object> sendEmailMap = UtilMisc.<String, Object>toMap("emailId", emailId, "createUserId", userLogin.get("partyId"));
							sendEmailMap.put("subject", topic);//邮件主题
							sendEmailMap.put("sendDate", now);//创建时间
							sendEmailMap.put("content", content);//邮件内容
							sendEmailMap.put("attachmentName", attachmentName.toString());//邮件附件名
							sendEmailMap.put("toEmail", toEmail);//邮件接收人
							sendEmailList.add(delegator.makeValue("SupplyChainSendedEmail", sendEmailMap));
						}
						for (String bccEmail:BCCList){
							String emailId = delegator.getNextSeqId("SupplyChainSendedEmail");//接受人业务对象
							Map<String, Object> sendEmailMap = UtilMisc.<String, Object>toMap("emailId", emailId, "createUserId", userLogin.get("partyId"));
							sendEmailMap.put("subject", topic);//邮件主题
							sendEmailMap.put("sendDate", now);//创建时间
							sendEmailMap.put("content", content);//邮件内容
							sendEmailMap.put("attachmentName", attachmentName.toString());//邮件附件名
							sendEmailMap.put("toEmail", bccEmail);//邮件接收人

							sendEmailList.add(delegator.makeValue("SupplyChainSendedEmail", sendEmailMap));
						}

						// The mail has already gone out at this point, so a storage failure
						// returns "error" even though the recipients received the message.
						try {							
							delegator.storeAll(sendEmailList);
						} catch (GenericEntityException e) {
							e.printStackTrace();
							errorMessage = "提示：邮件发送成功，但保存邮件到本地时出错";
							request.setAttribute("_ERROR_MESSAGE_", errorMessage);
							return "error";
						}
						return "success";
					} else{
						request.setAttribute("_ERROR_MESSAGE_", errorMessage);
						return "error";
					}
				}
			}
		}
	}
	/**
	 * 发送不带附件的邮件
	 * @param request
	 * @param response
	 * @return success 或 error
	 */
	public static String sendNoneAttach(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException{
		// The encoding must be set before the first getParameter call; otherwise the parameters
		// are decoded with the container default.
		request.setCharacterEncoding("utf-8");
		String errorMessage = "";
		String to = request.getParameter("toEmail");
		String topic = request.getParameter("topic");
		String content = request.getParameter("content");
		
		String orderId = request.getParameter("orderId");//采购单号
		String headerItem = request.getParameter("headerItem");
		String invoiceId = request.getParameter("invoiceId");
		
		// These order and invoice identifiers are copied back onto the request so that whatever
		// view handles the result can still read them.
		if (invoiceId != null){
			request.setAttribute("invoiceId", invoiceId);
		}
		if (orderId != null){       
			request.setAttribute("orderId", orderId);
		}
		if (headerItem != null){
			request.setAttribute("headerItem", headerItem);
		}
		
		ArrayList<String> toList = new ArrayList<String>();
		// Uses the same ";" split and address pattern as send. Only To is read here; there is no
		// BCC or attachment support.
		if (to != null && !"".equals(to)){
			String[] tos = to.split(";");
			for (String email :tos){
				if (email.matches("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$")){
					toList.add(email);
				}
			}
		}
		if (toList.size() == 0){
			request.setAttribute("_ERROR_MESSAGE_", "收件人不能为空,或者邮箱格式错误");
			return "error";
		} else {
			if (topic == null || "".equals(topic)){
				request.setAttribute("_ERROR_MESSAGE_", "主题不能为空");
				return "error";
			} else {
				if (content == null || "".equals(content)){
					request.setAttribute("_ERROR_MESSAGE_", "邮件内容不能为空");
					return "error";
				} else {
					GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
					String emailaddress = null;
					String pwd = null;
					GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
					if (userLogin == null) {
						request.setAttribute("_ERROR_MESSAGE_", "当前用户登录状态失效,发送失败");
						return "error";
					}else{
						if (userLogin.get("partyId") == null){
							request.setAttribute("_ERROR_MESSAGE_", "当前用户未设置邮箱");
							return "error";
						}
					}
					// This handler always sends HTML. The content must be non-empty because of the
					// check above, so no placeholder is needed.
					HtmlEmail email = new HtmlEmail();
					try {	
						GenericValue person = delegator.findByPrimaryKeyCache("Person", UtilMisc.toMap("partyId", userLogin.get("partyId")));
						emailaddress = (String)person.get("emailAddress");//当前发件人的邮箱地址
						pwd = (String)person.get("emailPwd");
						String name = (String)person.get("firstName");
						if (emailaddress != null && pwd != null){
							emailaddress = emailaddress.trim();
							int index = emailaddress.indexOf('@');
							int dot = emailaddress.indexOf('.', index);
							String account = emailaddress.substring(0, index);
							String host = emailaddress.substring(index + 1, dot);
							email.setHostName("smtp." + host + ".com");
							email.setAuthentication(account, pwd.trim());
							email.setFrom(emailaddress.trim(), name == null? "":name);//这个user和pwd是发件人的账号和密码
							email.setSubject(topic);
							email.setCharset("UTF-8");
							email.setHtmlMsg(content);
							for (String toEmail :toList){
								email.addTo(toEmail);
							}
							email.send();
						}else{
							errorMessage = "提示：您的邮箱或邮箱密码未设置";	
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorMessage = "提示：邮件发送失败,请检查您的邮箱或邮箱密码是否正确，或者网络是否有问题";
					}
					if (errorMessage.equals("")){
						Timestamp now = UtilDateTime.nowTimestamp();
						ArrayList<GenericValue> sendEmailList = new ArrayList<GenericValue>();
						// Only To recipients are recorded, and attachmentName is always stored as
						// an empty string.
						for (String toEmail :toList){
							String emailId = delegator.getNextSeqId("SupplyChainSendedEmail");//接受人业务对象
							Map<String, Object> sendEmailMap = UtilMisc.<String, Object>toMap("emailId", emailId, "createUserId", userLogin.get("partyId"));
							sendEmailMap.put("subject", topic);//邮件主题
							sendEmailMap.put("sendDate", now);//创建时间
							sendEmailMap.put("content", content);//邮件内容
							sendEmailMap.put("attachmentName", "");//邮件附件名
							sendEmailMap.put("toEmail", toEmail);//邮件接收人
							sendEmailList.add(delegator.makeValue("SupplyChainSendedEmail", sendEmailMap));
						}
						try{
							delegator.storeAll(sendEmailList);
						} catch (GenericEntityException e) {
							e.printStackTrace();
							errorMessage = "提示：邮件发送成功，但保存邮件到本地时出错";
							request.setAttribute("_ERROR_MESSAGE_", errorMessage);
							return "error";
						}
						// On success this handler also sets an event message, which send does not
						// do.
						request.setAttribute("_EVENT_MESSAGE_", "邮件发送成功");
						return "success";
					} else {
						request.setAttribute("_ERROR_MESSAGE_", errorMessage);
						return "error";
					}
				}
			}
		}
	}

	/**
	 * Reads the raw body as JSON and prints its "content" field; a parse failure is only printed.
	 * It then reads the "content" request parameter and writes a fixed JSON-like literal with the
	 * text/json type, whatever the input was.
	 */
	public static String testAA(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException{
		String json = readJSONStringFromRequestBody(request);
		JSONObject jsonObject = null;
		 try {
            jsonObject = JSONObject.fromObject(json);
            if (jsonObject != null) {
		          json = jsonObject.getString("content");
	              System.out.println("json=============:"+json);
            }
         } catch (Exception pe) {
		     System.out.println("ParseException: " + pe.toString());
       }

		String content = request.getParameter("content");
		response.setContentType("text/json;charset=UTF-8");
		System.out.println("content=============:"+content);
		response.getWriter().write("{name:'张三',sex:'男'}");
		return "success";
	}
	
	/**
	 * Joins the lines of the body with no separators, so "{\"a\":\n1}" becomes "{\"a\":1}". A read
	 * error is printed, and the text read so far is returned, which is an empty string if nothing
	 * was read.
	 */
	private static String readJSONStringFromRequestBody(HttpServletRequest request) {
        StringBuffer json = new StringBuffer();  
        String line = null;  
        try {  
            BufferedReader reader = request.getReader();  
            while ((line = reader.readLine()) != null) {  
                json.append(line);  
            }   
        } catch (Exception e) {  
            System.out.println("Error reading JSON string: " + e.toString());
        }
        return json.toString();
    }

	/**
	 * Parses a multipart request. Form fields go into the caller's params map, and each non-empty
	 * file part is written to disk and added to the returned list. Any exception stops the
	 * parsing, and the partly filled params and list are returned without the error being passed
	 * on.
	 */
	public static List<File> sendFileToServer(Map<String, String> params, HttpServletRequest request, HttpServletResponse response) {
		Debug.logInfo("sendFileToServer", module);
		File file = null;
		List<File> list = new ArrayList<File>();
		try {
			// The encoding is set before the parse so that field names are decoded as UTF-8.
			request.setCharacterEncoding("utf-8");
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			List items = upload.parseRequest(request);
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FileItem item = (FileItem) it.next();
				if (item.isFormField()) {
					// Field values are decoded as UTF-8. If a field name repeats, the last value
					// replaces the earlier ones.
					params.put(item.getFieldName(), item.getString("UTF-8"));
				} else {
					if (item.getName() != null && !"".equals(item.getName())){
						// getName strips any client-side directory from the upload name, so only
						// the base name is used inside the upload directory.
						String fileName = FilenameUtils.getName(item.getName());
						Debug.logInfo("upload filename:" + fileName, module);
						file = new File(request.getSession().getServletContext().getRealPath("/") + "supplychain/uploadfile/" + item.getName());
						File parent = new File(request.getSession().getServletContext().getRealPath("/") + "WEB-INF/supplychain/uploadfile/");
						File tmpFile = new File(parent, fileName);
						// 文件已存在时在文件名后追加序号
						for (int i=0; tmpFile.exists() || i >1000; i++){
							if(fileName.lastIndexOf(".")>0){
								String simpleName = fileName.substring(0, fileName.lastIndexOf("."));
								String ext= fileName.substring(fileName.lastIndexOf("."));
								tmpFile = new File(parent, simpleName+"_"+String.valueOf(i) + ext); 
							}else{
								tmpFile = new File(parent, fileName +"_"+String.valueOf(i));
							}
						}
						Debug.logInfo("upload file path:" + tmpFile.getAbsolutePath(), module);
						// The item is written to the chosen free name, and the same File is
						// returned so that send can attach it and later delete it.
						item.write(tmpFile);
						list.add(tmpFile);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 新建联系人
	 * @return 总是返回 success
	 */
	public static String CreateContactPerson(String email) {
		ArrayList<GenericValue> personList = new ArrayList<GenericValue>();
		ArrayList<GenericValue> partyRelationShipList = new ArrayList<GenericValue>();
		ArrayList<GenericValue> contactMechList = new ArrayList<GenericValue>();
		//读取联系人的邮箱地址
		for(GenericValue entity:personList){
			String emailAddress = entity.getString("emailAddress");
		}
	
		return "success";
	}
}
