package org.ofbiz.myportal.supplychain;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.service.GenericServiceException;
import org.ofbiz.service.LocalDispatcher;
import org.ofbiz.webapp.stats.VisitHandler;

public class QuoteInquiry {
    public static Map<String, String> purchaseAttributeRoleMap = FastMap.newInstance();

    /**
     * 保存相关产品.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return the targeted reply view name.
     */
    @SuppressWarnings("unchecked")
    public static String saveProductRefence(HttpServletRequest request, HttpServletResponse response) throws IOException {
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
                gv = delegator.findByPrimaryKey("SupplyChainProductRelated",
                        UtilMisc.toMap("customId", customId, "productId", productId));
            } catch (GenericEntityException e) {
                e.printStackTrace();
            }
            if (gv == null) {
                GenericValue productRelated = delegator.makeValue("SupplyChainProductRelated");
                productRelated.setFields(UtilMisc.toMap("customId", customId, "productId", productId, "localProductId", localproductId));
                GVArrayList.add(productRelated);
            } else {
                // 更新
                String tempProductId = (String)gv.getString("localProductId");
                if (localproductId != null &&
                        !localproductId.trim().equals(tempProductId)) {
                    gv.set("localProductId", localproductId.trim());
                    GVArrayList.add(gv);
                }
            }
        }
        if (flag) {
            try {
                if (GVArrayList.size() > 0) {
                    delegator.storeAll(GVArrayList);
                }
            } catch (GenericEntityException e) {
                e.printStackTrace();
            }
            response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainproductRelatedSaveSuccess", Locale.getDefault()));
        } else {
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
                    uomId = product.getString("quantityUomId");
                    // 查看最新报价信息
                    List<GenericValue> supplierProduct =
                        delegator.findByAnd("SupplierProduct",
                                UtilMisc.toMap(
                                        "productId", productId,
                                        "availableThruDate", null
                                ),
                                UtilMisc.toList("-availableFromDate")
                        );
                    if (supplierProduct.size() > 0) {
                        costPrice = supplierProduct.get(0).getBigDecimal("lastPrice");
                    } else {
                        // 取采购的采购成本
                        List<GenericValue> costComponent =
                            delegator.findByAnd("CostComponent",
                                    UtilMisc.toMap(
                                            "productId", productId,
                                            "costComponentTypeId", "MAT_COST"
                                    ),
                                    UtilMisc.toList("-fromDate")
                            );
                        if (costComponent.size() > 0) {
                            costPrice = costComponent.get(0).getBigDecimal("cost");
                        }
                    }
                }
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
        String productjson = request.getParameter("productcontent");
        response.setContentType("text/xml;charset=UTF-8");
        // create the purchase order
        List<GenericValue> toBeStored = new LinkedList<GenericValue>();
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        JSONObject jsonObj = JSONObject.fromObject(productjson);
        String customId = jsonObj.getString("customId");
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
            List<GenericValue> contactMechlist =
                delegator.findByAnd("FacilityContactMechPurpose",
                        UtilMisc.toMap("facilityId","DEFAULT_WAREHOUSE",
                                       "contactMechPurposeTypeId","SHIPPING_LOCATION"));
            if (contactMechlist.size() > 0) {
                contactMechlist = (List<GenericValue>) EntityUtil.filterByDate(contactMechlist,true);
            }
            if (contactMechlist.size() <= 0) {
                response.getWriter().write(UtilProperties.getMessage("MyPortalUiLabels", "supplyChainFacilityContactMechNull", Locale.getDefault()));
                return "error";
            } else {
                contactMechSeqId = (String) (contactMechlist.get(0)).getString("contactMechId");
            }
        } catch (GenericEntityException e1) {
            e1.printStackTrace();
        }


        Timestamp nowTimestamp = UtilDateTime.nowTimestamp();
        String orderTypeId = "PURCHASE_ORDER";
        String xiang = UtilProperties.getMessage("MyPortalUiLabels", "supplyChainXiang", Locale.getDefault());
        String parchase = UtilProperties.getMessage("MyPortalUiLabels", "supplyChainParchase", Locale.getDefault());
        String orderName = xiang + jsonObj.getString("customName")+ parchase;
        // 调用getnextid生成id
        LocalDispatcher dispatcher = (LocalDispatcher)request.getAttribute("dispatcher");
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
        orderHeader.put("priority", "2");
        String visitId = VisitHandler.getVisitId(request.getSession());
        if (visitId != null) {
            orderHeader.put("visitId", visitId);
        }
        orderHeader.set("currencyUom", "RMB");
        orderHeader.set("grandTotal", grandTotal);
        orderHeader.set("productStoreId", "DEFAULT_STORE");
        orderHeader.set("webSiteId", "OrderEntry");
        if (userLogin != null && userLogin.get("userLoginId") != null)
            orderHeader.set("createdBy", userLogin.getString("userLoginId"));
        toBeStored.add(orderHeader);
        String orderStatusSeqId = delegator.getNextSeqId("OrderStatus");
        GenericValue orderStatus = delegator.makeValue("OrderStatus", UtilMisc.toMap("orderStatusId", orderStatusSeqId));
        orderStatus.set("orderId", orderId);
        orderStatus.set("statusId", orderHeader.getString("statusId"));
        orderStatus.set("statusDatetime", nowTimestamp);
        orderStatus.set("statusUserLogin", userLogin.getString("userLoginId"));
        toBeStored.add(orderStatus);
        // attach the warehouse shipping location as the order's contact mech
        if (contactMechSeqId != null && contactMechSeqId.length() > 0) {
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
        BigDecimal tempBigDecimal = BigDecimal.ZERO;
        for (int i = 0; i < size; i++) {
            String productId = array.getJSONObject(i).getString("code");
            String localproductId = array.getJSONObject(i).getString("localcode");
            Double price = array.getJSONObject(i).getDouble("price");
            Double count = array.getJSONObject(i).getDouble("count");
            String uomId = array.getJSONObject(i).getString("unit");
            BigDecimal bigCount = new BigDecimal(count.doubleValue());
            BigDecimal bigPrice = new BigDecimal(price.doubleValue());
            String orderItemSeqId = UtilFormatOut.formatPaddedNumber(i + 1 , 5);
            GenericValue orderItemGV = delegator.makeValue("OrderItem", UtilMisc.toMap("orderId", orderId, "orderItemSeqId", orderItemSeqId,
                        "orderItemTypeId", "PRODUCT_ORDER_ITEM", "productId", localproductId, "prodCatalogId", "DEFAULT_CALALOG"));
            orderItemGV.put("isPromo", "N");
            orderItemGV.put("quantity", bigCount);
            orderItemGV.put("selectedAmount", BigDecimal.ZERO);
            orderItemGV.put("unitPrice", bigPrice);
            orderItemGV.put("unitListPrice", BigDecimal.ZERO);
            orderItemGV.put("isModifiedPrice", "N");
            tempBigDecimal = tempBigDecimal.add(bigCount.multiply(bigPrice));
            GenericValue product = null;
            try {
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
            String itemStatusId = delegator.getNextSeqId("OrderStatus");
            GenericValue itemStatus = delegator.makeValue("OrderStatus", UtilMisc.toMap("orderStatusId", itemStatusId));
            itemStatus.put("statusId", orderItemGV.get("statusId"));
            itemStatus.put("orderId", orderId);
            itemStatus.put("orderItemSeqId", orderItemGV.get("orderItemSeqId"));
            itemStatus.put("statusDatetime", nowTimestamp);
            itemStatus.put("statusUserLogin", userLogin.getString("userLoginId"));
            toBeStored.add(itemStatus);
            GenericValue gv = delegator.makeValidValue("OrderItemShipGroupAssoc",
                    UtilMisc.toMap("orderId", orderId, "orderItemSeqId", orderItemGV.get("orderItemSeqId")));
            gv.put("shipGroupSeqId", "00001");
            gv.put("quantity", bigCount);
            toBeStored.add(gv);
        }
        orderHeader.put("grandTotal", tempBigDecimal);
        //create orderrole
        Map userPartyId = UtilMisc.toMap(
                "billToCustomerPartyId", "Company",
                "billFromVendorPartyId", customId,
                "shipFromVendorPartyId", customId,
                "supplierAgentPartyId", customId);
        Iterator attributeRoleEntryIter = purchaseAttributeRoleMap.entrySet().iterator();
        while (attributeRoleEntryIter.hasNext()) {
            Map.Entry attributeRoleEntry = (Map.Entry) attributeRoleEntryIter.next();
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
