/*
 * Handles supply-chain portal requests about customers, suppliers, their contact persons, mailbox
 * settings, sent and received mail, quotes and purchase orders. It also holds two paged
 * entity-engine services and a set of static contact lookups. Most request handlers first read
 * userLogin from the session and stop with "error" when it is missing, usually also when it has no
 * partyId, then work through the GenericDelegator stored in the "delegator" request attribute.
 * Results reach the caller either as a text or JSON-like body written to the response or as
 * request and session attributes for the next view, while the returned string picks the view. The
 * large create handlers gather new GenericValues in one list and write them with a single storeAll
 * call, so an early return leaves no party row written. canChangeParty gates several edits, and
 * escapeJs and jsString escape values placed inside single-quoted fields of hand-built bodies.
 */
package org.ofbiz.myportal.supplychain;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;
import javolution.util.FastMap;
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
import org.ofbiz.security.Security;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.GenericServiceException;
import org.ofbiz.service.LocalDispatcher;
import org.ofbiz.service.ServiceUtil;
import org.ofbiz.webapp.stats.VisitHandler;

/**
 * 客户报价单：询价管理. 
 */
public class QuoteInquiry {
    
    public static final String module = QuoteInquiry.class.getName();
    
    /**
     * Maps each order attribute key to the role type it stands for. supplyChainCreateOrder walks
     * these entries and looks every key up in its own party map, so a key added here needs a
     * matching key there, or the PartyRole and OrderRole rows get a null partyId. The map is
     * public, static and mutable, and the static block below fills it once.
     */
    public static Map<String, String> purchaseAttributeRoleMap = FastMap.newInstance();
    
    /**
     * Name of the label bundle passed to UtilProperties.getMessage. The first handlers use this
     * constant, while later ones pass the same literal "MyPortalUiLabels" directly, so renaming
     * the bundle means changing both.
     */
    public static final String resource = "MyPortalUiLabels";

    static {
        // Runs once when the class loads, so the four role mappings exist before any handler can
        // read the map.
        purchaseAttributeRoleMap.put("billToCustomerPartyId", "BILL_TO_CUSTOMER");
        purchaseAttributeRoleMap.put("billFromVendorPartyId", "BILL_FROM_VENDOR");
        purchaseAttributeRoleMap.put("shipFromVendorPartyId", "SHIP_FROM_VENDOR");
        purchaseAttributeRoleMap.put("supplierAgentPartyId", "SUPPLIER_AGENT");
    }
    
    /**
     * 用于提交电子邮件设置数据
     */
    public static String submitEmailSetData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type says XML, but every outcome of this handler writes a bare message
        // string; callers read the text, and the returned "success" or "error" picks the view.
        response.setContentType("text/xml;charset=UTF-8");
        
