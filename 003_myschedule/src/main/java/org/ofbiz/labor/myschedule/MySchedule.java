package org.ofbiz.labor.myschedule;

import com.ibm.icu.text.SimpleDateFormat;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilHttp;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityConditionList;
import org.ofbiz.entity.condition.EntityExpr;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.security.Security;

public class MySchedule {
	/**
	 * Resource bundle name passed to UtilProperties.getMessage for the localized error texts in
	 * createSchedule and updateSchedule.
	 */
	public static final String resourceWebapp = "scheduleUiLabels";
	
	
	/**
	 * Lists the session user's ScheduleInfo rows with status "N" and places them in the request
	 * attribute scheduleInfoList. A userLogin must be in the session, because it is read without a
	 * check. If the query throws, the error is printed and the attribute is set to null.
	 */
	public static String listSchedule(HttpServletRequest request,HttpServletResponse respnse){
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String partyid = (String)userLogin.get("partyId");
		List<GenericValue> scheduleInfoList = null;
		// Both equality tests are joined with AND on the next line, so a row must be open ("N")
		// and belong to this party.
		List<EntityExpr> conditionList =  UtilMisc.toList(new EntityExpr("status",EntityOperator.EQUALS,"N"),new EntityExpr("partyId",EntityOperator.EQUALS,partyid));	
		EntityConditionList conditions = new EntityConditionList(conditionList, EntityOperator.AND);
		try{
			scheduleInfoList = delegator.findByCondition("ScheduleInfo", conditions,null,null);
		}catch(GenericEntityException e){
			e.printStackTrace();
		}
		request.setAttribute("scheduleInfoList",scheduleInfoList);
		return "success";
	}
	
