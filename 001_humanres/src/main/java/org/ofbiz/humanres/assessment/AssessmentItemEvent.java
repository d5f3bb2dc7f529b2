/*
 * Handles the web requests of a staff assessment module: it defines rating items with graded
 * scores, publishes assessment forms to chosen people, records each person's reply, and moves each
 * reply through a chain of approvers. Every public handler takes the delegator and security
 * objects from the request and the login from the session. Most handlers check a permission first,
 * queue entity values in a list and write them with one storeAll or removeAll call. They return an
 * outcome string for the controller and leave a localized message in _ERROR_MESSAGE_ or
 * _EVENT_MESSAGE_. When a form is created, each reply gets a first approver. Each approval either
 * passes the reply to the next approver, found through getExaminePerson, or finishes it when the
 * approver is "_NA_". revokeApproval undoes that, and the form's submit and approval counters
 * track progress until the form is confirmed.
 */
package org.ofbiz.humanres.assessment;

import com.ibm.icu.util.Calendar;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;

import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.humanres.salary.SalaryService;
import org.ofbiz.security.Security;
import org.ofbiz.service.ServiceUtil;

/**
 * 考评控制类
 *
 */
public class AssessmentItemEvent {
	/**
	 * Used as the log category for every Debug call in this class.
	 */
	public static final String module = AssessmentItemEvent.class.getName();   
    /**
     * Name of the properties bundle that every UtilProperties.getMessage call reads, resolved in
     * the request locale.
     */
    public static final String resource = "AssessmentErrorsUtil";

