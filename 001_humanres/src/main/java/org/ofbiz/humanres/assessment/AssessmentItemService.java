/*
 * Services for the assessment screens, each taking a DispatchContext and a context map and
 * returning a result map. The two paged finds build a DynamicViewEntity, read one page and the
 * total row count from a scroll-insensitive read-only iterator, and return the page as partyList
 * with viewIndex, viewSize, lowIndex and highIndex. The other methods load one SetAssessment with
 * its selected items and persons for an edit form, list the EmploymentPerson rows under a given
 * partyIdFrom, and create or update a reply's ReplyAssessmentContent once
 * AssessmentItemEvent.canEditReply allows it. The only shared state is the module constant.
 */
package org.ofbiz.humanres.assessment;

import java.util.List;
import java.util.Map;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityFunction;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.model.DynamicViewEntity;
import org.ofbiz.entity.model.ModelKeyMap;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;
import org.ofbiz.security.Security;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

public class AssessmentItemService {
	
	/**
	 * Used as the logging category passed to Debug.logError.
	 */
	public static final String module = AssessmentItemService.class.getName();
	
	/**
	 * 测评项查询
	 * @param dctx
	 * @param context
	 * @return
	 */
	public static Map<String, Object> findAssessmentItem(
			DispatchContext dctx, Map<String, ? extends Object> context){
		Map<String, Object> result=ServiceUtil.returnSuccess();
		GenericDelegator delegator = dctx.getDelegator();
		//viewIndex
		int viewIndex = 0;
        try {
        	// VIEW_INDEX is a zero-based page number; a missing, non-numeric or non-String value
        	// throws inside the try and falls back to page 0.
        	viewIndex = Integer.parseInt((String)context.get("VIEW_INDEX"));
        } catch (Exception e) {
            viewIndex = 0;
        }
		result.put("viewIndex", viewIndex);
		//viewSize
		int viewSize = 20;
        try {
        	// A missing or unparsable VIEW_SIZE falls back to 20 rows per page.
        	viewSize = Integer.parseInt((String) context.get("VIEW_SIZE"));
        } catch (Exception e) {
        	viewSize = 20;
        }
		result.put("viewSize", viewSize);
		
		List<GenericValue> partyList = null;
		int partyListSize = 0;
		int lowIndex = 0;
        int highIndex = 0;
        
        List<String> orderBy=FastList.newInstance();
        List<String> fieldsToSelect=FastList.newInstance();
        DynamicViewEntity dynamicView = new DynamicViewEntity();
        dynamicView.addMemberEntity("AI", "AssessmentItems");
        dynamicView.addAlias("AI", "assessmentItemName");
        dynamicView.addAlias("AI", "assessmentItemId");
        dynamicView.addAlias("AI", "rateCount");
        
        fieldsToSelect.add("assessmentItemName");
        fieldsToSelect.add("assessmentItemId");
        fieldsToSelect.add("rateCount");
        
        // The leading "-" sorts by assessmentItemId in descending order.
        orderBy.add("-assessmentItemId");
        //main condition
        EntityCondition mainCond=null;
        String assessmentItemName = (String)context.get("assessmentItemName");
		if(null!=assessmentItemName&&!"".equals(assessmentItemName)){
			// Both sides are upper-cased and wrapped in "%", so the match is a case-insensitive
			// substring, e.g. "abc" matches "xABCx"; with no name given the condition stays null
			// and every row is read.
			mainCond = EntityCondition.makeCondition(EntityFunction.UPPER_FIELD("assessmentItemName"),
					EntityOperator.LIKE, EntityFunction.UPPER("%"+assessmentItemName+"%")); 
		}
		
		// find assessment item list
        EntityListIterator pli = null;
        try {
        	// The arguments ask for a scroll-insensitive, read-only, distinct result; scrolling is
        	// what allows the jump to the last row below.
        	EntityFindOptions findOpts = new EntityFindOptions(true,EntityFindOptions.TYPE_SCROLL_INSENSITIVE,EntityFindOptions.CONCUR_READ_ONLY,true);
        	pli = delegator.findListIteratorByCondition(dynamicView, mainCond, null, fieldsToSelect, orderBy, findOpts);

        	// lowIndex is the 1-based first row of the page: viewIndex 2 with viewSize 20 gives
        	// lowIndex 41 and highIndex 60; with 45 rows in total, the page holds 5 rows and
        	// highIndex is clamped to 45.
        	lowIndex = viewIndex * viewSize + 1;
            highIndex = (viewIndex + 1) * viewSize;
            partyList = pli.getPartialList(lowIndex, viewSize);
            // Moving to the last row makes currentIndex the total row count, which is why this
            // comes after the page has been read.
            pli.last();
            partyListSize = pli.currentIndex();
            
            if (highIndex > partyListSize) {
                highIndex = partyListSize;
            }
            // close the list iterator
            pli.close();
        } catch (GenericEntityException e) {
            // The iterator is closed on failure too, and any error from that close is ignored so
            // the original error is the one reported.
            if (pli != null) {
                try { pli.close(); } catch (GenericEntityException e1) { }
            }
            String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
            return ServiceUtil.returnError(errMsg);
        }

        // Callers always receive a list for partyList, with a count of 0 if no page was read.
        if (partyList == null) {
            partyList = FastList.newInstance();
            partyListSize = 0;
        }
        // Both paged find services put the same output keys.
        result.put("partyList", partyList);
		result.put("partyListSize", partyListSize);
		result.put("highIndex", highIndex);
		result.put("lowIndex", lowIndex);
		return result;
	}
	public static Map<String, Object> findAssessmentByPerson(
			DispatchContext dctx, Map<String, ? extends Object> context){
		Map<String, Object> result=ServiceUtil.returnSuccess();
		GenericDelegator delegator = dctx.getDelegator();
		//viewIndex
		int viewIndex = 0;
        try {
        	viewIndex = Integer.parseInt((String)context.get("VIEW_INDEX"));
        } catch (Exception e) {
            viewIndex = 0;
        }
		result.put("viewIndex", viewIndex);
		//viewSize
		int viewSize = 20;
        try {
        	viewSize = Integer.parseInt((String) context.get("VIEW_SIZE"));
        } catch (Exception e) {
        	viewSize = 20;
        }
		result.put("viewSize", viewSize);
		
		List<GenericValue> partyList = null;
		int partyListSize = 0;
		int lowIndex = 0;
        int highIndex = 0;
        
        List<String> orderBy=FastList.newInstance();
        // Newest content begin date first.
        orderBy.add("-setAssessmentContentBeginDate");
        List<String> fieldsToSelect=FastList.newInstance();
        DynamicViewEntity dynamicView = new DynamicViewEntity();
        dynamicView.addMemberEntity("SRP", "SetReplyPersonContent");
        dynamicView.addAlias("SRP", "replyId");
        dynamicView.addAlias("SRP", "setAssessmentContentId");
        dynamicView.addAlias("SRP", "isReply");
        dynamicView.addAlias("SRP", "replyPersonId");
        dynamicView.addAlias("SRP", "replyAssessmentDate");
        dynamicView.addAlias("SRP", "approvalAssessmentDate");
        dynamicView.addAlias("SRP", "isApproval");
        
        fieldsToSelect.add("replyId");
        fieldsToSelect.add("setAssessmentContentId");
        fieldsToSelect.add("replyPersonId");
        fieldsToSelect.add("replyAssessmentDate");
        fieldsToSelect.add("approvalAssessmentDate");
        fieldsToSelect.add("isApproval");
        fieldsToSelect.add("isReply");
        
        dynamicView.addMemberEntity("SAC", "SetAssessmentContent");
        dynamicView.addAlias("SAC", "setAssessmentContentId");
        dynamicView.addAlias("SAC", "setAssessmentContentBeginDate");
        dynamicView.addAlias("SAC", "setAssessmentContentEndDate");
        dynamicView.addAlias("SAC", "setAssessmentId");
        dynamicView.addAlias("SAC", "setAssessmentContentTitle");
        dynamicView.addAlias("SAC", "setIsSetAssessmentItem");
        
        fieldsToSelect.add("setAssessmentContentTitle");
        fieldsToSelect.add("setAssessmentContentId");
        fieldsToSelect.add("setIsSetAssessmentItem");
        fieldsToSelect.add("setAssessmentId");
        fieldsToSelect.add("setAssessmentContentBeginDate");
        fieldsToSelect.add("setAssessmentContentEndDate");
        
        // The FALSE flag makes this a required join, so only reply rows with a matching
        // SetAssessmentContent are listed; the later links pass TRUE (optional), so a missing
        // SetAssessment, PartyGroup or AssessmentType leaves those fields null instead of dropping
        // the row.
        dynamicView.addViewLink("SRP", "SAC", Boolean.FALSE, ModelKeyMap.makeKeyMapList("setAssessmentContentId","setAssessmentContentId"));
        
        dynamicView.addMemberEntity("SA", "SetAssessment");
        dynamicView.addAlias("SA", "setAssessmentId");
        dynamicView.addAlias("SA", "setOrganizationId");
        dynamicView.addAlias("SA", "setAssessmentTypeId");
        dynamicView.addAlias("SA", "isSetAssessmentItem");
        
        fieldsToSelect.add("isSetAssessmentItem");
        fieldsToSelect.add("setAssessmentTypeId");
        
        dynamicView.addViewLink("SAC", "SA", Boolean.TRUE, ModelKeyMap.makeKeyMapList("setAssessmentId","setAssessmentId"));
        
        dynamicView.addMemberEntity("PG", "PartyGroup");
        dynamicView.addAlias("PG", "partyId");
        dynamicView.addAlias("PG", "groupName");
        
        fieldsToSelect.add("groupName");
        
        // The assessment's setOrganizationId is matched to PartyGroup.partyId to bring in
        // groupName.
        dynamicView.addViewLink("SA", "PG", Boolean.TRUE, ModelKeyMap.makeKeyMapList("setOrganizationId","partyId"));
        
        dynamicView.addMemberEntity("AT", "AssessmentType");
        dynamicView.addAlias("AT", "assessmentTypeId");
        dynamicView.addAlias("AT", "description");
        
        fieldsToSelect.add("description");
        
        dynamicView.addViewLink("SA", "AT", Boolean.TRUE, ModelKeyMap.makeKeyMapList("setAssessmentTypeId","assessmentTypeId"));
        //main condition
        String partyId=(String)context.get("partyId");
        EntityCondition mainCond=null;
        if(null!=partyId&&!"".equals(partyId)){
        	// Upper-casing both sides makes this a case-insensitive equality on replyPersonId;
        	// without a partyId, replies of all persons are listed.
        	mainCond=EntityCondition.makeCondition(EntityFunction.UPPER_FIELD("replyPersonId"), EntityOperator.EQUALS,EntityFunction.UPPER(partyId));
        }
        
		// find reply person assessment list
        EntityListIterator pli = null;
        try {
        	EntityFindOptions findOpts = new EntityFindOptions(true,EntityFindOptions.TYPE_SCROLL_INSENSITIVE,EntityFindOptions.CONCUR_READ_ONLY,true);
        	pli = delegator.findListIteratorByCondition(dynamicView, mainCond, null, fieldsToSelect, orderBy, findOpts);

        	// Same 1-based page bounds as in findAssessmentItem.
        	lowIndex = viewIndex * viewSize + 1;
            highIndex = (viewIndex + 1) * viewSize;
            partyList = pli.getPartialList(lowIndex, viewSize);
            pli.last();
            partyListSize = pli.currentIndex();
            
            if (highIndex > partyListSize) {
                highIndex = partyListSize;
            }
            // close the list iterator
            pli.close();
        } catch (GenericEntityException e) {
            if (pli != null) {
                try { pli.close(); } catch (GenericEntityException e1) { }
            }
            String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
            return ServiceUtil.returnError(errMsg);
        }

        if (partyList == null) {
            partyList = FastList.newInstance();
            partyListSize = 0;
        }
        result.put("partyList", partyList);
		result.put("partyListSize", partyListSize);
		result.put("highIndex", highIndex);
		result.put("lowIndex", lowIndex);
		return result;
	}
	/**
	 * 根据id获取测评内容并显示，修改时可用
	 * @param dctx
	 * @param context
	 * @return
	 */
	public static Map<String, Object> findAssessmentContextOne(
			DispatchContext dctx, Map<String, ? extends Object> context){
		Map<String, Object> result=ServiceUtil.returnSuccess();
		GenericDelegator delegator = dctx.getDelegator();
		String setAssessmentId=(String)context.get("setAssessmentId");
		String operateType=(String)context.get("operateType");
		// Without a setAssessmentId, or if no SetAssessment row matches, only the success fields
		// are returned.
		if(null!=setAssessmentId&&!"".equals(setAssessmentId)){
			try {
				GenericValue contentValue=delegator.findByPrimaryKey("SetAssessment", UtilMisc.toMap("setAssessmentId", setAssessmentId));
				if(contentValue!=null){
					result.put("setAssessmentId",setAssessmentId);
					// The form's contentBeginDate is read from the setAssessmentDate field.
					result.put("contentBeginDate", contentValue.getString("setAssessmentDate"));
					result.put("organizationId", contentValue.getString("setOrganizationId"));
					result.put("typeId", contentValue.getString("setAssessmentTypeId"));
					result.put("isItem", contentValue.getString("isSetAssessmentItem"));
					// operateType is passed back unchanged for the form.
					result.put("operateType", operateType);
					
					result.put("setAssessmentCountUnit", contentValue.getString("setAssessmentCountUnit"));
					result.put("setAssessmentActive", contentValue.getString("setAssessmentActive"));
					//把测评项选择的项找出并拼成字符串，情中间用逗号隔开
					List<GenericValue> itemList=delegator.findByAnd("SetAssessmentItem", UtilMisc.toMap("setAssessmentId",setAssessmentId));
					StringBuffer sb=new StringBuffer();
					if(itemList.size()>0){
						for (GenericValue item : itemList) {
							// Each id is followed by a comma, e.g. "A1,A2,", and none gives an
							// empty string.
							sb.append(item.getString("assessmentItemId")).append(",");
						}
					}
					result.put("selectedItems",sb.toString());
					//测评对象
					sb=new StringBuffer();
					List<GenericValue> personList=delegator.findByAnd("SetAssessmentPerson", UtilMisc.toMap("setAssessmentId",setAssessmentId));
					StringBuffer sb1=new StringBuffer();
					if(personList.size()>0){
						for (GenericValue person : personList) {
							// The Person row is read through the entity cache.
							GenericValue personValue=person.getRelatedOneCache("Person");
							// The id and name strings are built in the same loop, so the nth id
							// and the nth name belong to the same person.
							sb.append(person.getString("personId")).append(",");
							sb1.append(personValue.getString("firstName")).append(",");
						}
					}
					result.put("selectedPersons",sb.toString());
					result.put("selectedPersonsNames", sb1.toString());
				}
			} catch (GenericEntityException e) {
				// After a lookup failure the result still reports success and holds whatever
				// fields were put before the failure.
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 获取上级安排的被测评人
	 */
	public static Map<String, Object> getSynchronizationPerson(
			DispatchContext dctx, Map<String, ? extends Object> context) {
		    // A plain map, not ServiceUtil.returnSuccess, so the result carries no success marker.
		    Map<String, Object> result = FastMap.newInstance();
			GenericDelegator delegator = dctx.getDelegator();
			String partyIdFrom = (String)context.get("partyIdFrom");
			try {
				List<GenericValue> listValue = delegator.findByAnd("EmploymentPerson", UtilMisc.toMap("partyIdFrom",partyIdFrom));
				result.put("resultList",listValue);
			} catch (GenericEntityException e) {
				// On failure resultList holds an empty string instead of a list, so callers see a
				// value of another type.
				result.put("resultList","");
				Debug.logError(e, "Geo province error",module);
			}
		return result;
	}
	
	/**
	 * 上级安排被测评人的试卷内容保存接口
	 */
	public static Map<String, Object> synchronizationSaveAssessment(
			DispatchContext dctx, Map<String, ? extends Object> context) {
		    Map<String, Object> result = FastMap.newInstance();
			GenericDelegator delegator = dctx.getDelegator();
			
			String replyId=(String) context.get("replyId");
			String replyAssessmentContentId=(String) context.get("replyAssessmentContentId");
			String replyAssessmentContent=(String) context.get("replyAssessmentContent");
			
			try {
				// A missing id is replaced by the empty string before the primary-key lookup; when
				// that lookup returns no row, the create branch below runs.
				if (null==replyAssessmentContentId||"".equals(replyAssessmentContentId)){
				    //如果是第一次保存，先生成一个空的内容数据
					replyAssessmentContentId="";
				}
				GenericValue managerAnswerContent=delegator.findByPrimaryKey("ReplyAssessmentContent", UtilMisc.toMap("replyAssessmentContentId",replyAssessmentContentId));
				// The permission check uses the replyId stored on an existing content row, and the
				// caller's replyId only when no row was found; when refused, "error" is returned
				// and nothing is written.
				if (!AssessmentItemEvent.canEditReply(delegator, new Security(delegator), (GenericValue) context.get("userLogin"), null!=managerAnswerContent ? managerAnswerContent.getString("replyId") : replyId)){
					result.put("result","error");
					return result;
				}
				// An existing row keeps its replyId; only the content text is overwritten.
				if (null!=managerAnswerContent){
					managerAnswerContent.set("replyAssessmentContent",replyAssessmentContent);
					managerAnswerContent.store();
				}else{
					// A new row gets its id from the entity sequence and its replyId from the
					// context.
					replyAssessmentContentId=delegator.getNextSeqId("ReplyAssessmentContent");
					managerAnswerContent=delegator.makeValue("ReplyAssessmentContent",UtilMisc.toMap("replyAssessmentContentId",replyAssessmentContentId));
					managerAnswerContent.set("replyId",replyId);
					managerAnswerContent.set("replyAssessmentContent",replyAssessmentContent);
					managerAnswerContent.create();
				}
				 // The outcome is reported only through the "result" key as "success" or "error",
				 // and an entity failure in either branch gives "error".
				 result.put("result","success");
			} catch (GenericEntityException e) {
				result.put("result","error");
			}
		return result;
	}
}