        //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        // Both login checks write a localized label from the bundle in the server's default
        // locale, not the user's.
        if (userLogin == null) {
            response.getWriter().write(UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()));
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write(UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()));
            return "error";
        }
        
        String email = request.getParameter("email");
        // Only null and "" are rejected here; a value made of spaces passes and is later stored as
        // "" after trim.
        if (email == null || "".equals(email)) {
            response.getWriter().write("电子邮箱不能为空");
            return "error";
        }
        
        String pwd = request.getParameter("pwd");
        if (pwd == null || "".equals(pwd)) {
            response.getWriter().write("邮箱密码不能为空");
            return "error";
        }
        
        String isDelete = request.getParameter("isDelete");
        // isDelete defaults to "N" when missing; any other value is stored unchanged, with no
        // check that it is Y or N.
        if (isDelete == null || "".equals(isDelete)) {
            isDelete = "N";
        }
        
        String signature = request.getParameter("signature");
        if (signature == null || "".equals(signature)) {
            // A fixed default signature is used when the field is blank, so the length check below
            // always has a value to test.
            signature = "示例erp:集电子商务www.sample-erp.example、企业即时通讯、管理系统、工作流于一体";
        }
        // The limit counts Java chars of the trimmed text, so 100 Chinese characters pass and 101
        // fail, while the stored signature keeps its outer spaces.
        if (signature.trim().length() > 100) {
            response.getWriter().write("个性签名最多100个汉字或字符)");
            return "error";
        }
        
        // Every entity call below goes through this delegator, which the request layer places in
        // the request attributes.
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        GenericValue supplyChainEmailSet = null;
        // 保存设置的邮箱及密码
        try {
            // Person is updated and stored first in its own call, so an entity failure in the
            // settings block below leaves the new email and password already saved on Person.
            GenericValue personGV = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userLogin.getString("partyId")));
            if (personGV == null) {
                response.getWriter().write("失败，未找到当前账户对应的Person表中的数据!");
                return "error";
            }
            // The email is trimmed and lowercased both here and in the key below, so the Person
            // field and the SupplyChainEmailSet key hold the same form. getEmailSetData relies on
            // that when it looks the settings up by the Person value.
            personGV.put("emailAddress", email.trim().toLowerCase());
            personGV.put("emailPwd", pwd.trim());
            delegator.store(personGV);
        } catch (GenericEntityException e) {
            response.getWriter().write("保存电子邮件及密码失败，无法进行!");
            return "error";
        }
        
        try {
            // The settings row is keyed by partyId plus emailAddress, so switching to a new email
            // creates a second row and leaves the row for the old address in place.
            supplyChainEmailSet = delegator.findByPrimaryKey("SupplyChainEmailSet", UtilMisc.toMap("partyId", userLogin.getString("partyId"), "emailAddress", email.trim().toLowerCase()));
            // A missing row is built and created with both flags; an existing row only gets
            // isDelete and signature overwritten.
            if (supplyChainEmailSet == null) {//create
                supplyChainEmailSet = delegator.makeValue("SupplyChainEmailSet", UtilMisc.toMap("partyId", userLogin.getString("partyId"), "emailAddress", email.trim().toLowerCase()));
                supplyChainEmailSet.put("isDelete", isDelete);
                supplyChainEmailSet.put("signature", signature);

                delegator.create(supplyChainEmailSet);
            } else {//store
                supplyChainEmailSet.put("isDelete", isDelete);
                supplyChainEmailSet.put("signature", signature);
                
                delegator.store(supplyChainEmailSet);
            }
        } catch (GenericEntityException e) {
            e.printStackTrace();
        }

        response.getWriter().write("设置成功!");
        
        return "success";
    }
    
    /**
     * 用于提取自设置电子邮件数据
     */
    public static String getEmailSetData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // On success the body is a JSON object built by JSONObject, while the two login errors are
        // hand-built single-quoted bodies.
        response.setContentType("text/json;charset=UTF-8");
        
        //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
            return "error";
        }
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        // Stays empty when the user has no stored email, so the caller then receives {}.
        JSONObject jsonObj = new JSONObject();
        try {
            // 先查出email
            GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userLogin.getString("partyId")));
            String emailAddress = person.getString("emailAddress");
            // All other fields are looked up only when an email exists, because the settings row
            // is keyed by that email.
            if (emailAddress != null && emailAddress.length() > 0) {
                jsonObj.put("emailAddress", emailAddress.trim());
                
                // 查出密码
                String emailPwd = person.getString("emailPwd");
                // The password is included only when present, trimmed before output.
                if (emailPwd != null) {
                    jsonObj.put("pwd", emailPwd.trim());
                }

                // 查出是否删除
                GenericValue supplyChainEmailSet = delegator.findByPrimaryKey("SupplyChainEmailSet", UtilMisc.toMap("partyId", userLogin.getString("partyId"), "emailAddress", emailAddress));
                if (supplyChainEmailSet != null) {
                    String isDelete = supplyChainEmailSet.getString("isDelete");
                    String signature = supplyChainEmailSet.getString("signature");
                    jsonObj.put("isDelete", isDelete);
                    // Double quotes in the signature become single quotes before output; isDelete
                    // is passed through as stored.
                    jsonObj.put("signature", signature.replaceAll("\"", "'"));
                }
            }
        } catch (GenericEntityException e) {
            e.printStackTrace();
        }

        // The object goes out with two to four fields when an email is stored, or as {} when none
        // is.
        response.getWriter().write(jsonObj.toString());
        
        return "success";
    }
    
      /**
     * 修改客户联系人信息
     */
    public static String updateCustomerLinkman(HttpServletRequest request, HttpServletResponse response) throws IOException{
        
        //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        // Updates a contact person's first name and the comments on relationships pointing at that
        // person, keeping the old name in PartyNameHistory. The login checks and the permission
        // check answer with single-quoted JSON-like errors; the other outcomes write no body.
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
            return "error";
        }
        
        // One timestamp serves as the history row's changeDate.
        Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        
        //获取客户ID和联系人ID
         String partyIdCustomer=request.getParameter("partyIdCustomer");
         String partyIdLinkman=request.getParameter("partyIdLinkman");
         // Set before the permission check, so the next view gets the customer id on both success
         // and error.
         request.setAttribute("partyId", partyIdCustomer);
        
         //联系人姓名和备注
         String firstName = request.getParameter("firstName");
         
         // Read without a null check; an absent parameter sets every matching relationship's
         // comments to null below.
         String comments = request.getParameter("comments");
         // Collects the changed Person, the new history row and the updated relationships, so they
         // are written together in one storeAll call.
         List<GenericValue> linkmanList=new ArrayList<GenericValue>();
         // Permission rule: allowed when canChangeParty passes for the linkman itself, or when it
         // passes for the customer and a PartyRelationship from the customer to the linkman
         // exists. For example, a user who created customer C but not linkman L may edit L only
         // while some C-to-L relationship row exists.
         try{
             //联系人由当前用户创建，或属于当前用户创建的客户
             if(!canChangeParty(request, userLogin, partyIdLinkman) && !(canChangeParty(request, userLogin, partyIdCustomer)
                     && delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdFrom", partyIdCustomer, "partyIdTo", partyIdLinkman)).size() > 0)){
                 response.getWriter().write("{error:'您没有此操作的权限'}");
                 return "error";
             }
             //修改联系人姓名
             //获取个人表
               GenericValue person=delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId", partyIdLinkman));
               //获取旧联系人姓名
               String oldFistName=person.getString("firstName");
               //姓名改变时记录到姓名历史表
               if(firstName!=null&&!firstName.equals("")){
            	   // Nothing about the name is written when the parameter is empty or equals the
            	   // stored name, so saving the same name again adds no history row.
            	   if(!firstName.equals(oldFistName)){
            		    person.set("firstName", firstName);
            		    GenericValue partyNameHistory=delegator.makeValue("PartyNameHistory");
            		    partyNameHistory.put("partyId",partyIdLinkman );
            		    partyNameHistory.put("changeDate", nowTimestamp);
            		    partyNameHistory.put("firstName", oldFistName);
            		    // The history row keeps the previous name, not the new one, together with
            		    // the change time.
            		    linkmanList.add(partyNameHistory);
            		    linkmanList.add(person);
            	   }
                  
               }
              
              
              //获取关系表
         	  List<GenericValue> partyRelationshipList= delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo",partyIdLinkman));
             //找到关系表则修改其中的备注
             if(partyRelationshipList!=null){
                 // Every relationship whose partyIdTo is the linkman is touched, whatever its
                 // partyIdFrom, so comments set from one customer's page show up on the linkman's
                 // links to all parties.
                 for(GenericValue partyRelationship:partyRelationshipList){
                     partyRelationship.set("comments", comments);
                     linkmanList.add(partyRelationship);
                 }  
             }
             
             if(linkmanList!=null){
                 // storeAll inserts values that do not yet exist and updates those that do, which
                 // lets the new history row and the changed rows share one call.
                 delegator.storeAll(linkmanList);
             }
             
             return "success";
         }catch(GenericEntityException e){
             // Entity errors return "error" without writing a body or printing the exception.
             return "error";
         
         }
         
    }
    
    
    /**
     * Loads the customer named by the "partyId" parameter into the request as "partyGroup" or
     * "person", depending on the party type, for the next view; findProductIsCustomerList also
     * calls it to add the same attributes.
     */
    public static String customerInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
         //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
            return "error";
        }
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        
         //获取客户partyId
          String partyId=request.getParameter("partyId");
          // Exposed as "partyCustomerId" even when the party is not found.
          request.setAttribute("partyCustomerId", partyId);
        try{  
            //判断是group还是Person
            GenericValue party = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",partyId));
            // An unknown party returns "error" with no body, and neither profile attribute is set.
            if(party==null){
                return "error";
            }
            String partyTypeId = (String) party.get("partyTypeId");
            // Only PARTY_GROUP loads a PartyGroup; every other type, such as PERSON, is read from
            // Person. A missing detail row leaves its attribute unset but still returns "success".
            if (partyTypeId.equals("PARTY_GROUP")){
                GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId",partyId));
                if(partyGroup!=null){
                    request.setAttribute("partyGroup", partyGroup);
                }       
            }else{
               GenericValue person=delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId",partyId));
               if(person!=null){
                   request.setAttribute("person", person);
               }
            }  
        return "success";
               
            }catch(GenericEntityException e){
                e.printStackTrace();
                return  "error";
        }
    }
    
    //查询关联产品   
    public static String findProductIsCustomerList(HttpServletRequest request,HttpServletResponse response)throws IOException{
        
         //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
            return "error";
        }
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        
         //获取客户partyId
          String partyId=request.getParameter("partyId");
        try{      
            //产品ID表
            List<String> productIdList=new ArrayList<String>();
            //产品表
            List<GenericValue> productList=new ArrayList<GenericValue>();
            //订单ID表
            List<String> orderIdIdList=new ArrayList<String>();
            // Builds the product list for a customer page in three steps: the distinct orderIds
            // where the party has any role, the distinct productIds on those orders' items, then
            // one Product row per productId. OrderHeaderAndRoles has a row per order and role, so
            // one order can appear several times and is kept once by the contains check.
            List<GenericValue> orderHeaderAndRolesList= delegator.findByAnd("OrderHeaderAndRoles", UtilMisc.toMap("partyId",partyId));
            for(GenericValue orderHeaderAndRoles:orderHeaderAndRolesList ){
                 String orderId=(String)orderHeaderAndRoles.get("orderId");
                 if(!orderIdIdList.contains(orderId)){
                     orderIdIdList.add(orderId);
                 }
            }
            // With no orders the item and product steps are skipped and "productList" is never
            // set, so the view receives no such attribute.
            if(orderIdIdList.size()>0){
             //找到订单对应的订单细目
                for(String orderId:orderIdIdList){
                    List<GenericValue> orderItemList=delegator.findByAnd("OrderItem", UtilMisc.toMap("orderId",orderId));
                    for(GenericValue orderItem:orderItemList){
                            String productId=(String)orderItem.get("productId");
                            // contains on a List keeps first-seen order at the cost of a scan per
                            // item; a productId repeated across orders is kept once.
                            if(!productIdList.contains(productId)){
                                productIdList.add(productId);
                            }
                        }
                }
                    if(productIdList.size()>0){
                        for(String productId:productIdList){
                            // One primary-key lookup per distinct product; the result is added as
                            // returned.
                            GenericValue product=delegator.findByPrimaryKey("Product", UtilMisc.toMap("productId", productId));
                            productList.add(product);
                        }
                        // Set only when at least one product id was found.
                        request.setAttribute("productList", productList);
                        System.out.println("productList长度为：" + productList.size());
                    }
        
          }            
            // Adds the customer's party attributes from the same "partyId" parameter. Its return
            // value, including "error" for an unknown party, is ignored, so this method still
            // returns "success".
            customerInfo(request, response);   
            return "success";
            
        }catch(GenericEntityException e){
            e.printStackTrace();
            return "error";
        }
        
    }
    
     /*
     * 查询关联产品
     */
    public static Map<String, Object> findProductAssociated(DispatchContext dctx, Map<String, ?extends Object> context) {
    	// Service that returns one page of OrderHeaderAndRoles rows for a party, with page
    	// metadata. The result map starts as success and gains pageIndex, pageSize, productAcList,
    	// productAcListSize, lowIndex and highIndex.
    	Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        
        //页面索引
		int pageIndex = 0;
		// PAGE_INDEX is zero-based and may arrive as a decimal string: "2.7" gives 2 through
		// Math.floor, "3" gives 3, and a missing or non-numeric value throws inside the try and
		// falls back to 0.
		try {
			String pageYe=(String) context.get("PAGE_INDEX");//传递来的值
			if(pageYe.indexOf(".")!=-1){
				Double pageYeDouble=new Double(pageYe);
				int yeshu=(int) Math.floor(pageYeDouble);//返回小于等于双精度对象表示的数字的最大整数值
				pageIndex=yeshu; // 获取当前页码值,java中一般从0开始
			}else{
				pageIndex=Integer.parseInt(pageYe);
			}
		}catch(Exception e){
			pageIndex = 0 ;
		}
        result.put("pageIndex", pageIndex);
         
        //每页数量
        int pageSize = 40;
        // The 40 above is always replaced: a parseable PAGE_SIZE wins, and a missing or bad one
        // lands in the catch and becomes 30. For example, no PAGE_SIZE in the context yields
        // pageSize 30.
        try {
        	pageSize = Integer.parseInt((String) context.get("PAGE_SIZE")); // 页面上显示的记录条数
        }catch(Exception e){
        	pageSize = 30;
        }
        //客户id
        String partyId = (String)context.get("partyId");
        result.put("pageSize", pageSize);
        
        
        //产品列表
		List<GenericValue> productAcList = null;
		//客户关联的产品数量
		int productAcListSize = 0;
		int lowIndex = 0;
		int highIndex = 0;
		// 创建条件
		List conditions = FastList.newInstance(); 
		//查找的字段
        List<String> fieldsToSelect = FastList.newInstance();
        // These are passed to the list query below as the selected columns.
        fieldsToSelect.add("productId");
        fieldsToSelect.add("productName");
        fieldsToSelect.add("createByUserLogin");
        fieldsToSelect.add("brandName");
        fieldsToSelect.add("internalName");
        fieldsToSelect.add("quantityUomId");
        
        
        // Rows are sorted by productId ascending.
        List<String> orderBy = FastList.newInstance();
        orderBy.add("productId");
         
		try {
		    List<GenericValue> orderHeaderAndRolesList= delegator.findByAnd("OrderHeaderAndRoles", UtilMisc.toMap("partyId",partyId));
		    for(GenericValue orderHeaderAndRoles:orderHeaderAndRolesList ){
	                 String orderId=(String)orderHeaderAndRoles.get("orderId");
	                 delegator.findByAnd("OrderItem", UtilMisc.toMap("orderId",orderId));
		    }
		    
	         //构建分页对象 
			EntityFindOptions findOpts = new EntityFindOptions(true,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
			// 设置查询条件：参与者
			conditions.add(EntityCondition.makeCondition("partyId", EntityOperator.EQUALS, partyId));
			conditions.add(EntityCondition.makeCondition("partyId", EntityOperator.EQUALS, partyId));
			EntityCondition cond = null;
			 
			// The conditions are joined with AND and restrict rows to the given partyId.
			cond = EntityCondition.makeCondition(conditions, EntityOperator.AND);
			
            // 取得符合条件的所有订单
			@SuppressWarnings("unchecked")
			EntityListIterator pli = delegator.findListIteratorByCondition("OrderHeaderAndRoles", cond,null, fieldsToSelect, orderBy, findOpts);
			// lowIndex is one-based, as getPartialList expects. With pageIndex 2 and pageSize 30,
			// lowIndex is 61 and highIndex 90, so rows 61 to 90 are requested.
			lowIndex = pageIndex * pageSize + 1 ;
			highIndex = (pageIndex +1) * pageSize;
		
			 // 提取要显示数量的数据
			productAcList = pli.getPartialList(lowIndex, pageSize);
			// Moving to the last row of the scroll-insensitive cursor makes currentIndex the total
			// row count; with 75 rows, highIndex 90 is cut to 75, so a view can show 61 to 75 of
			// 75.
			pli.last();
			productAcListSize = pli.currentIndex();// 总数量 
			if(highIndex>productAcListSize){
				highIndex = productAcListSize;
			}
			// The cursor holds a database connection until it is closed.
			pli.close();
		} catch (GenericEntityException e) {
			String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
			return ServiceUtil.returnError(errMsg);
        }
         
        // Keeps the result key present as an empty list when no page was read.
        if (productAcList == null) {
        	productAcList = FastList.newInstance();
        	productAcListSize = 0;
        }
        result.put("productAcList", productAcList);
        result.put("productAcListSize",productAcListSize);
        result.put("highIndex", highIndex);
        result.put("lowIndex", lowIndex);
        return result;
    }
    
    
    /*
     * 查询关联订单
     */
    public static Map<String, Object> FindorderAssociated(DispatchContext dctx, Map<String, ?extends Object> context) {
    	// Same paging scheme as findProductAssociated, but it returns order header fields for the
    	// party, newest orderDate first, under orderAcList and orderAcListSize.
    	Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        
        //页面索引
		int pageIndex = 0;
		// Same page-index parsing: decimals are floored and anything unparseable becomes 0.
		try {
			String pageYe=(String) context.get("PAGE_INDEX");//传递来的值
			if(pageYe.indexOf(".")!=-1){
				Double pageYeDouble=new Double(pageYe);
				int yeshu=(int) Math.floor(pageYeDouble);//返回小于等于双精度对象表示的数字的最大整数值
				pageIndex=yeshu; // 获取当前页码值,java中一般从0开始
			}else{
				pageIndex=Integer.parseInt(pageYe);
			}
		}catch(Exception e){
			pageIndex = 0 ;
		}
        result.put("pageIndex", pageIndex);
         
        //每页数量
        int pageSize = 40;
        // A missing or bad PAGE_SIZE becomes 30; the initial 40 never reaches the result.
        try {
        	pageSize = Integer.parseInt((String) context.get("PAGE_SIZE")); // 页面上显示的记录条数
        }catch(Exception e){
        	pageSize = 30;
        }
        //客户id
        String partyId = (String)context.get("partyId");
        result.put("pageSize", pageSize);
        
        
        //订单列表
		List<GenericValue> orderAcList = null;
		//客户关联的订单数量
		int orderAcListSize = 0;
		int lowIndex = 0;
		int highIndex = 0;
		// 创建条件
		List conditions = FastList.newInstance(); 
		//查找的字段
        List<String> fieldsToSelect = FastList.newInstance();
        fieldsToSelect.add("partyId");
        fieldsToSelect.add("orderId");
        fieldsToSelect.add("orderName");
        fieldsToSelect.add("orderDate");
        fieldsToSelect.add("statusId");
        fieldsToSelect.add("createdBy");
        fieldsToSelect.add("grandTotal");
        
        
        List<String> orderBy = FastList.newInstance();
        // The leading minus sorts descending, so the newest orders come first.
        orderBy.add("-orderDate");
         
		try {
			//构建分页对象 
			EntityFindOptions findOpts = new EntityFindOptions(true,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
			// 设置查询条件：参与者
			conditions.add(EntityCondition.makeCondition("partyId", EntityOperator.EQUALS, partyId));
			conditions.add(EntityCondition.makeCondition("partyId", EntityOperator.EQUALS, partyId));
			EntityCondition cond = null;
			 
			cond = EntityCondition.makeCondition(conditions, EntityOperator.AND);
			
            // 取得符合条件的所有订单
			@SuppressWarnings("unchecked")
			EntityListIterator pli = delegator.findListIteratorByCondition("OrderHeaderAndRoles", cond,null, fieldsToSelect, orderBy, findOpts);
			// With pageIndex 0 and pageSize 30 this asks for rows 1 to 30; with 12 matching rows
			// highIndex is cut to 12 below.
			lowIndex = pageIndex * pageSize + 1 ;
			highIndex = (pageIndex +1) * pageSize;
		
			// 提取要显示数量的数据
			orderAcList = pli.getPartialList(lowIndex, pageSize);
			pli.last();
			// The total count comes from the cursor after last(), not from a separate count query.
			orderAcListSize = pli.currentIndex();// 关联订单总数量 
			if(highIndex>orderAcListSize){
				highIndex = orderAcListSize;
			}
			pli.close();// 关闭EntityListIterator，释放资源 
		} catch (GenericEntityException e) {
			String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
			return ServiceUtil.returnError(errMsg);
        }
         
        // The null guard keeps orderAcList non-null in the result.
        if (orderAcList == null) {
        	orderAcList = FastList.newInstance();
        	orderAcListSize = 0;
        }
        result.put("orderAcList",orderAcList);
        result.put("orderAcListSize",orderAcListSize);
        result.put("highIndex", highIndex);
        result.put("lowIndex", lowIndex);
        return result;
    }
    
    
    //获取客户联系人详细信息
      public static String customerLinkmanInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
          //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        // Loads a customer profile and one contact person for a detail view: the customer from
        // "partyIdCustomer" goes to "partyGroup" or "person", and the contact from "partyId" goes
        // to "partylinkman".
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
            return "error";
        }
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        
         //获取客户partyId
          String partyIdCustomer=request.getParameter("partyIdCustomer");
          // Set before the lookup, so the view gets the customer id even when the customer is not
          // found.
          request.setAttribute("partyIdCustomer", partyIdCustomer);
          String partyId=request.getParameter("partyId");
        try{  
            //判断是group还是Person
            GenericValue party = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",partyIdCustomer));
            // An unknown customer returns "error" with no body, and the linkman is not loaded.
            if(party==null){
                return "error";
            }
            String partyTypeId = (String) party.get("partyTypeId");
            // Same split as customerInfo: PARTY_GROUP reads PartyGroup, any other type reads
            // Person.
            if (partyTypeId.equals("PARTY_GROUP")){
                GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId",partyIdCustomer));
                if(partyGroup!=null){
                    request.setAttribute("partyGroup", partyGroup);
                }       
            }else{
               GenericValue person=delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId",partyIdCustomer));
               if(person!=null){
                   request.setAttribute("person", person);
               }
            }  
            //获得联系人并保存
            GenericValue partylinkman=delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId",partyId));
            // Set without a null check, so a missing contact person leaves the attribute null.
            request.setAttribute("partylinkman", partylinkman);
            return "success";
                   
                }catch(GenericEntityException e){
                    e.printStackTrace();
                    return  "error";
            }
        
    }
    
	/**
	 * Loads the party group or person of the customer given by the "partyId" parameter into the request.
	 * 
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 * @return "success" or "error"
	 * @throws IOException 
	 */
	public static String deletedCustomerLinkmanList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		String partyIdCustomer = request.getParameter("partyId");
		// The id arrives as "partyId" but is exposed as "partyIdCustomer".
		request.setAttribute("partyIdCustomer", partyIdCustomer);

		try {
			// Same flow as customerInfo apart from the attribute name: an unknown party returns
			// "error" and a missing detail row leaves its attribute unset.
			GenericValue aValue = delegator.findByPrimaryKey("Party", UtilMisc.toMap("partyId", partyIdCustomer));
			if (aValue == null) {
				return "error";
			}
			String partyTypeId = (String)aValue.get("partyTypeId");
			
			if (partyTypeId.equals("PARTY_GROUP")) {
				GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", partyIdCustomer));
				if(partyGroup != null){
					request.setAttribute("partyGroup", partyGroup);
				}
			}else {
				GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", partyIdCustomer));
				if(person != null){
					request.setAttribute("person", person);
				}
			}
			
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return "error";
		}
		
		return "success";
	}
	/**
	 * Updates a person customer's name, nickname and comments after canChangeParty approves.
	 * Errors here are plain text, not the single-quoted JSON-like bodies most other handlers
	 * write.
	 */
	public static String updateCustomerForPerson(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()));
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()));
			return "error";
		}

		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();  
		String partyId = request.getParameter("partyId");
		String firstName = request.getParameter("firstName");
		String nickname = request.getParameter("nickname");
		String comments = request.getParameter("comments");
		
		// Exposed before the permission check so the next view knows which party was meant.
		request.setAttribute("partyId",partyId);
		
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");

		if (!canChangeParty(request, userLogin, partyId)) {
			response.getWriter().write("您没有此操作的权限");
			return "error";
		}
		try {
			// Name history follows the same rule as updateCustomerLinkman: a non-empty new name
			// that differs adds a PartyNameHistory row holding the old name.
			GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", partyId));
			String oldFistName = person.getString("firstName");
			if(firstName != null && !firstName.equals("") && !firstName.equals(oldFistName)){
				person.set("firstName",firstName);
				GenericValue partyNameHistory = delegator.makeValue("PartyNameHistory");
				partyNameHistory.put("partyId", partyId);
				partyNameHistory.put("changeDate", nowTimestamp);
				partyNameHistory.put("firstName", oldFistName);
				// The history row is created at once, before the Person store, so a failure when
				// storing Person leaves the history row written.
				delegator.create(partyNameHistory);
			}
			// Nickname and comments are always overwritten, so an absent parameter clears the
			// stored value to null.
			person.put("nickname",nickname);
			person.put("comments",comments);
			delegator.store(person);
			
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return "error";
		}
		
		return "success";
	}	
	/**
	 * Toggles, rather than deletes, the relationship rows from "partyId1" to "partyId2": each
	 * enabled row becomes PARTY_DISABLED and each disabled row becomes PARTY_ENABLED, so calling
	 * it twice restores the original state.
	 */
	public static String delCustomerLinkman(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		String partyIdTo = request.getParameter("partyId2");
		String partyIdFrom = request.getParameter("partyId1");
		// The from-side id is handed to the next view as "partyId".
		request.setAttribute("partyId", partyIdFrom);
		// Permission is granted when canChangeParty passes for either end of the relationship.
		if (!canChangeParty(request, userLogin, partyIdFrom) && !canChangeParty(request, userLogin, partyIdTo)) {
			response.getWriter().write("{error:'您没有此操作的权限'}");
			return "error";
		}
		
		try {
			List<GenericValue> partyRelationshipList = delegator.findByAnd("PartyRelationship",UtilMisc.toMap("partyIdFrom", partyIdFrom,"partyIdTo",partyIdTo));
			Iterator<GenericValue> iterator = partyRelationshipList.iterator();
			
			// toggles each relationship between enabled and disabled
			while(iterator.hasNext()){
				GenericValue partyRelationship = iterator.next();
				// Only the exact value PARTY_DISABLED counts as disabled; any other status,
				// including null, is switched to PARTY_DISABLED.
				if("PARTY_DISABLED".equals(partyRelationship.get("statusId"))){
					partyRelationship.set("statusId","PARTY_ENABLED");
				}else{
					partyRelationship.set("statusId","PARTY_DISABLED");
				}
				// Each row is stored on its own, so an error part way leaves the earlier rows
				// already toggled.
				delegator.store(partyRelationship);
			}
			
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		
		return "success";
	}
	/**
	 * Returns the contactNumber of the party's first PHONE_WORK contact mechanism, or null when
	 * there is none or a lookup fails. findByAnd has no ordering here, so with several work phones
	 * the row returned is whichever the database yields first, and no date filter is applied to
	 * the purposes.
	 */
	public static String linkmanTelePhone(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PHONE_WORK")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						// Returns on the first PHONE_WORK match; later matches are never examined.
						return aValue.getString("contactNumber");
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			// An entity error is reported as null, the same as having no phone.
			return null;
		}
		
		return null;
	}
	/**
	 * Same walk as linkmanTelePhone, but for the FAX_NUMBER purpose; returns the fax contactNumber
	 * or null.
	 */
	public static String linkmanFaxNumber(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("FAX_NUMBER")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						return aValue.getString("contactNumber");
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Returns the first non-empty comments found on any relationship whose partyIdTo is the party,
	 * in database order; null when none has one.
	 */
	public static String linkmanComments(GenericDelegator delegator,String partyId){		
		String comments = null;
		
		try{
			List<GenericValue> partyRelationshipList = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo",partyId));
			if(partyRelationshipList !=null){
				Iterator<GenericValue> iterator = partyRelationshipList.iterator();
				while(iterator.hasNext()){
					GenericValue partyRelationship = iterator.next();
					comments = (String)partyRelationship.get("comments");
					// Empty strings are skipped, so a later row with real text can still be
					// returned.
					if(comments != null && !comments.equals("")){
						return comments;
					}
				}
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	/**
	 * Same walk as linkmanTelePhone but returns the work phone's areaCode, which the create
	 * handlers store on TelecomNumber.
	 */
	public static String linkmanQuhao(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PHONE_WORK")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						return aValue.getString("areaCode");
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	/**
	 * Returns the areaCode of the first FAX_NUMBER mechanism, mirroring linkmanQuhao.
	 */
	public static String linkmanFaxQuhao(GenericDelegator delegator,String partyId){
		GenericValue aValue = null;
		
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				Iterator<GenericValue> iterator = partyContactMechPurposeList.iterator();
				while(iterator.hasNext()){
					GenericValue partyContactMechPurpose = iterator.next();
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("FAX_NUMBER")){
						
						aValue = delegator.findByPrimaryKey("TelecomNumber",UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						return aValue.getString("areaCode");
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		
		return null;
	}
	/**
	 * Returns the extension of the first work phone. The extension lives on PartyContactMech, not
	 * TelecomNumber, matching where the create handlers put it, so a second query by party and
	 * contactMechId is needed.
	 */
	public static String linkmanFenji(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PHONE_WORK")){
						List<GenericValue> partyContactMechList = delegator.findByAnd("PartyContactMech", UtilMisc.toMap("partyId",partyId,"contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(partyContactMechList != null){
							Iterator<GenericValue> iterator = partyContactMechList.iterator();
							// When a PHONE_WORK purpose has no PartyContactMech row, the loop
							// moves on to the next work phone instead of returning.
							if(iterator.hasNext()){
								GenericValue partyContactMech = iterator.next();
								return partyContactMech.getString("extension");
								
							}
						}
					}
				}
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	/**
	 * Fax version of linkmanFenji: the extension of the first FAX_NUMBER mechanism that has a
	 * PartyContactMech row.
	 */
	public static String linkmanFaxFenji(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("FAX_NUMBER")){
						List<GenericValue> partyContactMechList = delegator.findByAnd("PartyContactMech", UtilMisc.toMap("partyId",partyId,"contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(partyContactMechList != null){
							Iterator<GenericValue> iterator = partyContactMechList.iterator();
							if(iterator.hasNext()){
								GenericValue partyContactMech = iterator.next();
								return partyContactMech.getString("extension");
							}
						}
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	/**
	 * Returns the infoString of the first PRIMARY_EMAIL ContactMech, which is where the create
	 * handlers store the trimmed address; a purpose whose ContactMech is missing is skipped.
	 */
	public static String linkmanEmailAddress(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("PRIMARY_EMAIL")){
						GenericValue contactMech = delegator.findByPrimaryKey("ContactMech", UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(contactMech != null){
							return contactMech.getString("infoString");
						}
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	/**
	 * Returns address1 of the first SHIPPING_LOCATION PostalAddress, or null. The address helper
	 * further down reads GENERAL_LOCATION instead; the party create handlers give their address
	 * both purposes.
	 */
	public static String linkmanPostalAddress(GenericDelegator delegator,String partyId){
		try{
			List<GenericValue> partyContactMechPurposeList = delegator.findByAnd("PartyContactMechPurpose", UtilMisc.toMap("partyId",partyId));
			if(partyContactMechPurposeList != null){
				for(GenericValue partyContactMechPurpose : partyContactMechPurposeList){
					if(partyContactMechPurpose.getString("contactMechPurposeTypeId").equals("SHIPPING_LOCATION")){
						GenericValue postalAddress = delegator.findByPrimaryKey("PostalAddress", UtilMisc.toMap("contactMechId",partyContactMechPurpose.get("contactMechId")));
						if(postalAddress != null){
							return postalAddress.getString("address1");
						}
					}
				}				
			}
			else
				return null;
		} catch (GenericEntityException e) {
			return null;
		}
		return null;
	}
	/**
	 * Builds "deletedCustomerList" for the view: disabled parties that hold the CUSTOMER role,
	 * each as its Person or PartyGroup row.
	 */
	public static String deletedCustomerList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}
		List<GenericValue> deletedCustomerList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			Security security = (Security)request.getAttribute("security");
			// The check below compares the user's partyId, not the login id, with "admin".
			String personId = (String)userLogin.get("partyId");
			//判断是否有查询全部已删除客户的权限
			if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin) || personId.equals("admin") ){
				// Users with the manager permission or partyId "admin" see every disabled
				// customer; all others see only parties whose createdByUserLogin is their own
				// login id.
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED"));	
				for(GenericValue party: partyList){
					// The role check costs one primary-key lookup per disabled party.
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","CUSTOMER"));					
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						// PERSON and MEMBER parties are shown from Person; any other type, such as
						// PARTY_GROUP, from PartyGroup.
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(person);
							
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedCustomerList",deletedCustomerList);
			}else{
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED","createdByUserLogin",userLogin.getString("userLoginId")));
				
				for(GenericValue party:partyList){
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","CUSTOMER"));
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(person);
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedCustomerList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedCustomerList",deletedCustomerList);
			}
		} catch (GenericEntityException e) {
			// On an entity error the list attribute is not set and "error" is returned without a
			// body.
			return "error";
		}
		return "success";

	}
	/**
	 * Returns every PartyRelationship row reachable from departmentId by following partyIdFrom to
	 * partyIdTo, of any relationship type. The direct rows come first, then each child's subtree
	 * in turn: for A to B, A to C and B to D the result is [A-B, A-C, B-D]. The relationships must
	 * not form a cycle, since each step recurses without tracking visited parties.
	 */
	public static List<GenericValue> BumenDigui(GenericDelegator delegator,String departmentId) 
			throws GenericEntityException {
		List<GenericValue> departmentList = new ArrayList<GenericValue>();
		//查询其下属的一级部门
		List<GenericValue> partyRelationshipList = delegator.findByAnd("PartyRelationship", UtilMisc.toMap( "partyIdFrom",departmentId));	
			if(partyRelationshipList.size() > 0){
				departmentList.addAll(partyRelationshipList);
				for(GenericValue gv: partyRelationshipList){					
					// A party reached by two paths is expanded twice, so its rows appear twice in
					// the result.
					departmentList.addAll(BumenDigui(delegator,gv.getString("partyIdTo")));
				}
			}
		return departmentList;
	}
	/**
	 * Same as deletedCustomerList but filters on the SUPPLIER role and sets "deletedSupplierList".
	 */
	public static String deletedSupplierList(HttpServletRequest request, HttpServletResponse response) throws IOException {
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		if (userLogin == null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()) + "'}");
			return "error";
		}
		if (userLogin.get("partyId")==null) {
			response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()) + "'}");
			return "error";
		}
		List<GenericValue> deletedSupplierList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		try {
			Security security = (Security)request.getAttribute("security");
			String personId = (String)userLogin.get("partyId");
			//判断是否有查询全部已删除供应商的权限
			if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin) || personId.equals("admin") ){
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED"));	
				for(GenericValue party: partyList){
					// A party holding both the CUSTOMER and SUPPLIER roles appears in both deleted
					// lists.
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","SUPPLIER"));					
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(person);
							
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedSupplierList",deletedSupplierList);
			}else{
				List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("statusId","PARTY_DISABLED","createdByUserLogin",userLogin.getString("userLoginId")));				
				for(GenericValue party:partyList){
					GenericValue partyRole2 = delegator.findByPrimaryKey("PartyRole",UtilMisc.toMap("partyId", party.get("partyId"),"roleTypeId","SUPPLIER"));
					if(partyRole2 != null){ 
						String partyTypeId = (String)party.get("partyTypeId");
						if(partyTypeId.equals("PERSON") || partyTypeId.equals("MEMBER")){
							GenericValue person = delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(person);
						}else{
							GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",party.getString("partyId")));
							deletedSupplierList.add(partyGroup);
						}
					}
				}
				request.setAttribute("deletedSupplierList",deletedSupplierList);
			}
		} catch (GenericEntityException e) {
			return "error";
		}
		return "success";

	}

	/**
	 * Links an existing customer ("partyId1") to an existing contact ("partyId2") with an
	 * EMPLOYMENT relationship from role ACCOUNT to role CONTACT, creating either PartyRole row
	 * first when it is missing.
	 */
	public static String relationalOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		String partyCustomer = request.getParameter("partyId1");
		String partyLinkman = request.getParameter("partyId2");
		// Exposed for the next view before any write, so it is present on error too.
		request.setAttribute("partyId", partyCustomer);
	
		try {
			// The relationship below names roleTypeIdFrom ACCOUNT and roleTypeIdTo CONTACT, and
			// these checks add those PartyRole rows first; an existing role is left alone, so
			// linking again adds no duplicate roles.
			List<GenericValue> isContactList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyLinkman ,"roleTypeId","CONTACT"));
			if(isContactList.size()==0){
				GenericValue partyRole = delegator.makeValue("PartyRole");
				partyRole.put("partyId", partyLinkman);
				partyRole.put("roleTypeId", "CONTACT");
				delegator.create(partyRole);
			}
			List<GenericValue> isAccountList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyCustomer ,"roleTypeId","ACCOUNT"));
			if(isAccountList.size()==0){
				GenericValue accountRole = delegator.makeValue("PartyRole");
				accountRole.put("partyId", partyCustomer);
				accountRole.put("roleTypeId", "ACCOUNT");
				delegator.create(accountRole);
			}
		} catch (GenericEntityException e1) {
			
			e1.printStackTrace();
			return "error";
		}
		
		
		// The role rows are committed before this point by separate create calls, so a failure
		// creating the relationship leaves the roles in place.
		GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
		partyRelationship.put("partyIdFrom", partyCustomer);
		partyRelationship.put("partyIdTo", partyLinkman);
		partyRelationship.put("roleTypeIdFrom","ACCOUNT");
		partyRelationship.put("roleTypeIdTo", "CONTACT");
		partyRelationship.put("fromDate", nowTimestamp);
		partyRelationship.put("statusId", "PARTY_ENABLED");
		partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
		try {
			delegator.create(partyRelationship);
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return "error";
		}
		return "success";
	}

	/**
	 * Lists enabled MEMBER parties with the CUSTOMER role that no PartyRelationship points to,
	 * meaning customers not yet linked from anything, and stores the list in the session.
	 */
	public static String tempRelevance(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> notTempRelevanceCustomerLinkmanList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		List<GenericValue> isInPartyRelationship;
		try {
			List<GenericValue> partyLinkmanList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "MEMBER", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyLinkmanList) {
				List<GenericValue> partyRoleList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "CUSTOMER"));
				if (partyRoleList.size() != 0) {
					// Any incoming relationship counts, whatever its type or status, including
					// disabled ones.
					isInPartyRelationship = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo", party.getString("partyId")));
					if (isInPartyRelationship.size() == 0) {
						notTempRelevanceCustomerLinkmanList.add(party);
					}
				}
			}
			// Stored in the session, not the request, so it outlives this request and is replaced
			// on the next successful call; on an entity error the previous list stays.
			request.getSession().setAttribute("notTempRelevanceCustomerLinkmanList", notTempRelevanceCustomerLinkmanList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}


	/**
	 * Same rows as relationalOperation: the supplier side also gets role ACCOUNT and the contact
	 * gets role CONTACT, with no supplier-specific role.
	 */
	public static String relationalOperationSupplier(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		String partyCustomer = request.getParameter("partyId1");
		String partyLinkman = request.getParameter("partyId2");
		request.setAttribute("partyId", partyCustomer);

		try {
			List<GenericValue> isContactList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyLinkman ,"roleTypeId","CONTACT"));
			if(isContactList.size()==0){
				GenericValue partyRole = delegator.makeValue("PartyRole");
				partyRole.put("partyId", partyLinkman);
				partyRole.put("roleTypeId", "CONTACT");
				delegator.create(partyRole);
			}
			List<GenericValue> isAccountList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", partyCustomer ,"roleTypeId","ACCOUNT"));
			if(isAccountList.size()==0){
				GenericValue accountRole = delegator.makeValue("PartyRole");
				accountRole.put("partyId", partyCustomer);
				accountRole.put("roleTypeId", "ACCOUNT");
				delegator.create(accountRole);
			}
		} catch (GenericEntityException e1) {

			e1.printStackTrace();
			return "error";
		}


		GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
		partyRelationship.put("partyIdFrom", partyCustomer);
		partyRelationship.put("partyIdTo", partyLinkman);
		partyRelationship.put("roleTypeIdFrom","ACCOUNT");
		partyRelationship.put("roleTypeIdTo", "CONTACT");
		partyRelationship.put("fromDate", nowTimestamp);
		partyRelationship.put("statusId", "PARTY_ENABLED");
		partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
		try {
			delegator.create(partyRelationship);
		} catch (GenericEntityException e) {
			e.printStackTrace();
			return "error";
		}
		return "success";
	}

	/**
	 * Supplier counterpart of tempRelevance, matching the SUPPLIER role and storing
	 * "notTempRelevanceSupplierLinkmanList" in the session.
	 */
	public static String tempRelevanceSupplier(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> notTempRelevanceSupplierLinkmanList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		List<GenericValue> isInPartyRelationship;
		try {
			List<GenericValue> partyLinkmanList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "MEMBER", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyLinkmanList) {
				List<GenericValue> partyRoleList = delegator.findByAnd("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "SUPPLIER"));
				if (partyRoleList.size() != 0) {
					isInPartyRelationship = delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo", party.getString("partyId")));
					if (isInPartyRelationship.size() == 0) {
						notTempRelevanceSupplierLinkmanList.add(party);
					}
				}
			}
			request.getSession().setAttribute("notTempRelevanceSupplierLinkmanList", notTempRelevanceSupplierLinkmanList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * Puts into "customerList" the PartyGroup of every enabled PARTY_GROUP party holding both the
	 * ACCOUNT and CUSTOMER roles; createPartyInSupplyChain grants both roles, so groups made there
	 * appear here.
	 */
	public static String customerList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> customerList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue partyGroup;
		GenericValue customerRole;
		GenericValue accountRole;
		try {
			List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "PARTY_GROUP", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyList) {
				// Two primary-key lookups per enabled group, so the cost grows with the number of
				// groups, not the number of customers.
				accountRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "ACCOUNT"));
				customerRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "CUSTOMER"));
				if (accountRole != null && customerRole != null) {
					partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", party.getString("partyId")));
					customerList.add(partyGroup);
				}
			}
			request.setAttribute("customerList", customerList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

	/**
	 * Supplier counterpart of customerList, requiring the ACCOUNT and SUPPLIER roles.
	 */
	public static String supplierList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");

		if (userLogin == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
			return "error";
		}
		if (userLogin.get("partyId") == null) {
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault())+"'}");
			return "error";
		}
		List<GenericValue> supplierList = new ArrayList<GenericValue>();
		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		GenericValue partyGroup;
		GenericValue SupplierRole;
		GenericValue accountRole;
		try {
			List<GenericValue> partyList = delegator.findByAnd("Party", UtilMisc.toMap("partyTypeId", "PARTY_GROUP", "statusId", "PARTY_ENABLED"));
			for (GenericValue party : partyList) {
				accountRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "ACCOUNT"));
				SupplierRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", party.get("partyId"), "roleTypeId", "SUPPLIER"));
				if (accountRole != null && SupplierRole != null) {
					partyGroup = delegator.findByPrimaryKey("PartyGroup", UtilMisc.toMap("partyId", party.getString("partyId")));
					supplierList.add(partyGroup);
				}
			}
			request.setAttribute("supplierList", supplierList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
		}
		return "success";
	}

  /**
	 * 
	 * @MethodName : createPartyInSupplyChainLinkman
	 * @Description ：创建供应链联系人
	 * @throws IOException
	 */
	public static String createPartyInSupplyChainLinkman(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Creates a new person party as a contact of an existing customer and answers
		// {result:'id'} or a single-quoted error body. All rows are gathered first and written by
		// one storeAll at the end.
		response.setContentType("text/xml;charset=UTF-8");
		GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
		String reult = "success";

		if (userLogin == null) {
			response.getWriter().write(
					"{error:'"
							+ UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin",
									Locale.getDefault()) + "'}");
			return "error";
		}

		if (userLogin.get("partyId") == null) {
			response.getWriter().write(
					"{error:'"
							+ UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull",
									Locale.getDefault()) + "'}");
			return "error";

		}

		GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
		ArrayList<GenericValue> GVArrayList = new ArrayList<GenericValue>();

		// The "data" JSON must contain firstName, partyTypeId, userEmail, custPartyId and
		// comments, because getString throws when a key is missing; that exception is not caught
		// here.
		String data = request.getParameter("data");
		JSONObject jsonObj = JSONObject.fromObject(data);
		String firstName = jsonObj.getString("firstName"); // 姓名
		String partyTypeId = jsonObj.getString("partyTypeId"); // 角色
		String userEmail = jsonObj.getString("userEmail"); // email
		String custPartyId = jsonObj.getString("custPartyId");
		String comments = jsonObj.getString("comments");

		String userWorkContact = ""; // 公司电话号码
		String userWorkArea = ""; // 公司电话区号
		String userWorkExt = ""; // 公司电话分机
		String userFaxContact = "";
		String userFaxArea = "";
		String userFaxExt = "";

		// Work phone and fax parts are optional and stay "" when their key is absent, which skips
		// the matching contact block below.
		if (jsonObj.has("userWorkContact")) {
			userWorkContact = jsonObj.getString("userWorkContact"); // 公司电话号码
		}
		if (jsonObj.has("userWorkArea")) {
			userWorkArea = jsonObj.getString("userWorkArea"); // 公司电话区号
		}
		if (jsonObj.has("userWorkExt")) {
			userWorkExt = jsonObj.getString("userWorkExt"); // 公司电话分机
		}
		if (jsonObj.has("userFaxContact")) {
			userFaxContact = jsonObj.getString("userFaxContact");
		}
		if (jsonObj.has("userFaxArea")) {
			userFaxArea = jsonObj.getString("userFaxArea");
		}
		if (jsonObj.has("userFaxExt")) {
			userFaxExt = jsonObj.getString("userFaxExt");
		}

		if (firstName == null || "".equals(firstName)) {
			response.getWriter().write("{error:'系统提示：会员名称不能为空'}");

			return "error";
		}
		if (partyTypeId == null || "".equals(partyTypeId)) {

			response.getWriter().write("{error:'系统提示：角色类型为空'}");

			return "error";
		}

		// partyTypeId is checked against RoleType, a cached lookup, because it becomes the
		// from-role of the relationship when the customer is not a group.
		try {
			GenericValue roleType = delegator.findByPrimaryKeyCache("RoleType",
					UtilMisc.toMap("roleTypeId", partyTypeId.trim()));
			if (roleType == null) {
				response.getWriter().write("{error:'没有这样的角色类型:" + partyTypeId + "'}");

				return "error";
			}
		} catch (GenericEntityException e) {
			e.printStackTrace();
			response.getWriter().write("{error:'保存时出错'}");
			return "error";
		}

		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		// The new party always gets the CONTACT role, whatever partyTypeId says.
		String roleTypeId = "CONTACT";// 创建的角色为联系人
		// The sequence id is taken before the customer lookup, so a later "no such customer" error
		// still consumes an id.
		String party_id = delegator.getNextSeqId("Party");

		GenericValue party = delegator.makeValue("Party");
		party.put("partyId", party_id);
		party.put("partyTypeId", "PERSON");
		party.put("statusId", "PARTY_ENABLED");
		party.put("createdDate", nowTimestamp);
		party.put("createdByUserLogin", userLogin.getString("userLoginId"));
		party.put("lastModifiedDate", nowTimestamp);
		party.put("lastModifiedByUserLogin", userLogin.getString("userLoginId"));
		GVArrayList.add(party);

		GenericValue person = delegator.makeValue("Person");
		person.put("partyId", party_id);
		person.put("firstName", firstName);

		// 工作电话号码
		if (userWorkContact != null && userWorkContact.matches("\\d{1,18}")) {
			// Only 1 to 18 digits are copied to Person.contactNumber; 18 nines is about 1e18,
			// below Long.MAX_VALUE of about 9.22e18, so valueOf cannot overflow. A value such as
			// "010-1234" is skipped here but still stored as text in TelecomNumber.
			Long phone = Long.valueOf(userWorkContact);
			person.put("contactNumber", phone);
		}
		person.put("emailAddress", userEmail);
		GVArrayList.add(person);

		// 为联系人分配角色类型：_NA_
		GenericValue partyRole1 = delegator.makeValue("PartyRole");
		// Every new party also gets the generic _NA_ role.
		partyRole1.put("partyId", party_id);
		partyRole1.put("roleTypeId", "_NA_");
		GVArrayList.add(partyRole1);

		// 为联系人分配联系人角色类型
		GenericValue partyRole3 = delegator.makeValue("PartyRole");
		partyRole3.put("partyId", party_id);
		partyRole3.put("roleTypeId", roleTypeId);
		GVArrayList.add(partyRole3);

		// 客户的当事人类型
		String partyTypeId2;
		try {
			// The customer must exist; otherwise the handler stops with the id escaped into the
			// message, and nothing has been stored yet.
			GenericValue party2 = delegator.findByPrimaryKey("Party",
					UtilMisc.toMap("partyId", custPartyId));
			if (party2 == null) {
				response.getWriter().write("{error:'没有这样的客户:" + escapeJs(custPartyId) + "'}");
				return "error";
			}
			partyTypeId2 = (String) party2.get("partyTypeId");
			// A group customer is linked from role ACCOUNT; a person customer is linked from the
			// role named by partyTypeId. Both links are EMPLOYMENT relationships to the new
			// CONTACT and carry the comments text.
			if (partyTypeId2.equals("PARTY_GROUP")) {
				// 公司与联系人的关系
				GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
				partyRelationship.put("partyIdFrom", custPartyId);
				partyRelationship.put("partyIdTo", party_id);
				partyRelationship.put("roleTypeIdFrom", "ACCOUNT");// 公司from
				partyRelationship.put("roleTypeIdTo", roleTypeId);// 联系人to
				partyRelationship.put("fromDate", nowTimestamp);
				partyRelationship.put("statusId", "PARTY_ENABLED");
				partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
				partyRelationship.put("comments", comments);
				GVArrayList.add(partyRelationship);
			} else {
				// 联系人之间的关系
				GenericValue partyRelationship = delegator.makeValue("PartyRelationship");
				partyRelationship.put("partyIdFrom", custPartyId);
				partyRelationship.put("partyIdTo", party_id);
				partyRelationship.put("roleTypeIdFrom", partyTypeId);// 联系人from
				partyRelationship.put("roleTypeIdTo", roleTypeId);// 联系人to
				partyRelationship.put("fromDate", nowTimestamp);
				partyRelationship.put("statusId", "PARTY_ENABLED");
				partyRelationship.put("partyRelationshipTypeId", "EMPLOYMENT");
				partyRelationship.put("comments", comments);
				GVArrayList.add(partyRelationship);
			}
		} catch (GenericEntityException e1) {
			e1.printStackTrace();
		}

		// 会员状态为有效
		GenericValue partyStatus = delegator.makeValue("PartyStatus");
		// A PartyStatus row records the initial PARTY_ENABLED status at creation time.
		partyStatus.put("statusId", "PARTY_ENABLED");
		partyStatus.put("partyId", party_id);
		partyStatus.put("statusDate", nowTimestamp);
		GVArrayList.add(partyStatus);

		GenericValue partyDataSource = delegator.makeValue("PartyDataSource");
		// The session's visit id is recorded as the source of the party, with data source
		// ECOMMERCE_SITE.
		String visitId = VisitHandler.getVisitId(request.getSession());
		partyDataSource.put("partyId", party_id);
		partyDataSource.put("dataSourceId", "ECOMMERCE_SITE");
		partyDataSource.put("fromDate", nowTimestamp);
		partyDataSource.put("visitId", visitId);
		partyDataSource.put("isCreate", "Y");
		GVArrayList.add(partyDataSource);

		// 保存联系人电话号码
		if (userWorkContact != null && !"".equals(userWorkContact)) {
			// Each contact kind gets its own ContactMech id, shared by the four rows of that kind:
			// ContactMech, the purpose, PartyContactMech and TelecomNumber.
			String contactMechId = delegator.getNextSeqId("ContactMech");
			GenericValue contactMech = delegator.makeValue("ContactMech");
			contactMech.put("contactMechId", contactMechId);
			contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
			GVArrayList.add(contactMech);

			GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
			party_contact_mech_purpose.put("partyId", party_id);
			party_contact_mech_purpose.put("contactMechId", contactMechId);
			party_contact_mech_purpose.put("contactMechPurposeTypeId", "PHONE_WORK");
			party_contact_mech_purpose.put("fromDate", nowTimestamp);
			GVArrayList.add(party_contact_mech_purpose);

			// The extension is stored here and the area code on TelecomNumber, which is where
			// linkmanFenji and linkmanQuhao read them.
			GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
			partyContactMech.put("partyId", party_id);
			partyContactMech.put("contactMechId", contactMechId);
			partyContactMech.put("fromDate", nowTimestamp);
			partyContactMech.put("roleTypeId", roleTypeId);// 设置联系人访问角色
			partyContactMech.put("allowSolicitation", "Y");// 允许请求标记
			if (userWorkExt != null && !"".equals(userWorkExt)) {
				partyContactMech.put("extension", userWorkExt);// 分机号码
			}
			GVArrayList.add(partyContactMech);

			GenericValue telecom_number = delegator.makeValue("TelecomNumber");
			telecom_number.put("contactMechId", contactMechId);
			if (userWorkArea != null && !"".equals(userWorkArea)) {
				telecom_number.put("areaCode", userWorkArea);// 区号
			}
			telecom_number.put("contactNumber", userWorkContact);// 号码
			GVArrayList.add(telecom_number);
		}
		// 传真
		if (userFaxContact != null && !"".equals(userFaxContact)) {
			// Fax uses the same four-row shape as the work phone, told apart only by the
			// FAX_NUMBER purpose.
			String contactMechId = delegator.getNextSeqId("ContactMech");

			GenericValue contactMech = delegator.makeValue("ContactMech");
			contactMech.put("contactMechId", contactMechId);
			contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
			GVArrayList.add(contactMech);

			GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
			party_contact_mech_purpose.put("partyId", party_id);
			party_contact_mech_purpose.put("contactMechId", contactMechId);
			party_contact_mech_purpose.put("contactMechPurposeTypeId", "FAX_NUMBER");// 传真purpose：FAX_NUMBER
			party_contact_mech_purpose.put("fromDate", nowTimestamp);
			GVArrayList.add(party_contact_mech_purpose);

			GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
			partyContactMech.put("partyId", party_id);
			partyContactMech.put("contactMechId", contactMechId);
			partyContactMech.put("fromDate", nowTimestamp);
			partyContactMech.put("roleTypeId", roleTypeId);// 设置联系人访问角色
			partyContactMech.put("allowSolicitation", "Y");// 允许请求标记
			if (userFaxExt != null && !"".equals(userFaxExt)) {
				partyContactMech.put("extension", userFaxExt);
			}
			GVArrayList.add(partyContactMech);

			GenericValue telecom_number = delegator.makeValue("TelecomNumber");
			telecom_number.put("contactMechId", contactMechId);
			if (userFaxArea != null && !"".equals(userFaxArea)) {
				telecom_number.put("areaCode", userFaxArea);
			}
			telecom_number.put("contactNumber", userFaxContact);// 传真号码
			GVArrayList.add(telecom_number);
		}

		// 电子邮箱
		if (userEmail != null && !"".equals(userEmail)) {
			// Email needs only three rows; the address lives in ContactMech.infoString, trimmed,
			// while Person.emailAddress above keeps the raw value.
			String contactMechId = delegator.getNextSeqId("ContactMech");
			GenericValue contactMech = delegator.makeValue("ContactMech");
			contactMech.put("contactMechId", contactMechId);
			contactMech.put("contactMechTypeId", "EMAIL_ADDRESS");
			contactMech.put("infoString", userEmail.trim());
			GVArrayList.add(contactMech);

			GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
			party_contact_mech_purpose.put("partyId", party_id);
			party_contact_mech_purpose.put("contactMechId", contactMechId);
			party_contact_mech_purpose.put("contactMechPurposeTypeId", "PRIMARY_EMAIL");// 电子邮件
			party_contact_mech_purpose.put("fromDate", nowTimestamp);
			GVArrayList.add(party_contact_mech_purpose);

			GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
			partyContactMech.put("partyId", party_id);
			partyContactMech.put("contactMechId", contactMechId);
			partyContactMech.put("fromDate", nowTimestamp);
			partyContactMech.put("roleTypeId", roleTypeId);// 设置联系人访问角色
			GVArrayList.add(partyContactMech);
		}

		try {
			// The only entity write in this method; every earlier return happens before any party
			// row is written.
			delegator.storeAll(GVArrayList);
		} catch (GenericEntityException e) {
			e.printStackTrace();
			response.getWriter().write("{error:'保存时出错'}");
			return "error";
		}

		// The new party id is returned so the caller can refer to the contact.
		response.getWriter().write("{result:'" + party_id + "'}");

		return reult;
	}

    /**
     * Handles a request to create a person party as a customer or supplier. It writes a JSON-like
     * body ({error:'...'} or {result:'partyId'}) and returns "error" or "success". The "data"
     * parameter must be a JSON object holding firstName, partyTypeId, userAddress, userEmail,
     * comments and nickname, because getString fails when any of them is absent.
     */
    public static String supplyChainCreateSupplierOrCustomerForPerson(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type says XML, but the body is always a single-quoted JSON-like object.
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        String reult = "success";
        if (userLogin == null) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserNoneLogin" , Locale.getDefault()) + "'}");
            return "error";
        }
        if(userLogin.get("partyId") == null){
            response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserPartIdNull" , Locale.getDefault()) + "'}");
            return "error";
        }
        
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        ArrayList<GenericValue> GVArrayList = new ArrayList<GenericValue>();
        String data = request.getParameter("data");
        // fromObject parses the raw parameter outside any try, so a missing or malformed "data"
        // ends in an uncaught JSON exception.
        JSONObject jsonObj = JSONObject.fromObject(data);
        String firstName = jsonObj.getString("firstName");
        String partyTypeId = jsonObj.getString("partyTypeId");
        String USER_ADDRESS = jsonObj.getString("userAddress");
        String userEmail = jsonObj.getString("userEmail");
        String comments = jsonObj.getString("comments");
        String nickname = jsonObj.getString("nickname");
        // Any partyTypeId other than "CUSTOMER" maps to role SUPPLIER. The later RoleType check
        // only requires that partyTypeId exists as a role type, so another valid role type is
        // still stored as SUPPLIER.
        String roleTypeId = "" ;
        if(partyTypeId.equals("CUSTOMER")){
        	roleTypeId = "CUSTOMER"; 
        }else{
        	roleTypeId = "SUPPLIER";
        }
        String userWorkContact = "";
        String userWorkArea = "";
        String userWorkExt = "";
        String userFaxContact = "";
        String userFaxArea = "";
        String userFaxExt = "";
        // Optional phone and fax fields stay "" when their key is absent.
        if(jsonObj.has("userWorkContact")){
        	userWorkContact = jsonObj.getString("userWorkContact");
        }
        if(jsonObj.has("userWorkArea")){
        	userWorkArea = jsonObj.getString("userWorkArea");
        }
        if(jsonObj.has("userWorkExt")){
        	userWorkExt = jsonObj.getString("userWorkExt");
        }
        if(jsonObj.has("userFaxContact")){
        	userFaxContact = jsonObj.getString("userFaxContact");
        }
        if(jsonObj.has("userFaxArea")){
        	userFaxArea = jsonObj.getString("userFaxArea");
        }
        if(jsonObj.has("userFaxExt")){
        	userFaxExt = jsonObj.getString("userFaxExt");
        }
        
        if(firstName == null || "".equals(firstName)){
        	response.getWriter().write("{error:'系统提示：会员名称不能为空'}");
            return "error"; 
        }
        if(partyTypeId == null || "".equals(partyTypeId)){
        	response.getWriter().write("{error:'系统提示：角色类型为空'}");
            return "error"; 
        }
        try {
        	// The role type is looked up trimmed, while the role mapping above compares the raw
        	// text: " CUSTOMER" passes this check and still maps to SUPPLIER.
        	GenericValue roleType = delegator.findByPrimaryKeyCache("RoleType", UtilMisc.toMap("roleTypeId", partyTypeId.trim()));
        	if(roleType == null){
        		response.getWriter().write("{error:'没有这样的角色类型:" + escapeJs(partyTypeId) + "'}");
        		return "error";
        	}
        	// The duplicate check matches on exact trimmed firstName, but the new Person is stored
        	// with the untrimmed name. " Li" and "Li" therefore both pass this check.
        	List<GenericValue> personlist = delegator.findByAnd("Person", UtilMisc.toMap("firstName", firstName.trim()));
        	GenericValue Existparty ;
        	//如果已经存在这样的名字,则判断用户是否已经创建这样的角色,如果已经创建则提示
        	boolean flag = false;
        	String exeistPartyId = "";
        	// A name counts as taken only when some matching person already has this role and its
        	// Party is PARTY_ENABLED. The same name under the other role, or on a disabled party,
        	// is allowed.
        	if(personlist.size() > 0){
        		for(GenericValue existPerson:personlist){
        			 exeistPartyId= existPerson.getString("partyId");
        			 // The duplicate test uses roleTypeId, so an enabled person with this name who
        			 // holds only the other role does not block creation.
        			 GenericValue partyRole = delegator.findByPrimaryKey("PartyRole", UtilMisc.toMap("partyId", exeistPartyId, "roleTypeId", roleTypeId));
        			 if(UtilValidate.isNotEmpty(partyRole)){
        				 Existparty = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",exeistPartyId.trim()));
 	                    if("PARTY_ENABLED".equals(Existparty.getString("statusId"))){
	                    	 flag = true;
	                    	 break;
	                    }
        			 }
        		}
        		if(flag){
        			// exeistPartyId holds the matching party because the loop breaks as soon as
        			// flag is set.
        			String error = "您要创建的[" + firstName.trim() + "]已经存在,id=" + exeistPartyId; 
        			response.getWriter().write("{error:'" + escapeJs(error) +"'}");
		            return "error";
        		}
        	}  
        } catch (GenericEntityException e) {
            e.printStackTrace();
            response.getWriter().write("{error:'保存时出错'}");
            return "error";
        }
       
        // One timestamp is shared by every fromDate, createdDate and statusDate in the new rows.
        Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
        //创建系统为该角色提交数据时创建的PartyId
        String party_id = delegator.getNextSeqId("Party");
        // The party is always a PERSON; the role decides customer or supplier.
        GenericValue party = delegator.makeValue("Party");
        party.put("partyId", party_id);
        party.put("partyTypeId", "PERSON");
        party.put("statusId", "PARTY_ENABLED");
        party.put("createdDate", nowTimestamp);
        party.put("createdByUserLogin", userLogin.getString("userLoginId"));
        party.put("lastModifiedDate", nowTimestamp);
        party.put("lastModifiedByUserLogin", userLogin.getString("userLoginId"));
        GVArrayList.add(party);
        
        //创建Person
        GenericValue person = delegator.makeValue("Person");
        person.put("partyId", party_id);
        person.put("firstName", firstName);
        person.put("comments",comments);
        person.put("nickname",nickname);
        // contactNumber on Person is stored as a Long, so only a plain number is copied there;
        // the TelecomNumber below keeps the number as entered.
        if (userWorkContact != null && userWorkContact.matches("\\d{1,18}")) {
            Long Phone = Long.valueOf(userWorkContact);
            person.put("contactNumber", Phone);
        }
        person.put("emailAddress", userEmail);
        GVArrayList.add(person);
        
        
        //创建会员角色
        GenericValue partyRole1 = delegator.makeValue("PartyRole");
        // Every new party also gets the generic _NA_ role next to its customer or supplier role.
        partyRole1.put("partyId", party_id);
        partyRole1.put("roleTypeId", "_NA_");
        GVArrayList.add(partyRole1);
        
        GenericValue partyRole3 = delegator.makeValue("PartyRole");
        partyRole3.put("partyId", party_id);
        // Same mapping as roleTypeId above, repeated on the raw partyTypeId.
        if(partyTypeId.equals("CUSTOMER")){
        	partyRole3.put("roleTypeId", "CUSTOMER");
        }else{
        	partyRole3.put("roleTypeId", "SUPPLIER");
        }
        GVArrayList.add(partyRole3);
        
        //创建会员状态
        GenericValue partyStatus = delegator.makeValue("PartyStatus");
        partyStatus.put("statusId", "PARTY_ENABLED");
        partyStatus.put("partyId", party_id);
        partyStatus.put("statusDate", nowTimestamp);
        GVArrayList.add(partyStatus);
        
        //创建当前会员来源
        GenericValue partyDataSource = delegator.makeValue("PartyDataSource");
        String visitId = VisitHandler.getVisitId(request.getSession());
        // Records the session's visit and the ECOMMERCE_SITE source for the new party.
        partyDataSource.put("partyId", party_id);
        partyDataSource.put("dataSourceId", "ECOMMERCE_SITE");
        partyDataSource.put("fromDate", nowTimestamp);
        partyDataSource.put("visitId", visitId);
        partyDataSource.put("isCreate", "Y");
        GVArrayList.add(partyDataSource);
        
        //会员地址
        if(USER_ADDRESS != null && !"".equals(USER_ADDRESS)){
        	// One ContactMech serves as both GENERAL_LOCATION and SHIPPING_LOCATION, plus extra
        	// purposes by role, so both the address helper and linkmanPostalAddress find it.
        	String contactMechId = delegator.getNextSeqId("ContactMech");
        	//创建邮寄地址类型的联系方式
            GenericValue contactMech = delegator.makeValue("ContactMech");
            contactMech.put("contactMechId", contactMechId);
            contactMech.put("contactMechTypeId", "POSTAL_ADDRESS");
            GVArrayList.add(contactMech);
            
          //创建联系人和联系人行使的功能
            // GENERAL_LOCATION（总部）
            GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose.put("partyId", party_id);
            party_contact_mech_purpose.put("contactMechId", contactMechId);
            party_contact_mech_purpose.put("contactMechPurposeTypeId", "GENERAL_LOCATION");
            party_contact_mech_purpose.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose);
          // SHIPPING_LOCATION（收货地址）
            GenericValue party_contact_mech_purpose2 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose2.put("partyId", party_id);
            party_contact_mech_purpose2.put("contactMechId", contactMechId);
            party_contact_mech_purpose2.put("contactMechPurposeTypeId", "SHIPPING_LOCATION");
            party_contact_mech_purpose2.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose2);
            
            // These purpose checks use partyTypeId, not roleTypeId. Any other role type gets
            // neither the supplier nor the customer address purposes.
            if("SUPPLIER".equals(partyTypeId)){
            	//供应商要创建SHIP_ORIG_LOCATION（发货地址）,PUR_RET_LOCATION（退货地址）
            	GenericValue party_contact_mech_purpose3 = delegator.makeValue("PartyContactMechPurpose");
                party_contact_mech_purpose3.put("partyId", party_id);
                party_contact_mech_purpose3.put("contactMechId", contactMechId);
                party_contact_mech_purpose3.put("contactMechPurposeTypeId", "SHIP_ORIG_LOCATION");
                party_contact_mech_purpose3.put("fromDate", nowTimestamp);
                GVArrayList.add(party_contact_mech_purpose3);
                
                GenericValue party_contact_mech_purpose4 = delegator.makeValue("PartyContactMechPurpose");
                party_contact_mech_purpose4.put("partyId", party_id);
                party_contact_mech_purpose4.put("contactMechId", contactMechId);
                party_contact_mech_purpose4.put("contactMechPurposeTypeId", "PUR_RET_LOCATION");
                party_contact_mech_purpose4.put("fromDate", nowTimestamp);
                GVArrayList.add(party_contact_mech_purpose4);
            }
          //客户要创建BILLING_LOCATION（账单地址）
            if("CUSTOMER".equals(partyTypeId)){
            	GenericValue party_contact_mech_purpose5 = delegator.makeValue("PartyContactMechPurpose");
                party_contact_mech_purpose5.put("partyId", party_id);
                party_contact_mech_purpose5.put("contactMechId", contactMechId);
                party_contact_mech_purpose5.put("contactMechPurposeTypeId", "BILLING_LOCATION");
                party_contact_mech_purpose5.put("fromDate", nowTimestamp);
                GVArrayList.add(party_contact_mech_purpose5);
            }
          //创建联系方式详细信息
            GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
            partyContactMech.put("partyId", party_id);
            partyContactMech.put("contactMechId", contactMechId);
            partyContactMech.put("fromDate", nowTimestamp);
            // Contact rows are tied to the party under the computed customer or supplier role.
            partyContactMech.put("roleTypeId", roleTypeId);
            partyContactMech.put("allowSolicitation", "Y");
            GVArrayList.add(partyContactMech);
            
        	GenericValue postalAddress = delegator.makeValue("PostalAddress");
            postalAddress.put("contactMechId", contactMechId);
            postalAddress.put("toName", firstName);
            postalAddress.put("address1", USER_ADDRESS);
            // The country is fixed to CHN, and only address1 and toName are filled.
            postalAddress.put("countryGeoId", "CHN");
            GVArrayList.add(postalAddress);
        }
        //工作电话
        if(userWorkContact == null || "".equals(userWorkContact)){

        }else{
        	// Each contact kind (address, work phone, fax, email) takes its own ContactMech id, so
        	// the ids never collide within one request.
        	String contactMechId = delegator.getNextSeqId("ContactMech");
        	GenericValue contactMech2 = delegator.makeValue("ContactMech");
            contactMech2.put("contactMechId", contactMechId);
            contactMech2.put("contactMechTypeId", "TELECOM_NUMBER");
            GVArrayList.add(contactMech2);
          //工作电话和联系人关联关系
            GenericValue party_contact_mech_purpose0 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose0.put("partyId", party_id);
            party_contact_mech_purpose0.put("contactMechId", contactMechId);
            party_contact_mech_purpose0.put("contactMechPurposeTypeId", "PHONE_WORK");
            party_contact_mech_purpose0.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose0);
          //工作电话详细信息
            GenericValue partyContactMech0 = delegator.makeValue("PartyContactMech");
            partyContactMech0.put("partyId", party_id);
            partyContactMech0.put("contactMechId", contactMechId);
            partyContactMech0.put("fromDate", nowTimestamp);
            partyContactMech0.put("roleTypeId", roleTypeId);
            partyContactMech0.put("allowSolicitation", "Y");
            // The extension goes on PartyContactMech and the area code on TelecomNumber, matching
            // the linkman lookup helpers.
            if(userWorkExt != null && !"".equals(userWorkExt)){
            	partyContactMech0.put("extension", userWorkExt);
            }
            GVArrayList.add(partyContactMech0);
            
            GenericValue telecom_number = delegator.makeValue("TelecomNumber");
            telecom_number.put("contactMechId", contactMechId);
            if(userWorkArea != null && !"".equals(userWorkArea)){
	            telecom_number.put("areaCode", userWorkArea);
            }
            // TelecomNumber keeps the raw string. Person.contactNumber holds the same value parsed
            // as a number when it is a plain number.
            telecom_number.put("contactNumber", userWorkContact);
            GVArrayList.add(telecom_number);
        }
        
        //创建传真
        if(null == userFaxContact || "".equals(userFaxContact)){
        }else{
        	String contactMechId = delegator.getNextSeqId("ContactMech");
        	GenericValue contactMech3 = delegator.makeValue("ContactMech");
            contactMech3.put("contactMechId", contactMechId);
            contactMech3.put("contactMechTypeId", "TELECOM_NUMBER");
            GVArrayList.add(contactMech3);
            
            //创建Fax和联系人的关联关系
            GenericValue party_contact_mech_purpose01 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose01.put("partyId", party_id);
            party_contact_mech_purpose01.put("contactMechId", contactMechId);
            party_contact_mech_purpose01.put("contactMechPurposeTypeId", "FAX_NUMBER");
            party_contact_mech_purpose01.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose01);
          //创建Fax详细信息
            GenericValue partyContactMech01 = delegator.makeValue("PartyContactMech");
            partyContactMech01.put("partyId", party_id);
            partyContactMech01.put("contactMechId", contactMechId);
            partyContactMech01.put("fromDate", nowTimestamp);
            partyContactMech01.put("roleTypeId", roleTypeId);
            partyContactMech01.put("allowSolicitation", "Y");
            if(userFaxExt != null && !"".equals(userFaxExt)){
            	partyContactMech01.put("extension", userFaxExt);
            }
            GVArrayList.add(partyContactMech01);
            
            GenericValue telecom_number2 = delegator.makeValue("TelecomNumber");
            telecom_number2.put("contactMechId", contactMechId);
            if(userFaxArea != null && !"".equals(userFaxArea)){
            	telecom_number2.put("areaCode", userFaxArea);
            }
            telecom_number2.put("contactNumber", userFaxContact);
            GVArrayList.add(telecom_number2);
        }
        //创建电邮
        if(userEmail == null || "".equals(userEmail)){
        }else{
        	
        	// Email gets ContactMech, a PRIMARY_EMAIL purpose and PartyContactMech, with no
        	// TelecomNumber.
        	String contactMechId = delegator.getNextSeqId("ContactMech");
          //创建联系人和联系方式
        	GenericValue contactMech2 = delegator.makeValue("ContactMech");
            contactMech2.put("contactMechId", contactMechId);
            contactMech2.put("contactMechTypeId", "EMAIL_ADDRESS");
            // Only the email ContactMech is trimmed. Person.emailAddress keeps the untrimmed
            // input.
            contactMech2.put("infoString", userEmail.trim());
            GVArrayList.add(contactMech2);
          //创建主要的email
            GenericValue party_contact_mech_purpose2 = delegator.makeValue("PartyContactMechPurpose");
            party_contact_mech_purpose2.put("partyId", party_id );
            party_contact_mech_purpose2.put("contactMechId", contactMechId);
            party_contact_mech_purpose2.put("contactMechPurposeTypeId", "PRIMARY_EMAIL");
            party_contact_mech_purpose2.put("fromDate", nowTimestamp);
            GVArrayList.add(party_contact_mech_purpose2);
            //创建电邮地址的详细信息
            GenericValue partyContactMech3 = delegator.makeValue("PartyContactMech");
            partyContactMech3.put("partyId", party_id);
            partyContactMech3.put("contactMechId", contactMechId);
            partyContactMech3.put("fromDate", nowTimestamp);
            partyContactMech3.put("roleTypeId", roleTypeId);
            GVArrayList.add(partyContactMech3);
        }
        
        // A store failure returns a generic error. Whether earlier rows in the batch persist
        // depends on the delegator's transaction handling.
        try {
            delegator.storeAll(GVArrayList);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            response.getWriter().write("{error:'保存时出错'}");
            return "error";
        }
        // party_id comes from getNextSeqId and is written without escaping.
        response.getWriter().write("{result:'" + party_id + "'}");
        // reult is always "success" at this point.
        return reult;
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        // The output is usually the same length as the input, but each escaped char grows to 6
        // chars, so the builder may resize.
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Control chars below 0x20, both quote kinds, backslash, the markup characters <, >
            // and &, and the U+2028 and U+2029 line separators are encoded, since any of them
            // could end the quoted string or break the surrounding markup.
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 当前用户能否修改该当事人：有查看全部已删除客户的权限，或该当事人由当前用户创建
     */
    private static boolean canChangeParty(HttpServletRequest request, GenericValue userLogin, String partyId) {
        // The security object must be present as a request attribute; it is used below without a
        // null test.
        Security security = (Security) request.getAttribute("security");
        // Holders of HUMANRES_COSTWRITE_MANAGER and the party "admin" may change any party,
        // whether or not it exists.
        if (security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin) || "admin".equals(userLogin.getString("partyId"))) {
            return true;
        }
        try {
            GenericValue party = ((GenericDelegator) request.getAttribute("delegator")).findByPrimaryKey("Party", UtilMisc.toMap("partyId", partyId));
            // Otherwise the party must exist and its createdByUserLogin must equal the caller's
            // userLoginId; a missing party, a null creator or an entity error all give false.
            return party != null && userLogin.getString("userLoginId").equals(party.getString("createdByUserLogin"));
        } catch (GenericEntityException e) {
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * Creates a company (PARTY_GROUP) as customer or supplier from the "data" JSON, adding roles,
	 * status, source, an optional attribute and optional address, phone, fax and email, then
	 * writes everything with one storeAll. It sets "partyId" on the request and answers
	 * {result:'id'} or a single-quoted error body.
	 */
	public static String createPartyInSupplyChain(HttpServletRequest request,HttpServletResponse response) throws IOException {
		response.setContentType("text/xml;charset=UTF-8");//ajax
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		String reult = "success";
		if(userLogin==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserNoneLogin",Locale.getDefault())+"'}");
			return "error";
		}
//		获取当前操作人partyId
		if(userLogin.get("partyId")==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserPartIdNull",Locale.getDefault())+"'}");
			return "error";
		}
	   
		GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
		ArrayList<GenericValue> GVArrayList=new ArrayList<GenericValue>();
		String data = request.getParameter("data");
		
		JSONObject jsonObj = JSONObject.fromObject(data);  
		String firstName = jsonObj.getString("firstName");
		String partyTypeId = jsonObj.getString("partyTypeId");
		String USER_ADDRESS = jsonObj.getString("userAddress");
		String userEmail = jsonObj.getString("userEmail");
		
		String userWorkContact = "";
		String userWorkArea = "";
		String userWorkExt = "";
		String userFaxContact = "";
		String userFaxArea = "";
		String userFaxExt = "";
		
		// Unlike in the person handler, these group fields are mandatory JSON keys, since
		// getString throws when one is absent.
		String groupNameLocal = jsonObj.getString("groupNameLocal");
		String officeSiteName = jsonObj.getString("officeSiteName");
		String annualRevenue = jsonObj.getString("annualRevenue");
		String tickerSymbol = jsonObj.getString("tickerSymbol");
		String comments = jsonObj.getString("comments");
		String taxCode = jsonObj.getString("taxCode");
		String taxIdCode = jsonObj.getString("taxIdCode");
		String numEmployees = jsonObj.getString("numEmployees");
		String attrName = jsonObj.getString("attrName");
		String attrValue = jsonObj.getString("attrValue");
		
		if(jsonObj.has("userWorkContact")){
			userWorkContact = jsonObj.getString("userWorkContact");
		}
		if(jsonObj.has("userWorkArea")){
			userWorkArea = jsonObj.getString("userWorkArea");
		}
		if(jsonObj.has("userWorkExt")){
			userWorkExt = jsonObj.getString("userWorkExt");
		}
		if(jsonObj.has("userFaxContact")){
			userFaxContact = jsonObj.getString("userFaxContact");
		}
		if(jsonObj.has("userFaxArea")){
			userFaxArea = jsonObj.getString("userFaxArea");
		}
		if(jsonObj.has("userFaxExt")){
			userFaxExt = jsonObj.getString("userFaxExt");
		}
		
		// A non-empty name is required; it becomes PartyGroup.groupName.
		if(firstName==null||"".equals(firstName)){
			response.getWriter().write("{error:'系统提示：会员名称不能为空'}");
			return "error";
		}
		//添加商家验证
		if(partyTypeId==null||"".equals(partyTypeId)){
			response.getWriter().write("{error:'系统提示：角色类型为空'}");
			return "error";
		}
		else{
			try {
				GenericValue roleType = delegator.findByPrimaryKeyCache("RoleType", UtilMisc.toMap("roleTypeId", partyTypeId.trim()));
				if (roleType == null) {
					response.getWriter().write("{error:'没有这样的角色类型:"+partyTypeId+"'}");
					return "error";
				}
				//			根据用户名称，查找PartyGroup表
				List personlist = delegator.findByAnd("PartyGroup",UtilMisc.toMap("groupName",firstName.trim()));
				//				判断该用户名称的是否有效
				boolean flag = false;
				String exeistPartyId = "";
//				当按照名称查询出数据的时候，判断该数据是否有效（partyId 在Party表里statusId属性）
				if(personlist.size()>0){
//					判断是否有存在的partyid是有效的（Party表的statusId属性为：PARTY_ENABLED）
					Iterator iterator = personlist.iterator();
					// The duplicate test matches PartyGroup.groupName exactly against the trimmed
					// name and ignores roles: any enabled group of that name blocks creation,
					// whether it is a customer or a supplier.
					while(iterator.hasNext()){
						GenericValue existPerson = (GenericValue) iterator.next();
						exeistPartyId = existPerson.getString("partyId");
						GenericValue Existparty = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",exeistPartyId.trim()));
						// Disabled groups with the same name are skipped, so a name can be reused
						// after the old party is disabled.
						if("PARTY_ENABLED".equals(Existparty.getString("statusId"))){
							flag = true;
							break;
						}
					}
//					true，该用户名称存在，提示用户重新命名
					if(flag){
						String error = "您要创建的[" + firstName.trim() +"]已经存在,id="+exeistPartyId;
						response.getWriter().write("{error:'"+error+"'}");
						return "error";
					}
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
				response.getWriter().write("{error:'保存时出错'}");
				return "error";
			}

			Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
			String party_id = delegator.getNextSeqId("Party");
			// Set before storing, so the next view sees the id even if storeAll then fails.
			request.setAttribute("partyId",party_id);
			GenericValue party = delegator.makeValue("Party");
			party.put("partyId",party_id);
			party.put("partyTypeId","PARTY_GROUP");
			party.put("statusId","PARTY_ENABLED");
			party.put("createdDate",nowTimestamp);
			party.put("createdByUserLogin",userLogin.getString("userLoginId"));
			party.put("lastModifiedDate",nowTimestamp);
			party.put("lastModifiedByUserLogin",userLogin.getString("userLoginId"));
			GVArrayList.add(party);

			GenericValue partyGroup = delegator.makeValue("PartyGroup");
			partyGroup.put("partyId",party_id);
			partyGroup.put("groupName",firstName);
			partyGroup.put("groupNameLocal",groupNameLocal);
			partyGroup.put("officeSiteName",officeSiteName);
			// A non-numeric annualRevenue or numEmployees throws NumberFormatException, which is
			// not caught here, before anything is stored; empty values leave the fields unset.
			if(annualRevenue!=null&&!annualRevenue.equals("")){
				BigDecimal shouru = new BigDecimal(annualRevenue);
				partyGroup.put("annualRevenue",shouru);
			}
			if(numEmployees!=null&&!numEmployees.equals("")){
				Long renshu = Long.parseLong(numEmployees);
				partyGroup.put("numEmployees",renshu);
			}
			partyGroup.put("tickerSymbol",tickerSymbol);
			partyGroup.put("comments",comments);
			partyGroup.put("taxCode",taxCode);
			partyGroup.put("taxIdCode",taxIdCode);
			GVArrayList.add(partyGroup);

			// The roles are _NA_, ACCOUNT and CUSTOMER or SUPPLIER; ACCOUNT together with the
			// business role is what customerList and supplierList look for.
			GenericValue partyRole1 = delegator.makeValue("PartyRole");
			partyRole1.put("partyId",party_id);
			partyRole1.put("roleTypeId","_NA_");
			GVArrayList.add(partyRole1);

			GenericValue partyRole2 = delegator.makeValue("PartyRole");
			partyRole2.put("partyId",party_id);
			partyRole2.put("roleTypeId","ACCOUNT");
			GVArrayList.add(partyRole2);
			
			// Any partyTypeId other than CUSTOMER that passed the RoleType check is stored as
			// SUPPLIER.
			GenericValue partyRole3 = delegator.makeValue("PartyRole");
			partyRole3.put("partyId",party_id);
			// 添加商家
			if(partyTypeId.equals("CUSTOMER")){
				partyRole3.put("roleTypeId","CUSTOMER");
			}else{
				partyRole3.put("roleTypeId","SUPPLIER");
			}
			GVArrayList.add(partyRole3);

			GenericValue partyStatus = delegator.makeValue("PartyStatus");
			partyStatus.put("statusId","PARTY_ENABLED");
			partyStatus.put("partyId",party_id);
			partyStatus.put("statusDate",nowTimestamp);
			GVArrayList.add(partyStatus);

			GenericValue partyDataSource = delegator.makeValue("PartyDataSource");
			String visitId = VisitHandler.getVisitId(request.getSession());
			partyDataSource.put("partyId",party_id);
			partyDataSource.put("dataSourceId","ECOMMERCE_SITE");
			partyDataSource.put("fromDate",nowTimestamp);
			partyDataSource.put("visitId",visitId);
			partyDataSource.put("isCreate","Y");
			GVArrayList.add(partyDataSource);
			
			// A PartyAttribute row is added when either the name or the value is given; each is
			// set only when non-empty.
			if (UtilValidate.isNotEmpty(attrName) || UtilValidate.isNotEmpty(attrValue)){
	            GenericValue partyAttribute = delegator.makeValue("PartyAttribute");
	            partyAttribute.set("partyId" ,party_id);
	            if (UtilValidate.isNotEmpty(attrName)){
	            	partyAttribute.set("attrName", attrName);
	            }
	            if (UtilValidate.isNotEmpty(attrValue)){
	            	partyAttribute.set("attrValue", attrValue);
	            }
	            GVArrayList.add(partyAttribute);

			}

			// The address gets GENERAL_LOCATION and SHIPPING_LOCATION, plus SHIP_ORIG_LOCATION and
			// PUR_RET_LOCATION for SUPPLIER or BILLING_LOCATION for CUSTOMER, all on one
			// ContactMech.
			if (USER_ADDRESS!=null&&!"".equals(USER_ADDRESS)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "POSTAL_ADDRESS");
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "GENERAL_LOCATION");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue party_contact_mech_purpose2 = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose2.put("partyId", party_id);
				party_contact_mech_purpose2.put("contactMechId", contactMechId);
				party_contact_mech_purpose2.put("contactMechPurposeTypeId", "SHIPPING_LOCATION");
				party_contact_mech_purpose2.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose2);
				
				if("SUPPLIER".equals(partyTypeId)){
					GenericValue party_contact_mech_purpose3 = delegator.makeValue("PartyContactMechPurpose");
					party_contact_mech_purpose3.put("partyId", party_id);
					party_contact_mech_purpose3.put("contactMechId", contactMechId);
					party_contact_mech_purpose3.put("contactMechPurposeTypeId", "SHIP_ORIG_LOCATION");
					party_contact_mech_purpose3.put("fromDate", nowTimestamp);
					GVArrayList.add(party_contact_mech_purpose3);
					
					GenericValue party_contact_mech_purpose4 = delegator.makeValue("PartyContactMechPurpose");
					party_contact_mech_purpose4.put("partyId", party_id);
					party_contact_mech_purpose4.put("contactMechId", contactMechId);
					party_contact_mech_purpose4.put("contactMechPurposeTypeId", "PUR_RET_LOCATION");
					party_contact_mech_purpose4.put("fromDate", nowTimestamp);
					GVArrayList.add(party_contact_mech_purpose4);
				}
				//如果是买家
				if("CUSTOMER".equals(partyTypeId)){
					GenericValue party_contact_mech_purpose5 = delegator.makeValue("PartyContactMechPurpose");
					party_contact_mech_purpose5.put("partyId", party_id);
					party_contact_mech_purpose5.put("contactMechId", contactMechId);
					party_contact_mech_purpose5.put("contactMechPurposeTypeId", "BILLING_LOCATION");
					party_contact_mech_purpose5.put("fromDate", nowTimestamp);
					GVArrayList.add(party_contact_mech_purpose5);
				}
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				// Group contact mechanisms are attached under the ACCOUNT role, unlike the person
				// handler, which uses the customer or supplier role.
				partyContactMech.put("roleTypeId","ACCOUNT");
				partyContactMech.put("allowSolicitation","Y");
				GVArrayList.add(partyContactMech);
				
				GenericValue postalAddress = delegator.makeValue("PostalAddress");
				postalAddress.put("contactMechId", contactMechId);
				postalAddress.put("toName", firstName);
				postalAddress.put("address1", USER_ADDRESS);
				postalAddress.put("countryGeoId","CHN");
				GVArrayList.add(postalAddress);
				
			}

			// Phone and fax use the same four-row shape as in the person handlers, with the
			// extension on PartyContactMech.
			if (userWorkContact!=null&&!"".equals(userWorkContact)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "PHONE_WORK");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				partyContactMech.put("allowSolicitation","Y");
				if(userWorkExt!=null&&!"".equals(userWorkExt)){
					partyContactMech.put("extension",userWorkExt);
				}
				GVArrayList.add(partyContactMech);
				
				GenericValue telecom_number = delegator.makeValue("TelecomNumber");
				telecom_number.put("contactMechId", contactMechId);
				if(userWorkArea!=null&&!"".equals(userWorkArea)){
					telecom_number.put("areaCode", userWorkArea);
				}
				telecom_number.put("contactNumber", userWorkContact);
				GVArrayList.add(telecom_number);
			}
			
			if (userFaxContact!=null&&!"".equals(userFaxContact)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "TELECOM_NUMBER");
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "FAX_NUMBER");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				partyContactMech.put("allowSolicitation","Y");
				if(userFaxExt!=null&&!"".equals(userFaxExt)){
					partyContactMech.put("extension",userFaxExt);
				}
				GVArrayList.add(partyContactMech);
				
				GenericValue telecom_number = delegator.makeValue("TelecomNumber");
				telecom_number.put("contactMechId", contactMechId);
				if(userFaxArea!=null&&!"".equals(userFaxArea)){
					telecom_number.put("areaCode", userFaxArea);
				}
				telecom_number.put("contactNumber", userFaxContact);
				GVArrayList.add(telecom_number);
		    }
			
			if (userEmail!=null&&!"".equals(userEmail)){
				String contactMechId = delegator.getNextSeqId("ContactMech");
				GenericValue contactMech = delegator.makeValue("ContactMech");
				contactMech.put("contactMechId", contactMechId);
				contactMech.put("contactMechTypeId", "EMAIL_ADDRESS");
				contactMech.put("infoString", userEmail.trim());
				GVArrayList.add(contactMech);
				
				GenericValue party_contact_mech_purpose = delegator.makeValue("PartyContactMechPurpose");
				party_contact_mech_purpose.put("partyId", party_id);
				party_contact_mech_purpose.put("contactMechId", contactMechId);
				party_contact_mech_purpose.put("contactMechPurposeTypeId", "PRIMARY_EMAIL");
				party_contact_mech_purpose.put("fromDate", nowTimestamp);
				GVArrayList.add(party_contact_mech_purpose);
				
				GenericValue partyContactMech = delegator.makeValue("PartyContactMech");
				partyContactMech.put("partyId",party_id);
				partyContactMech.put("contactMechId",contactMechId);
				partyContactMech.put("fromDate", nowTimestamp);
				partyContactMech.put("roleTypeId","ACCOUNT");
				GVArrayList.add(partyContactMech);
			}
		
			try {
				// The single write of the method; earlier error returns happen before any party
				// row exists.
				delegator.storeAll(GVArrayList);
			} catch (GenericEntityException e) {
				e.printStackTrace();
				response.getWriter().write("{error:'保存时出错'}");
				return "error";
			}
			
			response.getWriter().write("{result:'"+party_id+"'}");
			return reult;
		}
		
	}
	/**
	 * Updates a company customer's PartyGroup fields and one custom attribute after canChangeParty
	 * approves; name changes are recorded in PartyNameHistory under groupName.
	 */
	public static String updateCustomer(HttpServletRequest request,HttpServletResponse response) throws IOException {
		//获取当前登录人信息
		GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
		// Login and permission errors use the single-quoted JSON-like body, but later entity
		// errors return "error" with no body.
		String reult = "success";
		if(userLogin==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserNoneLogin",Locale.getDefault())+"'}");
			return "error";
		}
//		获取当前操作人partyId
		if(userLogin.get("partyId")==null){
			response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels","supplyChainUserPartIdNull",Locale.getDefault())+"'}");
			return "error";
		}
		Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
		GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
		
		String partyId = request.getParameter("partyId");
		String firstName = request.getParameter("firstName");
		String groupNameLocal = request.getParameter("groupNameLocal");
		String numEmployees = request.getParameter("numEmployees");
		String officeSiteName = request.getParameter("officeSiteName");
		String annualRevenue = request.getParameter("annualRevenue");
		String tickerSymbol = request.getParameter("tickerSymbol");
		String comments = request.getParameter("comments");
		String taxCode = request.getParameter("taxCode");
		String taxIdCode = request.getParameter("taxIdCode");
		String attrName = request.getParameter("attrName");
		String attrValue = request.getParameter("attrValue");
		// Checked before any write, including the attribute step.
		if(!canChangeParty(request, userLogin, partyId)){
			response.getWriter().write("{error:'您没有此操作的权限'}");
			return "error";
		}
		//添加自定义属性
		if (UtilValidate.isNotEmpty(attrName) || UtilValidate.isNotEmpty(attrValue)){
			try {
				// Existing rows matching partyId and attrName get the new trimmed value; with no
				// match, a new attribute row is created. These writes happen at once and their
				// errors are only printed, so the group update below still runs.
				List<GenericValue> partyAttributeList = delegator.findByAnd("PartyAttribute",UtilMisc.toMap("partyId", partyId,"attrName",attrName));
				if(partyAttributeList.size()>0){
					for(GenericValue partyAttribute:partyAttributeList){
						partyAttribute.set("attrValue", attrValue.trim());
						partyAttribute.store();
					}
				}
				else{
					GenericValue partyAttribute = delegator.makeValue("PartyAttribute");
					partyAttribute.set("partyId" ,partyId);
					partyAttribute.set("attrName", attrName);
					partyAttribute.set("attrValue", attrValue);
					partyAttribute.create();
				}
			} catch (GenericEntityException e1) {
				e1.printStackTrace();
			}
		}

		
		try {
			GenericValue partyGroup = delegator.findByPrimaryKey("PartyGroup",UtilMisc.toMap("partyId",partyId));
			//用户名称没有变化就不改变原来的
			//更改了名称需要存入PartyNameHistory
			String oldFistName = partyGroup.getString("groupName");
			// Same history rule as the person handlers: a non-empty, different name stores the old
			// groupName with the change time, created immediately.
			if(firstName!=null&&!firstName.equals("")&&!firstName.equals(oldFistName)){
				partyGroup.set("groupName",firstName);
				GenericValue partyNameHistory = delegator.makeValue("PartyNameHistory");
				partyNameHistory.put("partyId",partyId);
				partyNameHistory.put("changeDate",nowTimestamp);
				partyNameHistory.put("groupName",oldFistName);
				delegator.create(partyNameHistory);
			}
			// groupNameLocal and the other text fields are overwritten even when their parameter
			// is absent; annualRevenue and numEmployees change only when a non-empty value is
			// given.
			partyGroup.set("groupNameLocal",groupNameLocal);
			if(annualRevenue!=null&&!annualRevenue.equals("")){
				BigDecimal shouru = new BigDecimal(annualRevenue);
				partyGroup.set("annualRevenue",shouru);
			}
			if(numEmployees!=null&&!numEmployees.equals("")){
				Long renshu = Long.parseLong(numEmployees);
				partyGroup.set("numEmployees",renshu);
			}
			partyGroup.set("officeSiteName",officeSiteName);
			partyGroup.set("tickerSymbol",tickerSymbol);
			partyGroup.set("comments",comments);
			partyGroup.set("taxCode",taxCode);
			partyGroup.set("taxIdCode",taxIdCode);
			// A failure here, after the history and attribute writes, returns "error" while those
			// earlier writes are kept.
			partyGroup.store();
		} catch (GenericEntityException e) {
			return "error";
		}
		return reult;
	}
	// 查询用户电话号码
	public static String telePhoneNumber(GenericDelegator delegator, String partyId) {
		// Returns the first non-empty work phone number of the party, trying PHONE_WORK purposes
		// newest first by lastUpdatedStamp. It gives null for a null partyId, no purposes, no
		// usable number or an entity error; the purpose list comes from the entity cache.
		if(partyId!=null){
			try {
				List<GenericValue> partyContactMechPurposeList = delegator.findByAndCache("PartyContactMechPurpose", UtilMisc.toMap("partyId", partyId,"contactMechPurposeTypeId", "PHONE_WORK"),UtilMisc.toList("-lastUpdatedStamp"));
				if(partyContactMechPurposeList.size() > 0) {
					Iterator interator = partyContactMechPurposeList.iterator();
					while(interator.hasNext()){
						GenericValue partyContactMechPurpose = (GenericValue) interator.next();
						String contactMechId = partyContactMechPurpose.getString("contactMechId");
						// A purpose without a TelecomNumber row, or with an empty number, is
						// skipped so an older purpose can still supply one.
						List<GenericValue> telecomNumberList = delegator.findByAnd("TelecomNumber", UtilMisc.toMap("contactMechId", contactMechId));
						if(UtilValidate.isNotEmpty(telecomNumberList)) {
							GenericValue telecomNumber = EntityUtil.getFirst(telecomNumberList);
							if(UtilValidate.isNotEmpty(telecomNumber.get("contactNumber"))){
								return telecomNumber.getString("contactNumber");
							}
						}
					}
				}
				else {
					return null;
				}
			} catch (GenericEntityException e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}
		else{
			return null;
		}
	}

    /**
     * 获取联系人 EMAIL
     * @param delegator
     * @param partyId
     */
    public static String email(GenericDelegator delegator, String partyId) {
        // Same newest-first walk as telePhoneNumber over PRIMARY_EMAIL purposes, returning the
        // first non-empty ContactMech.infoString.
        if (partyId != null) {
            List<GenericValue> partyContactMechPurposeList = FastList.newInstance();
            try {
                // The empty list made above is replaced by the query result before use.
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
        // Fax counterpart of telePhoneNumber, except that the cached FAX_NUMBER query has no
        // ordering, so with several faxes the first non-empty one in returned order wins.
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
        // Returns address1 of the newest GENERAL_LOCATION postal address that has a non-empty
        // address1, or null. linkmanPostalAddress reads SHIPPING_LOCATION instead; the create
        // handlers give their address both purposes.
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
        // Flips Party.statusId between PARTY_ENABLED and PARTY_DISABLED for the "partyId"
        // parameter, which is how customers move into and out of the deleted lists; no PartyStatus
        // history row is written.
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
            // A missing party returns "error" with no body, before the permission check.
            if(party == null){
                return "error";
            }
            if(!canChangeParty(request, userLogin, partyId)){
                response.getWriter().write("{error:'您没有此操作的权限'}");
                return "error";
            }
            // Only PARTY_ENABLED counts as active; any other status, including null, becomes
            // PARTY_ENABLED.
            if("PARTY_ENABLED".equals(party.getString("statusId"))){
                party.set("statusId", "PARTY_DISABLED");
            }else{
                party.set("statusId", "PARTY_ENABLED");
            }
            party.store();
        }catch(GenericEntityException e){
            // An entity error turns the result into "error" without a body.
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
        // Removes one received email row owned by the caller, then deletes up to three attachment
        // files kept under /images/emaildownfile/ in the web application.
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write("{error:'"+UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault())+"'}");
            return "error";
        }
        String emailId = request.getParameter("emailId");
        // Only a missing parameter is rejected here; an empty id simply finds no row.
        if(emailId == null){
            response.getWriter().write("{error:'emailId=null'}");
            return "error";
        }
        GenericDelegator delegator =(GenericDelegator) request.getAttribute("delegator");
        GenericValue  email =  null;
        try {
            email = delegator.findByPrimaryKey("SupplyChainReceivedEmail", UtilMisc.toMap("emailId",emailId));
            // Ownership means the row's partyId equals the caller's partyId; a foreign email and a
            // missing one get the same "no email" reply, so the two cases look alike to the
            // caller.
            if(email==null || !email.getString("partyId").equals(userLogin.getString("partyId"))){
                response.getWriter().write("{error:'no email'}");
                return "error";
            }
            // Attachment names are read before removeValue because the row is gone afterwards.
            String attachTempName1= email.getString("attachTempName1");
            String attachTempName2= email.getString("attachTempName2");
            String  attachTempName3= email.getString("attachTempName3");
            delegator.removeValue(email);
            String path = request.getSession().getServletContext().getRealPath("/images/emaildownfile/");
            File f=null;
            // Each file is deleted only if it exists; a failed File.delete is ignored, and the row
            // is already removed by then.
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
        // Removes one sent email row if its createUserId equals the caller's partyId; sent mail
        // has no attachment files to delete here.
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
            if(email==null || !email.getString("createUserId").equals(userLogin.getString("partyId"))){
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
        // Returns the content and attachment name of one sent email owned by the caller as JSON;
        // other callers get the same "no email" body as for a missing row.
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
            if(email!=null && email.getString("createUserId").equals(userLogin.getString("partyId"))){
                String content =email.getString("content");
                String attachmentName =email.getString("attachmentName");
                if(content==null){
                    content="";
                }
                // Double quotes become single quotes and every CR and LF is removed, so multi-line
                // content arrives as one line.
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
        // Writes one page of the caller's sent emails as
        // {emailCount:N,emails:[{emailId,toEmail,subject,sendDate}]}, newest first, where
        // emailCount is the total over all pages.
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
        // VIEW_INDEX is zero-based and falls back to 0 when missing or not an integer; VIEW_SIZE
        // falls back to 15.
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
        // A dynamic view over the single SupplyChainSendedEmail entity lets the list query select
        // aliased fields with a condition and ordering.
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
            // Restricts the list to emails whose createUserId is the caller's partyId, the same
            // ownership rule as the delete and detail handlers.
            mainCond = EntityCondition.makeCondition("createUserId", EntityOperator.EQUALS, userLogin.getString("partyId"));
        }
        int lowIndex=0;
        int highIndex=0;
        int sendedEmailListSize=0;
        List<GenericValue> sendedEmailList= null;
        StringBuilder sb = new StringBuilder();
        try {
            // The list iterator is read inside an explicit transaction, begun here and ended in
            // the finally block.
            TransactionUtil.begin();
            EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
            EntityListIterator pli = delegator.findListIteratorByCondition(dynamicView, mainCond, null, fieldsToSelect, orderBy, findOpts);
            // With viewIndex 1 and viewSize 15, rows 16 to 30 are read; if the user has 22 emails,
            // highIndex drops to 22 and the page holds 7 rows.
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
                // sendDate is formatted as yyyy-MM-dd HH:mm:ss.
                String send_date=UtilDateTime.DateToString("yyyy-MM-dd HH:mm:ss", gv.getTimestamp(("sendDate")));
                if (i!=0) {
                    sb.append(",");
                }
                // toEmail and subject pass through jsString, so quotes and markup characters in
                // them are escaped before they sit between single quotes.
                sb.append("{emailId:'")
                        .append(gv.getString("emailId"))
                        .append("',toEmail:'")
                        .append(jsString(gv.getString("toEmail")))
                        .append("',subject:'")
                        .append(jsString(gv.getString("subject")))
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
        // Creates a supplier quote with its items from the "productcontent" JSON, whose keys are
        // customId, customName, product, inquiryId, emailType and hiddenSubject, plus code, count,
        // unit and price per product. Any exception after the login checks writes the format-error
        // label, and the method returns "success" on all those paths.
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
        // Quote, QuoteRole and QuoteItem values gather here and are written by one storeAll.
        ArrayList<GenericValue> GVArrayList= new ArrayList();
        GenericDelegator delegator= (GenericDelegator)request.getAttribute(("delegator"));
        double quoteItemTotal=0.0;
        double price = 0.0;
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
            // customId arrives as "id-name": "10020-ABC" gives party id 10020 and, when customName
            // is empty, the name ABC. Without a dash and with an empty customName, index 1 is out
            // of range and the catch reports a format error.
            String[] customParts= customerId.split("-");
            String customId=customParts[0];
            if(customName == null || "".equals(customName))
                customName=customParts[1];
            String quoteId =jsonObj.getString("inquiryId");
            String emailType = jsonObj.getString("emailType");
            // The total is computed for every emailType other than "inquiry", and for "inquiry"
            // only when hiddenSubject contains a reply marker. For two lines, 3 at 2.5 and 1 at
            // 10, quoteItemTotal is 7.5 + 10 = 17.5.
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
            // The quote gets its own sequence id; inquiryId is kept as parentsQuoteId so the quote
            // points back to the inquiry.
            String quote_id= delegator.getNextSeqId("Quote");
            Timestamp now= UtilDateTime.nowTimestamp();
            Map<String, Object> fields = UtilMisc.toMap(
                    "quoteId",quote_id,
                    "partyId",customId,
                    "issueDate",now,
                    "statusId","QUO_CREATED",
                    "parentsQuoteId",quoteId
            );
            // Currency, store, channel and validFromDate are fixed values, and comment is "N".
            fields.put("currencyUomId", "RMB");//币种
            fields.put("productStoreId", "DEFAULT_STORE");//productStroeId 默认DEFAULT_STORE
            fields.put("salesChannelEnumId", "UNKNWN_SALES_CHANNEL");//销售渠道 默认 UNKNWN_SALES_CHANNEL
            fields.put("validFromDate", now);//开始时间
            fields.put("comment", "N");//备注
            //quotename由前缀、客户的名字和"报价"字符串拼成
            String xiang= UtilProperties.getMessage("MyPortalUiLabels", "supplyChainXiang", Locale.getDefault());
            String name=UtilProperties.getMessage("MyPortalUiLabels", "supplyChainQuote", Locale.getDefault());
            // quoteName is a label prefix, the customer name and the quote label joined without
            // spaces.
            fields.put("quoteName",xiang + customName + name);//报价名称
            fields.put("createdUserId", userLogin.get("partyId"));
            // Every case gives SUPPLIER_QUOTE; only replies and non-inquiry emails also get
            // comeFrom EMAIL and costTotal, so a plain inquiry quote has no costTotal.
            if(emailType.trim().equals("inquiry")){
                if(jsonObj.getString("hiddenSubject").contains("回复:") || jsonObj.getString("hiddenSubject").contains("RE:")){
                    fields.put("quoteTypeId", "SUPPLIER_QUOTE");
                    fields.put("comeFrom", "EMAIL"); //报价来源为EMAIL
                    fields.put("costTotal", BigDecimal.valueOf(quoteItemTotal));
                }else{
                    fields.put("quoteTypeId", "SUPPLIER_QUOTE");
                }
            }else{
                fields.put("quoteTypeId", "SUPPLIER_QUOTE");
                fields.put("comeFrom", "EMAIL"); //报价来源为EMAIL
                fields.put("costTotal", BigDecimal.valueOf(quoteItemTotal));
            }
            quote.setFields(fields);
            GVArrayList.add(quote);
            //自动填充报价的负责人。报价小伙伴（负责人）的角色为REQ_TAKER，userLogin登陆者的partyId,
            GenericValue quoteRole = delegator.makeValue("QuoteRole");
            // The current user becomes the quote's REQ_TAKER.
            quoteRole.setFields(UtilMisc.toMap("quoteId",quote_id,"partyId",userLogin.get("partyId"),"roleTypeId","REQ_TAKER"));
            GVArrayList.add(quoteRole);
            for (int i=0;i<array.size();i++) {
                String productId = array.getJSONObject(i).getString("code");
                Double count =  array.getJSONObject(i).getDouble("count");
                String uomId = array.getJSONObject(i).getString("unit");
                price = array.getJSONObject(i).getDouble("price");
                // Item sequence ids are one-based and padded to five digits: the third product
                // gets 00003, while orderColumn below keeps the zero-based index 2.
                String quote_item_seq_id =   UtilFormatOut.formatPaddedNumber(i+1, 5);
                GenericValue quoteItem = delegator.makeValue("QuoteItem");
                Map<String, Object> itemfields = UtilMisc.toMap(
                        "quoteId",quote_id,
                        "quoteItemSeqId",quote_item_seq_id,
                        "productId",productId,
                        "uomId", "RMB",
                        "quantity",BigDecimal.valueOf(count)
                );
                // Unit price and quantity go through BigDecimal.valueOf(double), which uses
                // Double.toString, so 2.5 is stored as 2.5.
                itemfields.put("quoteUnitPrice", BigDecimal.valueOf(price));
                System.out.println(price);
                // The unit is matched by Uom description, not by id; the first match supplies
                // quoteUomId.
                List<GenericValue> uomList= delegator.findByAnd("Uom", UtilMisc.toMap("description",uomId.trim()));
                if(uomList.size()>0){
                    GenericValue uom=EntityUtil.getFirst(uomList);
                    itemfields.put("quoteUomId", uom.getString("uomId"));
                }else{
                    // An unknown unit is created through the createProductUom service with only
                    // its description, then looked up again; if that still finds nothing,
                    // quoteUomId stays unset.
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
                // orderColumn records the input position so items can be listed in the order
                // submitted.
                itemfields.put("orderColumn", new Long(i));
                quoteItem.setFields(itemfields);
                GVArrayList.add(quoteItem);
            }delegator.storeAll(GVArrayList);
            // The success body is the success label, a comma, the quote label and "Id:" followed
            // by the new quote id.
            String success=UtilProperties.getMessage("MyPortalUiLabels", "supplyChainCreateSuccess", Locale.getDefault());
            String quoteZi=UtilProperties.getMessage("MyPortalUiLabels", "supplyChainQuote", Locale.getDefault());
            response.getWriter().write(success+","+quoteZi+"Id:"+quote_id);
        }catch (Exception e) {
            e.printStackTrace();
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainCreateDataFormatErr", Locale.getDefault()));
        }return "success";
    }

    /**
     * 保存相关产品.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return the targeted reply view name.
     */
    @SuppressWarnings("unchecked")
    public static String saveProductRefence(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Saves mappings from a customer's product code to a local product id in
        // SupplyChainProductRelated, keyed by customId and productId, from the "relatedproduct"
        // JSON.
        String productjson = request.getParameter("relatedproduct");
        response.setContentType("text/xml;charset=UTF-8");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()));
            return "error";
        } else {
            if (userLogin.get("partyId") == null) {
                response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserPartIdNull", Locale.getDefault()));
                return "error";
            }
        }
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        JSONObject jsonObj = JSONObject.fromObject(productjson);
        String customId = jsonObj.getString("customId");
        if (customId == null || "".equals(customId)) {
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainInquiryCustomNull", Locale.getDefault()));
            return "error";
        }
        List<GenericValue> GVArrayList = new ArrayList<GenericValue>();
        JSONArray array = jsonObj.getJSONArray("product");
        // Turns false when any row has an empty code or local code; the loop stops there and
        // nothing at all is stored, not even rows prepared before it.
        boolean flag = true;
        int size = array.size();
        for (int i = 0; i < size; i++) {
            String productId = array.getJSONObject(i).getString("code");
            String localproductId = array.getJSONObject(i).getString("localcode");
            if ("".equals(productId) || "".equals(localproductId)) {
                flag = false;
                break;
            }
            GenericValue gv = null;
            try {
                // A lookup error is printed and treated like a missing row, so a new mapping is
                // queued for that pair.
                gv = delegator.findByPrimaryKey("SupplyChainProductRelated",
                        UtilMisc.toMap("customId", customId, "productId", productId));
            } catch (GenericEntityException e) {
                e.printStackTrace();
            }
            // New mappings store the local code as sent; updates below compare and store it
            // trimmed.
            if (gv == null) {
                GenericValue productRelated = delegator.makeValue("SupplyChainProductRelated");
                productRelated.setFields(UtilMisc.toMap("customId", customId, "productId", productId, "localProductId", localproductId));
                GVArrayList.add(productRelated);
            } else {
                // 更新
                String tempProductId = gv.getString("localProductId");
                // An existing mapping is queued only when the trimmed local code differs, so
                // resubmitting the same data writes nothing.
                if (localproductId != null &&
                        !localproductId.trim().equals(tempProductId)) {
                    gv.set("localProductId", localproductId.trim());
                    GVArrayList.add(gv);
                }
            }
        }
        if (flag) {
            try {
                // With nothing changed, no store is made and the success label is still sent.
                if (GVArrayList.size() > 0) {
                    delegator.storeAll(GVArrayList);
                }
            } catch (GenericEntityException e) {
                e.printStackTrace();
                response.getWriter().write("相关产品保存失败");
                return "error";
            }
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainproductRelatedSaveSuccess", Locale.getDefault()));
        } else {
            // The empty-field case writes its own label but still returns "success".
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainSubmitDataHaveNull", Locale.getDefault()));
        }
        return "success";
    }

    /**
     * 供应链相关产品id.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return the targeted reply view name.
     */
    @SuppressWarnings("unchecked")
    public static String productRelated(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // For each customer product code in "relatedproduct", reports the mapped local code, the
        // unit of the mapped product and a cost price, as
        // {product:[{code,uomId,localCode,costPrice}]} in input order. Unmapped codes yield empty
        // strings and a cost price of 0.
        String productjson = request.getParameter("relatedproduct");
        response.setContentType("text/xml;charset=UTF-8");
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        JSONObject jsonObj = JSONObject.fromObject(productjson);
        String customId = jsonObj.getString("customId");
        if (customId == null || "".equals(customId)) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainInquiryCustomNull", Locale.getDefault()) + "'}");
            return "error";
        }
        JSONArray array = jsonObj.getJSONArray("product");
        int size = array.size();
        StringBuffer returnJson = new StringBuffer("{product:[");
        try {
            for (int i = 0; i < size; i++) {
                String productId = array.getJSONObject(i).getString("code");
                BigDecimal costPrice = BigDecimal.ZERO;
                GenericValue gv = delegator.findByPrimaryKeyCache("SupplyChainProductRelated",
                        UtilMisc.toMap("customId", customId, "productId", productId));
                String localProductId = "";
                String uomId = "";
                if (gv != null) {
                    localProductId = gv.getString("localProductId");
                    // 查看产品单位
                    GenericValue product = gv.getRelatedOneCache("Product");
                    // The unit comes from the Product reached through the mapping row's relation,
                    // read from cache.
                    uomId = product.getString("quantityUomId");
                    // 查看最新报价信息
                    List<GenericValue> supplierProduct =
                        delegator.findByAnd("SupplierProduct",
                                UtilMisc.toMap(
                                        "productId", localProductId,
                                        "availableThruDate", null
                                ),
                                UtilMisc.toList("-availableFromDate")
                        );
                    // First price source: SupplierProduct rows for the local product with no
                    // availableThruDate, newest availableFromDate first; the first row's lastPrice
                    // is used.
                    if (supplierProduct.size() > 0) {
                        costPrice = supplierProduct.get(0).getBigDecimal("lastPrice");
                    } else {
                        // 取采购的采购成本
                        List<GenericValue> costComponent =
                            delegator.findByAnd("CostComponent",
                                    UtilMisc.toMap(
                                            "productId", localProductId,
                                            "costComponentTypeId", "MAT_COST"
                                    ),
                                    UtilMisc.toList("-fromDate")
                            );
                        // Second price source, used only when no open SupplierProduct exists: the
                        // newest MAT_COST CostComponent. With components of 12.00 (newer) and
                        // 10.00, costPrice is 12.00; with neither source it stays 0.
                        if (costComponent.size() > 0) {
                            costPrice = costComponent.get(0).getBigDecimal("cost");
                        }
                    }
                }
                // The first entry has no leading comma, so the array stays well-formed.
                if (i == 0) {
                    returnJson.append("{")
                        .append("code:'").append(jsString(productId))
                        .append("',uomId:'").append(jsString(uomId))
                        .append("',localCode:'").append(jsString(localProductId))
                        .append("',costPrice:'").append(costPrice.toString())
                        .append("'}");
                } else {
                    returnJson.append(",{")
                        .append("code:'").append(jsString(productId))
                        .append("',uomId:'").append(jsString(uomId))
                        .append("',localCode:'").append(jsString(localProductId))
                        .append("',costPrice:'").append(costPrice.toString())
                        .append("'}");
                }
            }
            // On an entity error the partial buffer is dropped and only the error body is written.
            returnJson.append("]}");
            response.getWriter().write(returnJson.toString());
        } catch (GenericEntityException e) {
            response.getWriter().write("{error:'product related error'}");
            e.printStackTrace();
        }
        return "success";
    }

    /**
     * 报价说的相关产品id.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return the targeted reply view name.
     */
    @SuppressWarnings("unchecked")
    public static String quoteProductRelated(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Same lookup as productRelated without the price, answering
        // {product:[{code,uomId,localCode}]}; it only reads, using cached mapping and product
        // rows.
        String productjson = request.getParameter("relatedproduct");
        response.setContentType("text/json;charset=UTF-8");
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        JSONObject jsonObj = JSONObject.fromObject(productjson);
        String customId = jsonObj.getString("customId");
        if (customId == null || "".equals(customId)) {
            response.getWriter().write("{error:'" + UtilProperties.getMessage("MyPortalUiLabels", "supplyChainInquiryCustomNull", Locale.getDefault()) + "'}");
            return "error";
        }
        JSONArray array = jsonObj.getJSONArray("product");
        int size = array.size();
        StringBuffer returnJson = new StringBuffer("{product:[");
        try {
            for (int i = 0; i < size; i++) {
                String productId = array.getJSONObject(i).getString("code");
                GenericValue gv = delegator.findByPrimaryKeyCache("SupplyChainProductRelated",
                        UtilMisc.toMap("customId", customId, "productId", productId));
                String localProductId = "";
                String uomId = "";
                // Unmapped codes keep empty uomId and localCode.
                if (gv != null) {
                    localProductId = gv.getString("localProductId");
                    // 查看产品单位
                    GenericValue product = gv.getRelatedOneCache("Product");
                    uomId = product.getString("quantityUomId");
                }
                if (i == 0) {
                    returnJson.append("{code:'").append(jsString(productId))
                        .append("',uomId:'").append(jsString(uomId))
                        .append("',localCode:'").append(jsString(localProductId))
                        .append("'}");
                } else {
                    returnJson.append(",{code:'").append(jsString(productId))
                        .append("',uomId:'").append(jsString(uomId))
                        .append("',localCode:'").append(jsString(localProductId))
                        .append("'}");
                }
            }
            returnJson.append("]}");
            response.getWriter().write(returnJson.toString());
        } catch (GenericEntityException e) {
            response.getWriter().write("{error:'product related error'}");
            e.printStackTrace();
        }
        return "success";
    }

    /**
     * 供应链创建生成订单.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return the targeted reply view name.
     */
    @SuppressWarnings("unchecked")
    public static String supplyChainCreateOrder(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Creates a purchase order from the "productcontent" JSON: header, header and item status
        // rows, the warehouse shipping contact and ship group, one item per product line, and
        // PartyRole and OrderRole rows, all written by one storeAll. The body is a label, followed
        // by the order id on success.
        String productjson = request.getParameter("productcontent");
        response.setContentType("text/xml;charset=UTF-8");
        // create the purchase order
        List<GenericValue> toBeStored = new LinkedList<GenericValue>();
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        JSONObject jsonObj = JSONObject.fromObject(productjson);
        String customId = jsonObj.getString("customId");
        // customId is checked before the login, so a missing customer id is reported even without
        // a session user.
        if (customId == null || "".equals(customId)) {
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainInquiryCustomNull", Locale.getDefault()));
            return "error";
        }
        String orderId = null;
        BigDecimal grandTotal = BigDecimal.ZERO;
        GenericValue userLogin = (GenericValue)request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainUserNoneLogin", Locale.getDefault()));
            return "error";
        }
        // 查找contactmech
        String contactMechSeqId = "";
        try {
            // The shipping address is the DEFAULT_WAREHOUSE facility's SHIPPING_LOCATION;
            // filterByDate keeps only rows valid now, and with none left the order is refused.
            List<GenericValue> contactMechlist =
                delegator.findByAnd("FacilityContactMechPurpose",
                        UtilMisc.toMap("facilityId","DEFAULT_WAREHOUSE",
                                       "contactMechPurposeTypeId","SHIPPING_LOCATION"));
            if (contactMechlist.size() > 0) {
                contactMechlist = EntityUtil.filterByDate(contactMechlist,true);
            }
            if (contactMechlist.size() <= 0) {
                response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainFacilityContactMechNull", Locale.getDefault()));
                return "error";
            } else {
                contactMechSeqId = contactMechlist.get(0).getString("contactMechId");
            }
        } catch (GenericEntityException e1) {
            // On an entity error contactMechSeqId stays "", so the order is built without an
            // OrderContactMech or ship group.
            e1.printStackTrace();
        }


        Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
        String orderTypeId = "PURCHASE_ORDER";
        // orderName is the prefix label, customName and the purchase label joined without spaces.
        String xiang = UtilProperties.getMessage("MyPortalUiLabels", "supplyChainXiang", Locale.getDefault());
        String parchase = UtilProperties.getMessage("MyPortalUiLabels", "supplyChainParchase", Locale.getDefault());
        String orderName = xiang + jsonObj.getString("customName")+ parchase;
        // 调用getnextid生成id
        LocalDispatcher dispatcher = (LocalDispatcher)request.getAttribute("dispatcher");
        // Order ids come from the getNextOrderId service for party "Company"; if it fails or
        // returns nothing, the OrderHeader sequence is used instead.
        Map getNextOrderIdContext = UtilMisc.toMap("partyId", "Company", "userLogin", userLogin);
        try {
            Map getNextOrderIdResult = dispatcher.runSync("getNextOrderId", getNextOrderIdContext);
            orderId = (String) getNextOrderIdResult.get("orderId");
        } catch (GenericServiceException e) {
            e.printStackTrace();
        }
        if (UtilValidate.isEmpty(orderId)) {
            orderId = delegator.getNextSeqId("OrderHeader"); // backup
        }
        //create orderheader
        Timestamp orderDate = nowTimestamp;
        // create the order...
        Map orderHeaderMap = UtilMisc.toMap("orderId", orderId, "orderTypeId", orderTypeId,
                "orderDate", orderDate, "entryDate", nowTimestamp,
                "statusId", "ORDER_CREATED", "salesChannelEnumId", "UNKNWN_SALES_CHANNEL");
        orderHeaderMap.put("orderName", orderName);
        GenericValue orderHeader = delegator.makeValue("OrderHeader", orderHeaderMap);
        // Fixed header values: priority "2", currency RMB, store DEFAULT_STORE and web site
        // OrderEntry.
        orderHeader.put("priority", "2");
        String visitId = VisitHandler.getVisitId(request.getSession());
        if (visitId != null) {
            orderHeader.put("visitId", visitId);
        }
        orderHeader.set("currencyUom", "RMB");
        // A zero placeholder; the real total is put at the end, and because the same orderHeader
        // object is already in toBeStored, storeAll writes the final value.
        orderHeader.set("grandTotal", grandTotal);
        orderHeader.set("productStoreId", "DEFAULT_STORE");
        orderHeader.set("webSiteId", "OrderEntry");
        if (userLogin != null && userLogin.get("userLoginId") != null)
            orderHeader.set("createdBy", userLogin.getString("userLoginId"));
        toBeStored.add(orderHeader);
        // Each status row takes a fresh OrderStatus sequence id; the header row has no
        // orderItemSeqId.
        String orderStatusSeqId = delegator.getNextSeqId("OrderStatus");
        GenericValue orderStatus = delegator.makeValue("OrderStatus", UtilMisc.toMap("orderStatusId", orderStatusSeqId));
        orderStatus.set("orderId", orderId);
        orderStatus.set("statusId", orderHeader.getString("statusId"));
        orderStatus.set("statusDatetime", nowTimestamp);
        orderStatus.set("statusUserLogin", userLogin.getString("userLoginId"));
        toBeStored.add(orderStatus);
        // attach the warehouse shipping location as the order's contact mech
        if (contactMechSeqId != null && contactMechSeqId.length() > 0) {
            // The ship group is always "00001" and is only made when a shipping address was found;
            // each item is assigned to it below.
            toBeStored.add(delegator.makeValue("OrderContactMech", UtilMisc.toMap("orderId", orderId, "contactMechPurposeTypeId", "SHIPPING_LOCATION", "contactMechId", contactMechSeqId)));
            // create the single OrderItemShipGroup
            GenericValue orderItemShipGroup = delegator.makeValue("OrderItemShipGroup", UtilMisc.toMap("orderId", orderId, "shipGroupSeqId", "00001", "shipmentMethodTypeId", "NO_SHIPPING", "carrierPartyId", "_NA_"));
            orderItemShipGroup.put("carrierRoleTypeId", "CARRIER");
            orderItemShipGroup.put("contactMechId", contactMechSeqId);
            orderItemShipGroup.put("maySplit", "N");
            orderItemShipGroup.put("isGift", "N");
            toBeStored.add(orderItemShipGroup);
        }

        //create orderItem
        String customName = jsonObj.getString("customName");
        JSONArray array = jsonObj.getJSONArray("product");
        int size = array.size();
        BigDecimal orderTotal = BigDecimal.ZERO;
        for (int i = 0; i < size; i++) {
            // The item's productId is the local code; the customer's code is not stored on the
            // item.
            String productId = array.getJSONObject(i).getString("code");
            String localproductId = array.getJSONObject(i).getString("localcode");
            Double price = array.getJSONObject(i).getDouble("price");
            Double count = array.getJSONObject(i).getDouble("count");
            String uomId = array.getJSONObject(i).getString("unit");
            BigDecimal bigCount = BigDecimal.valueOf(count.doubleValue());
            BigDecimal bigPrice = BigDecimal.valueOf(price.doubleValue());
            // Item ids are one-based and padded: 00001, 00002 and so on.
            String orderItemSeqId = UtilFormatOut.formatPaddedNumber(i + 1 , 5);
            GenericValue orderItemGV = delegator.makeValue("OrderItem", UtilMisc.toMap("orderId", orderId, "orderItemSeqId", orderItemSeqId,
                        "orderItemTypeId", "PRODUCT_ORDER_ITEM", "productId", localproductId, "prodCatalogId", "DEFAULT_CALALOG"));
            orderItemGV.put("isPromo", "N");
            orderItemGV.put("quantity", bigCount);
            orderItemGV.put("selectedAmount", BigDecimal.ZERO);
            orderItemGV.put("unitPrice", bigPrice);
            orderItemGV.put("unitListPrice", BigDecimal.ZERO);
            orderItemGV.put("isModifiedPrice", "N");
            // The total sums count times price in BigDecimal: 2 at 15.5 plus 3 at 4 gives 31.0 +
            // 12.0 = 43.0.
            orderTotal = orderTotal.add(bigCount.multiply(bigPrice));
            GenericValue product = null;
            try {
                // itemDescription is the product name followed by the internal name in
                // parentheses, each part blank when missing, for example "Bolt(M6)".
                product = delegator.findByPrimaryKeyCache("Product", UtilMisc.toMap("productId", localproductId));
                String productName = (product.get("productName") == null)?"":product.getString("productName");
                String internalName = (product.get("internalName") == null)?"":("(" + product.getString("internalName") + ")");
                orderItemGV.put("itemDescription", productName + internalName);
            } catch (GenericEntityException e) {
                e.printStackTrace();
            }
            orderItemGV.put("statusId", "ITEM_CREATED");
            orderItemGV.put("quantityUomId", uomId);
            toBeStored.add(orderItemGV);
            // Each item gets its own OrderStatus row with ITEM_CREATED.
            String itemStatusId = delegator.getNextSeqId("OrderStatus");
            GenericValue itemStatus = delegator.makeValue("OrderStatus", UtilMisc.toMap("orderStatusId", itemStatusId));
            itemStatus.put("statusId", orderItemGV.get("statusId"));
            itemStatus.put("orderId", orderId);
            itemStatus.put("orderItemSeqId", orderItemGV.get("orderItemSeqId"));
            itemStatus.put("statusDatetime", nowTimestamp);
            itemStatus.put("statusUserLogin", userLogin.getString("userLoginId"));
            toBeStored.add(itemStatus);
            // The association assigns the full item quantity to ship group 00001.
            GenericValue gv = delegator.makeValidValue("OrderItemShipGroupAssoc",
                    UtilMisc.toMap("orderId", orderId, "orderItemSeqId", orderItemGV.get("orderItemSeqId")));
            gv.put("shipGroupSeqId", "00001");
            gv.put("quantity", bigCount);
            toBeStored.add(gv);
        }
        orderHeader.put("grandTotal", orderTotal);
        //create orderrole
        Map userPartyId = UtilMisc.toMap(
                "billToCustomerPartyId", "Company",
                "billFromVendorPartyId", customId,
                "shipFromVendorPartyId", customId,
                "supplierAgentPartyId", customId);
        // One PartyRole and one OrderRole per map entry: "Company" as BILL_TO_CUSTOMER, and the
        // vendor party as BILL_FROM_VENDOR, SHIP_FROM_VENDOR and SUPPLIER_AGENT.
        Iterator attributeRoleEntryIter = purchaseAttributeRoleMap.entrySet().iterator();
        while (attributeRoleEntryIter.hasNext()) {
            Map.Entry attributeRoleEntry = (Map.Entry) attributeRoleEntryIter.next();
            // storeAll updates PartyRole rows that already exist, so repeated orders for the same
            // vendor do not fail on duplicate roles.
            toBeStored.add(delegator.makeValue("PartyRole",
                    UtilMisc.toMap("partyId", userPartyId.get(attributeRoleEntry.getKey()),
                            "roleTypeId", attributeRoleEntry.getValue())));
            toBeStored.add(delegator.makeValue("OrderRole",
                    UtilMisc.toMap("orderId", orderId, "partyId", userPartyId.get(attributeRoleEntry.getKey()),
                            "roleTypeId", attributeRoleEntry.getValue())));
        }
        try {
            delegator.storeAll(toBeStored);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainCreateParchaseOrderError", Locale.getDefault()));
            return "error";
        }
        // The order id is appended directly after the success label.
        response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainCreateParchaseOrderSuccess", Locale.getDefault()) + orderId);
        return "success";
    }

    private static String jsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
