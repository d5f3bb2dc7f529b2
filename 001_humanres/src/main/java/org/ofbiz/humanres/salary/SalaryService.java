/*
 * Salary services for a human-resources module built on the OFBiz entity and service layers.
 * Monthly pay is held as SalaryForPerson rows keyed by month id, party and salary item.
 * updateSalaryItemValueByFunction fills formula items by text substitution and evaluation, and
 * getIRPEF derives each person's income tax from their taxable amount through the TaxRateTable
 * brackets in getIRPEFByTaxPayable. Other methods read back displayed items, totals and per-person
 * values in template sort order, page through the month list, count distinct work days, find
 * approvers through the department and party hierarchy, and apply pending salary adjustments to
 * Person rows; the only state shared between calls is the two constants.
 */
package org.ofbiz.humanres.salary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.ofbiz.base.util.Debug;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityConditionList;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.humanres.util.CalculateString;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

public class SalaryService {
  /**
   * Logging category passed to Debug.logError throughout the class.
   */
  public static final String module = SalaryService.class.getName();
  /**
   * Name of the properties bundle used by UtilProperties.getMessage to look up localized error
   * text, as in findSalaryMonthByDate.
   */
  public static final String resource = "SalaryErrorsUtil";

  /**
   * 根据薪酬项目计算公式根据工资模版ID和月份ID算出项目的值
   * @param required dctx DispatchContext that this service is operating in
   * @param required context Map containing the input parameters
   */
  public static Map<String, Object> setSalaryItemValueByFunction(DispatchContext dctx, Map<String, ? extends Object> context) {
    Map<String, Object> result = ServiceUtil.returnSuccess();
    GenericDelegator delegator = dctx.getDelegator();
    String salaryForMonthId = context.get("salaryForMonthId").toString();//月份id
    String salaryTemplateId = context.get("salaryTemplateId").toString();//工资模版Id

    try {
      // Entity failures during recalculation become a service error result carrying the exception
      // message instead of propagating.
      updateSalaryItemValueByFunction(salaryForMonthId, salaryTemplateId, delegator);
    } catch (GenericEntityException e) {
      e.printStackTrace();
      return ServiceUtil.returnError(e.getMessage());
    }
    return result;
  }
  
  /**
   * 根据每个人的应纳税额计算并保存个人所得税
   * @param salaryForMonthId
   * @param salaryTemplateId
   * @param IRPEF
   * @param taxPayable
   * @param delegator
   */
  public static void getIRPEF(String salaryForMonthId, String salaryTemplateId, String IRPEF,String taxPayable, GenericDelegator delegator){
      System.out.println("getIRPEF");
      List<GenericValue> salaryPersonList= FastList.newInstance();
      try{
      // If this lookup fails the error is only logged and the list stays empty, so no person is
      // processed.
      salaryPersonList = delegator.findByAnd("SalaryPerson",UtilMisc.toMap("salaryTemplateId",salaryTemplateId));
      } catch (GenericEntityException e) {
          Debug.logError(e.getMessage(), module);
        }
      for(GenericValue salaryPerson:salaryPersonList){
          GenericValue genericIRPEF=null;
          GenericValue genericTaxPayable=null;
          try {
              // get(0) on an empty result throws, and the catch below then skips this person, so a
              // person missing either the tax row or the taxable-amount row keeps their old
              // values.
              genericIRPEF = delegator.findByAnd("SalaryForPerson",
                      UtilMisc.toMap("salaryForMonthId", salaryForMonthId, "salaryPartyId", salaryPerson.get("salaryPartyId").toString(), "salaryItemId", IRPEF)).get(0);
              genericTaxPayable = delegator.findByAnd("SalaryForPerson",
                      UtilMisc.toMap("salaryForMonthId", salaryForMonthId, "salaryPartyId", salaryPerson.get("salaryPartyId").toString(), "salaryItemId", taxPayable)).get(0);
          }catch(Exception e){
              continue;
          }
          // The taxable amount goes through its string form into a double before the bracket
          // lookup.
          double value = getIRPEFByTaxPayable(Double.parseDouble(genericTaxPayable.get("salaryItemValue").toString()),delegator);
          // Tax is stored as a negative deduction rounded to two decimals with HALF_UP, so a
          // computed tax of 625 is saved as -625.00.
          genericIRPEF.set("salaryItemValue", BigDecimal.valueOf(-value).setScale(2, RoundingMode.HALF_UP));
          try {
              delegator.store(genericIRPEF);
          } catch (GenericEntityException e) {
              Debug.logError(e.getMessage(), module);
          }
      }
  }

