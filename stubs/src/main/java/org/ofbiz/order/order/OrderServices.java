/*
 * Stands in for OFBiz's order id service (getNextOrderId, host framework): hands out the next
 * order id from the delegator's sequence for OrderHeader (QuoteInquiry.supplyChainCreateOrder).
 */
package org.ofbiz.order.order;

import java.util.Map;

import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

public class OrderServices {

	public static Map<String, Object> getNextOrderId(DispatchContext dctx, Map<String, ? extends Object> context) {
		GenericDelegator delegator = dctx.getDelegator();
		Map<String, Object> result = ServiceUtil.returnSuccess();
		result.put("orderId", delegator.getNextSeqId("OrderHeader"));
		return result;
	}
}
