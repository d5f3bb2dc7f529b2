/*
 * Runs timed HR jobs for a scheduler that calls one run method per period. Each period method
 * loads active SetAssessment records whose count unit matches its period. For each record with no
 * SetAssessmentContent beginning today, it asks AssessmentEvent.dynamicCreateSetAssessment to
 * create one. runByOne instead takes every active record whose set date is today. runByMonth also
 * files to-do notes for labor contracts whose trial end date falls within three days. All methods
 * share the delegator fetched in the constructor and one date format, and they log or print
 * exceptions rather than pass them on.
 */
package org.ofbiz.humanres.assessment;

import com.ibm.icu.util.Calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityExpr;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.humanres.schedul.Schedul;
import org.ofbiz.security.Security;

public class AssessmentSchedul implements Schedul{
	
	private GenericDelegator delegator = null;
	private HttpServletRequest request;
	/**
	 * Used both to parse stored date strings and to format the current time, so comparing two
	 * formatted strings compares calendar days only and ignores the time of day.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	
	public AssessmentSchedul(){
		delegator = GenericDelegator.getGenericDelegator("default");
	}
	
	public void runByOne() {
		System.out.println("run one--------------------------------");
		try { 
			// Taken once before the loop, so every record is compared against the same moment.
			Calendar cal = Calendar.getInstance();
			List setAssessmentList = delegator.findByAnd("SetAssessment", UtilMisc.toMap("setAssessmentActive","Y"));
			if(setAssessmentList.size()>0){
				for (Iterator iterator = setAssessmentList.iterator(); iterator.hasNext();) {
					GenericValue setAssessment = (GenericValue) iterator.next();
					// Parsing then reformatting normalizes the stored text to yyyy-MM-dd, because
					// parse reads only the leading date and ignores any trailing time part.
					Date setAssessmentDate = format.parse(setAssessment.getString("setAssessmentDate"));
				    String setAssessmentDatestr=format.format(setAssessmentDate);
				    String currentDate=format.format(cal.getTime());
				    System.out.println("setAssessmentDate:"+setAssessmentDatestr);
                    System.out.println("currentDate:"+currentDate);
					// Only records whose set date is today are considered; any other day leaves
					// them untouched.
					if(currentDate.equals(setAssessmentDatestr)){
						//判断whether exists
						if(!isExistsSetAssessmentContent(setAssessment.getString("setAssessmentId"))){
							System.out.println("-------------------------------------");
							// Reached only when no content for this record begins today, so a
							// second run on the same day does not create another.
							AssessmentEvent.dynamicCreateSetAssessment(delegator,setAssessment);							
						}
					}
				}
			} 
		}catch (Exception e) {
			// Any exception ends the whole loop, so records after the failing one are skipped
			// until the next run.
			Debug.logError(e.getMessage(), "AssessmentSchedul");
		}
	}

	public void runByDay() {
		System.out.println("run day--------------------------------");
		// The type string must equal the stored setAssessmentCountUnit value exactly, or no
		// records match.
		schedulExcute("countUnit_day");
	}

	public void runByMonth() {
		System.out.println("run month--------------------------------");
		schedulExcute("countUnit_month");
		
		// Runs after the monthly assessments and only on the monthly schedule.
		shcedulLaborContract();
	}

	public void runByQuarter() {
		System.out.println("run quarter--------------------------------");
		schedulExcute("countUnit_quarter");
	}

	public void runByWeek() {
		System.out.println("run Week--------------------------------");
		schedulExcute("countUnit_week");

	}

	public void runByYear() {
		System.out.println("run year--------------------------------");
		schedulExcute("countUnit_year");
	}
	/**
	 * current time exists already, if yes,then do nothing, if no,then prepare to create.
	 * @param setAssessmentId
	 * @return
	 * @throws Exception 
	 */
	public boolean isExistsSetAssessmentContent(String setAssessmentId) throws Exception{
		System.out.println("setAssessmentDate:"+setAssessmentId); 
		// Stays false when the record has no content rows, and becomes true at the first row whose
		// begin date formats to today.
		boolean isExists = false;
		List setAssessmentContent = delegator.findByAnd("SetAssessmentContent", UtilMisc.toMap("setAssessmentId",setAssessmentId));
		if(setAssessmentContent.size()>0){
			Calendar cal = Calendar.getInstance();
			for (Iterator iterator = setAssessmentContent.iterator(); iterator.hasNext();) {
				GenericValue content = (GenericValue) iterator.next();
				Date setAssessmentDate = format.parse(content.getString("setAssessmentContentBeginDate"));
			    String setAssessmentDatestr=format.format(setAssessmentDate);
			    String currentDate=format.format(cal.getTime());
			    if(currentDate.equals(setAssessmentDatestr)){
			    	isExists = true;
			    	break;
			    }
			}
		} 
		return isExists;
	}
	