    /**
     * 提取应纳税得出个人所得税
     * @param taxPayable
     * @param delegator
     */
    public static double getIRPEFByTaxPayable(double taxPayable,GenericDelegator delegator ) {
    // Stays 0 when the amount is zero or negative, when no bracket matches, or when a lookup
    // fails.
    double result = 0.00;
    if(taxPayable > 0.00) {
      try {
          // Brackets are tried in a fixed order: the lt_TaxRate row for the lowest band, then
          // every row flagged isCompare in taxRateId order, then the gt_TaxRate row for the open
          // top band.
          GenericValue ltTaxRate = delegator.findByPrimaryKey("TaxRateTable", UtilMisc.toMap("taxRateId", "lt_TaxRate"));
          if (UtilValidate.isNotEmpty(ltTaxRate)) {
              // The lowest band covers every positive amount up to and including its ltNumber, and
              // it is checked before the middle bands.
              if (taxPayable <= ltTaxRate.getLong("ltNumber")) {
                  // Tax is amount × rate − quick deduction. For example 5000 × 0.2 − 375 = 625.
                  return result = (taxPayable * ltTaxRate.getBigDecimal("taxRate").doubleValue()) - ltTaxRate.getLong("deductNumber");
              }
          }
          List<GenericValue> taxRateList = delegator.findByAnd("TaxRateTable", UtilMisc.toMap("isCompare", "Y"), UtilMisc.toList("taxRateId"));
          if (UtilValidate.isNotEmpty(taxRateList)) {
              for (GenericValue tax : taxRateList) {
                  // The first row in taxRateId order that matches wins.
                  if ((taxPayable > tax.getLong("gtNumber")) && (taxPayable <= tax.getLong("ltNumber"))) {
                      return result = (taxPayable * tax.getBigDecimal("taxRate").doubleValue()) - tax.getLong("deductNumber");
                  }
              }
          }
          GenericValue gtTaxRate = delegator.findByPrimaryKey("TaxRateTable",UtilMisc.toMap("taxRateId", "gt_TaxRate"));
          if(UtilValidate.isNotEmpty(gtTaxRate)){
              // Only amounts strictly above the top band's gtNumber reach here; an amount that no
              // band covers returns 0.
              if(taxPayable > gtTaxRate.getLong("gtNumber")){
                  return result = (taxPayable * gtTaxRate.getBigDecimal("taxRate").doubleValue()) - gtTaxRate.getLong("deductNumber");
              }
          }
      }catch (GenericEntityException e) {
          // On a database error the tax is logged and reported as 0, not rethrown.
          Debug.logError(e.getMessage(), module);
      }
    }
    return result;
  }
  /**
   * For each person on the template and each formula on the template, this computes the formula's
   * item value from that person's current item values for the month and stores it back on the
   * matching SalaryForPerson row.
   */
  public static void updateSalaryItemValueByFunction(String salaryForMonthId,String salaryTemplateId, GenericDelegator delegator) throws GenericEntityException{
    System.out.println("updateSalaryItemValueByFunction");
    List<GenericValue> salaryPersonList= FastList.newInstance();
    List<GenericValue> salaryItemFunctionList= FastList.newInstance();
    salaryPersonList = delegator.findByAnd("SalaryPerson",UtilMisc.toMap("salaryTemplateId",salaryTemplateId));
    salaryItemFunctionList = delegator.findByAnd("SalaryItemFunction",UtilMisc.toMap("salaryTemplateId",salaryTemplateId));
    // With no persons or no formulas nothing is changed.
    if(salaryPersonList.size() >0 && salaryItemFunctionList.size() > 0){
      for(GenericValue salaryPerson : salaryPersonList){
        String salaryPartyId = salaryPerson.get("salaryPartyId").toString();
        for(GenericValue salaryItemFunction : salaryItemFunctionList){
                String salaryItemId = salaryItemFunction.get("salaryItemId").toString();
                String salaryItemFunctionMethodForsalaryItemFunction = null;
                if(UtilValidate.isNotEmpty(salaryItemFunction.get("salaryItemFunctionMethod"))){
                salaryItemFunctionMethodForsalaryItemFunction = (String)salaryItemFunction.get("salaryItemFunctionMethod");
                }
                StringBuffer salaryItemFunctionMethod = new StringBuffer();
                if(UtilValidate.isNotEmpty(salaryItemFunctionMethodForsalaryItemFunction)){
                    salaryItemFunctionMethod.append(salaryItemFunctionMethodForsalaryItemFunction);
                }
                List<GenericValue> salaryForPersonList= FastList.newInstance();
                // The person's rows are fetched again for every formula, so a formula sees values
                // that earlier formulas in the same run have already stored.
                salaryForPersonList = delegator.findByAnd("SalaryForPerson", UtilMisc.toMap("salaryForMonthId", salaryForMonthId, "salaryPartyId", salaryPartyId));
                BigDecimal itemValue = BigDecimal.ZERO;
                String SalaryItemValue = null;
                for(GenericValue salaryForPerson:salaryForPersonList){
                    GenericValue salaryItem= salaryForPerson.getRelatedOne("SalaryItem");
                    String salaryItemName=(String)salaryItem.get("salaryItemName");
                    int start = -1;
                    int itemSize = salaryItemName.length();
                    // The value is read through toString, so a null salaryItemValue on any row
                    // throws here.
                    String value = salaryForPerson.get("salaryItemValue").toString();
                    if(value.indexOf("-")!=-1){
                        // Negative values are wrapped in parentheses so that a term such as A-B
                        // with B = -5 becomes A-(-5) rather than A--5.
                        value = "("+value+")";
                    }
                    for(boolean faly=true;faly;){
                        // Each occurrence of the item name is replaced by the value in turn until
                        // none is left; for example, with Basic = 3000 the text Basic*10% becomes
                        // 3000*10% here.
                        start = salaryItemFunctionMethod.indexOf(salaryItemName);
                        if(start!=-1){
                            salaryItemFunctionMethod.replace(start,start+itemSize,value);
                        }else{
                            faly=false;
                        }
                    }
                }
                //转化百分号
                for(boolean faly=true;faly;){
                    int index = -1;
                    index=salaryItemFunctionMethod.indexOf("%");
                    if(index!=-1){
                        // Percent signs become a multiplication by 0.01, so 3000*10% turns into
                        // 3000*10*0.01, which evaluates to 300.
                        salaryItemFunctionMethod.replace(index,index+1,"*0.01");
                    }else{
                        faly=false;
                    }
                }
        	System.out.println("salaryItemFunctionMethod====="+salaryItemFunctionMethod);
        	System.out.println("salaryItemId====="+salaryItemId);
                SalaryItemValue = new CalculateString().parse(String.valueOf(salaryItemFunctionMethod));
                System.out.println("SalaryItemValue===="+SalaryItemValue);
                    if(UtilValidate.isNotEmpty(SalaryItemValue)){
                        try{
                            // A result that is not a valid number is stored as zero; an empty
                            // result also leaves itemValue at zero.
                            itemValue = new BigDecimal(SalaryItemValue);
                        }catch(Exception e){
                            itemValue = BigDecimal.ZERO;
                        }
                    }
                    if(UtilValidate.isNotEmpty(salaryForPersonList)){
                        for(GenericValue salaryForPerson : salaryForPersonList){
                        // Only the row whose item is the formula's own salaryItemId is
                        // overwritten.
                        if(salaryForPerson.get("salaryItemId").equals(salaryItemId)){
                            salaryForPerson.set("salaryItemValue",itemValue);
                            delegator.store(salaryForPerson);
                        }
                }
            }
        }
      }
    }
  }



