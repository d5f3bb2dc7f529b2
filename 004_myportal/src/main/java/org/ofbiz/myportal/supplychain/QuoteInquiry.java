package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;
import javolution.util.FastMap;
import net.sf.json.JSONObject;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilProperties;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

/**
 * 客户报价单：询价管理. 
 */
public class QuoteInquiry {
    
    public static final String module = QuoteInquiry.class.getName();
    
    public static Map<String, String> purchaseAttributeRoleMap = FastMap.newInstance();
    
    public static final String resource = "MyPortalUiLabels";

    static {
        purchaseAttributeRoleMap.put("billToCustomerPartyId", "BILL_TO_CUSTOMER");
        purchaseAttributeRoleMap.put("billFromVendorPartyId", "BILL_FROM_VENDOR");
        purchaseAttributeRoleMap.put("shipFromVendorPartyId", "SHIP_FROM_VENDOR");
        purchaseAttributeRoleMap.put("supplierAgentPartyId", "SUPPLIER_AGENT");
    }
    
    /**
     * 用于提交电子邮件设置数据
     */
    public static String submitEmailSetData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/xml;charset=UTF-8");
        
        //当前用户
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        if (userLogin == null) {
            response.getWriter().write(UtilProperties.getMessage(resource, "supplyChainUserNoneLogin", Locale.getDefault()));
            return "error";
        }
        if (userLogin.get("partyId") == null) {
            response.getWriter().write(UtilProperties.getMessage(resource, "supplyChainUserPartIdNull", Locale.getDefault()));
            return "error";
        }
        
        String email = request.getParameter("email");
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
        if (isDelete == null || "".equals(isDelete)) {
            isDelete = "N";
        }
        