	/**
	 * create Assessment
	 * @param type
	 */
	public void schedulExcute(String type){
		try {
			// Filters on both the active flag and the count unit. Unlike runByOne, there is no
			// check against the record's own set date.
			List setAssessmentList = delegator.findByAnd("SetAssessment", UtilMisc.toMap("setAssessmentActive","Y","setAssessmentCountUnit",type));
			if(setAssessmentList.size()>0){
				for (Iterator iterator = setAssessmentList.iterator(); iterator.hasNext();) {
					GenericValue setAssessment = (GenericValue) iterator.next();
					// This is the only guard against duplicates: a record that already has content
					// beginning today is skipped.
					if(!isExistsSetAssessmentContent(setAssessment.getString("setAssessmentId"))){
						AssessmentEvent.dynamicCreateSetAssessment(delegator,setAssessment);							
					}
				}
			} 
		}catch (Exception e) {
			Debug.logError(e.getMessage(), "AssessmentSchedul");
		}
	}

	public void shcedulLaborContract() {
		Security security = new Security(delegator);
		Calendar cal=Calendar.getInstance();
		// The target day is three days from now. Together with the less-or-equal test below, this
		// also picks up contracts whose trial period has already ended.
		cal.add(Calendar.DATE, 3);
		int year=cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added. For example, index 2 becomes month 3
		// and is padded to "03".
		int month=cal.get(Calendar.MONTH)+1;
		int date=cal.get(Calendar.DATE);
		String dateStr="";
		dateStr=dateStr+year+"-";
		if(month<10){
			dateStr=dateStr+"0"+month+"-";
		}else{
			dateStr=dateStr+month+"-";
		}
		// Padding a day of 5 to "05" keeps the text in the yyyy-MM-dd form that
		// java.sql.Date.valueOf parses.
		if(date<10){
			dateStr=dateStr+"0"+date;
		}else{
			dateStr=dateStr+date;
		}
		EntityExpr exp1 = EntityCondition.makeCondition("contractStatusId" , EntityOperator.EQUALS, "10000");
		EntityExpr exp2 = EntityCondition.makeCondition("tryToDate",
				EntityOperator.LESS_THAN_EQUAL_TO, java.sql.Date.valueOf(dateStr));
    	EntityCondition condition = EntityCondition.makeCondition(exp1,EntityOperator.AND,exp2);
    	try {
			List laborContracts=delegator.findByCondition("LbLaborContractRecord", condition,null, null);
			if(0!=laborContracts.size()){
				Iterator uli=laborContracts.iterator();
				while(uli.hasNext()){
					GenericValue laborContr= (GenericValue)uli.next();
					String gstaksDisposePerson = null;
					// Enabled logins are queried again for each contract.
					List<GenericValue> userLogin = delegator.findByAnd("UserLogin", UtilMisc.toMap("enabled","Y"));
					String Id = laborContr.getString("contractId");
					String url = "humanres/control/editLaborContract?contractId="+Id;
					for(GenericValue user: userLogin){
						// Every enabled login with HRMGR_EDIT gets its own note, so a party that
						// owns several such logins receives several notes for the same contract.
						if(security.hasPermission("HRMGR_EDIT", user)){
							gstaksDisposePerson = (String) user.get("partyId");
						GenericValue TodoNote = delegator.makeValue("TodoNote");
						// Each note gets a new sequence id. Nothing checks for an earlier note, so
						// a contract that still matches next month produces new notes.
						TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));
						TodoNote.set("gtasksTitle","合同到期处理待办");
						TodoNote.set("gtasksType", "处理性待办");
						TodoNote.set("gtasksStatus", "N");
						TodoNote.set("gtasksModule", "人事模块");
						TodoNote.set("gtasksModuleLogsaa", "HUMAMRES");
						TodoNote.set("gtasksUrgency", "3");
						TodoNote.set("comment", "有员工的试用期即将到期或已到期，是否转正，请尽快处理。");
						TodoNote.set("gtasksParameterOne", laborContr.getString("contractId"));
						TodoNote.set("gtasksDisposePerson", gstaksDisposePerson);
						TodoNote.set("gtasksConnect", url);
						delegator.create(TodoNote);
						}
					}
				}
			}
		} catch (GenericEntityException e) {
			// Notes created before the failure stay stored, and the rest are skipped.
			e.printStackTrace();
		}
	}

}