  /**
   * 获取绩效工资
   * @param required dctx DispatchContext that this service is operating in
   * @param required context Map containing the input parameters
   */
  public static Map<String, Object> getAssessmentValue(DispatchContext dctx, Map<String, ? extends Object> context) {
    Map<String, Object> result = ServiceUtil.returnSuccess();
    GenericDelegator delegator = dctx.getDelegator();
    // salaryMonth is expected to hold a four-digit year followed by the month, for example a year
    // Y with month 03.
    String yearAndMonth = context.get("salaryMonth").toString();//月份id
    String partyId = context.get("salaryPartyId").toString();//用户partyId
    String assessment = null;//输入参数
    GenericValue setReplyPersonContent = null;
    double assessmentValue = 0.00f;//绩效分数
    String year = yearAndMonth.subSequence(0, 4).toString();
    String month = yearAndMonth.subSequence(4, yearAndMonth.length()).toString();
    // The lookup key is built as "Y 年 03 月" for that example, keeping any leading zero of the
    // month, so stored replyDateString values must use the same form.
    String formatDate = year+" 年 "+month+" 月";
    try{
      setReplyPersonContent = EntityUtil.getFirst(delegator.findByAnd("SetReplyPersonContent", UtilMisc.toMap("replyPersonId", partyId,"replyDateString",formatDate.trim())));
    }catch(Exception e){
      // A failed lookup leaves the score at 0, the same as when no record exists.
      assessmentValue = 0.00f;
    }
    if(null != setReplyPersonContent){
             assessment= (String)setReplyPersonContent.get("sumRetaValue");
             if(UtilValidate.isNotEmpty(assessment)){
              // sumRetaValue is stored as text; a value that is not a number throws
              // NumberFormatException out of this service.
              assessmentValue = Double.parseDouble(assessment);
             }else{
              assessmentValue = 0.00f;
             }
   }//判断setReplyPersonContent不能为空
   // new BigDecimal(double) keeps the exact binary value of the double, so a score such as 0.1
   // arrives with many decimal places.
   result.put("assessmentValue", new BigDecimal(assessmentValue));
   return result;
  }
  /**
   * @param required dctx DispatchContext that this service is operating in
   * @param required context Map containing the input parameters
   */
  public static Map<String,Object> getSalaryLastValue(DispatchContext dctx, Map<String,? extends Object> context){
    Map<String,Object> result = ServiceUtil.returnSuccess();
    GenericDelegator delegator = dctx.getDelegator();
    String salaryForMonthId = (String) context.get("salaryForMonthId");
    String salaryPartyId = (String) context.get("salaryPartyId");
    String salaryItemId = (String) context.get("salaryItemId");
    List<GenericValue> lastSalaryForPerson = null;

    try{
      // Returns every row for the given month, party and item; any argument left null is passed to
      // findByAnd as a condition as it stands.
      lastSalaryForPerson = delegator.findByAnd("SalaryForPerson", UtilMisc.toMap("salaryForMonthId", salaryForMonthId, "salaryPartyId",salaryPartyId,"salaryItemId",salaryItemId));
    }catch(GenericEntityException e){
            Debug.logError(e.getMessage(), module);
    }
    if(null == lastSalaryForPerson){
      // A failed lookup is reported as an empty list, not as an error.
      lastSalaryForPerson = FastList.newInstance();
    }

    result.put("lastSalaryForPerson", lastSalaryForPerson);
    return result;
  }
  /**
   * 工作量统计之工作天数
   * @param required dctx DispatchContext that this service is operating in
   * @param required context Map containing the input parameters
   */
  public static Map<String, Object> statisticalWorkTianShu(DispatchContext dctx, Map<String, ? extends Object> context) {
    Map<String, Object> result = ServiceUtil.returnSuccess();
    GenericDelegator delegator = dctx.getDelegator();
    String proParyId = context.get("proParyId")!=null?(String)context.get("proParyId"):null;//项目负责人id
    String projectName = context.get("projectName")!=null?(String)context.get("projectName"):null;//项目名称
    String workType = context.get("workType")!=null?(String)context.get("workType"):null;//工作类型
    String workMonth =context.get("workMonth")!=null?(String)context.get("workMonth"):null;//工作月份

    BigDecimal workTianShu = BigDecimal.ZERO;//工作天数
    // The leader id and the work month are required; without them the result carries no
    // workTianShu entry.
    if(proParyId != null && !proParyId.equals("") && workMonth != null && !workMonth.equals("")){
    try{
    	EntityCondition porPartyIdCondition = EntityCondition.makeCondition("porParyId",EntityOperator.EQUALS,proParyId);
    	EntityCondition projectNameCondition = EntityCondition.makeCondition("projectName",EntityOperator.EQUALS,projectName);
    	EntityCondition workTypeCondition = EntityCondition.makeCondition("workType",EntityOperator.EQUALS,workType);
    	// The month is matched as a prefix, so every workMonth value that starts with the given
    	// text qualifies.
    	EntityCondition workMonthCondition = EntityCondition.makeCondition("workMonth",EntityOperator.LIKE,workMonth+"%");
    	List<EntityCondition> entityCondition = UtilMisc.toList(porPartyIdCondition);
    		// The project name and work type filters are added only when they are given.
    		if(projectName != null && !projectName.equals("")){
    			entityCondition.add(projectNameCondition);
    		}
    		if(workType != null && !workType.equals("")){
    			entityCondition.add(workTypeCondition);
    		}
    		entityCondition.add(workMonthCondition);
      EntityConditionList conditions = new EntityConditionList(entityCondition, EntityOperator.AND);
      List<GenericValue> gvList = delegator.findByCondition("ProjectInfo", conditions, null, null);//查找如条件符合的ProjectInfo
      // Rows are collected into a set of dates so that several records on the same day count as
      // one day; three records spread over two dates give 2.
      HashSet<Date> set = new HashSet<Date>();
      for(GenericValue gv : gvList){
          Date workDate =(Date) gv.get("workDate");
          set.add(workDate);
      }
      workTianShu = new BigDecimal(set.size());
      result.put("workTianShu", workTianShu);
    }catch(GenericEntityException e){
      Debug.logError(e.getMessage(), module);
    }
    }
    return result;
  }

