package org.ofbiz.humanres.salary;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.transaction.GenericTransactionException;
import org.ofbiz.entity.transaction.TransactionUtil;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.labor.myschedule.NoteList;
import org.ofbiz.security.Security;

/**
 * Holds static event handlers and helpers; nothing is instantiated, and the string constants are
 * the only fields.
 */
public class SalaryEvent {
	/**
	 * Logging category passed to the Debug calls below.
	 */
	public static final String module = SalaryEvent.class.getName();
	public final static String uiResource = "SalaryUiLabels";
	/**
	 * Properties resource handed to UtilProperties.getMessage for the texts set as _ERROR_MESSAGE_
	 * or _EVENT_MESSAGE_.
	 */
	public final static String resource = "SalaryErrorsUtil";
	
	/**
	 * 修改工资模板项的排序
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	public static String setSalarySort(HttpServletRequest request,
			HttpServletResponse response) {
		// Turns the row order of a submitted list into sort numbers: row i names its item in
		// parameter salaryItemId{i} and gets salarySort i+1. For rowSize 3 with rows A, B, C, the
		// stored sorts are A=1, B=2, C=3. Every lookup happens before any write, so a lookup error
		// returns "error" and leaves all sorts unchanged.
		GenericDelegator delegator = (GenericDelegator) request
				.getAttribute("delegator");
		List<GenericValue> salaryTemplateItemList = FastList.newInstance();
		// Without rowSize nothing is loaded, the list stays empty and the event still succeeds.
		if (UtilValidate.isNotEmpty(request.getParameter("rowSize"))) {
			// A non-numeric rowSize makes parseInt throw, and that exception is not caught here.
			int rowSize = Integer.parseInt(request.getParameter("rowSize"));
			for (int i = 0; i < rowSize; i++) {
				String salaryTemplateItemId = request.getParameter("salaryItemId" + i);
				try {
					GenericValue salaryTemplateItem = delegator.findByPrimaryKey(
							"SalaryTemplateItem", UtilMisc.toMap(
									"salaryTemplateItemId", salaryTemplateItemId));
					salaryTemplateItem.set("salarySort", (long) (i + 1));
					System.out.print(salaryTemplateItemId + "---" + i);
					salaryTemplateItemList.add(salaryTemplateItem);
				} catch (GenericEntityException e) {
					Debug.logError(e.getMessage(), module);
					return "error";
				}
			}
		}
		// All rows are written in one storeAll call after the loop; a store failure is only logged
		// as a warning and the event still reports success.
		if (salaryTemplateItemList.size() > 0) {
			// 批量更新工资模板项
			try {
				delegator.storeAll(salaryTemplateItemList);
			} catch (GenericEntityException e) {
				Debug.logWarning(e, "Problems parsing update quote item geo error:" + e.getMessage() , module);
			}
		}
		return "success";
	}

	/**
	 * 更新每个人，单个月份，单个项的工资数据
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public static String updateSalaryForPerson(HttpServletRequest request,
			HttpServletResponse response) {
		// Treats every request parameter as one salary cell: the name is a SalaryForPerson key and
		// the value its new salaryItemValue. For example a parameter SFP9=1200.50 sets that row's
		// value to 1200.50. A lookup error only skips that parameter, but a value that is not a
		// number ends the event with a localized NumberFormatException message before anything is
		// stored.
		Locale locale = UtilHttp.getLocale(request);
		Map<String, Object> parameter = UtilHttp.getParameterMap(request);
		GenericDelegator delegator = (GenericDelegator) request
				.getAttribute("delegator");
		List<GenericValue> list = new ArrayList<GenericValue>();
		Iterator<String> it = parameter.keySet().iterator();
		while (it.hasNext()) {
			String element = it.next();
			try {
				GenericValue gv = delegator.findByPrimaryKey("SalaryForPerson",
						UtilMisc.toMap("salaryForPersonId", element));
				gv.set("salaryItemValue", new BigDecimal(parameter.get(element).toString()));
				list.add(gv);
			} catch (GenericEntityException e) {
				Debug.logError(e.getMessage(), module);
			} catch (NumberFormatException e1) {
				request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "NumberFormatException", locale));
				return "error";
			}
		}
		// Nothing is stored or recalculated when no parameter produced a row.
		if (list.size() > 0) {
			// 批量更新
			try {
				delegator.storeAll(list);
				// The month and template used for recalculation come from the first stored row
				// only, so rows of another SalaryForMonth sent in the same request are saved but
				// not recalculated.
				GenericValue generv = list.get(0);
				GenericValue salaryForMonth = generv.getRelatedOne("SalaryForMonth");
				String salaryTemplateId = (String) salaryForMonth.get("salaryTemplateId");
				String salaryForMonthId = (String) generv.get("salaryForMonthId");
		        // Puts the month id on the request so the following view can show the same month.
		        request.setAttribute("salaryForMonthId", salaryForMonthId);
		        
		        //更新工资的固定项
		        SalaryService.updateSalaryItemValueByFunction(
		        		salaryForMonthId, salaryTemplateId, delegator);
		        
		        //更新个人所得税
		    	SalaryService.getIRPEF(salaryForMonthId, salaryTemplateId, 
		    			"00017", "00018", delegator);
		        //个人所得税更新后重新计算引用它的项
		        SalaryService.updateSalaryItemValueByFunction(
		        		salaryForMonthId, salaryTemplateId, delegator);
			} catch (GenericEntityException e) {
				// Errors from the store or from any recalculation step are logged only; the event
				// still returns success.
				Debug.logError(e.getMessage(), module);
			}
		}
		return "success";
	}
	
	/**
     * 创建报销
     * @param request
     * @param response
     * @return
  * @throws GenericEntityException 
     */
    public static String createCostWriteOff(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	// flay stays true unless a related order is given; it decides whether isUnRelevance may
    	// come from the form.
    	boolean flay=true;
        String borrowingIds[] = request.getParameterValues("borrowingId");
        
        BigDecimal ticketAmount=BigDecimal.ZERO;
		GenericValue costWriteOff = delegator.makeValue("CostWriteOff");
		// The "CWO"-prefixed id is reused below as the Ticket's paymentId, which is how later
		// lookups find the ticket for this write-off.
		String costWriteOffId= "CWO" + delegator.getNextSeqId("CostWriteOff");
        costWriteOff.set("costWriteOffId", costWriteOffId);
		costWriteOff.set("writeOffPerson", request.getParameter("writeOffPerson"));
		// Date.valueOf needs yyyy-mm-dd text; any other form throws IllegalArgumentException out
		// of the event.
		java.sql.Date writeOffDate = java.sql.Date.valueOf(request.getParameter("writeOffDate"));
		costWriteOff.set("writeOffDate", writeOffDate);
		costWriteOff.set("writeOffType", request.getParameter("writeOffType"));
		if (UtilValidate.isNotEmpty(request.getParameter("collectPersonId"))) {
			costWriteOff.set("collectPersonId", request.getParameter("collectPersonId"));
		}
		// writeOffMonth is derived from the date by SalaryService.getYearAndMonth and stored next
		// to it.
		String writeOffMonth = SalaryService.getYearAndMonth(writeOffDate, "1");
		costWriteOff.set("writeOffMonth", writeOffMonth);
		if (UtilValidate.isNotEmpty(request.getParameter("relationOrder"))) {
			costWriteOff.set("relationOrder", request.getParameter("relationOrder"));
			flay=false;
		}
		if (UtilValidate.isNotEmpty(request.getParameter("relationCustom"))) {
			costWriteOff.set("relationCustom", request.getParameter("relationCustom"));
		} 
		if (UtilValidate.isNotEmpty(request.getParameter("writeOffContent"))) {
			costWriteOff.set("writeOffContent", request.getParameter("writeOffContent"));
		}
		
		// With a related order, isUnRelevance is "Y" whatever the form sent; without one the form
		// value is used, falling back to "Y" when empty. Example: relationOrder "O1" with
		// isUnRelevance "N" stores "Y".
		if(flay &&UtilValidate.isNotEmpty(request.getParameter("isUnRelevance"))){
			costWriteOff.set("isUnRelevance", request.getParameter("isUnRelevance"));
		}else{
			costWriteOff.set("isUnRelevance", "Y");
		}
		
		// writeOffAmount keeps the claimed total; faceAmount starts equal to it and is what
		// remains payable after borrowing offsets.
		BigDecimal writeOffAmount=new BigDecimal(request.getParameter("writeOffAmount"));
		costWriteOff.set("writeOffAmount", writeOffAmount);
		costWriteOff.set("faceAmount", writeOffAmount);
		
		// "Y" means no approver is needed; any other value is the approver's personId, stored as
		// isExamine.
		String isExamine=getApprovePersonss(delegator, request.getParameter("writeOffPerson"));
	
		costWriteOff.set("isExamine", isExamine);
		costWriteOff.set("inputPerson", request.getParameter("inputPerson"));
		// inputDate is today, formatted and parsed back so only the date part is kept.
		String inputDate = UtilDateTime.nowDateString("yyyy-MM-dd");
		costWriteOff.set("inputDate", java.sql.Date.valueOf(inputDate));
		costWriteOff = delegator.create(costWriteOff);// 创建报销单
		// 冲减借款开始
		if (UtilValidate.isNotEmpty(borrowingIds)) {
			String writeId = (String) costWriteOff.get("costWriteOffId");
			BigDecimal faceAmount = (BigDecimal) costWriteOff.get("faceAmount");
			for (String borrowingId : borrowingIds) {
				BigDecimal ghBorrowingAmount = new BigDecimal(request.getParameter(borrowingId + "Amount"));
			    if (ghBorrowingAmount.signum() != 0) {// 判断该借款单里有没有冲减
					// When the requested offset equals or exceeds what remains, the else branch
					// takes only the remainder: 200 left against 200 offsets 200 and ends the
					// loop.
					if (faceAmount.compareTo(ghBorrowingAmount) > 0) {
						faceAmount = faceAmount.subtract(ghBorrowingAmount);
						cjBorrowingByCostWriteOff(delegator, borrowingId, ghBorrowingAmount);
						createGhBorrowingItem(delegator, writeId, borrowingId, "CJBorrowing", ghBorrowingAmount, "Y", null);
					} else {
						cjBorrowingByCostWriteOff(delegator, borrowingId, faceAmount);
						createGhBorrowingItem(delegator, writeId, borrowingId, "CJBorrowing", faceAmount, "Y", null);
						faceAmount = BigDecimal.ZERO;
						break;
					}
				}
			}
			// The remaining faceAmount is written back and becomes the ticket amount.
			costWriteOff.set("faceAmount", faceAmount);
			ticketAmount = faceAmount;
			delegator.store(costWriteOff);
		}else{//如果不是用借款来报销，实际报销金额就为账面金额
			// Without borrowings the ticket amount is the whole claim.
			ticketAmount=writeOffAmount;
		}
		// 冲减借款结束
		if(isExamine.equals("Y")){
			if(UtilValidate.isNotEmpty(ticketAmount)){	
				 BigDecimal temp =BigDecimal.ZERO;
				 BigDecimal faceAmount=ticketAmount;
				 Timestamp now = UtilDateTime.nowTimestamp();
				 if(faceAmount.compareTo(temp)==1){
				 	GenericValue ticket = delegator.makeValue("Ticket");
				 	// Keying the ticket by the write-off id lets deleteTikcetForCostWriteOff,
				 	// revokedCostWriteOff and updateCostWriteOff find it directly.
				 	ticket.set("paymentId",costWriteOffId);
				 	ticket.set("paymentTypeId", "EXPENSES_PAYMENT");
					ticket.set("paymentMethodTypeId", "CASH");
					ticket.set("partyIdFrom", "Company");
					ticket.set("partyIdTo", request.getParameter("collectPersonId"));
					ticket.set("statusId", "TCKT_NOT_PAID");
					ticket.set("amount", faceAmount);
					ticket.set("currencyUomId", "RMB");
					if(UtilValidate.isNotEmpty(request.getParameter("relationOrder"))){
						ticket.set("orderId", request.getParameter("relationOrder"));
					}
					ticket.set("effectiveDate", now);
					ticket.set("billingDate", writeOffDate);
					ticket.set("createPartyId", request.getParameter("inputPerson"));
					ticket.set("comments", request.getParameter("writeOffContent"));
					ticket.set("actualCurrencyUomId", "RMB");
					delegator.create(ticket);
					//---创建支付订单
					GenericValue paymentApp = delegator.makeValue("PaymentApplication");
					paymentApp.set("paymentApplicationId", "PA" + delegator.getNextSeqId("PaymentApplication"));
					paymentApp.set("paymentId", ticket.getString("paymentId"));
					paymentApp.set("costWriteOffId", costWriteOffId);
					paymentApp.set("amountApplied", faceAmount);
					paymentApp.set("paymentDate", now);
					delegator.create(paymentApp);
					// paymentId on the write-off points at the ticket, which shares the
					// write-off's own id.
					costWriteOff.set("paymentId", costWriteOffId);
					delegator.store(costWriteOff);
					// 在工作流中添加代办事宜
					GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet",UtilMisc.toMap("configId","config"));
					if(UtilValidate.isNotEmpty(todoconfig.get("isApTicket")) && todoconfig.getString("isApTicket").equals("Y")){
						Security security=(Security) request.getAttribute("security");
						NoteList.createTodoForHavePermissionPerson(delegator, security, "APTICKET", costWriteOffId, request.getParameter("inputPerson"));
					}
                }
			  }
		}else{	
			// 提交待处理事宜到工作流
			GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet",UtilMisc.toMap("configId","config"));
			String isBaoxiao = (String) todoconfig.get("isBaoxiao");
			if(isBaoxiao.equals("Y") && !isExamine.equals("Y")){
				GenericValue TodoNote = delegator.makeValue("TodoNote");
				TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));
				TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
				TodoNote.set("gtasksType", request.getParameter("gtasksType"));
				TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
				// gtasksConnect is the submitted base value with "examineCostWriteOff" appended.
				TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect") + "examineCostWriteOff");
				TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
				TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));
				TodoNote.set("gtasksCreationTime", writeOffDate);
				TodoNote.set("gtasksDisposePerson", isExamine);
				TodoNote.set("comment", request.getParameter("comment"));
				TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
				TodoNote.set("gtasksParameterOne", costWriteOff.get("costWriteOffId"));
				TodoNote.set("gtasksParameterTwo", request.getParameter("inputPerson"));
				try {
					delegator.create(TodoNote);
				} catch (GenericEntityException e) {
					e.printStackTrace();
				}
			}
		}
        
        return "success";
    }
    
    /**
     * 删除个人借款
     * @param request
     * @param response
     * @return
     * @throws GenericEntityException 
     */
    public static String delMyBorrowing(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	// Deletes one borrowing. Holders of HUMANRES_BORROWING_INPUT may delete any borrowing;
    	// others only one whose borrowingPerson is their own partyId. If no borrowing matches,
    	// nothing changes and no message is set.
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	Locale locale = UtilHttp.getLocale(request);
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	String borrowingId=request.getParameter("borrowingId");
        boolean isDeleteSuccess;
    	GenericValue borrowing=null;
    	Security security=(Security) request.getAttribute("security");
    	if(security.hasPermission("HUMANRES_BORROWING_INPUT", userLogin)){
    		borrowing=delegator.findByPrimaryKey("Borrowing", UtilMisc.toMap("borrowingId",borrowingId));
    	}else{
        	List<GenericValue> borrowingList=delegator.findByAnd("Borrowing", UtilMisc.toMap("borrowingId",borrowingId,"borrowingPerson",(String)userLogin.get("partyId")));
        	borrowing=EntityUtil.getFirst(borrowingList);
    	} 	
    	if(UtilValidate.isNotEmpty(borrowing)){
    			// notShenpi "Y" means the borrower needs no approver, so a ticket may already
    			// exist; the borrowing is removed only after deleteTikcetForBorrowing has removed
    			// its unpaid PaymentApplication.
    			String notShenpi = getApprovePersonss(delegator, borrowing.getString("borrowingPerson"));
		    	GenericValue ticket = borrowing.getRelatedOne("Ticket");
		    	if(UtilValidate.isNotEmpty(notShenpi) && notShenpi.equals("Y")){
		    		isDeleteSuccess=deleteTikcetForBorrowing(delegator, borrowingId);
		    		if(isDeleteSuccess){
		    			delegator.removeValue(borrowing);
		    			delegator.removeValue(ticket);
				    	NoteList.deleteTodoList(delegator, "BW", borrowingId);
				    	NoteList.deleteTodoList(delegator, "APTICKET", borrowingId);
				    	request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource,"删除成功，您已通过删除借款同步删除对应的应付票据！", locale));
		    		} else {
			    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"删除失败，因为该借款单生成的票据已被审批，请撤销该票据的审批之后再执行删除操作！", locale));
		    		}
		    	} else {
		    		// With an approver, only a borrowing not yet approved (isExamine other than
		    		// "Y") is removed; an empty isExamine leaves everything as it is with no
		    		// message.
		    		if(UtilValidate.isNotEmpty(borrowing.get("isExamine"))){
		    			String isExamine=borrowing.getString("isExamine");
		        		if(!isExamine.equals("Y")){
		        			// The helper's result is not checked on this path.
		        			deleteTikcetForBorrowing(delegator, borrowingId);
		        			delegator.removeValue(borrowing);
		        		} else {
		        			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"删除失败，该报销单已经被审批！", locale));
		        		}
		        	}
		    	}
    	}
        return "success";
    }
    
    /**
     * 删除报销
     * @param request
     * @param response
     * @return
     * @throws GenericEntityException 
     */
    public static String delCostWriteOff(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	// Deletes one expense write-off, undoing its borrowing offsets first. The lookup rule
    	// matches delMyBorrowing but uses HUMANRES_COSTWRITE_INPUT, and a write-off that is not
    	// found sets an error message.
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	Locale locale = UtilHttp.getLocale(request);
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	String costWriteOffId=request.getParameter("costWriteOffId");
    	String successString=null;
        boolean isDeleteSuccess;
    	GenericValue costWriteOff =null;
    	Security security=(Security) request.getAttribute("security");
    	if(security.hasPermission("HUMANRES_COSTWRITE_INPUT", userLogin)){
    		costWriteOff=delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId));	
    	}else{
   		String writeOffPerson=(String)userLogin.get("partyId");
	    	List<GenericValue> costWriteOffList=delegator.findByAnd("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId,"writeOffPerson",writeOffPerson));
	    	if(costWriteOffList.size()>0){
	    		costWriteOff=EntityUtil.getFirst(costWriteOffList);
	    	}
    	}	
    	if(UtilValidate.isNotEmpty(costWriteOff)){
    			// Same split on approval as delMyBorrowing: with no approver, deletion waits for
    			// deleteTikcetForCostWriteOff, which accepts a missing ticket or one that is
    			// unpaid or cancelled.
    			String notShenpi = getApprovePersonss(delegator, costWriteOff.getString("writeOffPerson"));
		    	GenericValue ticket = costWriteOff.getRelatedOne("Ticket");
		    	if(UtilValidate.isNotEmpty(notShenpi) && notShenpi.equals("Y")){
		    		isDeleteSuccess=deleteTikcetForCostWriteOff(delegator, costWriteOffId);
		    		if(isDeleteSuccess){
			    		// Each offset record is replayed with the opposite sign, so
			    		// cjBorrowingByCostWriteOff adds it back: an item of 300 becomes -300, and
			    		// a borrowing at 0 returns to 300 with isWriteOff cleared.
			    		List<GenericValue> ghBorrowingItemList = FastList.newInstance();
						ghBorrowingItemList = delegator.findByAnd("GhBorrowingItem",UtilMisc.toMap("costWriteOffId", costWriteOffId));
						if (UtilValidate.isNotEmpty(ghBorrowingItemList)) {
							for (GenericValue ghBorrowingItem : ghBorrowingItemList) {
								BigDecimal ghBorrowingAmount = ((BigDecimal) ghBorrowingItem.get("ghBorrowingAmount")).negate();
								cjBorrowingByCostWriteOff(delegator, (String)ghBorrowingItem.get("borrowingId"), ghBorrowingAmount);//如果有报销单冲减的借款则将借款单的可冲减额进行还原                                 
							}
							// The offset records are removed only after every balance has been
							// restored.
							delegator.removeAll(ghBorrowingItemList);
						}
						delegator.removeValue(costWriteOff);
						// The success message depends on whether a ticket existed to remove.
						if(UtilValidate.isNotEmpty(ticket)){
				    		delegator.removeValue(ticket);
				    		successString="删除成功，您已通过删除报销同步删除对应的应付票据！";
				    	}else{
				    		successString="删除成功，您已经删除该报销，并取消了对该借款单的冲减！";
				    	}
				    	NoteList.deleteTodoList(delegator, "CWO", costWriteOffId);
				    	NoteList.deleteTodoList(delegator, "APTICKET", costWriteOffId);
				    	request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource,successString, locale));
		    		} else {
			    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"删除失败，因为该报销单生成的票据状态必须为[未支付]或[已取消]。", locale));
		    		}
		    	} else {
		    		// When an approver is involved, only an unapproved write-off is deleted, with
		    		// the same undo of offsets; the ticket helper's result is ignored here.
		    		if(UtilValidate.isNotEmpty(costWriteOff.get("isExamine"))){
		    			String isExamine=costWriteOff.getString("isExamine");
		        		if(!isExamine.equals("Y")){
		        			deleteTikcetForCostWriteOff(delegator, costWriteOffId);
		        			List<GenericValue> ghBorrowingItemList = FastList.newInstance();
							ghBorrowingItemList = delegator.findByAnd("GhBorrowingItem",UtilMisc.toMap("costWriteOffId", costWriteOffId));
							if (UtilValidate.isNotEmpty(ghBorrowingItemList)) {
								for (GenericValue ghBorrowingItem : ghBorrowingItemList) {
									BigDecimal ghBorrowingAmount = ((BigDecimal) ghBorrowingItem.get("ghBorrowingAmount")).negate();
									cjBorrowingByCostWriteOff(delegator, (String)ghBorrowingItem.get("borrowingId"), ghBorrowingAmount);                                  
								}
								delegator.removeAll(ghBorrowingItemList);
							}
							delegator.removeValue(costWriteOff);
		        		} else {
		        			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"删除失败，该报销单已经被审批！", locale));
		        		}
		        	}
		    	}
    	} else {
    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"删除失败，您不是该报销单的录入人员！", locale));
    	}
        return "success";
    }
    
    /**
     * 删除报销单关联的支付申请，票据不存在或可删除时返回true
     * @param delegator
     * @param costWriteOffId
     * @return
     */
    public static boolean deleteTikcetForCostWriteOff(GenericDelegator delegator, String costWriteOffId) {
		// Decides whether a write-off's ticket allows deletion and, if so, removes the link.
		// Returns true at once when no Ticket keyed by the write-off id exists. With a ticket, the
		// status must be TCKT_NOT_PAID or TCKT_CANCELLED and a PaymentApplication must exist; then
		// only the first one found is removed. The Ticket itself stays for the caller to remove,
		// and any entity error yields false.
		List<GenericValue> paymentApplicationList;
		try {
			paymentApplicationList = delegator.findByAnd("PaymentApplication",
					UtilMisc.toMap("costWriteOffId", costWriteOffId));
			GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId", costWriteOffId));
			if(!UtilValidate.isNotEmpty(ticket)){
				return true;
			}
			if (paymentApplicationList.size() > 0) {
				GenericValue paymentApplication = EntityUtil.getFirst(paymentApplicationList);
				String ticketStatusId = ticket.getString("statusId");
				if(ticketStatusId.equals("TCKT_NOT_PAID") || ticketStatusId.equals("TCKT_CANCELLED")){
					delegator.removeValue(paymentApplication);
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return false;
		}
    	
	}
    
    /**
     * 删除借款单关联的支付申请，票据未支付时返回true
     * @param delegator
     * @param borrowingId
     * @return
     */
    public static boolean deleteTikcetForBorrowing(GenericDelegator delegator, String borrowingId) {
		// Borrowing counterpart with stricter rules: the ticket is found through the first
		// PaymentApplication's paymentId, so no application, no paymentId or no ticket each give
		// false, and only TCKT_NOT_PAID passes. On true the first PaymentApplication has been
		// removed; the ticket is left to the caller.
		List<GenericValue> paymentApplicationList;
		try {
			paymentApplicationList = delegator.findByAnd("PaymentApplication",UtilMisc.toMap("borrowingId", borrowingId));
			if (paymentApplicationList.size() > 0) {
				GenericValue paymentApplication = EntityUtil.getFirst(paymentApplicationList);
				String paymentId = paymentApplication.getString("paymentId");
				if(!UtilValidate.isNotEmpty(paymentId)){
					return false;
				}
				GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId", paymentId));
				if(!UtilValidate.isNotEmpty(ticket)){
					return false;
				}
				String ticketStatusId = ticket.getString("statusId");
				if(ticketStatusId.equals("TCKT_NOT_PAID")){
					delegator.removeValue(paymentApplication);
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * 撤销报销
     * @param request
     * @param response
     * @return
  * @throws GenericEntityException 
     */
    public static String revokedCostWriteOff(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	Locale locale = UtilHttp.getLocale(request);
    	String costWriteOffId=request.getParameter("costWriteOffId");
    	GenericValue costWriteOff=delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId));
    	String isExamine="Y";
    	if(UtilValidate.isNotEmpty(costWriteOff) && "Y".equals(costWriteOff.getString("isExamine"))){
    		isExamine=getApprovePersonss(delegator, costWriteOff.getString("writeOffPerson"));//重新确定审核人
    	}
    	if(isExamine.equals("Y")){
    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"撤销失败，该报销单没有可撤销的审批！", locale));
    	} else if(deleteTikcetForCostWriteOff(delegator, costWriteOffId)){
    		// The ticket is read before the write-off's paymentId is cleared and stored.
    		GenericValue ticket = costWriteOff.getRelatedOne("Ticket");
    		NoteList.deleteTodoList(delegator, "APTICKET", costWriteOffId);
    		costWriteOff.set("paymentId", null);
    		costWriteOff.set("examinePerson", null);
    		costWriteOff.set("isExamine", isExamine);
    		delegator.store(costWriteOff);
    		if(UtilValidate.isNotEmpty(ticket)){
    			delegator.removeValue(ticket);
    		}
    		request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource,"撤销成功，该报销单已重新等待审批，并已删除对应的应付票据！", locale));
    	} else {
    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"撤销失败，因为该报销单生成的票据已经被审批，请撤销该票据的审批之后再执行撤销操作！", locale));
    	}
        return "success";
        
    }
    
    /**
     * 修改个人借款
     * @param request
     * @param response
     * @return
     * @throws GenericEntityException 
     */
    public static String updateMyBorrowing(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	// Edits a borrowing and keeps its ticket in step. The amount is parsed before the lookup,
    	// so a missing or non-numeric borrowingAmount throws even for an unknown id; an unknown id
    	// otherwise changes nothing. Both borrowingAmount and faceBorrowingAmount are reset to the
    	// full new amount.
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	Locale locale = UtilHttp.getLocale(request);
        
        String borrowingId=request.getParameter("borrowingId");
        BigDecimal borrowingAmount=new BigDecimal(request.getParameter("borrowingAmount"));
        
        GenericValue borrowing=delegator.findByPrimaryKey("Borrowing", UtilMisc.toMap("borrowingId",borrowingId));
		if(UtilValidate.isNotEmpty(borrowing)){
			borrowing.set("borrowingPerson", request.getParameter("borrowingPerson"));
			// borrowingMonth is derived again from the new date.
			Date borrowingDate = Date.valueOf(request.getParameter("borrowingDate"));
			borrowing.set("borrowingDate", borrowingDate);
			String borrowingMonth = SalaryService.getYearAndMonth(borrowingDate, "1");
			borrowing.set("borrowingMonth", borrowingMonth);
			if (UtilValidate.isNotEmpty(request.getParameter("relationOrder"))) {
				borrowing.set("relationOrder", request.getParameter("relationOrder"));
			}
			if (UtilValidate.isNotEmpty(request.getParameter("relationCustom"))) {
				borrowing.set("relationCustom", request.getParameter("relationCustom"));
			} 
			if (UtilValidate.isNotEmpty(request.getParameter("borrowingContent"))) {
				borrowing.set("borrowingContent", request.getParameter("borrowingContent"));
			}
			
			if(UtilValidate.isNotEmpty(borrowingAmount)){
				borrowing.set("borrowingAmount", borrowingAmount);
				borrowing.set("faceBorrowingAmount", borrowingAmount);
			}else{
				request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "修改失败，金额为空！", locale));	
				return "error";
			}
			
			// Approval is recomputed from the submitted borrowingPerson and replaces isExamine
			// only when the stored value is "N".
			String isExamine=getApprovePersonss(delegator, request.getParameter("borrowingPerson"));
			if(borrowing.get("isExamine").equals("N")){			
				borrowing.set("isExamine", isExamine);
				borrowing.set("examinePerson",null);
				// When the person now needs no approver and the amount is positive, the existing
				// Ticket keyed by the borrowing id is reopened as TCKT_NOT_PAID with the new
				// amount and a fresh PaymentApplication is added.
				if(isExamine.equals("Y")  && UtilValidate.isNotEmpty(borrowingAmount)){
					BigDecimal temp =BigDecimal.ZERO;
					BigDecimal faceAmount=borrowingAmount;
					Timestamp now = UtilDateTime.nowTimestamp();
					if(faceAmount.compareTo(temp)==1){
						GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId",borrowingId));
						ticket.set("partyIdTo", request.getParameter("borrowingPerson"));
						ticket.set("statusId", "TCKT_NOT_PAID");
						ticket.set("amount", faceAmount);
						ticket.set("orderId", request.getParameter("relationOrder"));
						ticket.set("effectiveDate", now);
						ticket.set("billingDate", borrowingDate);
						ticket.set("comments", request.getParameter("borrowingContent"));
						//---创建支付订单
						delegator.store(ticket);
						GenericValue paymentApp = delegator.makeValue("PaymentApplication");
						paymentApp.set("paymentApplicationId", "PA" + delegator.getNextSeqId("PaymentApplication"));
						paymentApp.set("paymentId", ticket.getString("paymentId"));
						paymentApp.set("borrowingId", borrowingId);
						paymentApp.set("amountApplied", faceAmount);
						paymentApp.set("paymentDate", now);
						delegator.create(paymentApp);
						borrowing.set("paymentId", borrowingId);
					}
				}
		    }
			
			// notShenpi is read from borrowingPerson as just set, so it reflects the submitted
			// person.
			String notShenpi = getApprovePersonss(delegator, borrowing.getString("borrowingPerson"));
			boolean isUpdateTicket=isUpdateTicketForBorrowing(delegator, borrowingId);
			// Four outcomes follow. With no approver and an unpaid ticket, ticket, application and
			// borrowing are stored together with a success message. With no approver and a ticket
			// past unpaid, an error is set. With an approver and an approved borrowing, an error
			// is set. Otherwise the borrowing alone is stored.
			if(notShenpi.equals("Y")){
				// In the first outcome the borrowing is stored only when an application, its
				// paymentId and its ticket are all found; otherwise nothing is saved here and no
				// message is set.
				if (isUpdateTicket) {
					List<GenericValue> paymentApplicationList = delegator.findByAnd("PaymentApplication",
							UtilMisc.toMap("borrowingId", borrowingId));
					if (paymentApplicationList.size() > 0) {
						GenericValue paymentApplication = EntityUtil.getFirst(paymentApplicationList);
						String paymentId = paymentApplication.getString("paymentId");
						if (UtilValidate.isNotEmpty(paymentId)) {
							GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId", paymentId));
							if (UtilValidate.isNotEmpty(ticket)) {
								ticket.set("amount", borrowingAmount);
								if(UtilValidate.isNotEmpty(request.getParameter("borrowingContent"))){
									ticket.set("comments", request.getParameter("borrowingContent"));
								}
								paymentApplication.set("amountApplied", borrowingAmount);
								delegator.store(ticket);
								delegator.store(paymentApplication);
								delegator.store(borrowing);
								request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource,"修改成功，并已经同步修改对应的应付票据！", locale));
							}
						}
					}
				}else{
		    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"修改失败，因为该借款单生成的票据已经被审批，请撤销该票据的审批之后再执行修改操作！", locale));
				}
			} else if(borrowing.get("isExamine").equals("Y")){
				request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"修改失败，因为该借款单已经被审批！", locale));
			}else{
				delegator.store(borrowing);
			}
			
		}
        return "success";
    }
    
    /**
     * 修改报销
     * @param request
     * @param response
     * @return
     * @throws GenericEntityException 
     */
    public static String updateCostWriteOff(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	// Edits a write-off, re-applies borrowing offsets and keeps its ticket in step.
    	// writeOffAmount is parsed up front, and the form must also carry oldWriteOffAmount, which
    	// is compared as text with the new amount.
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	Locale locale = UtilHttp.getLocale(request);
    	String borrowingIds[] = request.getParameterValues("borrowingId");
        String costWriteOffId=request.getParameter("costWriteOffId");
        BigDecimal writeOffAmount=new BigDecimal(request.getParameter("writeOffAmount"));
        GenericValue costWriteOff=delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId));
        if(UtilValidate.isNotEmpty(costWriteOff)){
    		costWriteOff.set("writeOffPerson", request.getParameter("writeOffPerson"));
    		java.sql.Date writeOffDate = java.sql.Date.valueOf(request.getParameter("writeOffDate"));
    		costWriteOff.set("writeOffDate", writeOffDate);
    		costWriteOff.set("writeOffType", request.getParameter("writeOffType"));
    		if (UtilValidate.isNotEmpty(request.getParameter("collectPersonId"))) {
    			costWriteOff.set("collectPersonId", request.getParameter("collectPersonId"));
    		}
    		String writeOffMonth = SalaryService.getYearAndMonth(writeOffDate, "1");
    		costWriteOff.set("writeOffMonth", writeOffMonth);
    		if (UtilValidate.isNotEmpty(request.getParameter("relationOrder"))) {
    			costWriteOff.set("relationOrder", request.getParameter("relationOrder"));
			}
			if (UtilValidate.isNotEmpty(request.getParameter("relationCustom"))) {
				costWriteOff.set("relationCustom", request.getParameter("relationCustom"));
			} 
			if (UtilValidate.isNotEmpty(request.getParameter("writeOffContent"))) {
				costWriteOff.set("writeOffContent", request.getParameter("writeOffContent"));
			}
			
			// Offset records already stored for this write-off.
			List<GenericValue> ghBorrowingItemList = FastList.newInstance();
			ghBorrowingItemList = delegator.findByAnd("GhBorrowingItem",UtilMisc.toMap("costWriteOffId", costWriteOffId));
			// With no borrowings selected, all earlier offsets are undone with the opposite sign,
			// their records deleted and the local list emptied so the next block does not undo
			// them a second time.
			if(UtilValidate.isEmpty(borrowingIds)){
				costWriteOff.set("writeOffAmount", writeOffAmount);//先判断是否还原冲减上去的金额，然后才决定是否修改账面金额
				costWriteOff.set("faceAmount", writeOffAmount);
				if (UtilValidate.isNotEmpty(ghBorrowingItemList)) {
					for (GenericValue ghBorrowingItem : ghBorrowingItemList) {
						BigDecimal ghBorrowingAmount = ((BigDecimal) ghBorrowingItem.get("ghBorrowingAmount")).negate();
						cjBorrowingByCostWriteOff(delegator, (String)ghBorrowingItem.get("borrowingId"), ghBorrowingAmount);//如果有报销单冲减的借款则将借款单的可冲减额进行还原                                 
					}
					delegator.removeAll(ghBorrowingItemList);
					ghBorrowingItemList = FastList.newInstance();//冲减已还原，下面不再重复还原
				}
			}
			
			boolean isCJ=false;
			if(UtilValidate.isEmpty(ghBorrowingItemList) || UtilValidate.isNotEmpty(borrowingIds)){
				isCJ=true;
			}
			//按理还原回冲减项再进行对应账面金额的修改
			if(!request.getParameter("oldWriteOffAmount").equals(request.getParameter("writeOffAmount")) || isCJ){
				costWriteOff.set("writeOffAmount", writeOffAmount);
				costWriteOff.set("faceAmount", writeOffAmount);
				if (UtilValidate.isNotEmpty(ghBorrowingItemList)) {
					for (GenericValue ghBorrowingItem : ghBorrowingItemList) {
						BigDecimal ghBorrowingAmount = ((BigDecimal) ghBorrowingItem.get("ghBorrowingAmount")).negate();
						cjBorrowingByCostWriteOff(delegator, (String)ghBorrowingItem.get("borrowingId"), ghBorrowingAmount);//如果有报销单冲减的借款则将借款单的可冲减额进行还原                                 
					}
					delegator.removeAll(ghBorrowingItemList);
				}
				if (UtilValidate.isNotEmpty(borrowingIds)) {
					BigDecimal faceAmount = (BigDecimal) costWriteOff.get("faceAmount");
					for (String borrowingId : borrowingIds) {
						BigDecimal ghBorrowingAmount = new BigDecimal(request.getParameter(borrowingId + "Amount"));
						if(ghBorrowingAmount.signum() != 0){
							if (faceAmount.compareTo(ghBorrowingAmount) > 0) {
								faceAmount = faceAmount.subtract(ghBorrowingAmount);
								cjBorrowingByCostWriteOff(delegator, borrowingId, ghBorrowingAmount);
								createGhBorrowingItem(delegator, costWriteOffId, borrowingId, "CJBorrowing", ghBorrowingAmount, "Y", null);
							} else {
								cjBorrowingByCostWriteOff(delegator, borrowingId, faceAmount);
								createGhBorrowingItem(delegator, costWriteOffId, borrowingId, "CJBorrowing", faceAmount, "Y", null);
								faceAmount = BigDecimal.ZERO;
								break;
							}
						}	
					}
					costWriteOff.set("faceAmount", faceAmount);
				}
			 }
			
			// Approval is recomputed from the submitted writeOffPerson and replaces isExamine only
			// when it is "N".
			String isExamine=getApprovePersonss(delegator, request.getParameter("writeOffPerson"));
			if(costWriteOff.get("isExamine").equals("N")){
				costWriteOff.set("isExamine", isExamine);
				costWriteOff.set("examinePerson",null);
				// Only when no approver is needed, the amount is positive and a Ticket keyed by
				// the write-off id already exists, the ticket is reopened as TCKT_NOT_PAID for the
				// full writeOffAmount and a new PaymentApplication is added.
				if(isExamine.equals("Y")  && UtilValidate.isNotEmpty(writeOffAmount)){
					BigDecimal temp =BigDecimal.ZERO;
					BigDecimal faceAmount=writeOffAmount;
					Timestamp now = UtilDateTime.nowTimestamp();
					if(faceAmount.compareTo(temp)==1){
						GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId",costWriteOffId));
						if(UtilValidate.isNotEmpty(ticket)){
							ticket.set("partyIdTo", request.getParameter("collectPersonId"));
							ticket.set("statusId", "TCKT_NOT_PAID");
							ticket.set("amount", faceAmount);
							ticket.set("orderId", request.getParameter("relationOrder"));
							ticket.set("effectiveDate", now);
							ticket.set("billingDate", writeOffDate);
							ticket.set("comments", request.getParameter("writeOffContent"));
							//---创建支付订单
							delegator.store(ticket);
							GenericValue paymentApp = delegator.makeValue("PaymentApplication");
							paymentApp.set("paymentApplicationId", "PA" + delegator.getNextSeqId("PaymentApplication"));
							paymentApp.set("paymentId", ticket.getString("paymentId"));
							paymentApp.set("costWriteOffId", costWriteOffId);
							paymentApp.set("amountApplied", faceAmount);
							paymentApp.set("paymentDate", now);
							delegator.create(paymentApp);
							costWriteOff.set("paymentId", costWriteOffId);
						}
					}
				}
		    }
				// Input person and date are refreshed on every edit, with today's date replacing
				// the earlier one.
				costWriteOff.set("inputPerson", request.getParameter("inputPerson"));
				String inputDate = UtilDateTime.nowDateString("yyyy-MM-dd");
				costWriteOff.set("inputDate", java.sql.Date.valueOf(inputDate));
				
				// Same outcomes as updateMyBorrowing; in the no-approver case the ticket amount
				// and amountApplied take faceAmount, the amount left after offsets, so a total of
				// 500 with 200 offset gives 300.
				String notShenpi = getApprovePersonss(delegator, costWriteOff.getString("writeOffPerson"));
				boolean isUpdateTicket=isUpdateTicketForCostWriteOff(delegator, costWriteOffId);
				if(notShenpi.equals("Y")){
					if (isUpdateTicket) {
						List<GenericValue> paymentApplicationList = delegator.findByAnd("PaymentApplication",
								UtilMisc.toMap("costWriteOffId", costWriteOffId));
						if (paymentApplicationList.size() > 0) {
							GenericValue paymentApplication = EntityUtil.getFirst(paymentApplicationList);
							String paymentId = paymentApplication.getString("paymentId");
							if (UtilValidate.isNotEmpty(paymentId)) {
								GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId", paymentId));
								if (UtilValidate.isNotEmpty(ticket)) {
									ticket.set("amount", costWriteOff.getBigDecimal("faceAmount"));
									if(UtilValidate.isNotEmpty(request.getParameter("writeOffContent"))){
										ticket.set("comments", request.getParameter("writeOffContent"));
									}
									if(UtilValidate.isNotEmpty(request.getParameter("relationOrder"))){
										ticket.set("orderId", request.getParameter("relationOrder"));
									}
									if (UtilValidate.isNotEmpty(request.getParameter("collectPersonId"))) {
										ticket.set("partyIdTo", request.getParameter("collectPersonId"));
									}
									paymentApplication.set("amountApplied", costWriteOff.getBigDecimal("faceAmount"));
									delegator.store(ticket);
									delegator.store(paymentApplication);
									delegator.store(costWriteOff);
									request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource,"修改成功，并已经同步修改对应的应付票据！", locale));
								}
							}
						}
					}else{
			    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"修改失败，因为该报销单生成的票据已经被审批，请撤销该票据的审批之后再执行修改操作！", locale));
					}
				} else if(costWriteOff.get("isExamine").equals("Y")){
					request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource,"修改失败，因为该报销单已经被审批！", locale));
				}else{
					delegator.store(costWriteOff);
				}
				
        }
        return "success";
    }

	/**
	 * 判断报销单生成的票据是否仍可修改（未支付）
	 * @param delegator
	 * @param costWriteOffId
	 * @return
	 */
    public static boolean isUpdateTicketForCostWriteOff(GenericDelegator delegator, String costWriteOffId) {
		// True only when the first PaymentApplication for the write-off has a paymentId whose
		// Ticket exists with status TCKT_NOT_PAID; a missing link, a missing ticket, any other
		// status such as TCKT_CANCELLED, or an entity error gives false. Unlike
		// deleteTikcetForCostWriteOff, nothing is removed.
		List<GenericValue> paymentApplicationList;
		try {
			paymentApplicationList = delegator.findByAnd("PaymentApplication",UtilMisc.toMap("costWriteOffId", costWriteOffId));
			if (paymentApplicationList.size() > 0) {
				GenericValue paymentApplication = EntityUtil.getFirst(paymentApplicationList);
				String paymentId = paymentApplication.getString("paymentId");
				if(!UtilValidate.isNotEmpty(paymentId)){
					return false;
				}
				GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId", paymentId));
				if(!UtilValidate.isNotEmpty(ticket)){
					return false;
				}
				String ticketStatusId = ticket.getString("statusId");
				if(ticketStatusId.equals("TCKT_NOT_PAID")){
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
	 * 判断借款单生成的票据是否仍可修改（未支付）
	 * @param delegator
	 * @param borrowingId
	 * @return
	 */
    public static boolean isUpdateTicketForBorrowing(GenericDelegator delegator, String borrowingId) {
    	// Same read-only test for a borrowing, found through PaymentApplication.borrowingId.
    	try {
	    	List<GenericValue> paymentApplicationList = delegator.findByAnd("PaymentApplication",UtilMisc.toMap("borrowingId", borrowingId));
			if (paymentApplicationList.size() > 0) {
				GenericValue paymentApplication = EntityUtil.getFirst(paymentApplicationList);
				String paymentId = paymentApplication.getString("paymentId");
				if(!UtilValidate.isNotEmpty(paymentId)){
					return false;
				}
				GenericValue ticket = delegator.findByPrimaryKey("Ticket", UtilMisc.toMap("paymentId", paymentId));
				if(!UtilValidate.isNotEmpty(ticket)){
					return false;
				}
				String ticketStatusId = ticket.getString("statusId");
				if(ticketStatusId.equals("TCKT_NOT_PAID")){
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 标记借款冲减全部或部分
     * @param delegator
     * @param borrowingId
     * @param amount
     * @return
	 * @throws GenericEntityException 
     */
    public static GenericValue cjBorrowingByCostWriteOff(GenericDelegator delegator, String borrowingId, BigDecimal amount) throws GenericEntityException {
		// Moves a borrowing's remaining balance: the amount is subtracted from
		// faceBorrowingAmount, so a positive amount records an offset or repayment and a negative
		// one restores it. isWriteOff becomes "Y" only when the result is zero by signum, so 0.00
		// also counts; any other result clears it. Example: 300 less 300 gives 0 and "Y"; then
		// less -300 gives 300 and null. The row is stored here and returned for callers that need
		// its fields.
		GenericValue borrowing = delegator.findByPrimaryKey("Borrowing", UtilMisc.toMap("borrowingId", borrowingId));
		BigDecimal faceBorrowingAmount = ((BigDecimal) borrowing.get("faceBorrowingAmount")).subtract(amount);
		if (faceBorrowingAmount.signum() == 0) {
			borrowing.set("isWriteOff", "Y");
		} else {
			borrowing.set("isWriteOff", null);
		}
		borrowing.set("faceBorrowingAmount", faceBorrowingAmount);
		delegator.store(borrowing);
		return borrowing;
	}

	public static GenericValue createGhBorrowingItem(GenericDelegator delegator, String costWriteOffId, String borrowingId, String ghBorrowingType, BigDecimal faceAmount, String isValid, String remark) {
		// Logs one balance move against a borrowing; callers pass "CJBorrowing" for an offset from
		// a write-off and "GHBorrowing" with no write-off id for a repayment. The stored amount is
		// the amount actually moved, which undo steps later negate. isValid and remark are set
		// only when non-empty. A failed insert is printed and the unsaved value is still returned.
		GenericValue ghBorrowingItem = delegator.makeValue("GhBorrowingItem");
		ghBorrowingItem.set("ghBorrowingId", delegator.getNextSeqId("GhBorrowingItem"));
		ghBorrowingItem.set("costWriteOffId", costWriteOffId);
		ghBorrowingItem.set("borrowingId", borrowingId);
		ghBorrowingItem.set("ghBorrowingType", ghBorrowingType);
		ghBorrowingItem.set("ghBorrowingDateTime", UtilDateTime.nowTimestamp());
		ghBorrowingItem.set("ghBorrowingAmount", faceAmount);
		if (UtilValidate.isNotEmpty(isValid)) {
			ghBorrowingItem.set("isValid", isValid);
		}
		if (UtilValidate.isNotEmpty(remark)) {
			ghBorrowingItem.set("remark", remark);
		}
		try {
			delegator.create(ghBorrowingItem);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return ghBorrowingItem;
	}
	
	/**
     * 冲减借款
     */
    public static String cjBorrowing(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
        // Offsets an existing write-off against selected borrowings. Lookup follows the same
        // permission rule as delCostWriteOff, and with no match or no borrowings nothing happens.
        // The capped loop matches createCostWriteOff but stores the remaining faceAmount after
        // every step; new offsets apply on top of earlier ones without undoing them, and the
        // ticket is not touched.
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security=(Security) request.getAttribute("security");
        String costWriteOffId=request.getParameter("costWriteOffId");
        String borrowingIds[] = request.getParameterValues("borrowingId");
        GenericValue costWriteOff=null;
        if(security.hasPermission("HUMANRES_COSTWRITE_INPUT", userLogin)){
    		 costWriteOff=delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId));
    	}else{
    		costWriteOff=EntityUtil.getFirst(delegator.findByAnd("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId,"writeOffPerson",(String)userLogin.get("partyId"))));
    	}
		if (UtilValidate.isNotEmpty(borrowingIds) && costWriteOff != null) {
			BigDecimal faceAmount = (BigDecimal) costWriteOff.get("faceAmount");
			for (String borrowingId : borrowingIds) {
				BigDecimal ghBorrowingAmount = new BigDecimal(request.getParameter(borrowingId+ "Amount"));
				if(ghBorrowingAmount.signum() != 0){
					if (faceAmount.compareTo(ghBorrowingAmount) > 0) {
						faceAmount = faceAmount.subtract(ghBorrowingAmount);
						cjBorrowingByCostWriteOff(delegator, borrowingId, ghBorrowingAmount);
						createGhBorrowingItem(delegator, costWriteOffId, borrowingId, "CJBorrowing", ghBorrowingAmount, "Y", null);
					} else {
						cjBorrowingByCostWriteOff(delegator, borrowingId, faceAmount);
						createGhBorrowingItem(delegator, costWriteOffId, borrowingId, "CJBorrowing", faceAmount, "Y", null);
						faceAmount = BigDecimal.ZERO;
						// When the remainder is used up, zero is stored before leaving the loop,
						// because break skips the store that follows the if.
						costWriteOff.set("faceAmount", faceAmount);
						delegator.store(costWriteOff);
						break;
					}
				
					costWriteOff.set("faceAmount", faceAmount);
					delegator.store(costWriteOff);
				}
			}
		}
		// 冲减借款结束
        return "success";
    }
	
	
    /**
     * 处理借款还款单生成票据
     * @param borrowing
     * @param ghBorrowingItem
     * @param ghBorrowingAmount
     * @param userLogin
     * @param delegator
     */
	private static void billingGhBorrowing(GenericValue borrowing,GenericValue ghBorrowingItem,BigDecimal ghBorrowingAmount,GenericValue userLogin,GenericDelegator delegator){
		// Raises the receivable for a repayment: a GH_PAYMENT Ticket from the borrower to the
		// "Company" party, a PaymentApplication for the same amount, and a GhBorrowingItemBilling
		// row linking borrowing, repayment record and ticket. Ticket and application ids come from
		// sequences with a "GH" prefix. Entity errors are handled here and not passed to the
		// caller.
		boolean beganTransaction = false;
		try {
			//创建支付单		
			GenericValue ticket = delegator.makeValue("Ticket");
			ticket.set("paymentId", "GH" + delegator.getNextSeqId("Ticket"));
			ticket.set("paymentTypeId", "GH_PAYMENT");
			ticket.set("paymentMethodTypeId", "CASH");
			ticket.set("partyIdFrom", borrowing.getString("borrowingPerson"));
			ticket.set("partyIdTo", "Company");
			ticket.set("statusId", "TCKT_NOT_PAID");
			ticket.set("effectiveDate", UtilDateTime.nowTimestamp());
			ticket.set("amount", ghBorrowingAmount);
			ticket.set("currencyUomId", "RMB");
			ticket.set("comments", ghBorrowingItem.getString("remark"));
			ticket.set("actualCurrencyUomId", "RMB");
			ticket.set("createPartyId", userLogin.getString("partyId"));
			ticket.set("receivingOrPaymentDate", UtilDateTime.nowTimestamp());
			delegator.create(ticket);//创建支付单
			//创建支付订单
			GenericValue paymentApplication = delegator.makeValue("PaymentApplication");
			paymentApplication.set("paymentApplicationId", "GH" + delegator.getNextSeqId("PaymentApplication"));
			paymentApplication.set("paymentId", ticket.getString("paymentId"));
			paymentApplication.set("amountApplied", ghBorrowingAmount);
			paymentApplication.set("paymentDate", UtilDateTime.nowTimestamp());
			delegator.create(paymentApplication);
			///创建借款单票据表
			GenericValue ghBorrowingItemBilling=delegator.makeValue("GhBorrowingItemBilling");
			ghBorrowingItemBilling.set("ghBorrowingItemBillingId", delegator.getNextSeqId("GhBorrowingItemBilling"));
			ghBorrowingItemBilling.set("borrowingId", borrowing.getString("borrowingId"));
			ghBorrowingItemBilling.set("ghBorrowingId",ghBorrowingItem.getString("ghBorrowingId"));
			ghBorrowingItemBilling.set("paymentId",ticket.getString("paymentId"));
			ghBorrowingItemBilling.set("amount",ghBorrowingAmount);
			delegator.create(ghBorrowingItemBilling);
		} catch (GenericEntityException e) {
				String errMsg = "Error: " + e.toString();
			try {
				TransactionUtil.rollback(beganTransaction, errMsg, e);
			} catch (GenericTransactionException gte2) {
				Debug.logError(gte2, "Unable to rollback transaction", module);
			}
		}
		try {
	        TransactionUtil.commit(beganTransaction);
	    } catch (GenericTransactionException gte) {
	        Debug.logError(gte, "Unable to commit transaction", module);
	    }
	}
	
	
	/**
	 * 根据借款单还款单生成票据
	 * @param request
	 * @param response
	 * @return
	 */
	public static String billingForGhBorrowing(HttpServletRequest request, HttpServletResponse response){
		// Raises a ticket for a repayment record already stored, without changing the borrowing
		// balance, unlike ghBorrowing. The amount comes from the form and must be positive; a
		// non-numeric value throws before the check. An unknown ghBorrowingId does nothing, and
		// lookup errors are logged while success is returned.
		GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
		BigDecimal ghBorrowingAmount=new BigDecimal(request.getParameter("ghBorrowingAmount"));
		if(UtilValidate.isNotEmpty(ghBorrowingAmount) && ghBorrowingAmount.signum() > 0){
			String ghBorrowingId=request.getParameter("ghBorrowingId");
			try {
				GenericValue ghBorrowingItem=delegator.findByPrimaryKey("GhBorrowingItem", UtilMisc.toMap("ghBorrowingId",ghBorrowingId));
				if(UtilValidate.isNotEmpty(ghBorrowingItem)){
					GenericValue borrowing=ghBorrowingItem.getRelatedOne("Borrowing");
					GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
					billingGhBorrowing(borrowing, ghBorrowingItem, ghBorrowingAmount, userLogin, delegator);
				}
			} catch (GenericEntityException e) {
				Debug.logError(e, "Unable to commit transaction", module);
			}
		}	
		return "success";
	}
	
	
    /**
     * 借款还款
     * @param request
     * @param response
     * @return
     */
    public static String ghBorrowing(HttpServletRequest request, HttpServletResponse response) {
        // Records a repayment inside a transaction begun here: lower the balance, log a
        // GHBorrowing record, raise its ticket. Example: balance 1000 and repayment 400 leave 600,
        // with one record and one ticket of 400. isValid defaults to "E" when the form sends none.
        // Only a non-empty borrowingId with a positive amount is processed; otherwise success is
        // returned with no change.
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        String borrowingId=request.getParameter("borrowingId");
        String remark=request.getParameter("remark");
        String isValid="E";
        if(UtilValidate.isNotEmpty(request.getParameter("isValid"))){
        	isValid=request.getParameter("isValid");
        }
        // The amount is parsed before the checks, so a missing or non-numeric value throws.
        BigDecimal ghBorrowingAmount=new BigDecimal(request.getParameter("ghBorrowingAmount"));
        if(UtilValidate.isNotEmpty(borrowingId) && UtilValidate.isNotEmpty(ghBorrowingAmount) && ghBorrowingAmount.signum()>0){
        	boolean beganTransaction = false;
			try {
				beganTransaction = TransactionUtil.begin();
				GenericValue borrowing=cjBorrowingByCostWriteOff(delegator, borrowingId, ghBorrowingAmount);//标记借款单的还款额,如果减为0则标记为可以核销        	
				GenericValue ghBorrowingItem=createGhBorrowingItem(delegator,null,borrowingId,"GHBorrowing",ghBorrowingAmount,isValid,remark);//创建单子
				GenericValue userLogin=(GenericValue) request.getSession().getAttribute("userLogin");
				billingGhBorrowing(borrowing, ghBorrowingItem, ghBorrowingAmount, userLogin, delegator);		
			} catch (GenericEntityException e) {
				    String errMsg = "Error: " + e.toString();
				try {
					TransactionUtil.rollback(beganTransaction, errMsg, e);
				} catch (GenericTransactionException gte2) {
					Debug.logError(gte2, "Unable to rollback transaction", module);
				}
				request.setAttribute("_ERROR_MESSAGE_", errMsg);
				return "error";
			}
			try {
		        TransactionUtil.commit(beganTransaction);
		    } catch (GenericTransactionException gte) {
		        Debug.logError(gte, "Unable to commit transaction", module);
		    }
        }
        return "success";
    }

    /**
     * 手工修改还款单单据状态
     * @param request
     * @param response
     * @return
     * @throws GenericEntityException 
     */
    public static String examGhBorrowingItem(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
    	// Changes a repayment record's isValid and keeps the borrowing balance consistent: setting
    	// "N" on a record not already "N" adds its amount back, moving a record out of "N"
    	// subtracts it again, and any other change only stores the flag. Example: a 400 repayment
    	// changed from "E" to "N" raises the balance by 400; back to "Y" lowers it by 400. Without
    	// HUMANRES_BORROWING_GH nothing happens and success is returned.
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security=(Security) request.getAttribute("security");
        
        if(security.hasPermission("HUMANRES_BORROWING_GH", userLogin)){
        	Locale locale = UtilHttp.getLocale(request);
        	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
            String ghBorrowingId=request.getParameter("ghBorrowingId");
            String isValid=request.getParameter("isValid");
            GenericValue ghBorrowingItem=delegator.findByPrimaryKey("GhBorrowingItem", UtilMisc.toMap("ghBorrowingId",ghBorrowingId));
            if(UtilValidate.isNotEmpty(ghBorrowingItem)){
                if(isValid.equals("N") && !"N".equals(ghBorrowingItem.getString("isValid"))){
                	BigDecimal amount = ((BigDecimal) ghBorrowingItem.get("ghBorrowingAmount")).negate();
                	cjBorrowingByCostWriteOff(delegator, (String)ghBorrowingItem.get("borrowingId"), amount);//如果有报销单冲减的借款则将借款单的可冲减额进行还原
                } else if(!isValid.equals("N") && "N".equals(ghBorrowingItem.getString("isValid"))){
                	cjBorrowingByCostWriteOff(delegator, (String)ghBorrowingItem.get("borrowingId"), (BigDecimal) ghBorrowingItem.get("ghBorrowingAmount"));//恢复有效时重新冲减
                }
                ghBorrowingItem.set("isValid", isValid);
                delegator.store(ghBorrowingItem);
                request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource,"SUCCESS_MESSAGES", locale));
            }
        }
        return "success";
    }
    
    /**
     * 审批员工当月的考勤量
     * @param request
     * @param response
     * @return
     * @throws GenericEntityException 
     */
    public static String examineAttendance(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException
    {
    	// Applies one reviewer's decisions on project workload rows. For each approved
    	// projectInfoId, the parameters "<id>examePerson", "<id>workload" and "<id>workFare" give
    	// the next approver code and the figures. Rows this reviewer already handled are skipped;
    	// the rest are collected and stored together, while rows in refuse_projectInfoId are
    	// marked "R" one by one. The filter parameters are echoed back onto the request.
    	String projectInfoIds[] = request.getParameterValues("projectInfoId");
    	String porParyId = request.getParameter("porParyId");
    	String workMonth = request.getParameter("workMonth");
    	String orderBy = request.getParameter("orderBy");
    	String isApproval = request.getParameter("isApproval");
    	String examPerson = request.getParameter("examPerson");
    	String[] refuse_projectInfoIds = request.getParameterValues("refuse_projectInfoId");
    	
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	Security security=(Security) request.getAttribute("security");
    	
    	if (UtilValidate.isNotEmpty(projectInfoIds))
		{
		    List<GenericValue> projectInfoList = FastList.newInstance();
		    for (String projectInfoId : projectInfoIds)
		    {
		      GenericValue project = delegator.findByPrimaryKey("ProjectInfo", UtilMisc.toMap("projectInfoId", projectInfoId));
		      // examedPersons is an underscore-joined list of reviewers, and the skip is a
		      // substring test on it.
		      if ((UtilValidate.isNotEmpty(project.getString("examedPersons")) && (project.getString("examedPersons").indexOf(examPerson) != -1)))
		      {
		    	  continue;
		      }
		      String examePerson = request.getParameter(projectInfoId + "examePerson");
		      String workload = request.getParameter(projectInfoId + "workload");
		      String workFare = request.getParameter(projectInfoId + "workFare");
		      // "B" as the submitted next approver marks the row approved; otherwise the next
		      // approver is resolved by SalaryService.getExaminePerson and stored in examePerson.
		      if (examePerson.equals("B")) {
		    	  System.out.println("BB");
		        project.set("isApproval", "Y");
		      } else
		      {
		        examePerson = SalaryService.getExaminePerson(delegator, examePerson);
		        project.set("examePerson", examePerson);
		        if (examePerson.equals("B")) {
		          GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
		          String isChuqing = (String)todoconfig.get("isChuqing");
		          if (isChuqing.equals("Y")) {
		            List<GenericValue> userLoginList = delegator.findByAnd("UserLogin", UtilMisc.toMap("enabled", "Y"));
		          	for(GenericValue userLogin : userLoginList){
		          		if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin)){
		          			String admin1 = (String)userLogin.get("partyId");
		                GenericValue TodoNote = delegator.makeValue("TodoNote");
		                TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));
		                TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
		                TodoNote.set("gtasksType", request.getParameter("gtasksType"));
		                TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
		                TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect") + "examineWorkHourAcount");
		                TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
		                TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));

		                TodoNote.set("comment", request.getParameter("comment"));
		                TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
		                TodoNote.set("gtasksParameterOne", projectInfoId);
		                TodoNote.set("gtasksDisposePerson", admin1);
		                try
		                {
		                  delegator.create(TodoNote);
		                }
		                catch (GenericEntityException e)
		                {
		                  e.printStackTrace();
		                }
		          		}
		            }
		          }

		        }
		        else
		        {
		          GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
		          String isChuqing = (String)todoconfig.get("isChuqing");
		          if (isChuqing.equals("Y")) {
		            GenericValue TodoNote = delegator.makeValue("TodoNote");
		            TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));
		            TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
		            TodoNote.set("gtasksType", request.getParameter("gtasksType"));
		            TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
		            TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect") + "branchWorkHourAcount");
		            TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
		            TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));
		            TodoNote.set("comment", request.getParameter("comment"));
		            TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
		            TodoNote.set("gtasksParameterOne", projectInfoId);
		            TodoNote.set("gtasksDisposePerson", examePerson);
		            try
		            {
		              delegator.create(TodoNote);
		            }
		            catch (GenericEntityException e)
		            {
		              e.printStackTrace();
		            }
		          }
		        }
		      }
		      // The figures are overwritten for every processed row whichever branch ran;
		      // non-numeric text throws.
		      project.set("workload", new BigDecimal(workload));
		      project.set("workFare", new BigDecimal(workFare));
		      // The reviewer is appended as "_" plus examPerson, which is what the skip test finds
		      // on a later submit.
		      String examedPersons = (String)project.get("examedPersons");
		      if (UtilValidate.isEmail(examedPersons)){
		        project.set("examedPersons", "_" + examPerson);
		      }else{
		        project.set("examedPersons", examedPersons + "_" + examPerson);
		      }
		      projectInfoList.add(project);
		    }

		    delegator.storeAll(projectInfoList);
		}
    	
    	if(UtilValidate.isNotEmpty(refuse_projectInfoIds)){
    		for (String refuse_projectInfoId : refuse_projectInfoIds)
  		    {
  		      GenericValue project = delegator.findByPrimaryKey("ProjectInfo", UtilMisc.toMap("projectInfoId", refuse_projectInfoId));
  		      project.set("isApproval", "R");
  		      delegator.store(project);
  		    }
    	}	
		    
		// orderBy and isApproval are set even when null, unlike the two filters above.
		if(UtilValidate.isNotEmpty(porParyId)){
			request.setAttribute("porParyId", porParyId);
		}
		if(UtilValidate.isNotEmpty(workMonth)){
			request.setAttribute("workMonth", workMonth);
		}
		request.setAttribute("orderBy", orderBy);
		request.setAttribute("isApproval", isApproval);
		
        return "success";
    }
    
  
    
    /**
     * 获取员工应得薪水(考勤*工资)
     * @param attendance
     * @param shouldAttendance
     * @param standardSalary
     * @return
     */
    public static Float getShouldSalary(String attendance,String shouldAttendance,String standardSalary){
    	// Prorates pay in float arithmetic: 20 of 22 days on 4400 gives 20/22*4400, about 4000.
    	// Text that is not a number throws NumberFormatException, while a shouldAttendance of "0"
    	// yields Infinity or NaN because float division does not throw.
    	return (Float.parseFloat(attendance) / Float.parseFloat(shouldAttendance)) * Float.parseFloat(standardSalary);
    }
    
    /**
	 * 导出excel
	 * @param request
	 * @param response
	 * @return
	 */
	public static String exportSalary(HttpServletRequest request, HttpServletResponse response) {
    	// Streams a headerless .xls bank pay list for one SalaryForMonth: one row per
    	// SalaryForPersonGroupBy entry, holding the company account, the person's value of the
    	// template's totalSalaryItemId, their bankAccount and firstName, then the branch bank and
    	// description from the SYSTEMCONFIG row. Nothing is written when salaryForMonthId is
    	// absent or unknown; entity and I/O errors are logged and success is still returned.
    	String salaryForMonthId=request.getParameter("salaryForMonthId");
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	if(salaryForMonthId!=null){
    		try {
    			GenericValue salaryForMonth=delegator.findByPrimaryKey("SalaryForMonth", UtilMisc.toMap("salaryForMonthId",salaryForMonthId));
				if(salaryForMonth!=null){
					GenericValue systemConfig=delegator.findByPrimaryKey("SystemConfig", UtilMisc.toMap("systemConfigId","SYSTEMCONFIG"));
					String companyAccount=systemConfig.getString("salaryCompanyAccount");
					String salaryBranchBank=systemConfig.getString("salaryBranchBank");
					String salaryDescription=systemConfig.getString("salaryDescription");
					List<GenericValue> salaryPersonList=delegator.findByAnd("SalaryForPersonGroupBy",UtilMisc.toMap("salaryForMonthId",salaryForMonthId));
					GenericValue salaryTemplate=salaryForMonth.getRelatedOne("SalaryTemplate");
					String amountItem=salaryTemplate.getString("totalSalaryItemId");
					//创建excel，并写入数据
					HSSFWorkbook wb=new HSSFWorkbook();
					HSSFSheet sheet=wb.createSheet("sheet1");
					// The 40-point default covers rows without their own height; each data row
					// below sets 500 in 1/20-point units, which is 25 points.
					sheet.setDefaultRowHeightInPoints(40);
					//style
					HSSFFont fontStyle =wb.createFont();
					 fontStyle.setFontName("宋体");
					 fontStyle.setFontHeightInPoints((short)12);
					HSSFCellStyle style=wb.createCellStyle();
					style.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
					style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
					style.setBorderRight(HSSFCellStyle.BORDER_THIN);
					style.setWrapText(true);
					style.setFont(fontStyle);
					int i=0;       
					for(GenericValue salaryPerson:salaryPersonList){
				        String partyId=salaryPerson.getString("salaryPartyId");
				        // The amount is the SalaryForPerson row for this month, this person and
				        // the template's total item.
				        GenericValue salaryForPerson=EntityUtil.getFirst(delegator.findByAnd("SalaryForPerson", UtilMisc.toMap("salaryForMonthId",salaryForMonthId,"salaryPartyId", partyId,"salaryItemId", amountItem)));
				        GenericValue person=delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId",partyId));
				        BigDecimal amount=salaryForPerson.getBigDecimal("salaryItemValue");
				        HSSFRow row=sheet.createRow(i);
				        row.setHeight((short) 500);
				        HSSFCell companyAccountCell=row.createCell(0);
				        companyAccountCell.setCellValue(companyAccount);
				        companyAccountCell.setCellStyle(style);
				        // Column widths are in 1/256 of a character: 200*32 = 6400 is 25
				        // characters, 112*32 = 3584 is 14, 120*32 = 3840 is 15. The same widths
				        // are set again on every row.
				        sheet.setColumnWidth(0, 200*32);
			            HSSFCell amountCell=row.createCell(1);
			            // The amount goes in through toString, so the cell holds text rather than
			            // a number.
			            amountCell.setCellValue(amount.toString());
			            amountCell.setCellStyle(style);
			            sheet.setColumnWidth(1, 112*32);
			            HSSFCell bankAccountCell=row.createCell(2);
			            bankAccountCell.setCellValue(person.getString("bankAccount"));
			            bankAccountCell.setCellStyle(style);
			            sheet.setColumnWidth(2, 200*32);
			            HSSFCell firstNameCell=row.createCell(3);
			            firstNameCell.setCellValue(person.getString("firstName"));
			            firstNameCell.setCellStyle(style);
			            sheet.setColumnWidth(3, 120*32);
			            HSSFCell salaryBranchBankCell=row.createCell(4);
			            salaryBranchBankCell.setCellValue(salaryBranchBank);
			            salaryBranchBankCell.setCellStyle(style);
			            sheet.setColumnWidth(4, 120*32);
			            HSSFCell salaryDescriptionCell=row.createCell(5);
			            salaryDescriptionCell.setCellValue(salaryDescription);
			            salaryDescriptionCell.setCellStyle(style);
			            sheet.setColumnWidth(5, 120*32);
			        	i++;
					}
					// The workbook is written straight to the response output stream.
					wb.write(response.getOutputStream());
					response.setContentType("application/vnd.ms-excel");
				}
			} catch (GenericEntityException e) {
				Debug.logError(e, "Unable to commit transaction", module);
			} catch (IOException e1) {
				Debug.logError(e1, "Unable to commit transaction", module);
			} 
    	}
		return "success";
    }

    /**
     * 修改个税某一等级的税率
     * @param taxRateId
     * @param prefix
     * @param request
     * @param delegator
     */
    public static void setRaxRate(String taxRateId, String prefix, HttpServletRequest request, GenericDelegator delegator) {
    	 // Updates one TaxRateTable row from parameters named prefix plus "_gtNumber",
    	 // "_ltNumber", "_taxRate" and "_deductNumber"; an empty parameter leaves its field
    	 // unchanged. The bounds and deduction must be whole numbers, as Long.parseLong throws on
    	 // "1500.5" and that exception is not caught. Store errors are only logged.
    	 try {
        	GenericValue taxRate=delegator.findByPrimaryKey("TaxRateTable", UtilMisc.toMap("taxRateId", taxRateId));
    		if(UtilValidate.isNotEmpty(request.getParameter(prefix + "_gtNumber"))){
    			taxRate.set("gtNumber", Long.parseLong(request.getParameter(prefix + "_gtNumber")));
    		}
    		if(UtilValidate.isNotEmpty(request.getParameter(prefix + "_ltNumber"))){
    			taxRate.set("ltNumber", Long.parseLong(request.getParameter(prefix + "_ltNumber")));
    		}
    		if(UtilValidate.isNotEmpty(request.getParameter(prefix + "_taxRate"))){
    			// The rate is entered in percent, so "3" becomes 0.03; built through new
    			// BigDecimal(double), it carries the double's full binary expansion rather than
    			// exactly 0.03.
    			Double taxRateNumber=Double.parseDouble(request.getParameter(prefix + "_taxRate")) * 0.01;
    			taxRate.set("taxRate", new BigDecimal(taxRateNumber));
    		}
    		if(UtilValidate.isNotEmpty(request.getParameter(prefix + "_deductNumber"))){
    			taxRate.set("deductNumber", Long.parseLong(request.getParameter(prefix + "_deductNumber")));
    		}
    		delegator.store(taxRate);
		} catch (GenericEntityException e) {
			Debug.logError(e, "Unable to commit transaction", module);
 		}
	}
    
    /**
     * 修改个税的各等级税率
     * @param request
     * @param response
     * @return
     */
    public static String setTingRaxRate(HttpServletRequest request, HttpServletResponse response) {
    	// Each submitted taxRateId is both the row key and the parameter prefix, so row "T1" reads
    	// "T1_gtNumber" and so on. The two fixed rows lt_TaxRate and gt_TaxRate are then updated
    	// from prefixes "lt" and "gt". Rows are stored one at a time, so a store error on one is
    	// logged and the rest still run.
    	GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    	 String[] taxRateIds = request.getParameterValues("taxRateId");//更新老的税率等级
    	 if(UtilValidate.isNotEmpty(taxRateIds)){
    		for (String taxRateId : taxRateIds) {
    			setRaxRate(taxRateId, taxRateId, request, delegator);
    		}
    	 }
    	 setRaxRate("lt_TaxRate", "lt", request, delegator);//更新低于每个老等级的税率
    	 setRaxRate("gt_TaxRate", "gt", request, delegator);//更新大于老的最大税率等级的其他金额税率
		return "success";
	}
    
    /**
     * 删除一笔调薪信息
     * @param request
     * @param response
     * @return
	 * @throws GenericEntityException 
     */
    public static String delAdjustSalary(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
    	// Removes the AdjustSalary row with the given id; an empty id does nothing, and an id
    	// matching no row removes nothing.
    	String adjustSalaryId = request.getParameter("adjustSalaryId");
    	if(UtilValidate.isNotEmpty(adjustSalaryId)){
    		GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
    		delegator.removeByAnd("AdjustSalary", UtilMisc.toMap("adjustSalaryId", adjustSalaryId));
    	}
    	return "success";
    }
    
    /**
     * 根据部门判断需要谁进行审批
     * @param delegator
     * @param empId
     * @return
     */
    public static String getApprovePersonss(GenericDelegator delegator, String empId) {
    	// Finds who must approve an employee's paperwork, where "Y" means nobody. The employee's
    	// LbEmpBaseInfo gives a department and the first EmployManage row for it gives the
    	// manager. A manager other than the employee is returned; if the employee is the manager,
    	// getExaminePersonss looks one level up. A department without a manager falls back to its
    	// parent department's manager. Unknown employees, no manager anywhere and entity errors
    	// all give "Y". Example: E1 in D1 managed by M1 gives "M1".
    	String person = "Y";
    	try {
			GenericValue empBaseInfo = delegator.findByPrimaryKey("LbEmpBaseInfo", UtilMisc.toMap("empId", empId));
			if(UtilValidate.isNotEmpty(empBaseInfo)){
				String departymentId = empBaseInfo.getString("departmentId");
				GenericValue deparymentManage = EntityUtil.getFirst(delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId", departymentId)));
				if(UtilValidate.isNotEmpty(deparymentManage)){
					person = deparymentManage.getString("personId");
					//该员工就是经理级别的员工时
					if(person.equals(empId)){
						person = getExaminePersonss(delegator, empId);
					}
				}else{
					//不是经理级别的员工，查询其上级经理，如果查不到，那就是董事长
					GenericValue departyment = empBaseInfo.getRelatedOne("LbDepartymentInfo");
					if(UtilValidate.isNotEmpty(departyment) && UtilValidate.isNotEmpty(departyment.getString("parentDepartId"))){
						deparymentManage = EntityUtil.getFirst(delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId", departyment.getString("parentDepartId"))));
						if(UtilValidate.isNotEmpty(deparymentManage)){
							person = deparymentManage.getString("personId");
						}
					}
				}
			}
		} catch (GenericEntityException e1) {
			e1.printStackTrace();
		}
    	return person;
	}
    
    
    /**
     * 雇员提交责任书之后判断他的经理是否需要审批，经理在提交
     * 责任书之后判断他的上级经理是否需要审批
     *
     * @param delegator
     * @param userId
     * @return 不需要审批时返回Y，否则返回上级经理的personId
     */
    public static String getExaminePersonss(GenericDelegator delegator, String userId
    ) throws GenericEntityException {
        // Finds the approver above a manager through the party model rather than LbEmpBaseInfo:
        // the first Employment row with partyIdTo = userId gives the organization, the first
        // PartyRelationship into it gives its parent, and the first EmployManage row of that
        // parent gives the approver. A parent of "Company" returns "Y", as does any missing link.
        // Example: M1 employed by D1, whose parent D0 is managed by P0, gives "P0". Only first
        // rows are used, in whatever order findByAnd returns them.
        List<GenericValue> rustl = null;
        rustl = delegator.findByAnd("Employment", UtilMisc.toMap("partyIdTo", userId));
        if (UtilValidate.isNotEmpty(rustl)) {
            String employPartyIdFrom = (String) rustl.get(0).get("partyIdFrom");//就职表中的（其就职的机构的id）
            List<GenericValue> relaList = null;
            relaList = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo", employPartyIdFrom));
            if (UtilValidate.isNotEmpty(relaList)) {
                String partyIdFrom = (String) relaList.get(0).get("partyIdFrom");//人员关系表中 机构上级partyid
                if (partyIdFrom.equals("Company")) {
                    return "Y";//表示不需要审批
                } else {
                    List<GenericValue> pareyEmployManageList = null;
                    pareyEmployManageList = delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId", partyIdFrom));
                    if (UtilValidate.isNotEmpty(pareyEmployManageList)) {
                        return (String) pareyEmployManageList.get(0).get("personId");
                    }
                }
            }
        }
        return "Y";
    }   
}
