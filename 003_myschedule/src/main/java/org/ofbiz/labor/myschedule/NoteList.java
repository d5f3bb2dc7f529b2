package org.ofbiz.labor.myschedule;

import com.ibm.icu.text.SimpleDateFormat;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javolution.util.FastList;
import javolution.util.FastMap;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.condition.EntityCondition;
import org.ofbiz.entity.condition.EntityConditionList;
import org.ofbiz.entity.condition.EntityExpr;
import org.ofbiz.entity.condition.EntityOperator;
import org.ofbiz.entity.util.EntityFindOptions;
import org.ofbiz.entity.util.EntityListIterator;
import org.ofbiz.security.Security;
import org.ofbiz.service.DispatchContext;
import org.ofbiz.service.ServiceUtil;

/**
 * Holds no fields. Every method is static and gets its delegator, security and login from its
 * arguments, the request or the session.
 */
public class NoteList {
	//——————————————————————进度查看——————————————————————————
	
		public static String lookInfo(HttpServletRequest request,HttpServletResponse respnse){
			// Requires a logged-in session, because the partyId is read from the session's
			// userLogin with no check.
			GenericDelegator delegator=(GenericDelegator)request.getAttribute("delegator");
	        GenericValue userLogin=(GenericValue)request.getSession().getAttribute("userLogin");
	        String partyid=(String)userLogin.get("partyId");
			List<GenericValue>todoNoteInfoList=null;
	        EntityExpr condition= new EntityExpr("gtasksDisposePerson",EntityOperator.EQUALS,partyid);
	        try {
	        	// Null field and order arguments return all columns in no set order.
	        	todoNoteInfoList=delegator.findByCondition("TodoNote",condition, null, null);
			} catch (GenericEntityException e) {
				// On failure the list stays null, and the attribute below is then set to null.
				e.printStackTrace();
			}
		    
			
			request.setAttribute("todoNoteInfoList", todoNoteInfoList);
			return "success";
		}
	//———————————————————————————代办事项——————————————————————
	public static String ListTodoNote(HttpServletRequest request,HttpServletResponse respnse){
		// Works only on open notes (status N) for the current party, and may delete some of them
		// as a side effect of being viewed.
		GenericDelegator delegator=(GenericDelegator)request.getAttribute("delegator");
		Security security =(Security)request.getAttribute("security");
        GenericValue userLogin=(GenericValue)request.getSession().getAttribute("userLogin");
        String partyid=(String)userLogin.get("partyId");
		List<GenericValue>todoNoteInfoList=null;
		// Collects the notes to display. A note not added here is either deleted from the database
		// or only left out of the page for this request.
		List<GenericValue>todoNoteList=new ArrayList<GenericValue>();
		List<EntityExpr>conditionList = UtilMisc.toList(
				new EntityExpr("gtasksStatus",EntityOperator.EQUALS,"N"),
				new EntityExpr("gtasksDisposePerson",EntityOperator.EQUALS,partyid));
		EntityConditionList<EntityExpr> conditions=new EntityConditionList(conditionList, EntityOperator.AND);
		try {
			todoNoteInfoList=delegator.findByCondition("TodoNote",conditions, null, null);
			// Only the module codes CWO, BW and CQ are handled. Notes with any other code are
			// neither shown nor deleted.
			for(GenericValue todoNote:todoNoteInfoList){
				/**如代办事项的财务核销已被处理，则删除他*/
				String TodoType=(String) todoNote.get("gtasksModuleLogsaa");
			    /**判断当前的代办消息是否是CWO的财务核销代办**/
				if(TodoType.trim().equals("CWO")){
					   // For CWO notes, gtasksParameterOne holds the costWriteOffId of the linked
					   // CostWriteOff row.
					   String FBId=(String) todoNote.get("gtasksParameterOne");
						/***find A CostWriteOff by FBId***/
					   GenericValue CostWriteOffStr=delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId",FBId));
					   // If the CostWriteOff row no longer exists, the note is deleted. Otherwise
					   // its isExamine value decides the outcome.
					   if(CostWriteOffStr!=null){
					       // isExamine is compared with the current partyId and also with the
					       // letters B, F and Z. One field therefore holds either a person or a
					       // status.
					       String checkit=(String) CostWriteOffStr.get("isExamine");
					       /**isExamine为当前用户的partyId时，待该用户审批，显示且不删除**/
					       if(partyid.equals(checkit)){
					    	   // The write-off names this user as its examiner, so the note is
					    	   // kept as read.
					    	   todoNoteList.add(todoNote);
					       /**如果是部门经理看到的，则显示状态为B和F的，其余删除**/
					       }else if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin)){
                                // The manager is shown the note only for status B or F. For
                                // example, status Z deletes the note for everyone, because this
                                // branch removes it before any finance user could see it.
                                if(checkit.equals("B") || checkit.equals("F")){
                                	String gtasksId=(String) todoNote.get("gtasksId");
                                	GenericValue todonote=delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId", gtasksId));
                                	todoNoteList.add(todonote);
                                }else{
					               delegator.removeValue(todoNote);
					          }

					       }else if(security.hasPermission("HUMANRES_COSTWRITE_FINA", userLogin)){
					    	 /**如果是财务主管看到的，则显示状态为B和Z的，其余删除**/
					    	   if(checkit.equals("B") || checkit.equals("Z")){
	                                	// Finance users keep the note for status B or Z, using the
	                                	// same reload-by-id step as the manager branch.
	                                	String gtasksId=(String) todoNote.get("gtasksId");
	                                	GenericValue todonote=delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId", gtasksId));
	                                	todoNoteList.add(todonote);
	                          }else{
	                                // Any other status deletes the note when a finance user opens
	                                // the list.
	                                delegator.removeValue(todoNote);
	                               }
					      }
			          }else{
			              /**如果未找到该代办消息关联的核销详情说明，已被删除，则删除对应的代办消息**/
					      delegator.removeValue(todoNote);
					      }
					/***
   				     *代办事项描述为借款的信息，在该进程里面处理
				     ***/
				}else if(TodoType.trim().equals("BW")){
					
					   // BW notes follow the CWO rules against the Borrowing row keyed by
					   // gtasksParameterOne. The manager test still uses
					   // HUMANRES_COSTWRITE_MANAGER, while the finance test uses
					   // HUMANRES_BORROWING_FINA.
					   String BWId=(String) todoNote.get("gtasksParameterOne");
						/***find A Borrowing by BWId***/
					   GenericValue borrowingStr=delegator.findByPrimaryKey("Borrowing", UtilMisc.toMap("borrowingId",BWId));
					   // A missing Borrowing row leads to deletion of the note, as in the else
					   // branch below.
					   if(borrowingStr!=null){
					       String checkit=(String) borrowingStr.get("isExamine");
					       /**isExamine为当前用户的partyId时，待该用户审批，显示且不删除**/
					       if(partyid.equals(checkit)){
					    	   // The user named in isExamine keeps the note without any permission
					    	   // check.
					    	   todoNoteList.add(todoNote);
					       /**如果是部门经理看到的，则显示状态为B和F的，其余删除**/
					       }else if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin)){
                                // Manager visibility for borrowings is again limited to status B
                                // or F.
                                if(checkit.equals("B") || checkit.equals("F")){
                                	String gtasksId=(String) todoNote.get("gtasksId");
                                	GenericValue todonote=delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId", gtasksId));
                                	todoNoteList.add(todonote);
                                }else{
					               // Because of this deletion, a manager viewing a borrowing with
					               // any other status removes the note for all users.
					               delegator.removeValue(todoNote);
					          }

					       }else if(security.hasPermission("HUMANRES_BORROWING_FINA", userLogin)){
					            /**如果是财务主管看到的，则显示状态为B和Z的，其余删除**/
					    	   if(checkit.equals("B") || checkit.equals("Z")){
	                                // Borrowing-finance users see status B or Z.
	                                String gtasksId=(String) todoNote.get("gtasksId");
	                                GenericValue todonote=delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId", gtasksId));
	                                todoNoteList.add(todonote);
	                                }else{
	                                      // Any other status deletes the note.
	                                      delegator.removeValue(todoNote);
	                               }
					      }
			          }else{
					      // The linked borrowing no longer exists, so the note is deleted.
					      delegator.removeValue(todoNote);
					      }
					}else if(TodoType.trim().equals("CQ")){
				  /**如果是处理CQ的，处理项目的代办事件
				   * 查询ProjectInfo的isApproval，
				   * 为N时保留该代办消息，否则删除
				   * ***/
				   String CQId=(String) todoNote.get("gtasksParameterOne");
			       // CQ notes check ProjectInfo by the id in gtasksParameterOne, with no
			       // permission test and no examiner comparison.
			       GenericValue projectInfo=delegator.findByPrimaryKey("ProjectInfo", UtilMisc.toMap("projectInfoId",CQId));
					if(projectInfo!=null){
	                       String checkit=(String) projectInfo.get("isApproval");
	                     // The note is kept only while the project's isApproval is N. Any other
	                     // value means the project is no longer pending, and the note is deleted.
	                     if(checkit.equals("N")){
				                     String gtasksId=(String) todoNote.get("gtasksId");
				                	 GenericValue todonote=delegator.findByPrimaryKey("TodoNote", UtilMisc.toMap("gtasksId", gtasksId));
				                     todoNoteList.add(todonote);
	                           }else{
					              delegator.removeValue(todoNote);
					          }
	                   }else{
	                	   // The project row is gone, so the note is deleted.
	                	   delegator.removeValue(todoNote);
			           }
				}
			}	    
		} catch (GenericEntityException e) {
			// An entity error ends the loop early. Notes collected before it are still published
			// below.
			e.printStackTrace();
		}
		
		request.setAttribute("todoNoteList", todoNoteList);
		return "success";
	}
    /**
     * 代办事项分页查找  gtasksStatus为N
     * @param dctx   The DispatchContext that this service is operating in 
     * @param context    Map containing the input parameters
     * @return Map with the result of the service, the output parameters
     */
    public static Map<String, Object> FindTodoInfoList(DispatchContext dctx, Map<String, ? extends Object> context) {
         // Starts from a success result map, which the paging values and the list are added to.
         Map<String, Object> result = ServiceUtil.returnSuccess();
         GenericDelegator delegator = dctx.getDelegator();
         /********get pageIndex*********/
         int pageIndex = 0;
         try {
         // A missing, non-string or non-numeric PAGE_INDEX raises an exception inside the try and
         // falls back to 0, the first page.
         pageIndex = Integer.parseInt((String) context.get("PAGE_INDEX"));
         } catch(Exception e) {
         pageIndex = 0;
         }
         // Echoes the resolved page index back so the caller's pager knows which page it received.
         result.put("pageIndex", pageIndex);
        
         /********get PageSize********/
         int pageSize = 40;
         try {
         // PAGE_SIZE falls back to 40 rows on the same parse failures.
         pageSize = Integer.parseInt((String) context.get("PAGE_SIZE"));
         } catch(Exception e) {
         pageSize = 40;
       }
         /**********get partyId************/
         GenericValue userLogin = (GenericValue) context.get("userLogin");
         // The partyId of the login in the service context selects the notes, mirroring the
         // request-based ListTodoNote query without its pruning.
         String partyid=(String) userLogin.get("partyId");
         result.put("pageSize", pageSize);
        	
         int todoListSize = 0;        //the result list size, like 127
         int lowIndex = 0;            //the list start with
         int highIndex = 0;           //the list end with
         List<GenericValue>todoList=null;     // the result list of todo notes
         List conditions = FastList.newInstance();
         List<String> fieldsToSelect=FastList.newInstance();
         // Only these nine columns are loaded for each note on the page.
         fieldsToSelect.add("gtasksId");
         fieldsToSelect.add("gtasksTitle");
         fieldsToSelect.add("gtasksType");
         fieldsToSelect.add("gtasksUrgency");
         fieldsToSelect.add("gtasksConnect");
         fieldsToSelect.add("gtasksParameterOne");
         fieldsToSelect.add("gtasksParameterTwo");
         fieldsToSelect.add("gtasksCreationTime");
         fieldsToSelect.add("gtasksFinishTime");
         List<String> orderBy=FastList.newInstance();
         // Ordering by gtasksId keeps page boundaries stable between requests.
         orderBy.add("gtasksId");

         try {
             // Asks for a scroll-insensitive, read-only result set. Scrolling is needed for
             // getPartialList and last() below. The final flag requests distinct rows.
             EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
       //查询代办事项  状态N 且只有当前登录的代办事项才可
         conditions.add(EntityCondition.makeCondition("gtasksStatus", EntityOperator.EQUALS, "N"));
         // Same filter as ListTodoNote, open status N and this party, but CWO/BW/CQ notes are not
         // checked against their records here.
         conditions.add(EntityCondition.makeCondition("gtasksDisposePerson", EntityOperator.EQUALS, partyid));

         EntityCondition cond=null;
         // Both conditions must hold.
         cond = EntityCondition.makeCondition(conditions, EntityOperator.AND);
         EntityListIterator pli = delegator.findListIteratorByCondition("TodoNote", cond, null, fieldsToSelect, orderBy, findOpts);
             
         // lowIndex is 1-based. With pageIndex 2 and pageSize 40, lowIndex is 81 and highIndex is
         // 120, so getPartialList returns rows 81 to 120.
         lowIndex = pageIndex * pageSize + 1;
         highIndex = (pageIndex + 1) * pageSize;
         // get the partial list for this page
         todoList = pli.getPartialList(lowIndex, pageSize);
         
         // attempt to get the full size
         pli.last();
         // After last(), currentIndex is the position of the final row, which is the total match
         // count. With 95 matches, page 2 reports highIndex clipped from 120 to 95.
         todoListSize = pli.currentIndex();
         if(highIndex > todoListSize){
        	 highIndex = todoListSize;
		 }
         // close the list iterator
         pli.close();
     } catch (GenericEntityException e) {
         // On an entity error the service returns an error result, and none of the paging keys are
         // set.
         String errMsg = "数据出错，请刷新页面: " + e.toString();
         return ServiceUtil.returnError(errMsg);
     }
     if (todoList == null) {
    	 todoList = FastList.newInstance();
         todoListSize = 0;
     }
       result.put("todoList", todoList);
         result.put("todoListSize", todoListSize);
         result.put("highIndex", highIndex);
         result.put("lowIndex", lowIndex);
         
         return result;
         }
    /**
     * 待定日程的分页查询，只查找当前登录用户创建的暂定日程
     */
    public static Map<String, Object> FindUndoSchedule(DispatchContext dctx, Map<String, ? extends Object> context) {
        // Pages the current user's tentative WorkEffort rows with the same lowIndex/highIndex
        // arithmetic as FindTodoInfoList, but with a default page size of 20.
        Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        /********get pageIndex*********/
        int pageIndex = 0;
        try {
        // Bad or missing PAGE_INDEX falls back to 0.
        pageIndex = Integer.parseInt((String) context.get("PAGE_INDEX"));
        } catch(Exception e) {
        pageIndex = 0;
        }
        result.put("pageIndex", pageIndex);
       
        /********get PageSize********/
        int pageSize = 20;
        try {
        // Bad or missing PAGE_SIZE falls back to 20.
        pageSize = Integer.parseInt((String) context.get("PAGE_SIZE"));
        } catch(Exception e) {
        pageSize = 20;
      }
        /**********get partyId************/
        GenericValue userLogin = (GenericValue) context.get("userLogin");
        String partyid=(String) userLogin.get("partyId");
        result.put("pageSize", pageSize);
       	
        int undoListSize = 0;        //the result list size, like 127
        int lowIndex = 0;            //the list start with
        int highIndex = 0;           //the list end with
        List<GenericValue>undoList=null;     // the result list of work efforts
        List conditions = FastList.newInstance();
        List<String> fieldsToSelect=FastList.newInstance();
        // Only the id, name, creation date and creator are loaded.
        fieldsToSelect.add("workEffortId");
        fieldsToSelect.add("workEffortName");
        fieldsToSelect.add("createdDate");
        fieldsToSelect.add("createdByUserLogin");
        
        List<String> orderBy=FastList.newInstance();
        // Sorted by workEffortId to keep pages stable.
        orderBy.add("workEffortId");

        try {
            EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
      //查询状态为CAL_TENTATIVE 且由当前登录用户创建的日程
        conditions.add(EntityCondition.makeCondition("currentStatusId", EntityOperator.EQUALS, "CAL_TENTATIVE"));
        // Matches the creator by userLoginId, not partyId. Rows must also have status
        // CAL_TENTATIVE.
        conditions.add(EntityCondition.makeCondition("createdByUserLogin", EntityOperator.EQUALS, userLogin.get("userLoginId")));

        EntityCondition cond=null;
        cond = EntityCondition.makeCondition(conditions, EntityOperator.AND);
        EntityListIterator pli = delegator.findListIteratorByCondition("WorkEffort", cond, null, fieldsToSelect, orderBy, findOpts);
            
        // pageIndex 0 with size 20 gives rows 1 to 20.
        lowIndex = pageIndex * pageSize + 1;
        highIndex = (pageIndex + 1) * pageSize;
        // get the partial list for this page
        undoList = pli.getPartialList(lowIndex, pageSize);
        
        // attempt to get the full size
        pli.last();
        // The total count comes from the iterator's last row position, and highIndex is clipped to
        // it.
        undoListSize = pli.currentIndex();
        if(highIndex > undoListSize){
       	 highIndex = undoListSize;
		 }
        // close the list iterator
        pli.close();
    } catch (GenericEntityException e) {
        // Entity errors return an error result with no paging keys.
        String errMsg = "Failure in party find operation, rolling back transaction: " + e.toString();
        return ServiceUtil.returnError(errMsg);
    }
    // Keeps undoList non-null for the caller.
    if (undoList == null) {
   	 undoList = FastList.newInstance();
        undoListSize = 0;
    }
      // Output keys are undoList and undoListSize plus the two indexes.
      result.put("undoList", undoList);
        result.put("undoListSize", undoListSize);
        result.put("highIndex", highIndex);
        result.put("lowIndex", lowIndex);
        
        return result;
        }
    /**
     * 供应商维护模块的，分页查询
     * header:查找供应商产品列表
     */
     public static Map<String, Object> findProductList(DispatchContext dctx, Map<String, ? extends Object> context) {
        // Paged list of SupplierProduct rows created by the current login, ordered by partyId,
        // with a default page size of 20.
        Map<String, Object> result = ServiceUtil.returnSuccess();
        GenericDelegator delegator = dctx.getDelegator();
        /********get pageIndex*********/
        int pageIndex = 0;
        try {
        // PAGE_INDEX defaults to 0 when absent or unparsable.
        pageIndex = Integer.parseInt((String) context.get("PAGE_INDEX"));
        } catch(Exception e) {
        pageIndex = 0;
        }
        result.put("pageIndex", pageIndex);
       
        /********get PageSize********/
        int pageSize = 20;
        try {
        // PAGE_SIZE defaults to 20 when absent or unparsable.
        pageSize = Integer.parseInt((String) context.get("PAGE_SIZE"));
        } catch(Exception e) {
        pageSize = 20;
      }
        /**********get partyId************/
        GenericValue userLogin = (GenericValue) context.get("userLogin");
        String partyid=(String) userLogin.get("partyId");
        result.put("pageSize", pageSize);
       	
        int ListSize = 0;        //the result list size, like 127
        int lowIndex = 0;            //the list start with
        int highIndex = 0;           //the list end with
        List<GenericValue>supplierProductList=null;     // the result list of supplier products
        List<String> fieldsToSelect=FastList.newInstance();
        // Only these eight supplier-product columns are loaded.
        fieldsToSelect.add("partyId");
        fieldsToSelect.add("sproductId");
        fieldsToSelect.add("internalName");
        fieldsToSelect.add("brandName");
        fieldsToSelect.add("productName");
        fieldsToSelect.add("productUomId");
        fieldsToSelect.add("productUnitPrice");
        fieldsToSelect.add("useFlag");
        
        List<String> orderBy=FastList.newInstance();
        orderBy.add("partyId");
        try {
            EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
      //只查询当前登录用户创建的供应商产品
        EntityCondition condition=EntityCondition.makeCondition("createdByUserLogin", EntityOperator.EQUALS, userLogin.get("userLoginId"));

        // A single equality on createdByUserLogin, against the login id, is the whole filter, so
        // no AND list is built.
        EntityListIterator pli = delegator.findListIteratorByCondition("SupplierProduct", condition, null, fieldsToSelect, orderBy, findOpts);
            
        // For example, pageIndex 1 with size 20 covers rows 21 to 40.
        lowIndex = pageIndex * pageSize + 1;
        highIndex = (pageIndex + 1) * pageSize;
        // get the partial list for this page
        supplierProductList = pli.getPartialList(lowIndex, pageSize);
        
        // attempt to get the full size
        pli.last();
        // ListSize is the position of the last matching row, that is, the total match count.
        ListSize = pli.currentIndex();
        if(highIndex > ListSize){
       	 highIndex = ListSize;
		 }
        // close the list iterator
        pli.close();
    } catch (GenericEntityException e) {
        // Any entity error returns an error result.
        String errMsg = "分页失败: " + e.toString();
        return ServiceUtil.returnError(errMsg);
    }
    if (supplierProductList == null) {
   	 supplierProductList = FastList.newInstance();
   	 ListSize = 0;
    }
      // The total is returned under the key ListSize, with a capital L.
      result.put("supplierProductList", supplierProductList);
      result.put("ListSize", ListSize);
      result.put("highIndex", highIndex);
      result.put("lowIndex", lowIndex);
        
        return result;
        }
     
    
     /**
      * 我的事项--日历
      * 分页查询日历
      * **/
     public static Map<String, Object> FindworkEffortList(DispatchContext dctx, Map<String, ? extends Object> context) {
         // Pages EVENT-type work efforts created by the current login, with a default page size of
         // 40.
         Map<String, Object> result = ServiceUtil.returnSuccess();
         GenericDelegator delegator = dctx.getDelegator();
         /********get pageIndex*********/
         int pageIndex = 0;
         try {
         // PAGE_INDEX defaults to 0 on any parse failure.
         pageIndex = Integer.parseInt((String) context.get("PAGE_INDEX"));
         } catch(Exception e) {
         pageIndex = 0;
         }
         result.put("pageIndex", pageIndex);
        
         /********get PageSize********/
         int pageSize = 40;
         try {
         // PAGE_SIZE defaults to 40 on any parse failure.
         pageSize = Integer.parseInt((String) context.get("PAGE_SIZE"));
         } catch(Exception e) {
         pageSize = 40;
       }
         /**********get userLoginId************/
         GenericValue userLogin = (GenericValue) context.get("userLogin");
         String userLoginId=(String) userLogin.get("userLoginId");
         result.put("pageSize", pageSize);
        
         int workEffortListSize = 0;        //the result list size, like 127
         int lowIndex = 0;            //the list start with
         int highIndex = 0;           //the list end with
         List<GenericValue>workEffortList=null;     // the result list of workEfforts
         List<EntityExpr>conditions=FastList.newInstance();
         List<String> fieldsToSelect=FastList.newInstance();
         // Loads the fields needed to show each event's name, status, priority, description,
         // planned dates, creator and type.
         fieldsToSelect.add("workEffortId");
         fieldsToSelect.add("workEffortName");
         fieldsToSelect.add("currentStatusId");
         fieldsToSelect.add("priority");
         fieldsToSelect.add("description");
         fieldsToSelect.add("estimatedStartDate");
         fieldsToSelect.add("estimatedCompletionDate");
         fieldsToSelect.add("createdByUserLogin");
         fieldsToSelect.add("workEffortTypeId");
         
         List<String> orderBy=FastList.newInstance();
         // Sorted by estimatedCompletionDate, so the pages run from the earliest planned
         // completion.
         orderBy.add("estimatedCompletionDate");
         try {
             EntityFindOptions findOpts = new EntityFindOptions(true, EntityFindOptions.TYPE_SCROLL_INSENSITIVE, EntityFindOptions.CONCUR_READ_ONLY, true);
       //查询当前登录用户创建的EVENT类型事项
           conditions.add(EntityCondition.makeCondition("workEffortTypeId", EntityOperator.EQUALS, "EVENT"));
           // Matches the creator's userLoginId, together with the EVENT type condition on the line
           // above.
           conditions.add(EntityCondition.makeCondition("createdByUserLogin", EntityOperator.EQUALS, userLogin.get("userLoginId")));
           EntityCondition cond=null;
           cond = EntityCondition.makeCondition(conditions, EntityOperator.AND);
         EntityListIterator pli = delegator.findListIteratorByCondition("WorkEffort", cond, null,fieldsToSelect,orderBy, findOpts);
         // pageIndex 3 with size 40 gives lowIndex 121 and an initial highIndex of 160.
         lowIndex = pageIndex * pageSize + 1;
         highIndex = (pageIndex + 1) * pageSize;
         // get the partial list for this page
         workEffortList = pli.getPartialList(lowIndex, pageSize);
         // attempt to get the full size
         pli.last();
         // Total count of matches, used to clip highIndex on the last page.
         workEffortListSize = pli.currentIndex();
         if(highIndex > workEffortListSize){
        	 highIndex = workEffortListSize;
		 }
         // close the list iterator
         pli.close();
     } catch (GenericEntityException e) {
         // Entity errors return an error result.
         String errMsg = "数据出错，请刷新页面: " + e.toString();
         return ServiceUtil.returnError(errMsg);
     }
     if (workEffortList == null) {
    	 workEffortList = FastList.newInstance();
         workEffortListSize = 0;
     }
       // Output keys are workEffortList and workEffortListSize plus the indexes.
       result.put("workEffortList", workEffortList);
         result.put("workEffortListSize", workEffortListSize);
         result.put("highIndex", highIndex);
         result.put("lowIndex", lowIndex);
         
         return result;
         }
     /**
      * 将当前用户本年度的工作事项按开始月份分组
      */
   public static String WorkEffortItem(HttpServletRequest request,HttpServletResponse respnse){
	   
		// Requires a logged-in session. Work efforts are found through the party's assignments,
		// not through who created them.
		GenericDelegator delegator=(GenericDelegator)request.getAttribute("delegator");
        GenericValue userLogin=(GenericValue)request.getSession().getAttribute("userLogin");
        String partyid=(String)userLogin.get("partyId");
		List<GenericValue>workEffortItemList=null;
	    // workEffortItem ends up holding exactly one map, entry, which is added after the loop.
	    List<Map<String,Object>> workEffortItem=FastList.newInstance();	    
	    // One list for each calendar month, from workEffortItem1 for January to workEffortItem12
	    // for December.
	    List<Map<String,Object>>workEffortItem1=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem2=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem3=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem4=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem5=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem6=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem7=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem8=FastList.newInstance();
	    List<GenericValue>workEffortItem9=FastList.newInstance();
	    List<GenericValue>workEffortItem10=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem11=FastList.newInstance();
	    List<Map<String,Object>>workEffortItem12=FastList.newInstance();
	    // Formatting a start time as yyyyMMdd lets the year and month be read back as digits.
	    SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
	    // Maps the keys "one" to "twelve" to each month's list. A key appears only if that month
	    // has at least one work effort.
	    Map<String, Object> entry = FastMap.newInstance();
	    Map<String,Object> workEffortId = FastMap.newInstance(); 
	    Calendar cal =Calendar.getInstance();
	    // The current year is the only year grouped. Efforts starting in other years are skipped.
	    int y=cal.get(Calendar.YEAR);  
	       int x=cal.get(Calendar.MONTH)+1;
	       try {
				// Every assignment row for the party is included, regardless of its status. One
				// whose work effort is gone or has no start date is skipped below.
				workEffortItemList=delegator.findByAnd("WorkEffortPartyAssignment",UtilMisc.toMap("partyId",partyid));
				// An effort assigned to the party several times is added once for each assignment
				// row.
				for(GenericValue entity:workEffortItemList){
					
//					工作事项的开始时间
					GenericValue workEffort1=delegator.findByPrimaryKey("WorkEffort",UtilMisc.toMap("workEffortId",entity.get("workEffortId")));
					//工作事项已不存在或没有开始时间的，不分组
					if(workEffort1 == null || workEffort1.get("estimatedStartDate") == null)
						continue;
					// Both lookups below use the same primary key, so value and workEffort1 are
					// the same WorkEffort row read twice.
					Timestamp startTimeStr=(Timestamp) workEffort1.get("estimatedStartDate");
					//取出工作事项
					GenericValue value=delegator.findByPrimaryKey("WorkEffort",UtilMisc.toMap("workEffortId",entity.get("workEffortId")));
					// The formatted digits are parsed as one integer so the year and month can be
					// split off by arithmetic.
					String str=format1.format(startTimeStr);
					int nn = Integer.parseInt( str );
					// For a start date whose string ends in 0315, nn % 10000 is 315 and / 100
					// gives month 3. nn / 10000 keeps the leading four-digit year.
					int n=nn/10000;
					int m=(nn % 10000)/100;
					// Efforts starting in any other year are left out of every month list.
					if(y==n){					
						// The loop only finds the branch where m equals i+1. It works like a
						// switch on the month number.
						for(int i=0;i<12;i++){
							if(m==i+1){
								if(i==0){
									workEffortItem1.add(value);
									// The put is repeated for each item. It re-stores the same
									// list object, so the key keeps pointing at the growing list.
									entry.put("one", workEffortItem1);
									
								}else if (i==1){
									workEffortItem2.add(value);
									entry.put("two", workEffortItem2);
								}else if (i==2){
									workEffortItem3.add(value);
									entry.put("three", workEffortItem3);
								}else if(i==3){
									workEffortItem4.add(value);
									entry.put("four", workEffortItem4);
								}else if (i==4){
									workEffortItem5.add(value);
									entry.put("five", workEffortItem5);
								}else if (i==5){
									workEffortItem6.add(value);
									entry.put("six", workEffortItem6);
								}else if(i==6){
									workEffortItem7.add(value);
									entry.put("seven", workEffortItem7);
								}else if (i==7){
									workEffortItem8.add(value);
									entry.put("eight", workEffortItem8);
								}else if (i==8){
									// September and October add workEffort1, while the other
									// months add value. Both hold the same row.
									workEffortItem9.add(workEffort1);
									entry.put("nine",workEffortItem9);
									System.out.print(workEffortItem9.size());
								}else if(i==9){
									workEffortItem10.add(workEffort1);
									entry.put("ten", workEffortItem10);
								}else if(i==10){
									workEffortItem11.add(value);
									entry.put("eleven", workEffortItem11);
								}else if(i==11){
									workEffortItem12.add(value);
									entry.put("twelve", workEffortItem12);
								}							
							}
						}
					}				
				}				
			} catch (GenericEntityException e) {
				// On an entity error, whatever months were filled before it are still published.
				e.printStackTrace();
			}	       	       
	    // The request attribute always holds a one-element list, even when entry is empty.
	    workEffortItem.add(entry);
		System.out.print(workEffortItem);		
		request.setAttribute("workEffortItem", workEffortItem);
		return "success";
	}
    
	//为拥有对应审批权限的用户创建待办事项
	public static String createTodoForHavePermissionPerson(GenericDelegator delegator,Security security,String gtasksModuleLogsaa,String gtasksParameterOne,String gtasksParameterTwo){
		// An empty module code does nothing and still returns "success".
		if(UtilValidate.isNotEmpty(gtasksModuleLogsaa)){
			List<GenericValue>userLoginList=null;
			try {
				// All enabled logins are loaded once, and each module branch below scans them for
				// its own permission.
				userLoginList=delegator.findByAnd("UserLogin", UtilMisc.toMap("enabled","Y"));
			} catch (GenericEntityException e) {
				e.printStackTrace();
				// Only a failure to load the logins returns "error". Failures while creating notes
				// are not reported back.
				return "error";
			}
			// Each branch compares against a different literal code, so at most one branch runs
			// for a call. A code not listed here creates no notes.
			if(gtasksModuleLogsaa.equals("SALES_ORDER")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					// One note is created for each enabled login with the permission. A party with
					// several such logins receives several notes.
					if(security.hasPermission("ORDERMGR_SALES_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						// Logins whose partyId is "admin" never get an approval note.
						if(!partyId.equals("admin")){
							// The link carries gtasksParameterOne as the orderId. createTodoNote
							// silently skips the note if the parameter, the second parameter, the
							// link or the title is empty.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "销售订单审批待办", "订单管理", "ordermgr/control/orderview?headerItem=salse&orderId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增销售订单需要您的审批");
						}
							
					}
				}
			}
			if(gtasksModuleLogsaa.equals("PURCHASE_ORDER")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("ORDERMGR_PURCHASE_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// The purchase-order link uses the purchase header item, with the same
							// orderId parameter as sales orders.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "采购订单审批待办", "订单管理", "ordermgr/control/orderview?headerItem=purchase&orderId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增采购订单需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("PURCHASEPLAN")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("ORDERMGR_PURCHASEPLAN_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// The purchase-plan link points to a fixed approval page with no
							// record id. The id is kept only in gtasksParameterOne.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "采购计划审批待办", "订单管理", "ordermgr/control/approvedPurchasePlan", gtasksParameterOne, gtasksParameterTwo, partyId, "有新增采购计划需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("REQUISITION")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("ORDERMGR_BUYREQUISITION_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// The requisition link passes the id as requisitionId.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "请购单审批待办", "订单管理", "ordermgr/control/ViewRequisition?requisitionId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增请购单需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("INQUIRY")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("ORDERMGR_INQUIRY_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// The inquiry link passes the id as quoteId.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "询价单审批待办", "订单管理", "ordermgr/control/ViewInquiry?quoteId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增询价单需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("QUOTE")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("ORDERMGR_QUOTE_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// The quote link also passes the id as quoteId.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "报价单审批待办", "订单管理", "ordermgr/control/ViewQuote?quoteId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增报价单需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("APTICKET")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("ACCOUNTING_INVOICE_APPROVE", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// Payable ticket notes go to holders of ACCOUNTING_INVOICE_APPROVE,
							// and the link passes the id as paymentId.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "应付票据审批待办", "应付管理", "ap/control/ticketOverview?paymentId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增应付票据需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("APPAYMENT")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					if(security.hasPermission("PAY_INFO_APPROVAL", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// Payment notes go to holders of PAY_INFO_APPROVAL.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "付款单审批待办", "应付管理", "ap/control/paymentOverview?paymentId="+gtasksParameterOne, gtasksParameterOne, gtasksParameterTwo, partyId, "有新增付款单需要您的审批");
						}
					}
				}
			}
			if(gtasksModuleLogsaa.equals("isChuqing")&&userLoginList.size()>0){
				for(GenericValue userLogin:userLoginList){
					// Attendance notes go to the same HUMANRES_COSTWRITE_MANAGER holders who
					// review cost write-offs in ListTodoNote.
					if(security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin)){
						String partyId=(String)userLogin.get("partyId");
						if(!partyId.equals("admin")){
							// Uses a fixed link with no record id, like purchase plans.
							createTodoNote(delegator, "待处理型", gtasksModuleLogsaa, "出勤审批待办", "我的门户", "myportal/control/branchWorkHourAcount", gtasksParameterOne, gtasksParameterTwo, partyId, "有员工新增出勤需要您的审批");
						}
					}
				}
			}
		}
		// Returns "success" whether or not any note was created.
		return "success";
	}
	public static String deleteTodoList(GenericDelegator delegator,String gtasksModuleLogsaa,String gtasksParameterOne){
		// Both the module code and the record id must be non-empty. Otherwise nothing is deleted.
		if(UtilValidate.isNotEmpty(gtasksModuleLogsaa)&&UtilValidate.isNotEmpty(gtasksParameterOne)){
			try {
				// Matches every note for the record, whatever its status or assignee, so all
				// approvers' copies go together.
				List<GenericValue> todoList=delegator.findByAnd("TodoNote", UtilMisc.toMap("gtasksModuleLogsaa",gtasksModuleLogsaa,"gtasksParameterOne",gtasksParameterOne));
				if(todoList.size()>0){
					// All matching rows are removed in one call.
					delegator.removeAll(todoList);
				}
			} catch (GenericEntityException e) {
				// Errors are only printed, and the method still returns "success".
				e.printStackTrace();
			}
		}
		return "success";
	}
	public static void createTodoNote(GenericDelegator delegator,String gtasksType,String gtasksModuleLogsaa,String gtasksTitle,
			String gtasksModule,String gtasksConnect,String gtasksParameterOne,String gtasksParameterTwo,String gtasksDisposePerson,String comments){
		// Nothing is created unless the module code, both parameters, the link and the title are
		// all non-empty. Type, module, assignee and comment may be empty.
		if(UtilValidate.isNotEmpty(gtasksModuleLogsaa)&&UtilValidate.isNotEmpty(gtasksParameterOne)&&UtilValidate.isNotEmpty(gtasksParameterTwo)&&UtilValidate.isNotEmpty(gtasksConnect)&&UtilValidate.isNotEmpty(gtasksTitle)){
			GenericValue todoNote = delegator.makeValue("TodoNote");
			todoNote.set("gtasksId",delegator.getNextSeqId("TodoNote"));
			todoNote.set("gtasksType",gtasksType);
			// New notes start open (N), which is the status ListTodoNote and FindTodoInfoList
			// filter on.
			todoNote.set("gtasksStatus","N");
			todoNote.set("gtasksModuleLogsaa",gtasksModuleLogsaa);
			// The creation time is stored as a java.sql.Date built from the current timestamp's
			// milliseconds.
			todoNote.set("gtasksCreationTime", new java.sql.Date(UtilDateTime.nowTimestamp().getTime()));
			todoNote.set("gtasksTitle",gtasksTitle);
			todoNote.set("gtasksModule",gtasksModule);
			todoNote.set("gtasksConnect",gtasksConnect);
			todoNote.set("comment",comments);
			// Every note created here gets urgency "3".
			todoNote.set("gtasksUrgency","3");
			todoNote.set("gtasksParameterOne",gtasksParameterOne);
			// The assignee's partyId is the value that the to-do queries above match on
			// gtasksDisposePerson.
			todoNote.set("gtasksDisposePerson",gtasksDisposePerson);
			todoNote.set("gtasksParameterTwo",gtasksParameterTwo);
			if(UtilValidate.isNotEmpty(todoNote)){
				try {
					delegator.create(todoNote);
				} catch (GenericEntityException e) {
					// A failed insert is only printed. The caller gets no signal and carries on
					// with the next login.
					e.printStackTrace();
				}
			}
		}
		
	}
}