  /**
   * 根据当前时间和传过来的value计算出薪酬表的年月
   * @param date
   * @param addMonth
   * @return
   */
  public static String getYearAndMonth(Date date,String addMonth ) {
		String yearMonth = null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
        int year =  c.get(Calendar.YEAR);
        // Calendar months are zero-based, so adding addMonth of 1 turns the date's month into its
        // ordinary number; with addMonth of 0 the result is the month before the date's month.
        int month = c.get(Calendar.MONTH)+ Integer.parseInt(addMonth);
        // A month of 0 means January with addMonth of 0, which maps to month 12 of the previous
        // year.
        if(month==0){
            yearMonth = String.valueOf(year-1) +"12";
            return yearMonth;
        }
        if(month<10){
            // Months below 10 are padded to two digits, so March with addMonth of 1 gives the year
            // followed by 03; larger values are appended as they are.
            yearMonth = String.valueOf(year) +"0"+ String.valueOf(month);
        }else{
            yearMonth = String.valueOf(year) + String.valueOf(month);
        }
		return yearMonth;
	}

	/**
	 * 截取字符串中第一个"-"之前的部分
	 * @param approvePerson
	 * @return
	 */
	public static String getPartyId(String approvePerson){
		// split takes a regular expression; a literal hyphen splits at every "-", and input with
		// no "-" returns the whole string.
		String[] newstr =  approvePerson.split("-");
		return newstr[0];	//截取值
	}

	 /**
	  * Sets the day of the month to date, shifts the month by addMonth and formats the result as
	  * yyyy-MM-dd; with date 1 and addMonth -1 it gives the first day of the previous month.
	  */
	 public static String getFirstDate(
		        Date dateTime, int date, int addMonth) {
		    Calendar c = Calendar.getInstance();
		    c.setTime(dateTime);
		    // The day is set before the month shift, and the default lenient Calendar rolls an
		    // out-of-range month or day into the neighbouring year or month.
		    c.set(Calendar.DATE, date);
		    if (addMonth != 0) {
		      c.set(Calendar.MONTH, c.get(Calendar.MONTH) + addMonth);//month加减
		    }
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    return sdf.format(c.getTime());
		  }

