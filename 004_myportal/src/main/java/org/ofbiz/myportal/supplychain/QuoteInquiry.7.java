package org.ofbiz.myportal.supplychain;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilFormatOut;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.model.DynamicViewEntity;
import org.ofbiz.entity.transaction.GenericTransactionException;
import org.ofbiz.entity.transaction.TransactionUtil;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.service.GenericServiceException;
import org.ofbiz.service.LocalDispatcher;

public class QuoteInquiry {

    /**
     * 获取联系人 EMAIL
     * @param delegator
     * @param partyId
     */
    public static String email(GenericDelegator delegator, String partyId) {
        if (partyId != null) {
            List<GenericValue> partyContactMechPurposeList = FastList.newInstance();
            try {
                partyContactMechPurposeList = delegator.findByAndCache("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId, "contactMechPurposeTypeId", "PRIMARY_EMAIL"), UtilMisc.toList("-lastUpdatedStamp"));
                if (partyContactMechPurposeList.size() > 0) {
                    for (GenericValue partyContactMechPurpose:partyContactMechPurposeList) {
                        String contactMechId = partyContactMechPurpose.getString("contactMechId");
                        List<GenericValue> contactMechList = delegator.findByAnd("ContactMech", UtilMisc.toMap("contactMechId", contactMechId));
                        GenericValue contactMech = EntityUtil.getFirst(contactMechList);
                        if (UtilValidate.isNotEmpty(contactMech) && UtilValidate.isNotEmpty(contactMech.get("infoString"))) {
                            return contactMech.getString("infoString");
                        }
                    }
                }else {
                    return null;
                }
            } catch (GenericEntityException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return null;
    }

    /**
      * @Title: userFaxContact Description:根据用户编号获取对应的FAX联系方式，若有多个，取第一个返回
      * @param delegator
      * @param partyId
      * @return String
      */
    public static String userFaxContact(GenericDelegator delegator, String partyId) {
        if (partyId != null) {
            List<GenericValue> partyContactMechPurposeList = FastList.newInstance();
            try {
                partyContactMechPurposeList = delegator.findByAndCache("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId, "contactMechPurposeTypeId", "FAX_NUMBER"));
                if (partyContactMechPurposeList.size() > 0) {
                    for (GenericValue partyContactMechPurpose:partyContactMechPurposeList) {
                        String contactMechId = partyContactMechPurpose.getString("contactMechId");
                        List<GenericValue> faxNumberList = delegator.findByAnd("TelecomNumber", UtilMisc.toMap("contactMechId", contactMechId));
                        GenericValue faxNumber = EntityUtil.getFirst(faxNumberList);
                        if (UtilValidate.isNotEmpty(faxNumber) && UtilValidate.isNotEmpty(faxNumber.get("contactNumber"))) {
                            return faxNumber.getString("contactNumber");
                        }
                    }
                }else {
                    return null;
                }
            } catch (GenericEntityException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 获取联系人 地址
     * @param delegator
     * @param partyId
     */
    public static String address(GenericDelegator delegator, String partyId) {
        if (partyId != null) {
            List<GenericValue> partyContactMechPurposeList = FastList.newInstance();
            try {
                partyContactMechPurposeList = delegator.findByAndCache("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId, "contactMechPurposeTypeId", "GENERAL_LOCATION"), UtilMisc.toList("-lastUpdatedStamp"));
                if (partyContactMechPurposeList.size() > 0) {
                    for (GenericValue partyContactMechPurpose:partyContactMechPurposeList) {
                        String contactMechId = partyContactMechPurpose.getString("contactMechId");
                        List<GenericValue> postalAddressList = delegator.findByAnd("PostalAddress", UtilMisc.toMap("contactMechId", contactMechId));
                        GenericValue postalAddress = EntityUtil.getFirst(postalAddressList);
                        if (UtilValidate.isNotEmpty(postalAddress) && UtilValidate.isNotEmpty(postalAddress.get("address1"))) {
                            return postalAddress.getString("address1");
                        }}
                }else {
                    return null;
                }
            } catch (GenericEntityException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return null;
    }
    /**
     * Delete Or Recover Customer
     * @param request
     * @param response
     * @return String
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public static String deleteOrRecoverCustomer(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin= (GenericValue) request.getSession().getAttribute("userLogin");
        String reult ="success";
        if(userLogin == null){
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
            return "error";
        }
        if(userLogin.get("partyId") == null){
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
            return "error";
        }
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        String partyId =request.getParameter("partyId");
        try{
            GenericValue party = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId" ,partyId));
            if(party == null){
                return "error";
            }
            if(party.getString("statusId").equals("PARTY_ENABLED")){
                party.set("statusId", "PARTY_DISABLED");
            }else{
                party.set("statusId", "PARTY_ENABLED");
            }
            party.store();
        }catch(GenericEntityException e){
            reult = "error";
        }return reult;
    }
    /**
     * 单个删除收件箱中的邮件及其附件文件
     * @param request
     * @param response
     * @throws IOException
     */
    public static String deleteOneDBEmailInReceivedBox(HttpServletRequest request,HttpServletResponse response) throws IOException {
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
            return "error";
        }
        String emailId = request.getParameter("emailId");
        if(emailId == null){
            response.getWriter().write("{error:'emailId=null'}");
            return "error";
        }
        GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
        GenericValue  email =  null;
        try {
            email = delegator.findByPrimaryKey("SupplyChainReceivedEmail", UtilMisc.toMap("emailId",emailId));
            if(email==null){
                response.getWriter().write("{error:'no email'}");
                return "error";
            }
            String attachTempName1= email.getString("attachTempName1");
            String attachTempName2= email.getString("attachTempName2");
            String  attachTempName3= email.getString("attachTempName3");
            delegator.removeValue(email);
            String path = request.getSession().getServletContext().getRealPath("/images/emaildownfile/");
            File f=null;
            if(attachTempName1!=null){
                f=new File(path+File.separator+attachTempName1);
                if (f.exists()) {
                    f.delete();
                }
            }
            if(attachTempName2!=null){
                f=new File(path+File.separator+attachTempName2);
                if (f.exists()) {
                    f.delete();
                }
            }
            if(attachTempName3!=null){
                f=new File(path+File.separator+attachTempName3);
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (GenericEntityException e) {
            e.printStackTrace();
            response.getWriter().write("{error:'exception'}");
            return "error";
        }
        response.getWriter().write("{success:'success'}");
        return "success";
    }
    /**
     * 单个删除已发送箱中的邮件
     * @param request
     * @param response
     * @throws IOException
     */
    public static String deleteOneEmailInSendBox(HttpServletRequest request,HttpServletResponse response) throws IOException {
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
            return "error";
        }
        String emailId = request.getParameter("emailId");
        if(emailId == null){
            response.getWriter().write("{error:'emailId=null'}");
            return "error";
        }
        GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
        GenericValue  email =  null;
        try {
            email = delegator.findByPrimaryKey("SupplyChainSendedEmail", UtilMisc.toMap("emailId",emailId));
            if(email==null){
                response.getWriter().write("{error:'no email'}");
                return "error";
            }
            delegator.removeValue(email);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            response.getWriter().write("{error:'exception'}");
            return "error";
        }
        response.getWriter().write("{success:'success'}");
        return "success";
    }
    /**
     * 用户选择已发送箱中的一个邮件时，返回其内容和附件名
     * @param request
     * @param response
     * @throws IOException
     */
    public static String getOneEmailContentInSendBox(HttpServletRequest request,HttpServletResponse response) throws IOException {
        response.setContentType("text/json;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
            return "error";
        }
        String emailId = request.getParameter("emailId");
        if(emailId == null){
            response.getWriter().write("{error:'emailId=null'}");
            return "error";
        }
        GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
        GenericValue email=null ;
        try{
            email = delegator.findByPrimaryKey("SupplyChainSendedEmail", UtilMisc.toMap("emailId",emailId));
            if(email!=null){
                String content =email.getString("content");
                String attachmentName =email.getString("attachmentName");
                if(content==null){
                    content="";
                }
                content = content.replaceAll("\"", "'");//将双引号换成单引号
                content = content.replaceAll("\n|\r", ""); //去掉回车换行
                if(attachmentName==null){
                    attachmentName="";
                }
                JSONObject jsonObj=new JSONObject();
                jsonObj.put("content", content);
                jsonObj.put("attachmentName", attachmentName);
                response.getWriter().write(jsonObj.toString());
                return "success";
            }else{
                response.getWriter().write("{error:'no email'}");
                return "error";
            }
        }catch(GenericEntityException e){
            e.printStackTrace();
            response.getWriter().write("{error:'GenericEntityException'}");
            return "error";
        }
    }
    /**
     * 已发送箱邮件显示
     * @param request
     * @param response
     * @throws IOException
     * @throws GenericTransactionException
     */
    public static String seachSendedEmail(HttpServletRequest request,HttpServletResponse response) throws IOException, GenericTransactionException {
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin  =(GenericValue)request.getSession().getAttribute("userLogin");
        if(userLogin==null){
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
            return "error";
        }
        if(userLogin.get("partyId") ==null){
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
            return "error";
        }
        //分页参数
        int viewIndex=0;
        try {
            viewIndex = Integer.parseInt(request.getParameter("VIEW_INDEX"));
        } catch (Exception e) {
            viewIndex = 0;
        }
        int viewSize = 15;
        try {
            viewSize = Integer.parseInt(request.getParameter("VIEW_SIZE"));
        } catch (Exception e) {
            viewSize = 15;
        }

        GenericDelegator delegator =(GenericDelegator)  request.getAttribute("delegator");
        List <String> fieldsToSelect = FastList.newInstance();
        List<String> orderBy = FastList.newInstance();
        //DynamicViewEntity对象
        DynamicViewEntity dynamicView = new DynamicViewEntity();
        dynamicView.addMemberEntity("SCSE", "SupplyChainSendedEmail");
        dynamicView.addAlias("SCSE","emailId");
        dynamicView.addAlias("SCSE","createUserId");
        dynamicView.addAlias("SCSE","toEmail");
        dynamicView.addAlias("SCSE","subject");
        dynamicView.addAlias("SCSE","sendDate");
        dynamicView.addAlias("SCSE","attachmentName");
        dynamicView.addAlias("SCSE","content");
        //设定要返回的字段
        fieldsToSelect.add("emailId");
        fieldsToSelect.add("createUserId");
        fieldsToSelect.add("toEmail");
        fieldsToSelect.add("subject");
        fieldsToSelect.add("sendDate");
        fieldsToSelect.add("attachmentName");
        fieldsToSelect.add("content");
        //设置排序字段为sendDate,字段前面添加-表为降序排列
        orderBy.add("-sendDate");

        //设置查询条件，根据创建操作的人筛选
        EntityCondition mainCond = null;
        if(mainCond == null){
            mainCond = EntityCondition.makeCondition("createUserId", EntityOperator.EQUALS, userLogin.getString("partyId"));
        }
        int lowIndex=0;
        int highIndex=0;
        int sendedEmailListSize=0;
        List<GenericValue> sendedEmailList= null;
        StringBuilder sb = new StringBuilder();
        try {
            TransactionUtil.begin();
            EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
            EntityListIterator pli = delegator.findListIteratorByCondition(dynamicView, mainCond, null, fieldsToSelect, orderBy, findOpts);
            lowIndex = viewIndex * viewSize + 1;
            highIndex = (viewIndex + 1)*viewSize;
            //生成数据列表，添加到json中输出
            sendedEmailList =  pli.getPartialList(lowIndex, viewSize);
            pli.last();
            sendedEmailListSize = pli.currentIndex();
            if(highIndex>sendedEmailListSize){
                highIndex = sendedEmailListSize;
            }
            pli.close();
            if(sendedEmailList == null){
                sendedEmailList = FastList.newInstance();
            }
            int size = sendedEmailList.size();
            GenericValue gv = null;
            sb.append("{emailCount:").append(sendedEmailListSize).append(",emails:[");
            for (int i=0; i < size; i++) {
                gv = sendedEmailList.get(i);
                String send_date=UtilDateTime.DateToString("yyyy-MM-dd HH:mm:ss", gv.getTimestamp(("sendDate")));
                if (i!=0) {
                    sb.append(",");
                }
                sb.append("{emailId:'")
                        .append(gv.getString("emailId"))
                        .append("',toEmail:'")
                        .append(gv.getString("toEmail"))
                        .append("',subject:'")
                        .append(gv.getString("subject"))
                        .append("',sendDate:'")
                        .append(send_date)
                        .append("'}");
            }
            sb.append("]}");
        } catch (GenericEntityException e) {
            TransactionUtil.rollback();
        }finally{
            TransactionUtil.commit();
        }
        response.getWriter().write(sb.toString());
        return "success";
    }

    /**
     * 创建 ＪＳＯＮ格式 报价
     * @param request
     * @param response
     * @throws IOException
     * @throws GenericEntityException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static String createQuote(HttpServletRequest request, HttpServletResponse response)throws IOException, GenericEntityException  {
        String productjson = request.getParameter("productcontent");
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin= (GenericValue)request.getSession().getAttribute("userLogin");
        if(userLogin==null){
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()));
            return "error";
        }
        if(userLogin.get("partyId")==null){
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()));
            return "error";
        }
        ArrayList<GenericValue> GVArrayList= new ArrayList();
        GenericDelegator delegator= (GenericDelegator)request.getAttribute(("delegator"));
        double quoteItemTotal=0.0;
        double price = (double) 0.0;
        try{
            JSONObject jsonObj=JSONObject.fromObject(productjson);
            /**
             * 客户编号为空时，返回错误信息
             */
            String customerId=jsonObj.getString("customId");
            if(customerId==null||"".equals(customerId)){
                response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainInquiryCustomNull", Locale.getDefault()));
                return "error";
            }
            JSONArray array = jsonObj.getJSONArray("product");
            String customName=jsonObj.getString("customName");
            String[] customParts= customerId.split("-");
            String customId=customParts[0];
            if(customName == null || "".equals(customName))
                customName=customParts[1];
            String quoteId =jsonObj.getString("inquiryId");
            String emailType = jsonObj.getString("emailType");
            if(emailType.trim().equals("inquiry")){
                if(jsonObj.getString("hiddenSubject").contains("回复:") || jsonObj.getString("hiddenSubject").contains("RE:")){
                    for(int i = 0;i <  array.size(); i++){
                        price = array.getJSONObject(i).getDouble("price");
                        Double count =  array.getJSONObject(i).getDouble("count");
                        Double total = count * price;
                        quoteItemTotal += total;
                    }
                }
            }else {
                for(int i = 0;i <  array.size(); i++){
                    price = array.getJSONObject(i).getDouble("price");
                    Double count =  array.getJSONObject(i).getDouble("count");
                    Double total = count * price;
                    quoteItemTotal += total;
                }
            }
            GenericValue quote = delegator.makeValue("Quote");
            String quote_id= delegator.getNextSeqId("Quote");
            Timestamp now= UtilDateTime.nowTimestamp();
            Map<String, Object> fields = UtilMisc.toMap(
                    "quoteId",quote_id,
                    "partyId",customId,
                    "issueDate",now,
                    "statusId","QUO_CREATED",
                    "parentsQuoteId",quoteId
            );
            fields.put("currencyUomId", "RMB");//币种
            fields.put("productStoreId", "DEFAULT_STORE");//productStroeId 默认DEFAULT_STORE
            fields.put("salesChannelEnumId", "UNKNWN_SALES_CHANNEL");//销售渠道 默认 UNKNWN_SALES_CHANNEL
            fields.put("validFromDate", now);//开始时间
            fields.put("comment", "N");//备注
            //quotename由前缀、客户的名字和"报价"字符串拼成
            String xiang= UtilProperties.getMessage("MyPortalUiLabels", "supplyChainXiang", Locale.getDefault());
            String name=UtilProperties.getMessage("MyPortalUiLabels", "supplyChainQuote", Locale.getDefault());
            fields.put("quoteName",xiang + customName + name);//报价名称
            fields.put("createdUserId", userLogin.get("partyId"));
            if(emailType.trim().equals("inquiry")){
                if(jsonObj.getString("hiddenSubject").contains("回复:") || jsonObj.getString("hiddenSubject").contains("RE:")){
                    fields.put("quoteTypeId", "SUPPLIER_QUOTE");
                    fields.put("comeFrom", "EMAIL"); //报价来源为EMAIL
                    fields.put("costTotal", new BigDecimal(quoteItemTotal));
                }else{
                    fields.put("quoteTypeId", "SUPPLIER_QUOTE");
                }
            }else{
                fields.put("quoteTypeId", "SUPPLIER_QUOTE");
                fields.put("comeFrom", "EMAIL"); //报价来源为EMAIL
                fields.put("costTotal", new BigDecimal(quoteItemTotal));
            }
            quote.setFields(fields);
            GVArrayList.add(quote);
            //自动填充报价的负责人。报价小伙伴（负责人）的角色为REQ_TAKER，userLogin登陆者的partyId,
            GenericValue quoteRole = delegator.makeValue("QuoteRole");
            quoteRole.setFields(UtilMisc.toMap("quoteId",quote_id,"partyId",userLogin.get("partyId"),"roleTypeId","REQ_TAKER"));
            GVArrayList.add(quoteRole);
            for (int i=0;i<array.size();i++) {
                String productId = array.getJSONObject(i).getString("code");
                Double count =  array.getJSONObject(i).getDouble("count");
                String uomId = array.getJSONObject(i).getString("unit");
                price = array.getJSONObject(i).getDouble("price");
                String quote_item_seq_id =   UtilFormatOut.formatPaddedNumber(i+1, 5);
                GenericValue quoteItem = delegator.makeValue("QuoteItem");
                Map<String, Object> itemfields = UtilMisc.toMap(
                        "quoteId",quote_id,
                        "quoteItemSeqId",quote_item_seq_id,
                        "productId",productId,
                        "uomId", "RMB",
                        "quantity",new BigDecimal(count)
                );
                itemfields.put("quoteUnitPrice", new BigDecimal(price));
                System.out.println(price);
                List<GenericValue> uomList= delegator.findByAnd("Uom", UtilMisc.toMap("description",uomId.trim()));
                if(uomList.size()>0){
                    GenericValue uom=EntityUtil.getFirst(uomList);
                    itemfields.put("quoteUomId", uom.getString("uomId"));
                }else{
                    GenericValue makeUom= delegator.makeValue("Uom");
                    makeUom.set("description", uomId.trim());
                    LocalDispatcher dispatcher = (LocalDispatcher) request.getAttribute("dispatcher");
                    Map context = UtilMisc.toMap("userLogin", userLogin);
                    context.putAll(makeUom);

                    try {
                        dispatcher.runSync("createProductUom", context);
                    } catch (GenericServiceException e) {
                        e.printStackTrace();
                    }
                    List<GenericValue> uomList2=delegator.findByAnd("Uom", UtilMisc.toMap("description",uomId.trim()));
                    if(uomList2.size()>0){
                        GenericValue uom=EntityUtil.getFirst(uomList2);
                        itemfields.put("quoteUomId", uom.getString("uomId"));
                    }}
                itemfields.put("orderColumn", new Long(i));
                quoteItem.setFields(itemfields);
                GVArrayList.add(quoteItem);
            }delegator.storeAll(GVArrayList);
            String success=UtilProperties.getMessage("MyPortalUiLabels", "supplyChainCreateSuccess", Locale.getDefault());
            String quoteZi=UtilProperties.getMessage("MyPortalUiLabels", "supplyChainQuote", Locale.getDefault());
            response.getWriter().write(success+","+quoteZi+"Id:"+quote_id);
        }catch (Exception e) {
            e.printStackTrace();
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainCreateDataFormatErr", Locale.getDefault()));
        }return "success";
    }

}
