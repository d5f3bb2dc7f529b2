/*
 * Servlet that sends an email attachment to the logged-in user who received that email. It checks
 * the emailId and filename parameters and the session login. It then loads the
 * SupplyChainReceivedEmail row and requires its partyId to equal the user's partyId. The requested
 * display name is mapped to one of three stored temporary names, which is resolved under the web
 * application's /images/emaildownfile/ directory and must stay inside it. The file is streamed
 * with a content type chosen from its extension, under the originally requested name, and POST is
 * handled the same way.
 */
package org.ofbiz.myportal.supplychain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

/**
 * LoadFile 实现文件下载
 *
 */
public class LoadFile extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Label bundle that supplies the not-logged-in message.
     */
    public static final String resource = "MyPortalUiLabels";

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Set before any parameter is read, so that request-body parameters are decoded as UTF-8.
        request.setCharacterEncoding("utf-8");
        String filename = request.getParameter("filename");
        // Keeps the raw request value for the Content-Disposition header, while filename becomes
        // the decoded, trimmed name that is matched against the email's attachments.
        String downloadName = filename;
        String emailId = request.getParameter("emailId");
        // Every rejection in this method, including missing parameters, answers with 404 and
        // returns without writing a body.
        if(emailId == null || "".equals(emailId)){
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "emailId is null");
            return;
        }
        if (filename == null || "".equals(filename)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "filename is null or ''");
            return;
        }
        filename = URLDecoder.decode(filename, "UTF-8").trim();
        String path = null;

        //获取用户登录信息
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, UtilProperties.getMessage(
                    resource, "supplyChainUserNoneLogin", Locale.getDefault()));
            return;
        }

        // The delegator is cached in the session; the "default" delegator is created and stored
        // the first time a session lacks one.
        GenericDelegator delegator = (GenericDelegator) request.getSession().getAttribute("delegator");
        if (delegator == null) {
            delegator = GenericDelegator.getGenericDelegator("default");
            request.getSession().setAttribute("delegator", delegator);
        }
        try {
            GenericValue email = delegator.findByPrimaryKey("SupplyChainReceivedEmail", UtilMisc.toMap("emailId", emailId));
            // 只能下载自己收到的邮件的附件
            if (email == null || !email.getString("partyId").equals(userLogin.getString("partyId"))) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "sorry,the file not find!");
                return;
            }
            // Null columns become "", so a name that decodes to nothing, e.g. only spaces, matches
            // an unused slot; the directory check below then rejects the resulting path.
            String attachRealName1 = email.getString("attachRealName1") == null ? "" : email.getString("attachRealName1").trim();
            String attachRealName2 = email.getString("attachRealName2") == null ? "" : email.getString("attachRealName2").trim();
            String attachRealName3 = email.getString("attachRealName3") == null ? "" : email.getString("attachRealName3").trim();
            String attachTempName1 = email.getString("attachTempName1") == null ? "" : email.getString("attachTempName1").trim();
            String attachTempName2 = email.getString("attachTempName2") == null ? "" : email.getString("attachTempName2").trim();
            String attachTempName3 = email.getString("attachTempName3") == null ? "" : email.getString("attachTempName3").trim();
            // The display name is replaced by the stored temporary name of the first slot that
            // matches, so if two slots hold the same real name, the earlier slot is used.
            if (filename.equals(attachRealName1)) {
                filename = attachTempName1;
            } else if (filename.equals(attachRealName2)) {
                filename = attachTempName2;
            } else if (filename.equals(attachRealName3)) {
                filename = attachTempName3;
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "sorry,the file not find!");
                return;
            }
        } catch (GenericEntityException e1) {
            e1.printStackTrace();
            // The entity error's message is sent as the 404 text.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e1.getMessage());
            return;
        }
        path = request.getSession().getServletContext().getRealPath(
                "/images/emaildownfile/");
        File f = new File(path + File.separator + filename);
        // 只允许下载目录内的文件
        if (!f.getCanonicalPath().startsWith(new File(path + File.separator).getCanonicalPath() + File.separator)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "sorry,the file not find!");
            return;
        }
        if (!f.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "sorry,the file not find!");
            return;
        }
        BufferedInputStream br = new BufferedInputStream(new FileInputStream(
                f));
        byte[] buf = new byte[1024];
        int len = 0;
        // Clears any buffered headers and data, so it must come before the content type and
        // disposition are set.
        response.reset();
        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole name as the type.
        // Matching is case-sensitive, so "report.JPG" yields "JPG" and matches no branch.
        int index=filename.trim().lastIndexOf(".");
        String	fileType=filename.substring(index+1);
        String contentType = "";
        if("avi".equals(fileType)) contentType = "video/avi";
        else if("doc".equals(fileType)) contentType = "application/msword";
        else if("bmp".equals(fileType)) contentType = "application/x-bmp";
        else if("gif".equals(fileType)) contentType = "image/gif";
        else if("htm".equals(fileType) || "html".equals(fileType)) contentType = "text/html";
        else if("jpg".equals(fileType) || "jpeg".equals(fileType)) contentType = "image/jpeg";
        else if("mht".equals(fileType) || "mhtml".equals(fileType)) contentType = "message/rfc822";
        else if("mp3".equals(fileType)) contentType = "audio/mp3";
        else if("ppt".equals(fileType)) contentType = "application/vnd.ms-powerpoint";
        else if("pptx".equals(fileType)) contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        else if("rm".equals(fileType)) contentType = "application/vnd.rn-realmedia";
        else if("rmvb".equals(fileType)) contentType = "application/vnd.rn-realmedia-vbr";
        else if("xls".equals(fileType)) contentType = "application/x-xls";
        else if("xml".equals(fileType)) contentType = "text/xml";
        else if("rar".equals(fileType)) contentType = "application/octet-stream";
        else if("zip".equals(fileType))  contentType = "application/x-zip-compressed";
        else if("swf".equals(fileType)) contentType = "application/x-shockwave-flash";
        else if("wav".equals(fileType)) contentType = "audio/wav";
        else if("txt".equals(fileType)) contentType = "text/plain";
        else if("excel/zip".equals(fileType)) contentType = "data/Application";

        // For an unmatched extension the header is only ";charset=utf-8".
        response.setContentType(contentType+";charset=utf-8");
        response.setHeader("Content-Disposition", "attachment;filename=\"" + downloadName + "\"");
        OutputStream out = response.getOutputStream();
        // Copies in chunks of up to 1024 bytes; read returns -1 at end of file, which ends the
        // loop.
        while ((len = br.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        br.close();
        out.flush();
        out.close();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST requests go through exactly the same checks and download as GET.
        doGet(request, response);
    }

}