	/**
	 * regex is a regular expression, so characters such as "." or "|" must be escaped to match
	 * literally.
	 */
	public static String[] splitByRegex(String str, String regex) {
		return str.split(regex);
	}
  /**
   * Builds the year and zero-based month as plain digits with no padding, so for a March date it
   * gives the year followed by 2, and for an October date the year followed by 9.
   */
  private static String fomatDate(Date date){
   String salaryMonth = null;
   Calendar c = Calendar.getInstance();
   c.setTime(date);
   // A January date maps to the previous year followed by 12.
   if(c.get(c.MONTH)==0){
    salaryMonth =  String.valueOf(c.get(c.YEAR)-1) + String.valueOf(c.get(c.MONTH)+12);
   }else{
    salaryMonth = String.valueOf(c.get(c.YEAR)).toString()+String.valueOf(c.get(c.MONTH)).toString();
   }
   return salaryMonth;
  }
  /*
   * 前台工资模版跟日期查询对应的薪酬月，如果该月对应的模版已有工资则报错，否则返回薪酬月。
   * @param required dctx DispatchContext that this service is operating in
   * @param required context Map containing the input parameters
   */
  public static Map<String, Object> findSalaryMonthByDate(DispatchContext dctx, Map<String, ? extends Object> context) {
    Locale locale = (Locale) context.get("locale");
    Map<String, Object> result = ServiceUtil.returnSuccess();//返回结果
    GenericDelegator delegator = dctx.getDelegator();
    String salaryTemplateId = (String) context.get("salaryTemplateId");//工资模版ID
    Date salaryDate = (Date) context.get("salaryDate");//工资日期
    List<GenericValue> salaryMonthList = FastList.newInstance();
    // The key depends on fomatDate, so it matches only salaryMonth values stored in that same
    // unpadded form.
    String salaryMonth = fomatDate(salaryDate);
    // monthDay is everything after the four-digit year, for example "2" or "12".
    String monthDay =salaryMonth.substring(4,salaryMonth.length()).toString();
    //判断当前模版的当前月是否有SalaryForMonth
    try {
      salaryMonthList = delegator.findByAnd("SalaryForMonth", UtilMisc.toMap("salaryTemplateId", salaryTemplateId, "salaryMonth", salaryMonth));
      } catch (GenericEntityException e) {
        // A lookup failure is logged and treated as no existing month, so the month is returned as
        // free.
        Debug.logError(e.getMessage(), module);
      }

    // Any existing SalaryForMonth row for this template and month blocks a second salary run.
    if(salaryMonthList.size() > 0){//有就报错
        //当前已经存在该薪酬模版的工资
        String errMsg = UtilProperties.getMessage(resource, "SalaryTemplateForMonthIsHere", locale);
        return ServiceUtil.returnError(errMsg);
    } else {//没有则返回要传到前台的参数
      result.put("salaryMonth", salaryMonth);
      result.put("monthDay", monthDay);
      return result;
    }
  }

  /**
   * 根据工资模版id和月份id获取需要显示的工资项名称
   * @param salaryForMonthId
   * @param salaryTemplateId
   * @param delegator
   * @return
   */
  public static Map<String, Object> showSalaryItem(String salaryForMonthId,String salaryTemplateId, GenericDelegator delegator){
    Map<String, Object> result = ServiceUtil.returnSuccess();
    List<GenericValue> salaryItemList = FastList.newInstance();
    List<GenericValue> salaryItems = FastList.newInstance();
    List<String> listSalaryItem =  new ArrayList<String>();
    List<String> orderBy = FastList.newInstance();
    orderBy.add("salarySort");
    try{
    // Only items flagged isDisplay are kept, and their salarySort order decides the output order.
    salaryItemList = delegator.findByAnd("SalaryTemplateItem", UtilMisc.toMap("salaryTemplateId", salaryTemplateId,"isDisplay","Y"),orderBy);
    // Rows cover every person in the month, so an item name is added once per matching row rather
    // than once per item.
    salaryItems = delegator.findByAnd("SalaryForPersonAndItem", UtilMisc.toMap("salaryForMonthId", salaryForMonthId));
    }catch (GenericEntityException e) {
      Debug.logError(e.getMessage(), module);
    }
    if(salaryItemList.size() > 0 ){
      for(GenericValue gener:salaryItemList){
        String salaryItemId = gener.get("salaryItemId").toString();
        for(GenericValue salaryItem:salaryItems){
          String itemId = salaryItem.get("salaryItemId").toString();
          if(salaryItemId.equals(itemId)){
            listSalaryItem.add(salaryItem.get("salaryItemName").toString());
           }
        }
      }
    }
    result.put("showSalaryItemList", listSalaryItem);
   return result;
  }