        String signature = request.getParameter("signature");
        if (signature == null || "".equals(signature)) {
            signature = "示例erp:集电子商务www.sample-erp.example、企业即时通讯、管理系统、工作流于一体";
        }
        if (signature.trim().length() > 100) {
            response.getWriter().write("个性签名最多100个汉字或字符)");
            return "error";
        }
        
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        GenericValue supplyChainEmailSet = null;
        // 保存设置的邮箱及密码
        try {
            GenericValue personGV = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userLogin.getString("partyId")));
            if (personGV == null) {
                response.getWriter().write("失败，未找到当前账户对应的Person表中的数据!");
                return "error";
            }
            personGV.put("emailAddress", email.trim().toLowerCase());
            personGV.put("emailPwd", pwd.trim());
            delegator.store(personGV);
        } catch (GenericEntityException e) {
            response.getWriter().write("保存电子邮件及密码失败，无法进行!");
            return "error";
        }
        
        try {
            supplyChainEmailSet = delegator.findByPrimaryKey("SupplyChainEmailSet", UtilMisc.toMap("partyId", userLogin.getString("partyId"), "emailAddress", email.trim().toLowerCase()));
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
        JSONObject jsonObj = new JSONObject();
        try {
            // 先查出email
            GenericValue person = delegator.findByPrimaryKey("Person", UtilMisc.toMap("partyId", userLogin.getString("partyId")));
            String emailAddress = person.getString("emailAddress");
            if (emailAddress != null && emailAddress.length() > 0) {
                jsonObj.put("emailAddress", emailAddress.trim());
                
                // 查出密码
                String emailPwd = person.getString("emailPwd");
                if (emailPwd != null) {
                    jsonObj.put("pwd", emailPwd.trim());
                }

                // 查出是否删除
                GenericValue supplyChainEmailSet = delegator.findByPrimaryKey("SupplyChainEmailSet", UtilMisc.toMap("partyId", userLogin.getString("partyId"), "emailAddress", emailAddress));
                if (supplyChainEmailSet != null) {
                    String isDelete = supplyChainEmailSet.getString("isDelete");
                    String signature = supplyChainEmailSet.getString("signature");
                    jsonObj.put("isDelete", isDelete);
                    jsonObj.put("signature", signature.replaceAll("\"", "'"));
                }
            }
        } catch (GenericEntityException e) {
            e.printStackTrace();
        }

        response.getWriter().write(jsonObj.toString());
        
        return "success";
    }
    
      /**
     * 修改客户联系人信息
     */
    public static String updateCustomerLinkman(HttpServletRequest request, HttpServletResponse response) throws IOException{
        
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
        
        Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");
        
        //获取客户ID和联系人ID
         String partyIdCustomer=request.getParameter("partyIdCustomer");
         String partyIdLinkman=request.getParameter("partyIdLinkman");
         request.setAttribute("partyId", partyIdCustomer);
        
         //联系人姓名和备注
         String firstName = request.getParameter("firstName");
         
         String comments = request.getParameter("comments");
         List<GenericValue> linkmanList=new ArrayList<GenericValue>();
         try{
             //修改联系人姓名
             //获取个人表
               GenericValue person=delegator.findByPrimaryKey("Person",UtilMisc.toMap("partyId", partyIdLinkman));
               //获取旧联系人姓名
               String oldFistName=person.getString("firstName");
               //姓名改变时记录到姓名历史表
               if(firstName!=null&&!firstName.equals("")){
            	   if(!firstName.equals(oldFistName)){
            		    person.set("firstName", firstName);
            		    GenericValue partyNameHistory=delegator.makeValue("PartyNameHistory");
            		    partyNameHistory.put("partyId",partyIdLinkman );
            		    partyNameHistory.put("changeDate", nowTimestamp);
            		    partyNameHistory.put("firstName", oldFistName);
            		    linkmanList.add(partyNameHistory);
            		    linkmanList.add(person);
            	   }
                  
               }
              
              
              //获取关系表
         	  List<GenericValue> partyRelationshipList= delegator.findByAnd("PartyRelationship", UtilMisc.toMap("partyIdTo",partyIdLinkman));
             //找到关系表则修改其中的备注
             if(partyRelationshipList!=null){
                 for(GenericValue partyRelationship:partyRelationshipList){
                     partyRelationship.set("comments", comments);
                     linkmanList.add(partyRelationship);
                 }  
             }
             
             if(linkmanList!=null){
                 delegator.storeAll(linkmanList);
             }
             
             return "success";
         }catch(GenericEntityException e){
             return "error";
         
         }
         
    }
    
    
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
          request.setAttribute("partyCustomerId", partyId);
        try{  
            //判断是group还是Person
            GenericValue party = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",partyId));
            String partyTypeId = (String) party.get("partyTypeId");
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
            List<GenericValue> orderHeaderAndRolesList= delegator.findByAnd("OrderHeaderAndRoles", UtilMisc.toMap("partyId",partyId));
            for(GenericValue orderHeaderAndRoles:orderHeaderAndRolesList ){
                 String orderId=(String)orderHeaderAndRoles.get("orderId");
                 if(!orderIdIdList.contains(orderId)){
                     orderIdIdList.add(orderId);
                 }
            }
            if(orderIdIdList.size()>0){
             //找到订单对应的订单细目
                for(String orderId:orderIdIdList){
                    List<GenericValue> orderItemList=delegator.findByAnd("OrderItem", UtilMisc.toMap("orderId",orderId));
                    for(GenericValue orderItem:orderItemList){
                            String productId=(String)orderItem.get("productId");
                            if(!productIdList.contains(productId)){
                                productIdList.add(productId);
                            }
                        }
                    if(productIdList.size()>0){
                        for(String productId:productIdList){
                            GenericValue product=delegator.findByPrimaryKey("Product", UtilMisc.toMap("productId", productId));
                            productList.add(product);
                        }
                        request.setAttribute("productList", productList);
                        System.out.println("productList长度为：" + productList.size());
                    }
        
                  }
          }            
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
    	Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        
        //页面索引
		int pageIndex = 0;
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
        fieldsToSelect.add("productId");
        fieldsToSelect.add("productName");
        fieldsToSelect.add("createByUserLogin");
        fieldsToSelect.add("brandName");
        fieldsToSelect.add("internalName");
        fieldsToSelect.add("quantityUomId");
        
        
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
			 
			cond = EntityCondition.makeCondition(conditions, EntityOperator.AND);
			
            // 取得符合条件的所有订单
			@SuppressWarnings("unchecked")
			EntityListIterator pli = delegator.findListIteratorByCondition("OrderHeaderAndRoles", cond,null, fieldsToSelect, orderBy, findOpts);
			lowIndex = pageIndex * pageSize + 1 ;
			highIndex = (pageIndex +1) * pageSize;
		
			 // 提取要显示数量的数据
			productAcList = pli.getPartialList(lowIndex, pageSize);
			pli.last();
			productAcListSize = pli.currentIndex();// 总数量 
			if(highIndex>productAcListSize){
				highIndex = productAcListSize;
			}
			pli.close();
		} catch (GenericEntityException e) {
			String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
			return ServiceUtil.returnError(errMsg);
        }
         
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
    	Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        
        //页面索引
		int pageIndex = 0;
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
			lowIndex = pageIndex * pageSize + 1 ;
			highIndex = (pageIndex +1) * pageSize;
		
			// 提取要显示数量的数据
			orderAcList = pli.getPartialList(lowIndex, pageSize);
			pli.last();
			orderAcListSize = pli.currentIndex();// 关联订单总数量 
			if(highIndex>orderAcListSize){
				highIndex = orderAcListSize;
			}
			pli.close();// 关闭EntityListIterator，释放资源 
		} catch (GenericEntityException e) {
			String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
			return ServiceUtil.returnError(errMsg);
        }
         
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
          request.setAttribute("partyIdCustomer", partyIdCustomer);
          String partyId=request.getParameter("partyId");
        try{  
            //判断是group还是Person
            GenericValue party = delegator.findByPrimaryKey("Party",UtilMisc.toMap("partyId",partyIdCustomer));
            String partyTypeId = (String) party.get("partyTypeId");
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
            request.setAttribute("partylinkman", partylinkman);
            return "success";
                   
                }catch(GenericEntityException e){
                    e.printStackTrace();
                    return  "error";
            }
        
    }
    
}
