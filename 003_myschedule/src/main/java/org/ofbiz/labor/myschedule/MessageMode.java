package org.ofbiz.labor.myschedule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

public class MessageMode {
    
    public static String UrgencySet(HttpServletRequest request, HttpServletResponse respnse){
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        try {
            // The key value comes straight from the request, and getParameter returns null when
            // the parameter is absent.
            GenericValue todoNote = delegator.findByPrimaryKey("TodoNote", UtilMisc.<String,Object>toMap("gtasksId", request.getParameter("gtasksId")));
            todoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
            delegator.store(todoNote);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            // The exception text is added after the fixed message so the page shows the cause.
            request.setAttribute("_ERROR_MESSAGE_", "数据出错，请刷新页面: " + e.toString());
            return "error";
        }
        return "success";
    }
    
    /**
     * Writes the demoTypes parameter into the shared config record.
     */
    public static String ModeSet(HttpServletRequest request, HttpServletResponse respnse) {
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        try {
            // The key is fixed, so every call edits the same single row.
            GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.<String,Object>toMap("configId", "config"));
            String demoTypes = request.getParameter("demoTypes");
            todoconfig.set("demoTypes", demoTypes);
            delegator.store(todoconfig);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            request.setAttribute("_ERROR_MESSAGE_", "数据出错，请刷新页面: " + e.toString());
            return "error";
        }
        return "success";
    }
    
    /**
     * Copies seventeen flag parameters onto the config record, one field per parameter of the same
     * name; any flag missing from the request is written as null.
     */
    public static String TodoConfigSet(HttpServletRequest request,
            HttpServletResponse respnse) {
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        try {
            GenericValue todoConfig = delegator.findByPrimaryKey("TodoConfigSet",
                    UtilMisc.<String,Object>toMap("configId", "config"));
            
            todoConfig.set("isBaoxiao", request.getParameter("isBaoxiao"));
            todoConfig.set("isJiekuan", request.getParameter("isJiekuan"));
            todoConfig.set("isChuqing", request.getParameter("isChuqing"));
            todoConfig.set("isKaohe", request.getParameter("isKaohe"));
            todoConfig.set("isApprove", request.getParameter("isApprove"));
            todoConfig.set("isSalesOrder", request.getParameter("isSalesOrder"));
            todoConfig.set("isPurchaseOrder", request.getParameter("isPurchaseOrder"));
            todoConfig.set("isQuote", request.getParameter("isQuote"));
            todoConfig.set("isInquiry", request.getParameter("isInquiry"));
            todoConfig.set("isRequisition", request.getParameter("isRequisition"));
            todoConfig.set("isPurchasePlan", request.getParameter("isPurchasePlan"));
            todoConfig.set("isArTicket", request.getParameter("isArTicket"));
            todoConfig.set("isApTicket", request.getParameter("isApTicket"));
            todoConfig.set("isArPayment", request.getParameter("isArPayment"));
            todoConfig.set("isApPayment", request.getParameter("isApPayment"));
            todoConfig.set("isArInvoice", request.getParameter("isArInvoice"));
            todoConfig.set("isApInvoice", request.getParameter("isApInvoice"));
            // The set calls above only change the in-memory value, so nothing is saved until this
            // call.
            delegator.store(todoConfig);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            request.setAttribute("_ERROR_MESSAGE_", "数据出错，请刷新页面: " + e.toString());
            return "error";
        }
        return "success";
    }
    
}