  /**
   * 显示工资项的合计值
   * @param salaryForMonthId
   * @param salaryTemplateId
   * @param delegator
   */
  public static Map<String, Object> getSalaryItemsTotal(String salaryForMonthId,String salaryTemplateId,GenericDelegator delegator){
    Map<String, Object> result = ServiceUtil.returnSuccess();
    List<GenericValue> salaryItemsTotalList = FastList.newInstance();
    List<GenericValue> salaryItemList = FastList.newInstance();
    List<GenericValue> salaryItemTotalList = FastList.newInstance();
    List<String> orderBy = FastList.newInstance();
    orderBy.add("salaryItemId");
    List<String> orderByto = FastList.newInstance();
    orderByto.add("salarySort");
    try{
      // Displayed template items, in salarySort order, drive the output order; totals rows for
      // other items are dropped.
      salaryItemList = delegator.findByAnd("SalaryTemplateItem",UtilMisc.toMap("salaryTemplateId", salaryTemplateId,"isDisplay","Y"),orderByto);
      salaryItemsTotalList = delegator.findByAnd("SalaryItemTotal",UtilMisc.toMap("salaryForMonthId", salaryForMonthId),orderBy);
      }catch (GenericEntityException e) {
      Debug.logError(e.getMessage(), module);
    }
    if(salaryItemList.size() > 0 ){
        for(GenericValue salaryItem:salaryItemList){
        String salaryId = salaryItem.get("salaryItemId").toString();
          for(GenericValue salaryItemTotal :salaryItemsTotalList){
            String salryItem =(String) salaryItemTotal.get("salaryItemId");
            if(salaryId.equals(salryItem)){
              salaryItemTotalList.add(salaryItemTotal);
            }
          }
        }
      }
    result.put("salaryItemTotalList",salaryItemTotalList);
    return result;
  }

  /**
   * 显示某个用户所有显示工资项的值
   * @param salaryForMonthId
   * @param salaryPartyId
   * @param salaryTemplateId
   * @param delegator
   */
  public static Map<String, Object> getSalaryValueByPerson(String salaryForMonthId,String salaryPartyId,String salaryTemplateId,GenericDelegator delegator){
    Map<String, Object> result = ServiceUtil.returnSuccess();
    List<GenericValue> salaryValueList = null;
    List<GenericValue> showSalaryValueList = FastList.newInstance();
    List<GenericValue>salaryItemList = null;
    List<String> orderBy = FastList.newInstance();
    orderBy.add("salaryItemId");
    List<String> orderByto = FastList.newInstance();
    orderByto.add("salarySort");
    try{
    	salaryItemList =  delegator.findByAnd("SalaryTemplateItem",UtilMisc.toMap("salaryTemplateId", salaryTemplateId,"isDisplay","Y"),orderByto);
    	salaryValueList = delegator.findByAnd("SalaryForPerson", UtilMisc.toMap("salaryForMonthId", salaryForMonthId, "salaryPartyId", salaryPartyId),orderBy);
      }catch (GenericEntityException e) {
      Debug.logError(e.getMessage(), module);
    }
    // salaryItemList stays null if the query fails, so this size check throws in that case.
    if(salaryItemList.size() > 0 ){
        for(GenericValue generic: salaryItemList){
        String salaryId = generic.get("salaryItemId").toString();
          // The person's values are re-ordered to follow the template's salarySort order, and
          // values for items not displayed are left out.
          for(GenericValue salaryValue:salaryValueList){
            String salryItem =salaryValue.get("salaryItemId").toString();
            if(salaryId.equals(salryItem)){
              showSalaryValueList.add(salaryValue);
            }
          }
        }
      }
    result.put("salaryValueList", showSalaryValueList);
    return result;
  }

