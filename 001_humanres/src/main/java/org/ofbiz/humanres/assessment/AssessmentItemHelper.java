/*
 * Static lookups over the entity delegator for the assessment screens: the rating rows of one
 * item, the score total of one reply, a person's first name with the group of an Employment row,
 * an id-to-name map of all assessment items, and whether a person still has unanswered
 * assessments. Each method catches GenericEntityException itself and returns a fallback value (an
 * empty list or map, an empty string, or "yes"), so callers never receive that exception. The
 * methods share no state.
 */
package org.ofbiz.humanres.assessment;

import java.util.List;
import java.util.Map;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;

public class AssessmentItemHelper {

	public static List<GenericValue> getAssessmentItemRateList(String assessmentItemId,
			GenericDelegator delegator) {
		List<GenericValue> assessmentItemRateList=FastList.newInstance();
		try {
			List<GenericValue> resultList=delegator.findByAnd("ItemsRate", UtilMisc.toMap("assessmentItemId",assessmentItemId));
			// The query result replaces the empty default only when it has rows, so an empty
			// result and a failed query both give the caller an empty list.
			if(resultList.size()>0){
				assessmentItemRateList=resultList;
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return assessmentItemRateList;
	}
	public static String getAssessmentRateSum(
			String replyId, GenericDelegator delegator) {
		// Starting from the empty string means a reply with no rows, or a failed lookup, yields ""
		// rather than a numeric total.
		String sum = "";
		try {
			List<GenericValue> resultList = delegator.findByAnd(
					"ReplyAssessmentItem", UtilMisc.toMap("replyId", replyId));
			if (resultList.size() > 0) {
				double temSum = 0;
				for (GenericValue value : resultList) {
					// 非数字不计算
					String tempString = value
							.getString("replyAssessmentItemScore");
					// A score is skipped if any character is a letter, so "8.5" is added but "A"
					// or "9a" is not; null and empty scores are skipped as well.
					boolean isLetter = false;
					if (null != tempString && !"".equals(tempString)) {
						char[] charArray = tempString.toCharArray();
						for (char ch : charArray) {
							if (Character.isLetter(ch)) {
								isLetter = true;
								break;
							}
						}
					}
					if (!isLetter && null != tempString && !"".equals(tempString)) {
						temSum += Double.parseDouble(value
								.getString("replyAssessmentItemScore"));
					}
				}

				// Appending the double to "" formats the total, e.g. scores "8" and "7.5" give
				// "15.5", and whole totals keep ".0", as in "15.0".
				sum += temSum;
			}
		} catch (GenericEntityException e) {
		}

		return sum;
	}
	/**
	 * 根据personId得到名字和组织群名
	 * @param personId
	 * @param delegator
	 * @return
	 */
	public static List<String> getSelectedPersonNameAndGroup(String personId,
			GenericDelegator delegator) {
		// The first name goes in first and the group name after it, but if no Person row exists
		// the group name becomes the only element, so position alone does not tell which value is
		// present.
		List<String> resultList=FastList.newInstance();
		try {
			GenericValue person=delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", personId));
			if(person!=null){
				resultList.add(person.getString("firstName"));
			}
			// The person is matched as partyIdTo, and only the first returned row is used; the
			// query gives no order, so with several rows the choice is not fixed.
			List<GenericValue> list=delegator.findByAnd("Employment", UtilMisc.toMap("partyIdTo",personId));
			if(list.size()>0){
				GenericValue employment=list.get(0);
			
				GenericValue partyGroup=delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", employment.getString("partyIdFrom")));
				if(partyGroup!=null){
					resultList.add(partyGroup.getString("groupName"));
				}
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return resultList;
	}
	/**
	 * 构造所有测评项
	 * @param delegator
	 * @return
	 */
	public static Map<String, String> getAssessmentItemMap(
			GenericDelegator delegator) {
		List<GenericValue> resultList=FastList.newInstance();
		Map<String, String> resultMap=FastMap.newInstance();
		try {
			resultList =delegator.findAll("AssessmentItems");
			if(resultList.size()>0){
				for (GenericValue item : resultList) {
					resultMap.put(item.getString("assessmentItemId"), item.getString("assessmentItemName"));
				}
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return resultMap;
	}
	public static List<GenericValue> getAnswerItemRate(String replyId,
			GenericDelegator delegator) {
		List<GenericValue> answerItemRate=FastList.newInstance();
		try {
			List<GenericValue> rateItemList=delegator.findByAnd("ReplyAssessmentItem", UtilMisc.toMap("replyId",replyId));
			if(rateItemList.size()>0){
				answerItemRate=rateItemList;
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return answerItemRate;
	}

	public static String hasAssessmentItem(String personId,
			GenericDelegator delegator) {
		// "yes" means no pending rows were found, and it is also returned when the query fails;
		// "no" means at least one SetReplyPersonContent row for this person still has isReply "N".
		String result="yes";
		try {
			List<GenericValue> rateItemList=delegator.findByAnd("SetReplyPersonContent", UtilMisc.toMap("replyPersonId",personId,"isReply","N"));
			if(rateItemList.size()>0){
				result="no";
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return result;
	}
}
