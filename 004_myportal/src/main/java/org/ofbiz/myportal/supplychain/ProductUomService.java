/*
 * Creates one Uom row from a description and an optional id, drawing the next Uom sequence id when
 * none is given, and returns the id used.
 */
package org.ofbiz.myportal.supplychain;

import java.util.Map;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

/**
 * 产品计量单位服务
 */
public class ProductUomService {

	public static final String module = ProductUomService.class.getName();

	/**
	 * 创建计量单位(Uom)：询价单报价时遇到系统中没有的单位描述，由 createQuote 调用.
	 * 未给出 uomId 时取 Uom 的下一个序号.
	 * @param dctx DispatchContext
	 * @param context description (单位描述), uomId (可选)
	 * @return 成功时带 uomId
	 */
	public static Map<String, Object> createProductUom(DispatchContext dctx, Map<String, ? extends Object> context) {
		GenericDelegator delegator = dctx.getDelegator();
		String uomId = (String) context.get("uomId");
		// An empty string also counts as missing, so it draws a sequence id.
		if (UtilValidate.isEmpty(uomId)) {
			uomId = delegator.getNextSeqId("Uom");
		}
		GenericValue uom = delegator.makeValue("Uom", UtilMisc.toMap("uomId", uomId, "description", context.get("description")));
		try {
			// A duplicate id or any other store failure comes back as a service error with the
			// exception message instead of being thrown.
			delegator.create(uom);
		} catch (GenericEntityException e) {
			return ServiceUtil.returnError("创建计量单位失败: " + e.getMessage());
		}
		Map<String, Object> result = ServiceUtil.returnSuccess();
		result.put("uomId", uomId);
		return result;
	}
}