  public static Map<String, Object> findSalaryInfoList(DispatchContext dctx, Map<String, ? extends Object> context) {
    Map<String, Object> result = ServiceUtil.returnSuccess();
    GenericDelegator delegator = dctx.getDelegator();

    /*-------------- pagination parameters --------------------------- */
    int pageIndex = 0;
    try {
      // A missing or non-numeric PAGE_INDEX falls back to the first page, 0.
      pageIndex = Integer.parseInt((String) context.get("PAGE_INDEX"));
    } catch (Exception e) {
      pageIndex = 0;
    }
    result.put("pageIndex", Integer.valueOf(pageIndex));

    // set the page size
    int pageSize = 20;
    try {
      // A missing or non-numeric PAGE_SIZE falls back to 20 rows.
      pageSize = Integer.parseInt((String) context.get("PAGE_SIZE"));
    } catch (Exception e) {
      pageSize = 20;
    }
    result.put("pageSize", Integer.valueOf(pageSize));
    /*-------------- pagination parameters --------------------------- */
    // initialize the response variables
    int salaryInfoListSize = 0;
    int lowIndex = 0;
    int highIndex = 0;
    List<GenericValue> salaryInfoList = null;
    List<String> fieldsToSelect = FastList.newInstance();
    fieldsToSelect.add("salaryForMonthId");
    fieldsToSelect.add("salaryDate");
    fieldsToSelect.add("monthDay");
    fieldsToSelect.add("salaryTemplateId");
    fieldsToSelect.add("isValidate");
    fieldsToSelect.add("salaryTemplateName");
    fieldsToSelect.add("firstName");
    fieldsToSelect.add("validatePerson");
    List<String> orderBy = FastList.newInstance();
    orderBy.add("-salaryDate");
    try {
      EntityListIterator pli = null;
      // A scroll-insensitive read-only cursor is needed so the code can jump to the last row to
      // count results after reading one page.
      EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
      // No condition is given, so every SalaryForMonthAndTemplate row is paged, newest salaryDate
      // first.
      pli = delegator.findListIteratorByCondition("SalaryForMonthAndTemplate", null, null, fieldsToSelect, orderBy, findOpts);

      // get the partial list for this page
      lowIndex = (pageIndex * pageSize) + 1;
      highIndex = (pageIndex + 1) * pageSize;
      salaryInfoList = pli.getPartialList(lowIndex, pageSize);//执行查询,返回当前页的多条记录
      // Moving to the last row makes currentIndex equal the total row count.
      pli.last();//不能缺少
      salaryInfoListSize = pli.currentIndex();//返回记录总数
      // highIndex is clipped to the total, so a last page holding 45 rows with size 20 on page 2
      // shows 41 to 45.
      if (highIndex > salaryInfoListSize) {
        highIndex = salaryInfoListSize;
      }

      // The cursor is closed only on the success path; an exception skips this line.
      pli.close();
    } catch (GenericEntityException e) {
      String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
      return ServiceUtil.returnError(errMsg);
    }
    // set default list and sizes if they are empty
    if (null == salaryInfoList) {
      salaryInfoList = FastList.newInstance();
      salaryInfoListSize = 0;
    }
    result.put("salaryInfoList", salaryInfoList);
    result.put("salaryInfoListSize", Integer.valueOf(salaryInfoListSize));
    result.put("highIndex", Integer.valueOf(highIndex));
    result.put("lowIndex", Integer.valueOf(lowIndex));

    return result;
  }
  // 判断是否为某部门的部门经理.
  public static boolean isBranchManager(GenericDelegator delegator,String userId) throws GenericEntityException {
    List<GenericValue> rustl = null;
    // A person counts as a manager if any EmployManage row names them, whatever the department.
    rustl = delegator.findByAnd("EmployManage", UtilMisc.toMap("personId", userId));
    if(UtilValidate.isNotEmpty(rustl)){
      return true;
    }
    return false;
  }
  