	/**
	 * Builds one new ScheduleInfo row from request parameters. A missing login or a blank subject
	 * is rejected before any database work is done.
	 */
	public static String createSchedule(HttpServletRequest request,HttpServletResponse response){
		
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");    // 登录时记录的用户信息
		if(userLogin==null){
			request.setAttribute("_ERROR_MESSAGE_",  "当前用户未登录或状态失效，无法继续");
			return "error";
		}
		String loginPartyId = (String)userLogin.get("partyId");
		// 前台传值相关
		String subject = request.getParameter("subject");
		String location = request.getParameter("location");
		String description = request.getParameter("description");
		String startTime = request.getParameter("startTime");
		String startDate = request.getParameter("startDate");
		String startT = request.getParameter("startT");
		String endDate = request.getParameter("endDate");
		String endT = request.getParameter("endT");
		String endTime = request.getParameter("endTime");
		String status = request.getParameter("status");
		String recurringRule = request.getParameter("recurringRule");
		String colorvalue = request.getParameter("color");
		String isAllDayEvent = request.getParameter("isAllDayEvent");
		String partyId = request.getParameter("partyId");
		// Fallback strings for when no full startTime or endTime is sent: a date part and a time
		// part joined by one space, matching the yyyy-MM-dd HH:mm pattern below. If either part is
		// missing, string concatenation inserts the text null, so parsing fails.
		String start = startDate + " " + startT;
		String end = endDate + " " + endT;
		Locale local =UtilHttp.getLocale(request);
		if(subject==null||"".equals(subject.trim())){
			// The message key is looked up in the scheduleUiLabels bundle for the request locale.
			request.setAttribute("_ERROR_MESSAGE_",  UtilProperties.getMessage(resourceWebapp, "Schedule title can't for empty" ,local));
			return "error";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue ScheduleInfo = delegator.makeValue("ScheduleInfo");
		// The sequence id is taken before any parsing or permission step, so it is used up even if
		// the row ends up stored without some fields.
		String scheduleId = delegator.getNextSeqId("ScheduleInfo");   // scheduleId
		ScheduleInfo.set("scheduleId",scheduleId);
		// A ParseException in any branch below is only printed, and that time field is left unset,
		// so the row is still created without it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		//transform end and start timeStamps
		if(endTime==null){
			try {
				Date etime = format.parse(end);
				ScheduleInfo.set("endTime",new Timestamp(etime.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			try {
				Date edate = format.parse(endTime);
				ScheduleInfo.set("endTime",new Timestamp(edate.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Same precedence for the start: startTime first, otherwise startDate plus startT.
		if(startTime==null){
			try {
				Date stimes = format.parse(start);
				ScheduleInfo.set("startTime",new Timestamp(stimes.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else {
			try {
				Date sdate = format.parse(startTime);
				ScheduleInfo.set("startTime",new Timestamp(sdate.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		ScheduleInfo.set("subject",subject);
		ScheduleInfo.set("location",location);
		ScheduleInfo.set("description",description);
		ScheduleInfo.set("createBy", loginPartyId);
		// New rows default to status "N", the status listSchedule filters on, so they appear there
		// unless another status is posted.
		if(status==null){
			ScheduleInfo.set("status","N");
		}else{
			ScheduleInfo.set("status",status);
		}
		ScheduleInfo.set("recurringRule",recurringRule);
		ScheduleInfo.set("color",colorvalue);
		ScheduleInfo.set("isAllDayEvent",isAllDayEvent);

		// Owner selection: with no or an empty partyId, the logged-in party owns the row. A
		// partyId equal to the login is kept. A different party is set only if the user holds
		// HUMANRES_COSTWRITE_MANAGER. Otherwise partyId is left unset on the stored row.
		Security security = (Security)request.getAttribute("security");
		if(partyId !=null && !partyId.isEmpty())
		{
			if(partyId.equals(loginPartyId))
				ScheduleInfo.set("partyId", loginPartyId);
			else if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin))
				ScheduleInfo.set("partyId",partyId);
		}
		else
			ScheduleInfo.set("partyId",loginPartyId);
			
		// A create failure is printed, and the handler still returns "success".
		try {
			delegator.create(ScheduleInfo);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}
	/**
	 * Updates an existing ScheduleInfo from the parameter map. A blank scheduleId gives a
	 * localized error. An unknown id returns "success" without changes. Only the row's party or
	 * its creator may edit it.
	 */
	public static String updateSchedule(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
    	Map<String,Object> parameter = UtilHttp.getParameterMap(request);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String scheduleId = (String) parameter.get("scheduleId");   //得到scheduleId
		String subject = (String) parameter.get("subject");         //得到subject
		String description = (String) parameter.get("description"); //得到description
		String startTime = (String) parameter.get("startTime");     //得到startTime
		String endTime = (String) parameter.get("endTime");         //得到endTime
		String status = (String)parameter.get("status");      	    //得到status
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		Locale local =UtilHttp.getLocale(request);
		if(scheduleId==null || scheduleId.trim().length()==0) {
			request.setAttribute("_ERROR_MESSAGE_",  UtilProperties.getMessage(resourceWebapp, "schedule_error_message" ,local));
			return "error";
		}
		try {
			GenericValue scheduleInfo = delegator.findByPrimaryKey("ScheduleInfo", UtilMisc.toMap("scheduleId", scheduleId));
			if(scheduleInfo == null) {// 事件不存在
				// A missing row is treated as nothing to update, not as an error.
				return "success";
			}
			//只有日程的所属人或创建人可以修改
			String partyid = (String)userLogin.get("partyId");
			// Access is refused only when the user's partyId matches neither the owner (partyId)
			// nor the creator (createBy).
			if(!partyid.equals(scheduleInfo.get("partyId")) && !partyid.equals(scheduleInfo.get("createBy"))) {
				request.setAttribute("_ERROR_MESSAGE_",  "无权修改该日程");
				return "error";
			}
			//比较描述
			if(description!=null && !description.equals(scheduleInfo.getString("description"))) {
				// Description changes only if it was sent and differs from the stored text. A
				// whitespace-only value clears the field to null; any other value is stored
				// trimmed, so "  Room 2 " becomes "Room 2".
				if (description.trim().length() == 0) {
					scheduleInfo.set("description", null);
				} else {
					scheduleInfo.set("description", description.trim());
				}
			}
			//比较subject
			if(subject!=null && !subject.equals(scheduleInfo.getString("subject"))) {
				// Subject follows the same rule: absent keeps the old value, blank sets null,
				// otherwise the trimmed text is stored.
				if (subject.trim().length() == 0) {
					scheduleInfo.set("subject", null);
				} else {
					scheduleInfo.set("subject", subject.trim());
				}
			}
			// startTime is required. Returning here skips the store on the next steps, so
			// description and subject changes made above are not saved. A value that fails to
			// parse is printed, and the old start time is kept.
			if(startTime == null) {
				request.setAttribute("_ERROR_MESSAGE_",  "开始时间不能为空");
				return "error";
			}else{
				Date start = null;
				//transform start timeStamp
				try {
					start = format.parse(startTime);
					scheduleInfo.set("startTime",new Timestamp(start.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// endTime is required in the same way. An unparseable value leaves the stored end time
			// as it was.
			if(endTime == null) {
				request.setAttribute("_ERROR_MESSAGE_",  "结束时间不能为空");
				return "error";
			}else{
				Date end = null;
				//transform end timeStamp
				try {
					end = format.parse(endTime);
					scheduleInfo.set("endTime",new Timestamp(end.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(status != null)
				scheduleInfo.set("status", status);
			// One store writes all changed fields. An entity exception from the lookup or the
			// store makes the handler return "error".
			delegator.store(scheduleInfo);
		}catch(GenericEntityException e) {
			return "error";
		}
    	
    	return "success";
    }

	/**
	 * Runs in three phases. First, the user's EVENT WorkEfforts that start in the current month
	 * are split by status into two request lists. Next, open to-do notes whose condition is now
	 * met are deleted. Last, missing-profile reminder notes are created.
	 */
	public static String ScheduleInfoListss(HttpServletRequest request,HttpServletResponse respnse){
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String partyid = (String)userLogin.get("partyId");
		List<GenericValue> scheduleInfoList = null;
		List<GenericValue> scheduleInfoList1 = new ArrayList<GenericValue>();
		List<GenericValue> scheduleInfoList2 = new ArrayList<GenericValue>();
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the same range as the MM digits
		// compared below.
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int x = cal.get(Calendar.MONTH)+1; 
		SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd"); 
		try{
			// EVENT rows are matched by the creating userLoginId, not by partyId.
			scheduleInfoList = delegator.findByAnd("WorkEffort", UtilMisc.toMap("createdByUserLogin",userLogin.get("userLoginId"),"workEffortTypeId","EVENT"));
			for(GenericValue scheduleInfo:scheduleInfoList)
			{
				Timestamp startTimeStr = (Timestamp)scheduleInfo.get("estimatedStartDate");
				if(startTimeStr !=  null) {
					String str = format1.format(startTimeStr); 
					// The yyyyMMdd text is read as an eight-digit number. For example, 12345678 /
					// 10000 = 1234 is the year part, and (12345678 % 10000) / 100 = 56 is the
					// month part.
					int nn = Integer.parseInt(str);						//转成Int yyyyMMdd
					int n = nn / 10000;									//年
					int m = (nn % 10000) / 100;							//月
					if (y == n && x == m) {
						// Only CAL_TENTATIVE rows go to the first list and CAL_COMPLETED rows to
						// the second; other statuses are skipped. Each kept row is loaded again by
						// primary key, and that copy is added.
						String status = scheduleInfo.get("currentStatusId").toString();
						if (status.equals("CAL_TENTATIVE")) {
							String scheduleId1 = (String) scheduleInfo.get("workEffortId");
							GenericValue scheduleStr1 = delegator.findByPrimaryKey("WorkEffort", UtilMisc.toMap("workEffortId", scheduleId1));
							scheduleInfoList1.add(scheduleStr1);
						} else if (status.equals("CAL_COMPLETED")) {
							String scheduleId2 = (String) scheduleInfo.get("workEffortId");
							GenericValue scheduleStr2 = delegator.findByPrimaryKey("WorkEffort", UtilMisc.toMap("workEffortId", scheduleId2));
							scheduleInfoList2.add(scheduleStr2);
						}
					}
				}
			}
		}catch(GenericEntityException e){
			e.printStackTrace();
		}
		// Both lists are always set, and they stay empty if the query failed.
		request.setAttribute("scheduleInfoList1",scheduleInfoList1);
		request.setAttribute("scheduleInfoList2",scheduleInfoList2);
//新增待办事项
		List<GenericValue> todoNoteInfoList = null ;
		// Open to-do notes ("N") assigned to this party are checked one by one for whether the
		// reason for the note is gone.
		List<EntityExpr> conditionList =  UtilMisc.toList(new EntityExpr("gtasksStatus",EntityOperator.EQUALS,"N"),new EntityExpr("gtasksDisposePerson",EntityOperator.EQUALS,partyid));
		EntityConditionList<EntityExpr> conditions = new EntityConditionList(conditionList, EntityOperator.AND);
		try {
			todoNoteInfoList = delegator.findByCondition("TodoNote", conditions, null,null);
			for (GenericValue todoNote:todoNoteInfoList){
				// gtasksModuleLogsaa holds the kind code of the note. Each branch below handles
				// one code, deletes the note once its condition is met, and continues to the next
				// note.
				String TodoType = (String) todoNote.get("gtasksModuleLogsaa");
				// 删除  待批评
				if(TodoType.trim().equals("ASS")){
					// ASS notes point through gtasksParameterOne to a SetReplyPersonContent row,
					// and they are removed once that row's isApproval is "Y".
					String ASSId = (String) todoNote.get("gtasksParameterOne");
					GenericValue replyPerson = delegator.findByPrimaryKey("SetReplyPersonContent",UtilMisc.toMap("replyId",ASSId));
					if(replyPerson.get("isApproval").equals("Y")){
						delegator.removeValue(todoNote);
					}
					continue;
				}
				//删除 未填写员工信息
				if(TodoType.trim().equals("EMP")){
					// EMP notes depend on the single LbCompanyInfo row keyed "company", and are
					// removed once its companyName is non-empty.
					GenericValue companyInfo = delegator.findByPrimaryKey("LbCompanyInfo",UtilMisc.toMap("companyId","company"));
					String companyName = (String) companyInfo.get("companyName");
					if(companyName != null && companyName.length()!=0){
						delegator.removeValue(todoNote);
					}
					continue;
				}
				//删除 未填写电话号码。
				if(TodoType.trim().equals("PHONE")){
					String  personId = (String) todoNote.get("gtasksDisposePerson");
					GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",personId));
					// PHONE notes are removed once the person's contactNumber, read as a Long, is
					// present.
					Long phoneNumber = person.getLong("contactNumber");
					if(phoneNumber != null ){
						delegator.removeValue(todoNote);
					}
					continue;
				}
				//删除 未填写 邮箱地址
				if(TodoType.trim().equals("EMAIL")){
					String personId = (String) todoNote.get("gtasksDisposePerson");
					GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",personId));
					// EMAIL notes are removed once the person's emailAddress is non-empty.
					String emailAddress = (String) person.get("emailAddress");
					if(emailAddress != null && emailAddress.length()!=0){
						delegator.removeValue(todoNote);
					}
					continue;
				}
				//删除 未填写 邮箱密码
				if (TodoType.trim().equals("EMAILPWD")) {
					String personId = (String) todoNote.get("gtasksDisposePerson");
					GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", personId));
					// EMAILPWD notes are removed once the person's emailPwd is non-empty.
					String emailPwd = (String) person.get("emailPwd");
					if (emailPwd != null && emailPwd.length() != 0) {
						delegator.removeValue(todoNote);
					}
					continue;
				}
				//删除 待处理变更
				if(TodoType.trim().equals("CQ")){
					// CQ notes look up ProjectInfo by gtasksParameterOne. The note is removed when
					// isApproval is "Y" or "R", or when the project no longer exists. Any other
					// value keeps it.
					String CQId = (String) todoNote.get("gtasksParameterOne");
					GenericValue projectInfo = delegator.findByPrimaryKey("ProjectInfo",UtilMisc.toMap("projectInfoId",CQId));
					if (projectInfo != null){
						String checkit = (String) projectInfo.get("isApproval");
						if(checkit.equals("Y")){
							delegator.removeValue(todoNote);
						}else if(checkit.equals("R")){
							delegator.removeValue(todoNote);
						}
						continue;
					}else {
						delegator.removeValue(todoNote);
					}
				}
			}
		} catch (GenericEntityException e) {
			// An entity exception ends the whole loop, so the remaining notes are left for a later
			// call.
			e.printStackTrace();
		}

		// The reminders are created after pruning, so a note removed above because its field is
		// filled is not recreated. Each helper also skips creation when a note of its kind already
		// exists for the party.
		CreateTodoForSendEmail(delegator,partyid);
		CreateTodoForPhone(delegator,partyid);
		CreateTodoForEmail(delegator,partyid);
		return "success";
	}


	/**
	 * providing a note of filling in employee's email address
	 */
	public static GenericValue CreateTodoForEmail (GenericDelegator delegator,String partyid){
		// Returns the new EMAIL note, or null when the person has an email address, an EMAIL note
		// already exists, or a lookup fails.
		GenericValue newEntity = null;
		try {
			GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", partyid));
			String Email = person.getString("emailAddress");
			if (Email==null || Email.equals("")) {
				// The duplicate check ignores gtasksStatus, so any EMAIL note for this party, open
				// or not, prevents a new one.
				List<GenericValue> todoEmailList = delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksDisposePerson", partyid, "gtasksModuleLogsaa", "EMAIL"));
				if (todoEmailList.size() == 0) {
					newEntity = delegator.makeValue("TodoNote");
					newEntity.set("gtasksId", delegator.getNextSeqId("TodoNote"));
					newEntity.set("gtasksTitle", "填写您的电子邮件");
					newEntity.set("gtasksStatus", "N");
					newEntity.set("gtasksModuleLogsaa", "EMAIL");
					newEntity.set("gtasksUrgency", "1");
					newEntity.set("gtasksType", "待处理型");
					newEntity.set("gtasksDisposePerson", partyid);
					newEntity.set("comment", "填写您的电子邮件,如果已经填写，请更新！");
					Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
					// ChangeDate keeps only the calendar day, so the creation time carries no time
					// of day.
					Date date = ChangeDate(nowTimestamp);
					newEntity.set("gtasksCreationTime", date);
					// gtasksConnect is the page path the note links to.
					newEntity.set("gtasksConnect", "myportal/control/personalSet");
					try {
						delegator.create(newEntity);
					} catch (GenericEntityException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (GenericEntityException e1) {
			e1.printStackTrace();
		}
		return newEntity;
	}

	/**
	 *  providing a note of filling in employee's phone
	 */
	public static GenericValue CreateTodoForPhone(GenericDelegator delegator,String partyid){
		// Same pattern as CreateTodoForEmail, with the PHONE kind. Only a null contactNumber
		// triggers the note, because a Long is never equal to the empty String.
		GenericValue newEntity = null;
		try {
			GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",partyid));
			Long contactNumber = person.getLong("contactNumber");
			if(contactNumber == null || contactNumber.equals("")){
				List<GenericValue> todoPhoneList = delegator.findByAnd("TodoNote",UtilMisc.toMap("gtasksDisposePerson",partyid,"gtasksModuleLogsaa","PHONE"));
				if(todoPhoneList.size()==0) {
					newEntity = delegator.makeValue("TodoNote");
					newEntity.set("gtasksId", delegator.getNextSeqId("TodoNote"));
					newEntity.set("gtasksTitle", "填写您的电话联系方式");
					newEntity.set("gtasksStatus", "N");
					newEntity.set("gtasksModuleLogsaa", "PHONE");
					newEntity.set("gtasksType", "待处理型");
					newEntity.set("gtasksUrgency", "1");
					newEntity.set("gtasksDisposePerson", partyid);
					Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
					Date date = ChangeDate(nowTimestamp);
					newEntity.set("gtasksCreationTime", date);
					newEntity.set("comment", "填写您的电话联系方式,如果已经填写，请更新！");
					newEntity.set("gtasksConnect", "myportal/control/personalSet");
					try {
						delegator.create(newEntity);
					} catch (GenericEntityException e) {
						e.printStackTrace();
					}
				}
			}
		}catch (GenericEntityException e1) {
			e1.printStackTrace();
		}
		return newEntity;
	}
	// providing a note of  set up employee's SendEmail
	public static GenericValue CreateTodoForSendEmail(GenericDelegator delegator,String partyid){
		GenericValue newEntity = null;
		try {
			GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",partyid));
			String emailPwd = person.getString("emailPwd");
			if(emailPwd == null || emailPwd.equals("")){
				List<GenericValue> todoEmailList = delegator.findByAnd("TodoNote",UtilMisc.toMap("gtasksDisposePerson",partyid,"gtasksModuleLogsaa","EMAILPWD"));
				if(todoEmailList.size()==0) {
					newEntity = delegator.makeValue("TodoNote");
					newEntity.set("gtasksId", delegator.getNextSeqId("TodoNote"));
					newEntity.set("gtasksTitle", "请设置你发送邮件的邮箱及密码");
					newEntity.set("gtasksStatus", "N");
					newEntity.set("gtasksModuleLogsaa", "EMAILPWD");
					newEntity.set("gtasksUrgency", "1");
					newEntity.set("gtasksType", "待处理型");
					newEntity.set("gtasksDisposePerson", partyid);
					newEntity.set("comment", "请设置你邮件的邮箱及密码，用来发送和接受常用邮件");
					Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
					Date date = ChangeDate(nowTimestamp);
					newEntity.set("gtasksCreationTime", date);
					newEntity.set("gtasksConnect", "myportal/control/supplyChainMain");
					try {
						delegator.create(newEntity);
					} catch (GenericEntityException e) {
						e.printStackTrace();
					}
				}
			}
		}catch (GenericEntityException e1) {
			e1.printStackTrace();
		}
		return newEntity;
	}

	// removes the help todo note (gtasksId 002)
	public static String deleTodoForHelp(HttpServletRequest request,HttpServletResponse respnse){
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			// The fixed key is removed no matter which user calls. A missing row is skipped, and
			// the result is "success" either way.
			GenericValue todonote = delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId","002"));
			if(todonote != null){
				delegator.removeValue(todonote);
			}
		}catch(GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	// delet  WorkEffort
	public static  String delScheduleWork(HttpServletRequest request,HttpServletResponse respnse){
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String workEffortId = request.getParameter("workEffortId");
		try {
			GenericValue WorkEffort =delegator.findByPrimaryKey("WorkEffort",UtilMisc.toMap("workEffortId",workEffortId));
			//只有日程的创建人可以删除
			if(WorkEffort == null || !userLogin.get("userLoginId").equals(WorkEffort.get("createdByUserLogin"))) {
				request.setAttribute("_ERROR_MESSAGE_",  "无权删除该日程");
				return "error";
			}
			// Dependent rows go first: all party assignments, then one linked to-do note through
			// deleNote, and only then the WorkEffort itself.
			delegator.removeByAnd("WorkEffortPartyAssignment",UtilMisc.toMap("workEffortId",workEffortId));
			deleNote(workEffortId, delegator);
			delegator.removeValue(WorkEffort);
		}catch(GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}
	/**
	 * Marks a WorkEffort as CAL_CONFIRMED and removes this party's to-do note linked to it.
	 */
	public static	String UpdateWorkEffortStaus(HttpServletRequest request,HttpServletResponse respnse){
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String partyid = (String)userLogin.get("partyId");
		String workEffortId = request.getParameter("workEffortId");
		try{
			// Because && binds tighter than ||, the error is returned when the row is missing, or
			// when the user is neither its creator nor has an assignment row for this partyId.
			GenericValue WorkEffort = delegator.findByPrimaryKey("WorkEffort",UtilMisc.toMap("workEffortId",workEffortId));
			//只有日程的创建人或被分配人可以确认
			if(WorkEffort == null || !userLogin.get("userLoginId").equals(WorkEffort.get("createdByUserLogin"))
					&& delegator.findByAnd("WorkEffortPartyAssignment",UtilMisc.toMap("workEffortId",workEffortId,"partyId",partyid)).isEmpty()) {
				request.setAttribute("_ERROR_MESSAGE_",  "无权修改该日程");
				return "error";
			}
			WorkEffort.set("currentStatusId","CAL_CONFIRMED");
			delegator.store(WorkEffort);
			// Notes are linked by gtasksParameterOne, the field CreateTodo fills from entityId.
			List<GenericValue> todoList = delegator.findByAnd("TodoNote",UtilMisc.toMap("gtasksParameterOne",workEffortId,"gtasksDisposePerson",partyid));
			GenericValue newtodo = EntityUtil.getFirst(todoList);
			// The status was set just above, so this test passes and the first matching note is
			// removed whenever one exists.
			if(newtodo != null && WorkEffort.get("currentStatusId").equals("CAL_CONFIRMED")){
				delegator.removeValue(newtodo);
			}
		}catch(GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * create todo
	 */
	public static GenericValue CreateTodo(Map result, GenericDelegator delegator){
		// Creates a read-type to-do note from result, using the keys name, url, moduleName, date,
		// partyId and entityId. New notes start open ("N") with urgency "3". A missing name makes
		// the title begin with the text null.
		GenericValue TodoNote = delegator.makeValue("TodoNote", UtilMisc.toMap("gtasksStatus", "N","gtasksUrgency","3"));
		TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));
		String gtasksTitle = result.get("name") + "待办";
		TodoNote.set("gtasksTitle", gtasksTitle);
		TodoNote.set("gtasksType", "代阅型待办");
		TodoNote.set("gtasksConnect", result.get("url") );
		TodoNote.set("gtasksModule", result.get("moduleName"));
		// The url is stored both as the link and as the kind code. The pruning loop above acts
		// only on its six fixed codes, so these notes are removed by deleNote or
		// UpdateWorkEffortStaus instead.
		TodoNote.set("gtasksModuleLogsaa", result.get("url"));
		TodoNote.set("gtasksCreationTime", result.get("date"));
		TodoNote.set("gtasksDisposePerson", result.get("partyId"));
		TodoNote.set("comment", result.get("partyId"));
		// entityId links the note to its source record, for example a WorkEffort id that deleNote
		// searches for.
		TodoNote.set("gtasksParameterOne", result.get("entityId"));
		try {
			delegator.create(TodoNote);
		}catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return TodoNote;
	}

	/**
	 * 删除待办事项
	 * gtasksId :待办事项编号
	 */
	public static String RemoveTodo(GenericDelegator delegator, String gtasksId) {
		try {		
			// Deletes one note by its id and returns "success" whether or not the removal worked;
			// entity errors are only printed.
			GenericValue todonote =delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId",gtasksId));		
			delegator.removeValue(todonote);
		}catch(GenericEntityException  e) {
			e.printStackTrace();
		}
		return "success";
		}

	/**
	 *  删除生成的待办事项
	 * @param   workEffortId
	 */
	public  static  String deleNote(String workEffortId,GenericDelegator delegator) {
		try {
			// Only the first note with this gtasksParameterOne is removed, and further notes with
			// the same link stay.
			List<GenericValue>  todonote = delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksParameterOne",workEffortId));
			if (todonote.size() != 0) {
				GenericValue todoNote = EntityUtil.getFirst(todonote);
				delegator.removeValue(todoNote);
			}
		}catch (GenericEntityException  e){
			e.printStackTrace();
		}
		return "success";
	}


	/**
	 * 将获取的当前时间的 年 月 日 取出来 转换为 date
	 * @param nowTimestamp
	 * @return  date
	 */
	public static Date ChangeDate(Timestamp nowTimestamp){
		// Formatting to yyyy-MM-dd and parsing back with java.sql.Date.valueOf drops the time of
		// day, giving midnight of that day in the default time zone.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		String str  = format1.format(nowTimestamp);
		return java.sql.Date.valueOf(str);
	}

}
