/*
 * Two entry points over CostWriteOff records. The service looks up one record's writeOffContent by
 * id. The web event reads two lists of ids from the request, flags the matching records and writes
 * them all in one batch. Each gets its entity delegator from its own invocation context, the
 * dispatch context or a request attribute, and they share no state.
 */
package org.ofbiz.myportal;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.service.DispatchContext;

/**
 * 数据更新
 */
public class MyPortalService {

    /**
     * 查询计提处理数据
     * */
    public static Map<String, Object> getCostWriteOffById(DispatchContext dctx, Map<String, ? extends Object> context){
        // When no id is given the result stays empty, so the costWirteContent key is present only
        // for a non-empty id.
        Map<String, Object> result = FastMap.newInstance();
        String costWriteOffId = (String) context.get("costWriteOffId");
        if(UtilValidate.isNotEmpty(costWriteOffId)){
            GenericDelegator delegator = dctx.getDelegator();
            try {
                GenericValue costWirte = delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId",costWriteOffId));
                // A missing record gives an empty string instead of null, so callers find the same
                // key and type either way.
                result.put("costWirteContent", costWirte == null ? "" : (String)costWirte.get("writeOffContent"));
            }catch (GenericEntityException e) {
                // A lookup failure also gives an empty string, and the service still returns
                // normally instead of reporting an error.
                result.put("costWirteContent", "");
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 设置成不相关
     */
    public static String setUnRelCostWriteOff(HttpServletRequest request, HttpServletResponse reponse) {
        // Ids under costWriteOffId are flagged "Y" together with a relation order; ids under
        // ucostWriteOffId are flagged "U".
        String[] costIds = request.getParameterValues("costWriteOffId");
        String[] ucostIds = request.getParameterValues("ucostWriteOffId");
        List<GenericValue> costWriteOffList = FastList.newInstance();
        GenericDelegator delegator = (GenericDelegator) request.getAttribute("delegator");

        try {
            GenericValue costWriteOff = null;
            if (UtilValidate.isNotEmpty(costIds)) {
                for (String costId : costIds) {
                    costWriteOff = delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId", costId));
                    if (null != costWriteOff) {
                        // An id is updated only when a non-empty "ro_<id>" parameter comes with
                        // it, e.g. id 42 needs ro_42; otherwise it is skipped without notice.
                        if (UtilValidate.isNotEmpty(request.getParameter("ro_" + costId))) {
                            costWriteOff.set("relationOrder", request.getParameter("ro_" + costId));
                            costWriteOff.set("isUnRelevance", "Y");
                            costWriteOffList.add(costWriteOff);
                        }
                    }
                }
            }
            if (UtilValidate.isNotEmpty(ucostIds)) {
                for (String ucostId : ucostIds) {
                    costWriteOff = delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId", ucostId));
                    if (null != costWriteOff) {
                        costWriteOff.set("isUnRelevance", "U");
                        costWriteOffList.add(costWriteOff);
                    }
                }
            }
            // Every change is written by one storeAll after all lookups, and only when at least
            // one record was collected.
            if (costWriteOffList.size() > 0) {
                delegator.storeAll(costWriteOffList);
            }
        } catch (GenericEntityException e) {
            e.printStackTrace();
            // Any lookup or store failure returns "error" with this message; because storing comes
            // last, nothing gathered before the failure is written.
            request.setAttribute("_ERROR_MESSAGE_", "报销单更新失败");
            return "error";
        }

        return "success";
    }

}