  public static String getApprovePerson(GenericDelegator delegator,String empId){
	  // "B" is the fallback approver returned when no manager can be found.
	  String person = "B";
	  try {
		        GenericValue empBaseInfo = delegator.findByPrimaryKey("LbEmpBaseInfo", UtilMisc.toMap("empId", empId));
		        if(UtilValidate.isNotEmpty(empBaseInfo)){
		        	String departymentId = empBaseInfo.getString("departmentId");
		        	// Only the first manager row for the department is used.
		        	GenericValue deparymentManage = EntityUtil.getFirst(delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId", departymentId)));
		        	if(UtilValidate.isNotEmpty(deparymentManage)){
		        		person = deparymentManage.getString("personId");
		        		if(person.equals(empId)){//如果是该部门的经理.才去寻找他的上一级.
		        			 // An employee who manages their own department is escalated to the
		        			 // manager above, since approving themselves would make the request
		        			 // circular.
		        			 person = getExaminePerson(delegator,empId);      // 得到他的第一审核人,就是上级的人
		        		}
		        	}else{//如果该部门没有经理
		        		GenericValue departyment = empBaseInfo.getRelatedOne("LbDepartymentInfo");
		        		if(UtilValidate.isNotEmpty(departyment)){
		        			if(UtilValidate.isNotEmpty(departyment.getString("parentDepartId"))){
		        				 // Only one level up is tried; if the parent department also has
		        				 // no manager the result stays "B".
		        				 deparymentManage = EntityUtil.getFirst(delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId", departyment.getString("parentDepartId"))));
		        				 if(UtilValidate.isNotEmpty(deparymentManage)){
		        					 person = deparymentManage.getString("personId");
		        				 }
		        			}
		        		}
		        	}
		        }
	}catch (GenericEntityException e) {
		// Entity errors are printed and the approver found so far, or "B", is still returned.
		e.printStackTrace();
	}
	  return person;
  }
  
  //得到上级的人，上级的所有人.
  public static String getExaminePerson(GenericDelegator delegator,String userId) throws GenericEntityException {
     List<GenericValue> rustl = null;
    rustl = delegator.findByAnd("Employment", UtilMisc.toMap("partyIdTo", userId));  // 根据用户ID查询该用户所在部门
    if(UtilValidate.isNotEmpty(rustl)){
      // Only the first employment row is used when the user belongs to several departments.
      String employPartyIdFrom = (String)rustl.get(0).get("partyIdFrom");    // 得到用户所在部门ID
      List<GenericValue> relaList = null;
     relaList = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo", employPartyIdFrom));  // 根据用户所在部门查询上级
      if(UtilValidate.isNotEmpty(relaList)){
        String partyIdFrom = (String)relaList.get(0).get("partyIdFrom");    // 上级partyId
        if(partyIdFrom.equals("Company")){
          return "B";    // 若是公司总经理则上级审核人为B
        }
         List<GenericValue> pareyEmployManageList = null;
        pareyEmployManageList = delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId", partyIdFrom)); // 查询部门经理
        if(UtilValidate.isNotEmpty(pareyEmployManageList)){
          return (String)pareyEmployManageList.get(0).get("personId");
        }
      }
    }
    return "B";
  }
//  根据获取的年月获得符合要求的月
  public static String getMonthByYearAndMonth(String YearMonth){
    // Returns the two characters after the four-digit year, for example "03"; input shorter than
    // six characters throws StringIndexOutOfBoundsException.
    return YearMonth.substring(4, 6);
  }
    /**
     *获得person中的个人信息
     * @param dctx
     * @param context
     * @return
     */
    public static Map<String, Object> getPersonInfo(DispatchContext dctx,Map<String, ? extends Object> context){
        // A plain map is returned, not a success result; with no partyId it is empty.
        Map<String, Object> result = FastMap.newInstance();
        GenericDelegator delegator = dctx.getDelegator();
        String partyId=(String) context.get("partyId");
        if(UtilValidate.isNotEmpty(partyId)){
            try {
                // person is null in the result when no PersonSalary row exists for the id.
                GenericValue person=  delegator.findByPrimaryKey("PersonSalary",UtilMisc.toMap("partyId",partyId));
                result.put("person",person);
            } catch (GenericEntityException e) {
                // On a database error "person" holds an empty string instead of an entity.
                result.put("person","");
            }
        }
        return result;
    }
    /**
     * 自动调薪之重新编辑Person的薪酬字段
     * @param delegator
     * @param salaryDate
     */
    public static void adjustSalaryForPerson(GenericDelegator delegator,Date salaryDate) throws GenericEntityException{
        Date nowDate=null;
        if(UtilValidate.isNotEmpty(salaryDate)){
            nowDate=salaryDate;
        }else{
            nowDate=new Date();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(nowDate);
        // Calendar.MONTH is zero-based, so this yields the ordinary number of the previous month:
        // a March date gives "2".
        String month=String.valueOf(c.get(Calendar.MONTH));
        if(month.equals("0")){
            // A January date maps to "12", the previous December, without any year.
            month="12";
        }
        List<GenericValue> adjustSalaryList= FastList.newInstance();
        // Only adjustments for that month number still marked isAdjust = N are applied, so each
        // one is applied at most once.
        adjustSalaryList=delegator.findByAnd("AdjustSalary",UtilMisc.toMap("adjustSalaryMonth",month,"isAdjust","N"));
        if(UtilValidate.isNotEmpty(adjustSalaryList)){
            List<GenericValue> personList=FastList.newInstance();
            for(GenericValue adjustSalary:adjustSalaryList){
                // The Person row for each adjustment is loaded and its salary fields are
                // overwritten with the adjustment's values.
                GenericValue person=delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",adjustSalary.get("partyId").toString()));
                person.set("basicSalary",adjustSalary.get("basicSalary"));
                person.set("postSalary",adjustSalary.get("postSalary"));
                person.set("houseSalary",adjustSalary.get("houseSalary"));
                person.set("subsidy",adjustSalary.get("subsidy"));
                person.set("IRPEF",adjustSalary.getBigDecimal("IRPEF"));
                person.set("taxPayable", adjustSalary.getBigDecimal("taxPayable"));
                person.set("jobQuantityUnitPrice", adjustSalary.getBigDecimal("jobQuantityUnitPrice"));
                person.set("orderJobTimeSalary", adjustSalary.getBigDecimal("orderJobTimeSalary"));
                personList.add(person);
                // The adjustment is flagged as applied in memory; it is saved together with the
                // Person rows below.
                adjustSalary.set("isAdjust","Y");
            }
            if(UtilValidate.isNotEmpty(personList)){
                //存储更新后的Person和AdjustSalary
                delegator.storeAll(personList);
                delegator.storeAll(adjustSalaryList);
            }
        }
    }

    /**
     * 从AdjustSalary中获取调薪的清单
     * @param dctx
     * @param context
     * @return
     */
    public static Map<String,Object> getAdjustSalaryList(DispatchContext dctx,Map<String,? extends Object> context){
            Map<String,Object> result=FastMap.newInstance();
            String partyId=(String) context.get("partyId");
            if(UtilValidate.isNotEmpty(partyId)){
                GenericDelegator delegator = dctx.getDelegator();
                try {
                    List<String> orderBy= FastList.newInstance();
                    // Sorted by descending adjustSalaryId, so the highest id comes first.
                    orderBy.add("-adjustSalaryId");
                    List<GenericValue> resultList=delegator.findByAnd("AdjustSalary",UtilMisc.toMap("partyId",partyId),orderBy);
                    result.put("resultList",resultList);
                } catch (GenericEntityException e) {
                    // On a database error resultList holds an empty string instead of a list.
                    result.put("resultList","");
                }
            }
        return result;
    }
}