    /**
     * 创建指标
     * @param request
     * @param response
     * @return
     */
    public static String createAssessmentItem(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";

		// The permission check comes before any parameter is read, so a denied user gets "error"
		// and the database is not touched.
		if(!security.hasPermission("HUMANRES_ASSESSMENT_ITEM_CREATE", userLogin)){
			 errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
			 request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
			return "error";
		}
    	
    	// Each submitted score is one grade of the item, and its position in the array becomes the
    	// grade's rate number.
    	String [] rateScores = request.getParameterValues("rateScores");
    	String itemName = request.getParameter("assessmentItemName"); 
    	// Only a null or exactly empty name is rejected; this path reports through
    	// ServiceUtil.setMessages rather than _ERROR_MESSAGE_.
    	if(null == itemName || "".equals(itemName)){
    		ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentItemNameCanNotBeEmpty", locale), null, null);
    		return "error";
    	}
    	 // makeValue only builds the value in memory; nothing is written until storeAll runs
    	 // below, so the item and its rates are saved together or not at all.
    	 String assessmentItemId = delegator.getNextSeqId("AssessmentItems");
    	 GenericValue assessmentItem = delegator.makeValue("AssessmentItems", org.ofbiz.base.util.UtilMisc.toMap("assessmentItemId", assessmentItemId, "assessmentItemName", itemName));
    	 List<GenericValue> storeValue = FastList.newInstance();
    	 storeValue.add(assessmentItem);
    	 // The item's rateCount is the number of submitted scores, and rates are numbered from 1.
    	 // Example: scores ["10", " ", "30"] give rateCount "3" and rates 1, 2, 3 with scores 10,
    	 // 0 and 30.
    	 if(null !=rateScores && rateScores.length != 0){
    		 assessmentItem.set("rateCount", rateScores.length+"");
    		 for(int i=0;i< rateScores.length;i++){    			 
    			 String itemRateId = delegator.getNextSeqId("ItemsRate");
    			 GenericValue itemsRate = delegator.makeValue("ItemsRate", org.ofbiz.base.util.UtilMisc.toMap("itemRateId", itemRateId));
    			 itemsRate.set("assessmentItemId", assessmentItemId);
    			 itemsRate.set("rate", (i+1)+"");
    			 // The score is trimmed only for this emptiness test, so a whitespace-only score
    			 // counts as blank, while a non-blank score is stored exactly as sent.
    			 if(rateScores[i].toString().trim().equals("")){
    				 //如果等级分值为空，则用0填充
    				 itemsRate.set("rateScore", "0");
    			 }else{
    				 itemsRate.set("rateScore", rateScores[i]);
    			 }
    			 
    			 storeValue.add(itemsRate);
    		 }
    	 }else{
    		 // With no scores submitted, the item still gets one grade (rate 1, score 0), so every
    		 // item created here has at least one ItemsRate row.
    		 assessmentItem.set("rateCount", "1");
    		 String itemRateId = delegator.getNextSeqId("ItemsRate");
			 GenericValue itemsRate = delegator.makeValue("ItemsRate", org.ofbiz.base.util.UtilMisc.toMap("itemRateId", itemRateId));
			 itemsRate.set("assessmentItemId", assessmentItemId);
			 itemsRate.set("rate", "1");
			 itemsRate.set("rateScore", "0");
			 storeValue.add(itemsRate);
    	 }
    	 try{
			 // One storeAll call writes the item and all its rates. On a GenericEntityException
			 // the error is logged as a warning and the user sees only the generic failure
			 // message.
			 delegator.storeAll(storeValue);
			
		 }
		 catch(GenericEntityException e){
			 Debug.logWarning(e.getMessage(), module);
			 ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale), null, null);
			 return "error";
		 }
		
        return "success";
    }
    
    /**
     * 更新指标
     * @param request
     * @param response
     * @return
     */
    public static String updateAssessmentItem(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";
		
		// The update needs its own permission, separate from the create permission.
		if(!security.hasPermission("HUMANRES_ASSESSMENT_ITEM_UPDATE", userLogin)){
			 errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
			 request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
			return "error";
		}
		
    	// Collects the edited item, the renumbered existing rates and the new rates for a single
    	// storeAll at the end.
    	List<GenericValue> storeValue = FastList.newInstance();
		 
    	String itemName = request.getParameter("assessmentItemName");
    	if(null == itemName || "".equals(itemName)){
    		request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "AssessmentItemNameCanNotBeEmpty", locale));
    		return "error";
    	}
    	// itemRateIds and rateScores are matched by position. rateCount is copied from the form as
    	// sent and is not recalculated from the two arrays.
    	String assessmentItemId = request.getParameter("assessmentItemId");
		String [] itemRateIds = request.getParameterValues("itemRateIds");
    	String [] rateScores = request.getParameterValues("rateScores");
    	String rateCount = request.getParameter("rateCount");
    	String [] newRateScores = request.getParameterValues("newRateScores");
		try{
			GenericValue assessmentItem = delegator.findByPrimaryKey("AssessmentItems", org.ofbiz.base.util.UtilMisc.toMap("assessmentItemId", assessmentItemId));       		
       		assessmentItem.set("assessmentItemName", itemName);
       		assessmentItem.set("rateCount", rateCount);
       		storeValue.add(assessmentItem);
			
       		 // count is the rate number the next new grade will take. It starts at 1, so an item
       		 // with no existing rates numbers its new grades from 1.
       		 int count = 1;
       		 
			 if(itemRateIds != null && itemRateIds.length>0 ){
				 for(int i=0;i<itemRateIds.length;i++){
					 GenericValue itemRateIdValue =  delegator.findByPrimaryKey("ItemsRate", org.ofbiz.base.util.UtilMisc.toMap("itemRateId", itemRateIds[i]));
					 // Existing rates are renumbered in the order the form lists them, which
					 // closes any gaps left by deleted grades. Example: ids [7, 9] become rates 1
					 // and 2.
					 itemRateIdValue.set("rate", i+1);
					 // Unlike the create handler, this check does not trim, so only a null or
					 // exactly empty score is replaced by 0.
					 if(rateScores[i]!=null && !rateScores[i].equals("")){
					 	itemRateIdValue.set("rateScore", rateScores[i]);
					 }else{
						 itemRateIdValue.set("rateScore", 0);
					 }
					 // Each loop pass sets count to the next free number, so after the last
					 // existing rate count equals itemRateIds.length + 1.
					 count = i+2;
					 
					 storeValue.add(itemRateIdValue);
				 }
             }
			 //注意：需要遍历过一次上面的itemRateIds后，确定count的值，所以放在这一句代码
			 if(newRateScores != null && newRateScores.length>0 ){
				 // New grades continue the numbering from count. Example: 2 existing rates and 2
				 // new scores give the new rows rates 3 and 4.
				 for (String rateScore : newRateScores) {
					 	String rateItemId = delegator.getNextSeqId("ItemsRate");
						GenericValue rateValue = delegator.makeValue("ItemsRate", org.ofbiz.base.util.UtilMisc.toMap("itemRateId", rateItemId));
						rateValue.set("assessmentItemId", assessmentItemId);
						rateValue.set("rate", count);
						if(rateScore.equals("")){
							rateValue.set("rateScore", 0);
						}else{
							rateValue.set("rateScore", rateScore);
						}
						count++;
						storeValue.add(rateValue);
				}
             }
			 
			 
			 
			 // storeAll updates the existing rows and inserts the new ones in one call.
			 delegator.storeAll(storeValue);
		}catch(GenericEntityException e){
			Debug.logWarning(e.getMessage(), module);
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale));
			return "error";			
		}        
        return "success";
    }
    
    /**
     * Deletes one grade of an item and lowers the item's rateCount by one. The remaining grades
     * keep their rate numbers until updateAssessmentItem renumbers them.
     */
    public static String deleteAssessmentItemRate(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";
		
		if(!security.hasPermission("HUMANRES_ASSESSMENT_ITEM_DELETE", userLogin)){
			 errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
			 request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
			return "error";
		}
    	
    	String assessmentItemId = request.getParameter("assessmentItemId");
		String itemRateId = request.getParameter("itemRateId");
		try{
			GenericValue itemRateValue = delegator.findByPrimaryKey("ItemsRate", org.ofbiz.base.util.UtilMisc.toMap("itemRateId", itemRateId));
				// The count is lowered only when the rate row was found, so repeating the request
				// for an already deleted id does not lower it twice.
				if(itemRateValue != null){				
					// The rate is removed first and the item is stored later in a separate call;
					// the two writes are not batched.
					delegator.removeValue(itemRateValue);
				
				GenericValue assessmentItem = delegator.findByPrimaryKey("AssessmentItems", org.ofbiz.base.util.UtilMisc.toMap("assessmentItemId", assessmentItemId));
				
				if(assessmentItem != null){
					// rateCount is read back as text and parsed as an int before it is lowered.
					// Example: "4" becomes 3.
					Integer count = Integer.parseInt(assessmentItem.getString("rateCount"));
					assessmentItem.set("rateCount", count-1);
					delegator.store(assessmentItem);
				}
			}
		}catch(GenericEntityException e){
			Debug.logWarning(e.getMessage(), module);
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale));
			return "error";			
		}        
        return "success";
    }
    
    /**
     * 制定考评表
     * @param request
     * @param response
     * @return
     */
    public static String createAssessment(HttpServletRequest request, HttpServletResponse response) { 
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	// A new formatter is built on each call. SimpleDateFormat instances are not thread-safe,
    	// so this one should not become a shared static field.
    	SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    	
    	Locale locale = UtilHttp.getLocale(request);
    	Map<String, Object> parameters = UtilHttp.getParameterMap(request);
    	Security security = (Security)request.getAttribute("security");
		// Creating a form checks the update permission and reads the login straight from the
		// session.
		if(!security.hasPermission("HUMANRES_ASSESSMENT_UPDATE", (GenericValue)request.getSession().getAttribute("userLogin"))){
			 request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale));  
			return "error";
		}

    	//验证数据是否通过验证
    	if(isValidateParametersFail(parameters, locale, request)){
    		return "error";
    	}
    	String contentEndDate = (String)parameters.get("contentEndDate");
    	String selectedPersons = (String)parameters.get("selectedPersons");
    	String isAssessItem = (String)parameters.get("isAssessItem");
    	String partyId = (String)parameters.get("partyId");
    	String contentBeginDate = (String)parameters.get("contentBeginDate");
		String selectedItems = (String)parameters.get("selectedItems");
		String assessmentTypeId = (String)parameters.get("assessmentType"); 
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

    	List<GenericValue> storeValue = FastList.newInstance();
		 
    	// The form is built only when no contentId is posted. When a contentId is present, the try
    	// block writes nothing and the handler still returns "success".
    	String contentId = (String)parameters.get("contentId");
    	String periods = (String)parameters.get("periods");
    	String assessmentTypeName= (String)parameters.get("assessmentTypeName");
    	String organizationName= (String)parameters.get("organizationName");
    	String isTemplate = (String)parameters.get("isTemplate");
    	String assessmentTitle = "";
	    try{
	    	//只有未提交才重新创建考评表， 否则为编辑
		    if(null == contentId || "".equals(contentId)){
		    	
		    	// The title is built from the current year and month, then the organization and
		    	// type names. Calendar.MONTH counts from 0, so month index 2 prints as "3 月".
		    	Calendar cal = Calendar.getInstance();
		    	StringBuffer sb = new StringBuffer();
		    	sb.append(cal.get(Calendar.YEAR)).append(" 年 ")
		    		.append((cal.get(Calendar.MONTH)+1)+" 月 ");
		    	sb.append(organizationName).append(" ")
		    		.append(assessmentTypeName);
		    	assessmentTitle = sb.toString();
		    	contentId = delegator.getNextSeqId("SetAssessmentContent");
		    	GenericValue contentValue = delegator.makeValue("SetAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentContentId", contentId));
		    	Date date = new Date();
		    	// Only the text before the first space is kept and midnight is appended, so "D
		    	// 14:30" becomes "D 00:00:00". An empty begin date falls back to the current time.
		    	if(contentBeginDate!=null && !"".equals(contentBeginDate)){
		    		if(contentBeginDate.indexOf(" ")>-1){
		    			contentBeginDate = contentBeginDate.substring(0,contentBeginDate.indexOf(" "))+" 00:00:00";
		    		}else{
		    			contentBeginDate = contentBeginDate +" 00:00:00";
		    		}
		    		contentValue.set("setAssessmentContentBeginDate", new Timestamp(simple.parse(contentBeginDate).getTime()));
		    	}else{
		    		contentValue.set("setAssessmentContentBeginDate", new Timestamp(date.getTime()));
		    	}
		    	
		    	// The end date is pushed to 23:59:59 so the whole last day counts. The validation
		    	// step has already ensured this value is not null or empty.
		    	if(contentEndDate.indexOf(" ")>-1){
		    		contentEndDate = contentEndDate.substring(0,contentEndDate.indexOf(" "))+" 23:59:59";
	    		}else{
	    			contentEndDate = contentEndDate +" 23:59:59";
	    		}
		    	
		    	contentValue.set("setAssessmentContentEndDate",new Timestamp(simple.parse(contentEndDate).getTime()));
		    	contentValue.set("setAssessmentContentTitle", assessmentTitle);
		    	contentValue.set("organizationId", partyId);
		    	contentValue.set("setIsSetAssessmentItem", isAssessItem);
		    	contentValue.set("assessmentTypeId", assessmentTypeId);
		    	contentValue.set("assessmentPeriods", periods);
		    	// The submit and approval counters start at zero. createManagerAnswerContent and
		    	// ApprovalManagerAnswerContent raise them, and revokeApproval lowers the approval
		    	// count.
		    	contentValue.set("setAssessmentSubmitCount", new Long(0));
		    	contentValue.set("setAssessmentApprovalCount", new Long(0));
		    	contentValue.set("isConfirmed", "N");
		    	contentValue.set("isTemplate",isTemplate);
		    	// The publishing user's party is recorded as releasePartyId.
		    	contentValue.set("releasePartyId", userLogin.getString("partyId"));
		    	storeValue.add(contentValue);
		    	
		    	// Item links are created only when isAssessItem is "Y". Each comma-separated item
		    	// id gets its own SetReplyItemContent row.
		    	if(isAssessItem.equals("Y")){
		    		String [] selectedItemses = selectedItems.split(",");
		    		for (String item : selectedItemses) {
		    			String selectedItemId = delegator.getNextSeqId("SetReplyItemContent");
				    	GenericValue itemsValue = delegator.makeValue("SetReplyItemContent", org.ofbiz.base.util.UtilMisc.toMap("setReplyItemContentId", selectedItemId));
				    	itemsValue.set("setAssessmentContentId", contentId);
				    	itemsValue.set("assessmentItemId", item);
				    	storeValue.add(itemsValue);
					}
		    	}
		    	
		    	// String.split drops trailing empty strings, so "p1,p2," yields 2 people. That
		    	// array length becomes setAssessmentTotalCount.
		    	String [] selectedPersonses = selectedPersons.split(",");
		    	// contentValue is already in storeValue, and storeAll reads its fields only when
		    	// it runs, so a total set after add is still saved.
		    	contentValue.set("setAssessmentTotalCount", new Long(selectedPersonses.length));
		    	for(String person:selectedPersonses){
		    		String selectedPersonId = delegator.getNextSeqId("SetReplyPersonContent");
		    		GenericValue personValue = delegator.makeValue("SetReplyPersonContent", org.ofbiz.base.util.UtilMisc.toMap("replyId", selectedPersonId));
		    		personValue.set("replyPersonId", person);
		    		personValue.set("setAssessmentContentId", contentId);
		    		//判断是否完成考评
		    		personValue.set("isReply", "N");
		    		//审核状态
		    		personValue.set("isApproval", "N");
		    		// Each person's first approver comes from SalaryService.getApprovePerson. The
		    		// value "B" is stored as "_NA_", which makes the person's first approval final
		    		// in ApprovalManagerAnswerContent.
		    		String approvalPersonId = SalaryService.getApprovePerson(delegator, person);
		    		personValue.set("approvalPersonId", approvalPersonId.equals("B") ? "_NA_" : approvalPersonId);
		    		storeValue.add(personValue);
		    	}
		    	delegator.storeAll(storeValue);
		    	request.setAttribute("contentBeginDate","");
		    	// The new contentId is passed to the next view through a request attribute.
		    	request.setAttribute("contentId", contentId);
		    }  
			
		}catch(Exception e){
			Debug.logWarning(e.getMessage(), module);
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale));	
			return "error";
		}
    	
        return "success";
    }
    
    /**
     * 判断验证是否通过
     * @param parameters
     * @return
     */
    private static boolean isValidateParametersFail(Map<String, Object> parameters, Locale locale, HttpServletRequest request){
    	String contentEndDate = (String)parameters.get("contentEndDate");
    	String selectedPersons = (String)parameters.get("selectedPersons");
    	String isAssessItem = (String)parameters.get("isAssessItem");
    	String partyId = (String)parameters.get("partyId");
    	String contentBeginDate = (String)parameters.get("contentBeginDate");
		String selectedItems = (String)parameters.get("selectedItems");
		String assessmentType = (String)parameters.get("assessmentType"); 
		int count = 0;
		
		// The end date is required and must pass UtilValidate.isDate. The begin date below is
		// optional, but a non-empty value must also be a date.
		if(null == contentEndDate || "".equals(contentEndDate)){

    		ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentEndDateCanNotEmpty", locale), null, null);
    		count++;
			
		}else if(!UtilValidate.isDate(contentEndDate)){
			//截至时间必须是时间类型，不能为空
			ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentValidateCanNotEmpty", locale), null, null);
    		count++;
		}
		if(null == selectedPersons || "".equals(selectedPersons)){
    		ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentSelectedPersonsCanNotEmpty", locale), null, null);
    		count++;
		}
		if(null == partyId || "".equals(partyId)){
    		ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentOrganizationCanNotEmpty", locale), null, null);
    		count++;
		}
		if(null != contentBeginDate && !"".equals(contentBeginDate)){
			if(!UtilValidate.isDate(contentBeginDate)){
    			ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentValidateCanNotEmpty", locale), null, null);
	    		count++;
			}
		}
		// Items are required only when isAssessItem is exactly "Y".
		if("Y".equals(isAssessItem)){
			if(null == selectedItems || "".equals(selectedItems)){
	    		ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentItemsCanNotEmpty", locale), null, null);
	    		count++;
			}
		}
		
		// This check fires only when assessmentType is exactly the empty string and selectedItems
		// is also empty. A null assessmentType skips it.
		if("".equals(assessmentType)){
			if(null == selectedItems || "".equals(selectedItems)){
	    		ServiceUtil.setMessages(request, UtilProperties.getMessage(resource, "AssessmentTypeCanNotEmpty", locale), null, null);
	    		count++;
			}
		}
		if(count > 0){
			return true;
		}
		return false;
    }
    
    /**
     * 员工对考评表的回复
     * @param request
     * @param response
     * @return
     */
    public static String createManagerAnswerContent(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";
    	
    	//考评内容
    	String replyAssessmentContent = request.getParameter("replyAssessmentContent");
    	// Reply text is required before any lookup or permission check is done.
    	if(replyAssessmentContent == null || replyAssessmentContent.equals("")){
    		errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerContentIsNotEmpty", locale); 
    		request.setAttribute("_ERROR_MESSAGE_",errorMessage);
    		return "error";
    	}
    	
    	//考评ID
    	String replyId = request.getParameter("replyId");
    	if( null == replyId || "".equals(replyId)){
    		errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerContentIdIsNotEmpty", locale); 
    		request.setAttribute("_ERROR_MESSAGE_",errorMessage);
    		return "error";
    	}

    	String replyPersonId = request.getParameter("replyPersonId");
    	if(null == replyPersonId || "".equals(replyPersonId)){
    		replyPersonId = userLogin.getString("partyId");
    	}
    	String setAssessmentContentId = request.getParameter("setAssessmentContentId");
    	
    	List<GenericValue> storeValue = FastList.newInstance();
    	String isFinish = "Y";
    	String replyAssessmentContentId = request.getParameter("replyAssessmentContentId");
    	GenericValue managerAnswerContentValue = null;
		 try{
			 // Only the assessed person, the reply's current approver or a user with approval
			 // permission may write the reply (see canEditReply).
			 if(!canEditReply(delegator, security, userLogin, replyId)){
			 	 request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale));
			 	 return "error";
			 }
			 managerAnswerContentValue = delegator.findByPrimaryKey("ReplyAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("replyAssessmentContentId", replyAssessmentContentId));
			 // The posted content id is reused only when that row exists and belongs to this
			 // replyId. Otherwise a new row with a fresh id is made, so a mismatched id never
			 // overwrites another reply's text.
			 if(null != managerAnswerContentValue && replyId.equals(managerAnswerContentValue.getString("replyId"))){
				 managerAnswerContentValue.set("replyAssessmentContent", replyAssessmentContent);
			 }else{//不存在
				 replyAssessmentContentId = delegator.getNextSeqId("ReplyAssessmentContent");
				 managerAnswerContentValue = delegator.makeValue("ReplyAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("replyAssessmentContentId", replyAssessmentContentId));
				 managerAnswerContentValue.set("replyId", replyId);
				 managerAnswerContentValue.set("replyAssessmentContent", replyAssessmentContent);
			 }
			 
			 storeValue.add(managerAnswerContentValue);
			 
				//设置选择考评对员工的回复是否完成
			 GenericValue selectedAssessmentPersonValue = delegator.findByPrimaryKey("SetReplyPersonContent", org.ofbiz.base.util.UtilMisc.toMap("replyId", replyId));
			 // This must be worked out before isReply is set to "Y" below. It lets only the first
			 // submission raise the submit count, and a missing person row also counts as a first
			 // reply.
			 boolean isFirstReply = selectedAssessmentPersonValue == null || !"Y".equals(selectedAssessmentPersonValue.getString("isReply"));
			 //更新员工的回复状态 
			 if(selectedAssessmentPersonValue != null){
				Date date = new Date();
				// Every submission, including edits, overwrites the reply date and sets isReply to
				// "Y".
				selectedAssessmentPersonValue.set("replyAssessmentDate", new Timestamp(date.getTime()));
				selectedAssessmentPersonValue.set("isReply", isFinish);
				storeValue.add(selectedAssessmentPersonValue);
				
				//待办事宜
				GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet",UtilMisc.toMap("configId", "config"));
                String isKaohe = (String)todoconfig.get("isKaohe");
                if(isKaohe.equals("Y")){
                    // A task is created only if none already carries this replyId in
                    // gtasksParameterOne, so resubmitting does not add more tasks.
                    List<GenericValue> todolists = delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne", replyId));
                    if(todolists.isEmpty()){
                        String person = (String)selectedAssessmentPersonValue.get("replyPersonId");
                        // The class's own getApprovePerson picks the recipient; "B" means it found
                        // no department manager.
                        String examinePerson = getApprovePerson(delegator, person);
                        
                        GenericValue   TodoNote = delegator.makeValue("TodoNote");
                        TodoNote.set("gtasksId",delegator.getNextSeqId("TodoNote"));
                        TodoNote.set("gtasksTitle",request.getParameter("gtasksTitle"));
                        TodoNote.set("gtasksType",request.getParameter("gtasksType"));
                        TodoNote.set("gtasksStatus",request.getParameter("gtasksStatus"));
                        TodoNote.set("gtasksModule",request.getParameter("gtasksModule"));
                        TodoNote.set("gtasksModuleLogsaa",request.getParameter("gtasksModuleLogsaa"));
                        TodoNote.set("gtasksUrgency",request.getParameter("gtasksUrgency"));
                        TodoNote.set("comment", request.getParameter("comment"));
                        TodoNote.set("gtasksParameterOne", replyId);
                        
                        // With no manager found, one task goes to each enabled login that has
                        // HUMANRES_COSTWRITE_MANAGER, except party "admin". The same value is
                        // reused with a fresh gtasksId and created at once for each recipient.
                        if(examinePerson.equals("B")){
                            //通知总经理和副总经理
                            
                            List<GenericValue> userLoginList =  delegator.findByAnd("UserLogin", UtilMisc.toMap("enabled", "Y"));
                            for(GenericValue userLogin1 : userLoginList){
                            	if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin1)) {
                                    String admin1 = (String)userLogin1.get("partyId");
                                    if(!admin1.equals("admin")){
                                        TodoNote.set("gtasksId",delegator.getNextSeqId("TodoNote"));
                                        TodoNote.set("gtasksDisposePerson",admin1);
                                        TodoNote.set("gtasksConnect",request.getParameter("gtasksConnect")+"assessmentByGenMana");
                                        delegator.create(TodoNote);
                                    }
                            	}
                            }
                        
                        }else{
                            // Otherwise a single task goes to the department approver, with the
                            // link suffix "assessmentByDepartment". It is created just below.
                            TodoNote.set("gtasksDisposePerson",examinePerson);
                            TodoNote.set("gtasksConnect",request.getParameter("gtasksConnect")+"assessmentByDepartment");
                        }
                        
                        try {
                                        // The "B" case has already created its tasks inside the
                                        // loop. Task errors here are printed and swallowed, so the
                                        // reply is still saved. Tasks are written before storeAll
                                        // and are not part of that batch.
                                        if(!examinePerson.equals("B")) delegator.create(TodoNote);
                        } catch (GenericEntityException e) {
                            e.printStackTrace();
                        }
                    }
                }
			 }
			 
			 GenericValue setAssessmentContent = delegator.findByPrimaryKey("SetAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
			 if(null != setAssessmentContent){
				 // The counter is raised only on a first reply. Example: submit count 4 becomes 5
				 // on a first submission and stays 4 on a later edit.
				 Long submitCount = Long.parseLong(setAssessmentContent.getString("setAssessmentSubmitCount"));
				 setAssessmentContent.set("setAssessmentSubmitCount", isFirstReply ? submitCount+1 : submitCount);
				 request.setAttribute("setAssessmentId", setAssessmentContent.getString("setAssessmentId"));
				 request.setAttribute("setAssessmentContentId", setAssessmentContent.getString("setAssessmentContentId"));
				 storeValue.add(setAssessmentContent);
			 }
			 delegator.storeAll(storeValue);
		 }
		 catch(GenericEntityException e){
			 Debug.logWarning(e.getMessage(), module);
			 errorMessage = UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale); 
	    	 request.setAttribute("_ERROR_MESSAGE_", errorMessage);
				return "error";
		 }
        request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource, "SUCCESS_MESSAGES", locale));

        return "success";
    }
    
    /**
     * 被考评人员修改对自己某一考评表的回复内容
     * @param request
     * @param response
     * @return
     */
    public static String updatePersonAnswerContent(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";
    	String replyAssessmentContentId = request.getParameter("replyAssessmentContentId");
    	String setAssessmentId = request.getParameter("setAssessmentId");
    	String setAssessmentContentId = request.getParameter("setAssessmentContentId");
    	//考评内容
    	String replyAssessmentContent = request.getParameter("replyAssessmentContent");
    	if(replyAssessmentContent == null || replyAssessmentContent.equals("")){
    		errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerContentIsNotEmpty", locale); 
    		request.setAttribute("_ERROR_MESSAGE_",errorMessage);
    		return "error";
    	}
    	
    	try{

    		GenericValue managerAnswerContent = delegator.findByPrimaryKey("ReplyAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("replyAssessmentContentId", replyAssessmentContentId));
    		if(managerAnswerContent == null ){
    			errorMessage = UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale);
    			request.setAttribute("_ERROR_MESSAGE_",errorMessage);
    			return "error";
    		}
    		// Permission is checked against the replyId stored on the content row, not against a
    		// value from the form.
    		if(!canEditReply(delegator, security, userLogin, managerAnswerContent.getString("replyId"))){
    			errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
    			request.setAttribute("_ERROR_MESSAGE_",errorMessage);
    			return "error";
    		}
    			managerAnswerContent.set("replyAssessmentContent", replyAssessmentContent);
    			// Only the reply text changes here; reply status, dates and counters are left as
    			// they are.
    			delegator.store(managerAnswerContent);
	    	}
	    	catch(GenericEntityException e){
	    		errorMessage = UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale);
	    		request.setAttribute("_ERROR_MESSAGE_",errorMessage);
				return "error";
	    	}
	    	
    	request.setAttribute("setAssessmentId",setAssessmentId);
    	request.setAttribute("setAssessmentContentId",setAssessmentContentId);
        request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource, "SUCCESS_MESSAGES", locale));

        return "success";
    }
    
    /**
     * 审核员工的回复 
     * @param request
     * @param response
     * @return
     */
    public static String ApprovalManagerAnswerContent(HttpServletRequest request, HttpServletResponse response) { 	
    	//判断从那个tab页面跳转过来
    	String result = "success";
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";

		// Both approving and revoking require HUMANRES_ASSESSMENT_APPROVAL.
		if(!security.hasPermission("HUMANRES_ASSESSMENT_APPROVAL", userLogin)){
			 errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
			 request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
			return "error";
		}
		
    	// The tab the request came from picks the outcome: "department", "manager", or "success"
    	// for any other tab.
    	String tabButtonItem = request.getParameter("tabButtonItem");
    	if(tabButtonItem.equals("AssessmentByDepartment")){
    		result = "department";
    	}
    	if(tabButtonItem.equals("AssessmentByGenMana")){
    		result = "manager";
    	}
    	
    	String replyAssessmentContentId = request.getParameter("replyAssessmentContentId");
    	// The approver is recorded by empId, or by partyId when the login has no empId.
    	String approvalPersonId = userLogin.getString("empId");
    	
    	if(UtilValidate.isEmpty(userLogin.getString("empId"))){
    		approvalPersonId = userLogin.getString("partyId");
    	}
    	String managerEvaluate = request.getParameter("managerEvaluate");
    	String hortationpunish = request.getParameter("hortationpunish");
    	String worksuggest = request.getParameter("worksuggest");
    	String setAssessmentId = request.getParameter("setAssessmentId");
    	String setAssessmentContentId = request.getParameter("setAssessmentContentId");
    	String replyId = request.getParameter("replyId");   	
    	String sumRateValue = request.getParameter("sumRateValue");
    	String assessmentTitle = request.getParameter("assessmentTitle");
    	List<GenericValue> storeValue = FastList.newInstance();
    	
    	try{
			 Date date = new Date();
	    	//设置选择考评对员工的回复是否完成
    		GenericValue replyPersonContent = delegator.findByPrimaryKey("SetReplyPersonContent", org.ofbiz.base.util.UtilMisc.toMap("replyId", replyId));
    		
    		// 经理答复
    		 GenericValue managerAnswerContent = delegator.findByPrimaryKey("ReplyAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("replyAssessmentContentId", replyAssessmentContentId));
			 // All scoring and status work happens only when the content row exists. Otherwise
			 // nothing is stored, yet the success message and outcome are still returned.
			 if(managerAnswerContent != null){
	    		managerAnswerContent.set("managerEvaluate", managerEvaluate);
		    	managerAnswerContent.set("hortationpunish", hortationpunish);
		    	managerAnswerContent.set("worksuggest", worksuggest);
		    	
		    	storeValue.add(managerAnswerContent);
		   
			 // assessmentCount is the number of answer groups posted as answer1 to answerN. A
			 // missing or empty value means 0, so no per-item scores are processed.
			 String assessmentCount = request.getParameter("assessmentCount");
	    	 Integer count = 0;
	    	 if(null != assessmentCount && !"".equals(assessmentCount)){
	    		 count = Integer.parseInt(assessmentCount);
	    	 }
	    	 
	    	 //处理审核中对每条指标的回复
    		 List<GenericValue> replyAssessmentItemList = replyPersonContent.getRelated("ReplyAssessmentItem");
    		  if(UtilValidate.isEmpty(replyAssessmentItemList)){
       			 for(int i=1;i<=count;i++){
       				String replyItemId = delegator.getNextSeqId("ReplyAssessmentItem");
       				GenericValue managerAnswerItem = delegator.makeValue("ReplyAssessmentItem",UtilMisc.toMap("replyItemId",replyItemId));
           			managerAnswerItem.set("replyId", replyId);
       				// Each answerI array holds the item id at index 0, the score at index 1 and
       				// the reasons at index 2. These are used only when the array has more than one
       				// value.
       				String[] managerAssessmentItem = request.getParameterValues("answer"+i);
       				 if( managerAssessmentItem.length > 1){
       					managerAnswerItem.set("replyAssessmentItemId", managerAssessmentItem[0]);
       					managerAnswerItem.set("replyAssessmentItemScore", managerAssessmentItem[1]);
       					managerAnswerItem.set("replyAssessmentItemReasons", managerAssessmentItem[2]);
       				}
       				storeValue.add(managerAnswerItem);
       			}
       		 }else{
       			 for(int i=1;i<=count;i++){
       				String[] assessmentItem = request.getParameterValues("answer"+i);
       				if( assessmentItem.length > 1){
       					String itemId = assessmentItem[0];
       					String score = assessmentItem[1];
       					String reasons = assessmentItem[2];
	           			for(GenericValue replyAssItem : replyAssessmentItemList){
	           				// Posted item ids that match no existing row are ignored on this path.
	           				if(replyAssItem.getString("replyAssessmentItemId").equals(itemId)){
	           					replyAssItem.set("replyAssessmentItemScore", score);
		           				replyAssItem.set("replyAssessmentItemReasons", reasons);
		           				storeValue.add(replyAssItem);
	           				}
	           			}
           			}
           		}
       		}
    		  
    		  //保存审核人员的打分数据，便于撤销审核时作处理
       		for(int i=1;i<=count;i++){
       			// Each approval level writes its own ReplyAssessmentItemEmp row per answer group,
       			// tagged with approvalPersonId and the current time. revokeApproval deletes these
       			// rows.
       			GenericValue replyAssItemEmp = delegator.makeValue("ReplyAssessmentItemEmp");
       			replyAssItemEmp.set("replyId", replyId);
       			replyAssItemEmp.set("empId", approvalPersonId);
       			String[] managerAssessmentItem = request.getParameterValues("answer"+i);
       			 if( managerAssessmentItem.length > 1){
       				replyAssItemEmp.set("replyAssessmentItemId", managerAssessmentItem[0]);
       				replyAssItemEmp.set("replyAssessmentItemScore", managerAssessmentItem[1]);
       				replyAssItemEmp.set("replyAssessmentItemReasons", managerAssessmentItem[2]);
       				replyAssItemEmp.set("approvalAssessmentDate", UtilDateTime.nowTimestamp());
       				storeValue.add(replyAssItemEmp);
       			}
       		}
       		
    		 
       		// An approver of "_NA_" means this approval is final. The reply is marked approved,
       		// the actual approver, total score and trimmed title are recorded, and the form's
       		// approval counter is raised.
       		if(null != replyPersonContent && replyPersonContent.getString("approvalPersonId").equals("_NA_")){
	       		 replyPersonContent.set("isApproval","Y");
	       		 //审核人员
	    		replyPersonContent.set("approvalPersonId",approvalPersonId);
	    		replyPersonContent.set("approvalAssessmentDate",new Timestamp(date.getTime()));
	    		replyPersonContent.set("sumRetaValue", sumRateValue);
	    		//考评时间
	    		replyPersonContent.set("replyDateString", assessmentTitle.trim());
	    		
	    		storeValue.add(replyPersonContent);
			
	    		GenericValue setAssessmentContent = delegator.findByPrimaryKey("SetAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
    		
					 if(null != setAssessmentContent){
						 // The form is confirmed when total, submitted and approved counts all
						 // match. Example: total 3, submitted 3, approvals 2 raised to 3 gives
						 // "Y"; with only 2 submitted it stays unconfirmed.
						 Long submitCount = Long.parseLong(setAssessmentContent.getString("setAssessmentSubmitCount"));
						 Long approvalCount = Long.parseLong(setAssessmentContent.getString("setAssessmentApprovalCount"));
						 Long totalCount = Long.parseLong(setAssessmentContent.getString("setAssessmentTotalCount"));
						 approvalCount = approvalCount+1;
						 setAssessmentContent.set("setAssessmentApprovalCount", approvalCount);
						 if(totalCount.equals(submitCount) && totalCount.equals(approvalCount)){
							 setAssessmentContent.set("isConfirmed", "Y");
						 }
						 storeValue.add(setAssessmentContent);
					 }
				 }
       		else{
       			 // For a non-final approval, SalaryService.getExaminePerson picks the next
       			 // approver, starting from the current approver's id.
       			 String  nexApp = SalaryService.getExaminePerson(delegator, approvalPersonId);
       			 
       			 //待办事宜
       			GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet",UtilMisc.toMap("configId", "config"));
                String isKaohe = (String)todoconfig.get("isKaohe");
                if(isKaohe.equals("Y")){
                    String partyid =(String)userLogin.get("partyId");
                    
                    // The task recipient is worked out separately from the current user's party
                    // with this class's getApprovePerson, and task creation follows the same rules
                    // as in createManagerAnswerContent.
                    String examinePerson = getApprovePerson(delegator, partyid);
                    
                    GenericValue   TodoNote = delegator.makeValue("TodoNote");
                    TodoNote.set("gtasksId",delegator.getNextSeqId("TodoNote"));
                    TodoNote.set("gtasksTitle",request.getParameter("gtasksTitle"));
                    TodoNote.set("gtasksType",request.getParameter("gtasksType"));
                    TodoNote.set("gtasksStatus",request.getParameter("gtasksStatus"));
                    TodoNote.set("gtasksModule",request.getParameter("gtasksModule"));
                    TodoNote.set("gtasksModuleLogsaa",request.getParameter("gtasksModuleLogsaa"));
                    TodoNote.set("gtasksUrgency",request.getParameter("gtasksUrgency"));
                    TodoNote.set("comment", request.getParameter("comment"));
                    TodoNote.set("gtasksParameterOne", replyId);
                    
                    if(examinePerson.equals("B")){
                        //通知总经理和副总经理
                        List<GenericValue> userLoginList =  delegator.findByAnd("UserLogin", UtilMisc.toMap("enabled", "Y"));
                        for(GenericValue userLogin1 : userLoginList){
                        	if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin1)) {
                                String admin1 = (String)userLogin1.get("partyId");
                                if(!admin1.equals("admin")){
                                    TodoNote.set("gtasksId",delegator.getNextSeqId("TodoNote"));
                                    TodoNote.set("gtasksDisposePerson",admin1);
                                    TodoNote.set("gtasksConnect",request.getParameter("gtasksConnect")+"assessmentByGenMana");
                                    delegator.create(TodoNote);
                                }
                        	}
                            
                        }
                    }else{
                        TodoNote.set("gtasksDisposePerson",examinePerson);
                        TodoNote.set("gtasksConnect",request.getParameter("gtasksConnect")+"assessmentByDepartment");
                    }
                    
                    try {
                                    if(!examinePerson.equals("B")) delegator.create(TodoNote);
                    } catch (GenericEntityException e) {
                        e.printStackTrace();
                    }
                }
       			 
       			// A result of "B" is stored as "_NA_", so the next approval of this reply becomes
       			// the final one.
       			String nextMan = "";
       			if (nexApp.equals("B")) {
       				nextMan = "_NA_";
       			}else{
       				nextMan = nexApp;
       			}
       			 replyPersonContent.set("approvalPersonId",nextMan);
       			replyPersonContent.set("approvalAssessmentDate",new Timestamp(date.getTime()));
       		     storeValue.add(replyPersonContent);
       		}
		    	
       		// storeAll runs only when something was queued.
       		if(storeValue.size() > 0){
   	    		delegator.storeAll(storeValue);
   	    	}
			 }
    		}
    		catch(GenericEntityException e){
		    		errorMessage = UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale);
		    		request.setAttribute("_ERROR_MESSAGE_",errorMessage);
					return "error";
	    	}
    	
    	request.setAttribute("setAssessmentId",setAssessmentId);      	
    	request.setAttribute("setAssessmentContentId",setAssessmentContentId);
        request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource, "SUCCESS_MESSAGES", locale));

        return result;
    }
    
    //撤销审核：重新确定审核人，若无部门负责人则置为 _NA_，并删除审核打分
    public static String revokeApproval(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale local = UtilHttp.getLocale(request);
    	//判断从那个tab页面跳转过来
    	String result = "success";
    	String replyId = request.getParameter("replyId");
    	String setAssessmentContentId = request.getParameter("setAssessmentContentId");
    	// An empty replyId skips everything, including the permission check, and returns
    	// "success".
    	if (UtilValidate.isNotEmpty(replyId)) {
	    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
	    	Security security = (Security)request.getAttribute("security");
	    	String errorMessage="";
			
			if(!security.hasPermission("HUMANRES_ASSESSMENT_APPROVAL", userLogin)){
				errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", local);
				request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
				return "error";
			}
			
	    	String tabButtonItem = request.getParameter("tabButtonItem");
	    	if(tabButtonItem.equals("AssessmentByDepartment")){
	    		result = "department";
	    	}
	    	if(tabButtonItem.equals("AssessmentByGenMana")){
	    		result = "manager";
	    	}
	    	
	    	GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
	    		try {
	    			//准备考评回复人员
	    			GenericValue selectedPerson = delegator.findByPrimaryKey("SetReplyPersonContent", UtilMisc.toMap("replyId", replyId));
	    			// The approver is set back to the reply person's first approver, worked out
	    			// the same way as in createAssessment, with "B" stored as "_NA_".
	    			String approverPerson = SalaryService.getApprovePerson(delegator, selectedPerson.getString("replyPersonId")); 
	    			if (approverPerson.equals("B")) {
	    				approverPerson = "_NA_";
	    			}
	    			// Whether the reply was fully approved must be read before isApproval is
	    			// reset, because only fully approved replies were counted in the form's
	    			// approval total.
	    			boolean isApproved = "Y".equals(selectedPerson.getString("isApproval"));
	    			selectedPerson.set("isApproval", "N");
	    			selectedPerson.set("approvalPersonId", approverPerson);
	    			selectedPerson.set("approvalAssessmentDate", null);
	    			selectedPerson.set("sumRetaValue", "");
	    			selectedPerson.set("replyDateString", "");
	    			// The reset is stored at once. The deletions and counter update below are
	    			// separate calls, not one batch.
	    			delegator.store(selectedPerson);
	    			
	    			//删除审核对各指标的打分
		    		List<GenericValue> replyAssessmentItemList = delegator.findByAnd("ReplyAssessmentItem", UtilMisc.toMap("replyId", replyId));
		    		if (UtilValidate.isNotEmpty(replyAssessmentItemList)) {
		    			delegator.removeAll(replyAssessmentItemList);
		    		}
		    		
		    		//把各指标审核人员信息删除
		    		List<GenericValue> replyAssessmentItemEmpList = delegator.findByAnd("ReplyAssessmentItemEmp", UtilMisc.toMap("replyId", replyId));
		    		if (UtilValidate.isNotEmpty(replyAssessmentItemEmpList)) {
		    			delegator.removeAll(replyAssessmentItemEmpList);
		    		}
		    		
		    		//考评表审核次数减1（只有终审通过的回复计入了审核次数）
		    		GenericValue setAssessmentContent = delegator.findByPrimaryKey("SetAssessmentContent", UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
		    		if(null != setAssessmentContent && isApproved){
						Long approvalCount = Long.parseLong(setAssessmentContent.getString("setAssessmentApprovalCount"));
						approvalCount = approvalCount -1;
						setAssessmentContent.set("setAssessmentApprovalCount", approvalCount);
						setAssessmentContent.set("isConfirmed", "N");
						delegator.store(setAssessmentContent);
					 }
	    		} catch (GenericEntityException e) {
					// On failure the error is logged and "error" is returned without setting a
					// user message.
					Debug.logError(e.getMessage(),module);
					return "error";
				}
    	}
        return result;
    }
    
    /**
     * 删除考评表
     * @param request
     * @param response
     * @return
     */
    public static String deleteAssessmentContent(HttpServletRequest request, HttpServletResponse response) { 	
    	Locale locale = UtilHttp.getLocale(request);
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	Security security = (Security)request.getAttribute("security");
    	String errorMessage="";
		
		if(!security.hasPermission("HUMANRES_ASSESSMENT_DELETE", userLogin)){
			 errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
			 request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
			return "error";
		}
    	
    	String setAssessmentContentId = request.getParameter("setAssessmentContentId");
    	String setAssessmentId = request.getParameter("setAssessmentId");
    	
    	List<GenericValue> storeValue = FastList.newInstance();
    	try{
	    		// Every related row is gathered into one list and deleted with a single removeAll.
	    		// For each reply person, that means its reply contents and item scores, then the
	    		// person rows, then the item links, and finally the form itself.
	    		List<GenericValue> managerAnswerContent = delegator.findByAnd("SetReplyPersonContent", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
	    		if(managerAnswerContent.size() > 0){
	    				for(GenericValue content : managerAnswerContent){
	    					List<GenericValue> managerAnswerItem = delegator.findByAnd("ReplyAssessmentContent",  org.ofbiz.base.util.UtilMisc.toMap("replyId", content.getString("replyId")));
	    					if(managerAnswerItem.size() > 0){
	    						storeValue.addAll(managerAnswerItem);
	    					}
	    					
	    					List<GenericValue> replyAssessmentItem = delegator.findByAnd("ReplyAssessmentItem",  org.ofbiz.base.util.UtilMisc.toMap("replyId", content.getString("replyId")));
	    					if(replyAssessmentItem.size() > 0){
	    						storeValue.addAll(replyAssessmentItem);
	    					}
	    				}
	    				
	    				storeValue.addAll(managerAnswerContent);
	    				//清空备注
	    				List<GenericValue> setReplyItemContent = delegator.findByAnd("SetReplyItemContent",  org.ofbiz.base.util.UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
	    				if(setReplyItemContent.size() > 0 ){
	    					storeValue.addAll(setReplyItemContent);
	    				}
	    			
	    		}
	    		GenericValue setAssessmentContent = delegator.findByPrimaryKey("SetAssessmentContent", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentContentId", setAssessmentContentId));
	    		if(setAssessmentContent != null){
	    			storeValue.add(setAssessmentContent);
	    		}
	    		if(storeValue.size() > 0 ){
	    			delegator.removeAll(storeValue);
	    		}
	    			
    		}
    		catch(GenericEntityException e){
    			errorMessage = UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale);
	    		request.setAttribute("_ERROR_MESSAGE_",errorMessage);
				return "error";
	    	}
    	
    	request.setAttribute("setAssessmentId", setAssessmentId);
    	// noConditionFind is passed to the next view as "Y".
    	request.setAttribute("noConditionFind","Y");
        request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource, "SUCCESS_MESSAGES", locale));

        return "success";
    }
    
    
    /**
     * 更新考评表
     * @param request
     * @param response
     * @return
     */
    public static String updateAssessment(HttpServletRequest request, HttpServletResponse response) { 
    	GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
    	
    	SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    	
    	Locale locale = UtilHttp.getLocale(request);
    	Map<String, Object> parameters = UtilHttp.getParameterMap(request);
    	Security security = (Security)request.getAttribute("security");
    	GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
    	String errorMessage="";
		
		if(!security.hasPermission("HUMANRES_ASSESSMENT_UPDATE", userLogin)){
			 errorMessage = UtilProperties.getMessage(resource, "CreateAssessmentAnswerIsNotPermissions", locale);
			 request.setAttribute("_ERROR_MESSAGE_", errorMessage);  
			return "error";
		}
    	//从页面获取的值
    	String setAssessmentId = (String)parameters.get("setAssessmentId");
    	String selectedPersons = (String)parameters.get("selectedPersons");
    	String isAssessItem = (String)parameters.get("isAssessItem");
		String selectedItems = (String)parameters.get("selectedItems");
		String setAssessmentCountUnit = (String)parameters.get("setAssessmentCountUnit");
		String setAssessmentActive = (String)parameters.get("setAssessmentActive");
		//数据库中的值
		
		List<GenericValue> oldSelectedPersonsDelete = FastList.newInstance();
		List<String> tempOldSelectedPerson = FastList.newInstance();
		List<String> newSelectedPerson = FastList.newInstance();
    	List<GenericValue> storeValue = FastList.newInstance();
		
	    try{
	    	// Works on the SetAssessment, SetAssessmentPerson and SetAssessmentItem entities,
	    	// keyed by setAssessmentId, not on the SetAssessmentContent rows that createAssessment
	    	// writes.
	    	GenericValue setAssessment = delegator.findByPrimaryKey("SetAssessment", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentId", setAssessmentId));
	    	setAssessment.set("setAssessmentActive", setAssessmentActive);
	    	setAssessment.set("setAssessmentCountUnit", setAssessmentCountUnit);
	    	setAssessment.set("isSetAssessmentItem", isAssessItem);
	    	
		    if(null != setAssessment){
		    	List<GenericValue> selectedPersonValue = delegator.findByAnd("SetAssessmentPerson", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentId", setAssessmentId));
		    	
		    	// Computes the difference between stored and selected people. Stored people
		    	// missing from the comma list are queued for deletion, and the others are
		    	// remembered as kept.
		    	for(GenericValue personValue : selectedPersonValue){
		    		if(!Arrays.asList(selectedPersons.split(",")).contains(personValue.getString("personId"))){
		    			oldSelectedPersonsDelete.add(personValue);
		    		}else{
		    			tempOldSelectedPerson.add(personValue.getString("personId"));
		    		}
		    	}
		    	
		    	String [] selectedPersonArrary = selectedPersons.split(",");
		    	// Selected ids not already kept become new rows. Example: stored {a, b} with
		    	// selection "b,c" deletes a, keeps b and creates c.
		    	for(String personId : selectedPersonArrary){
		    		if(!tempOldSelectedPerson.contains(personId)){
		    			newSelectedPerson.add(personId);
		    		}
		    	}
		    	
		    	//生成新的参与考评人员
		    	for(String newPersonId:newSelectedPerson){
		    		String selectedPersonId = delegator.getNextSeqId("SetAssessmentPerson");
		    		GenericValue personValue = delegator.makeValue("SetAssessmentPerson", org.ofbiz.base.util.UtilMisc.toMap("setPersonId", selectedPersonId));
		    		personValue.set("personId", newPersonId);
		    		personValue.set("setAssessmentId", setAssessmentId);
		    		storeValue.add(personValue);
		    	}
		    	
		    	//存储新增加的考评人员，并删除已移除的人员
		    	storeValue.add(setAssessment);
		    	if(oldSelectedPersonsDelete.size() > 0){
		    		delegator.removeAll(oldSelectedPersonsDelete);
		    	}
		    	if(storeValue.size() >0){
		    		delegator.storeAll(storeValue);
		    	}
		    	
		    	// The four lists are emptied and reused for the item step, so from here the
		    	// person-named lists hold item values and item ids.
		    	oldSelectedPersonsDelete.clear();
		    	storeValue.clear();
		    	tempOldSelectedPerson.clear();
		    	newSelectedPerson.clear();
		    	
		    	List<GenericValue> selectedItemValue = delegator.findByAnd("SetAssessmentItem", org.ofbiz.base.util.UtilMisc.toMap("setAssessmentId", setAssessmentId));
		    	
		    	// Item links are compared the same way when isAssessItem is "Y". For any other
		    	// value every stored item link of this assessment is removed.
		    	if(isAssessItem.equals("Y") ){
		    		if(selectedItemValue.size() > 0 ){
			    		for(GenericValue oldItemValue : selectedItemValue){
			    			if(!Arrays.asList(selectedItems.split(",")).contains(oldItemValue.getString("assessmentItemId"))){
			    				oldSelectedPersonsDelete.add(oldItemValue);
			    			}else{
			    				tempOldSelectedPerson.add(oldItemValue.getString("assessmentItemId"));
			    			}
			    		}
		    		}
		    		
		    		String [] selectedItemArrary = selectedItems.split(",");
			    	for(String item : selectedItemArrary){
			    		if(!tempOldSelectedPerson.contains(item)){
			    			newSelectedPerson.add(item);
			    		}
			    	}

			    	if(newSelectedPerson.size() > 0){
				    	for(String newItem:newSelectedPerson){
				    		String selectedItemId = delegator.getNextSeqId("SetAssessmentItem");
				    		GenericValue itemsValue = delegator.makeValue("SetAssessmentItem", org.ofbiz.base.util.UtilMisc.toMap("setItemId", selectedItemId));
				    		itemsValue.set("setAssessmentId", setAssessmentId);
				    		itemsValue.set("assessmentItemId", newItem);
				    		storeValue.add(itemsValue);
				    	}
			    	}
			    	
			    	if(oldSelectedPersonsDelete.size() > 0){
			    		delegator.removeAll(oldSelectedPersonsDelete);
			    	}
			    	if(storeValue.size() >0){
			    		delegator.storeAll(storeValue);
			    	}
		    	}else{
		    		if(selectedItemValue.size() > 0){
		    			delegator.removeAll(selectedItemValue);
		    		}
		    	}
		    }//end if
		    
		}catch(Exception e){
			Debug.logWarning(e.getMessage(), module);
			request.setAttribute("_ERROR_MESSAGE_", UtilProperties.getMessage(resource, "CreateFailsTheFollowingErrorOccurred", locale));	
			return "error";
		}
    	
	    request.setAttribute("_EVENT_MESSAGE_", UtilProperties.getMessage(resource, "SUCCESS_MESSAGES", locale));

	    return "success";
    }
    
    /**
     * 当前用户能否填写或修改该回复：被考评人本人、该回复的审核人，或有审核权限的用户
     * @param delegator
     * @param security
     * @param userLogin
     * @param replyId
     * @return
     * @throws GenericEntityException
     */
    public static boolean canEditReply(GenericDelegator delegator, Security security, GenericValue userLogin, String replyId) throws GenericEntityException {
    	// A missing reply row or a login without partyId skips the owner and approver test and
    	// falls back to the permission check. Example: a user whose partyId equals
    	// approvalPersonId passes even without HUMANRES_ASSESSMENT_APPROVAL.
    	GenericValue replyPerson = delegator.findByPrimaryKey("SetReplyPersonContent", UtilMisc.toMap("replyId", replyId));
    	String partyId = userLogin.getString("partyId");
    	if(replyPerson != null && partyId != null && (partyId.equals(replyPerson.getString("replyPersonId")) || partyId.equals(replyPerson.getString("approvalPersonId")))){
    		return true;
    	}
    	return security.hasPermission("HUMANRES_ASSESSMENT_APPROVAL", userLogin);
    }
    
    /**
     * 获得部门负责人id
     * @param delegator
     * @param empId
     * @return
     */
    public static String getApprovePerson(GenericDelegator delegator, String empId) {
    	// "B" is the result whenever no manager is found, and also after an entity error.
    	String person = "B";
    	try{
    		GenericValue empBaseInfo = delegator.findByPrimaryKey("LbEmpBaseInfo", org.ofbiz.base.util.UtilMisc.toMap("empId", empId));
    		if (UtilValidate.isNotEmpty(empBaseInfo)) {
    			String departymentId = empBaseInfo.getString("departmentId");
    			// The manager is the first EmployManage row whose employmentId equals the
    			// employee's departmentId.
    			GenericValue deparymentManage = EntityUtil.getFirst(delegator.findByAnd("EmployManage", org.ofbiz.base.util.UtilMisc.toMap("employmentId", departymentId)));
    			if (UtilValidate.isNotEmpty(deparymentManage)) {
    				person = deparymentManage.getString("personId"); 
    				// When the employee is the department's own manager, the lookup moves one
    				// level up through getExaminePerson, which may also give "B".
    				if (person.equals(empId)) {
    					person = getExaminePerson(delegator, empId);
    				}
    			}else{
    				// When the department has no manager row, only the direct parent department is
    				// tried. If that also has none, the result stays "B".
    				GenericValue departyment = empBaseInfo.getRelatedOne("LbDepartymentInfo");
    				if (UtilValidate.isNotEmpty(departyment) && UtilValidate.isNotEmpty(departyment.getString("parentDepartId"))) {
    					deparymentManage = EntityUtil.getFirst(delegator.findByAnd("EmployManage", org.ofbiz.base.util.UtilMisc.toMap("employmentId", departyment.getString("parentDepartId"))));
    					if (UtilValidate.isNotEmpty(deparymentManage)) {
    						person = deparymentManage.getString("personId"); 
        				}
    				}
    			}
    		}
    	}catch(GenericEntityException e){
    		// Entity errors are printed and swallowed here, so callers get "B" instead of an
    		// exception.
    		e.printStackTrace();
    	}
    	return person;
    }
    
    /**
     * Finds the manager one level up from a user. The first Employment row with the user as
     * partyIdTo gives the employing party. The first PartyRelationship pointing at that party
     * gives its parent. The first EmployManage row of the parent gives the manager. The result is
     * "B" when the parent is "Company" or when any link is missing, and entity errors are thrown
     * to the caller.
     */
    public static String getExaminePerson(GenericDelegator delegator ,String userId) throws GenericEntityException{
        
        List<GenericValue> rustl = null;
        
        rustl = delegator.findByAnd("Employment",UtilMisc.toMap("partyIdTo",userId));
        if (UtilValidate.isNotEmpty(rustl)) {
            String employPartyIdFrom = (String)rustl.get(0).get("partyIdFrom");
            List<GenericValue> relaList = null;
            relaList = delegator.findByAnd("PartyRelationship",UtilMisc.toMap("partyIdTo",employPartyIdFrom));
            if (UtilValidate.isNotEmpty(relaList)) {
                String partyIdFrom = (String)relaList.get(0).get("partyIdFrom");
                if (partyIdFrom.equals("Company")) {
                    return "B";
                }
                List<GenericValue> pareyEmployManageList = null;
                pareyEmployManageList = delegator.findByAnd("EmployManage",UtilMisc.toMap("employmentId",partyIdFrom));
                if (UtilValidate.isNotEmpty(pareyEmployManageList)) {
                	return (String)pareyEmployManageList.get(0).get("personId");
                }
                
            }
        }
        return "B";
    }
}
