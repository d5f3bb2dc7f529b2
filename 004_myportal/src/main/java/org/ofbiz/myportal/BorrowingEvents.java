package org.ofbiz.myportal;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ofbiz.base.util.UtilDateTime;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.base.util.UtilValidate;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericEntityException;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.util.EntityUtil;
import org.ofbiz.humanres.salary.SalaryEvent;
import org.ofbiz.labor.myschedule.NoteList;
import org.ofbiz.security.Security;

/**
 * Holds only static methods and no fields, so every call works from its request, the session's
 * userLogin and the delegator in the request attributes.
 */
public class BorrowingEvents {

    public static String CreateBorrowing(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");

        GenericValue borrowing = delegator.makeValue("Borrowing");

        // This "BW"-prefixed id is also used as the Ticket's paymentId and is written back into
        // Borrowing.paymentId, so the loan and its payment share one key.
        String borrowingId = "BW" + delegator.getNextSeqId("Borrowing");
        borrowing.set("borrowingId", borrowingId);

        String borrowingdate = request.getParameter("borrowingDate");
        // borrowingDate must be in the form yyyy-MM-dd: dropping the dashes gives yyyyMMdd, and
        // substring(0, 6) keeps yyyyMM as the month. Input shorter than six characters after the
        // dashes are removed makes substring throw before anything is saved.
        String strborrowing = borrowingdate.replace("-", "");
        String borrowingMonth = strborrowing.substring(0, 6);
        borrowing.set("borrowingMonth", borrowingMonth); //借款月份

        String isExamine = SalaryEvent.getApprovePersonss(delegator, request.getParameter("borrowingPerson"));//获取审批人
        borrowing.set("isExamine", isExamine);

        borrowing.set("borrowingPerson", request.getParameter("borrowingPerson")); //借款人
        // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException
        // otherwise, still before any insert.
        java.sql.Date borrowingDate = java.sql.Date.valueOf(request.getParameter("borrowingDate"));
        borrowing.set("borrowingDate", borrowingDate); //借款日期
        if (UtilValidate.isNotEmpty(request.getParameter("relationOrder"))) {
            borrowing.set("relationOrder", request.getParameter("relationOrder")); //关联订单
        }
        if (UtilValidate.isNotEmpty(request.getParameter("relationCustom"))) {
            borrowing.set("relationCustom", request.getParameter("relationCustom")); //关联客户
        }
        if (UtilValidate.isNotEmpty(request.getParameter("borrowingContent"))) {
            borrowing.set("borrowingContent", request.getParameter("borrowingContent")); //借款说明
        }
        // new BigDecimal throws NumberFormatException for a missing or non-numeric amount, so bad
        // input stops the handler before the Borrowing row exists.
        BigDecimal borrowingAmount = new BigDecimal(request.getParameter("borrowingAmount"));
        borrowing.set("borrowingAmount", borrowingAmount); //借款金额

        // The actual amount starts out equal to the requested amount.
        borrowing.set("faceBorrowingAmount", borrowingAmount); //实际借款金额

        // Only this insert is caught and turned into an error result. Ticket, PaymentApplication
        // and store calls further down throw straight out of the method.
        try {
            delegator.create(borrowing);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            request.setAttribute("_ERROR_MESSAGE_", "借款单保存失败");
            return "error";
        }

        // "Y" means no approval step: the payment documents are created straight away.
        if (isExamine.equals("Y")) { //借款人无需审批，直接生成付款单
            BigDecimal faceBorrowingAmount = borrowingAmount; //应把费用金额当成“付款金额”
            Timestamp now = UtilDateTime.nowTimestamp();
            //生成付款单及付款申请
            if (faceBorrowingAmount.compareTo(BigDecimal.ZERO) == 1) {
                GenericValue ticket = delegator.makeValue("Ticket");
                // The Ticket takes the borrowing id as its paymentId, which is what links the two
                // records.
                ticket.set("paymentId", borrowingId);
                ticket.set("paymentTypeId", "BORRBWO_PAYMENT");                   //付款单类型
                ticket.set("paymentMethodTypeId", "CASH");                        //付款方式
                ticket.set("partyIdFrom", "Company");                             //付款方
                ticket.set("partyIdTo", request.getParameter("borrowingPerson")); //收款方
                ticket.set("createPartyId", request.getParameter("borrowingPerson")); //创建人
                ticket.set("statusId", "TCKT_NOT_PAID");                  //付款单状态：未支付
                ticket.set("amount", borrowingAmount);                      //应付金额
                ticket.set("currencyUomId", "RMB");                               //货币类型：人民币
                ticket.set("orderId", request.getParameter("relationOrder")); //关联订单
                ticket.set("effectiveDate", now);                   //生效日期
                ticket.set("billingDate", borrowingDate);  //费用日期
                ticket.set("comments", request.getParameter("borrowingContent"));    //备注
                ticket.set("actualCurrencyUomId", "RMB");                         //实际支付币种
                delegator.create(ticket);
                //生成付款申请单
                GenericValue paymentApp = delegator.makeValue("PaymentApplication");        //生成付款申请
                // Application ids are "PA" plus the next sequence value, separate from the Ticket
                // id.
                paymentApp.set("paymentApplicationId", "PA" + delegator.getNextSeqId("PaymentApplication"));
                paymentApp.set("paymentId", ticket.getString("paymentId"));
                paymentApp.set("borrowingId", borrowingId);
                paymentApp.set("amountApplied", faceBorrowingAmount);
                paymentApp.set("paymentDate", now); //付款申请日期为当前
                delegator.create(paymentApp);

                //将“付款单ID”写到借款单上
                borrowing.set("paymentId", borrowingId);
                // A second write is needed because the Borrowing row was inserted before the
                // Ticket existed, so paymentId could only be added now.
                delegator.store(borrowing);

                //生成待办事宜：付款(借款)
                //获取待办事宜配置类型
                GenericValue todoconfig =  delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
                // The isNotEmpty test runs first so that equals is never called on a missing
                // isApTicket value.
                if (UtilValidate.isNotEmpty(todoconfig.get("isApTicket")) && todoconfig.getString("isApTicket").equals("Y")) {
                    Security security = (Security)request.getAttribute("security");
                    // Passes the type "APTICKET", the borrowing id and the current user's partyId.
                    // Which people receive the note is decided by the permission check in
                    // NoteList.
                    NoteList.createTodoForHavePermissionPerson(delegator, security, "APTICKET",borrowingId,userLogin.getString("partyId"));
                }
            }
        } else {
            //生成待办事宜：借款
            //获取待办事宜配置类型
            GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
            String isJiekuan = (String) todoconfig.get("isJiekuan");
            if (isJiekuan.equals("Y")) {
                GenericValue TodoNote = delegator.makeValue("TodoNote");
                TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));       //自动生成编号
                TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
                TodoNote.set("gtasksType", request.getParameter("gtasksType"));
                TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
                // The link is the request's gtasksConnect followed by "bwingByDepartment". If the
                // parameter is absent, Java string concatenation produces "null" followed by the
                // suffix.
                TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect")+"bwingByDepartment");
                TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
                TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));
                TodoNote.set("gtasksCreationTime", borrowingDate);
                // The handler is the value returned as isExamine by the approver lookup.
                TodoNote.set("gtasksDisposePerson", isExamine);
                TodoNote.set("comment", request.getParameter("comment"));
                TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
                TodoNote.set("gtasksParameterOne", borrowingId);  //gtasksParameterOne属性用于配置按钮链接
                TodoNote.set("gtasksParameterTwo", userLogin.getString("partyId"));  //gtasksParameterTwo为创建人
                try {
                    delegator.create(TodoNote);
                } catch (GenericEntityException e) {
                    e.printStackTrace();
                }
            }
        }

        return "success";
    }

    /**
     * 工时条目录入
     */
    public static String CreateWrokHourAcount(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        //通过模型实体创建实体对象
        GenericValue ProjectInfo = delegator.makeValue("ProjectInfo");
        //自动生成ID
        String projectInfoId = delegator.getNextSeqId("ProjectInfo");
        ProjectInfo.set("projectInfoId",projectInfoId);
        String porParyId = request.getParameter("porParyId");
        ProjectInfo.set("porParyId",porParyId);
        //查找该人员的上级（审核人）
        String examinePerson = getApprovePerson(delegator,porParyId);
        ProjectInfo.set("examePerson",examinePerson);
        java.sql.Date workDate = java.sql.Date.valueOf(request.getParameter("workDate"));
        ProjectInfo.set("workDate",workDate);
        ProjectInfo.set("workType",request.getParameter("workType"));
        BigDecimal workload =  new BigDecimal(request.getParameter("workload"));
        // The same parsed value fills both the working and the initial workload, so the initial
        // copy keeps the original figure when the working one is changed later.
        ProjectInfo.set("workload",workload); //约束修改后的工作量
        ProjectInfo.set("iniWorkload",workload); //初始工作量
        BigDecimal workFare =  new BigDecimal(request.getParameter("workFare"));
        ProjectInfo.set("workFare",workFare); //约束修改后的工酬
        // Work pay is duplicated the same way as the workload: one working value and one initial
        // copy.
        ProjectInfo.set("iniWorkFare",workFare); //初始工酬

        String workdate = request.getParameter("workDate");
        String workdateStr = workdate.replace("-", "");
        // Same month derivation as for loans: yyyy-MM-dd becomes yyyyMMdd, and the first six
        // characters, yyyyMM, are kept.
        String workMonth = workdateStr.substring(0,6);//取前6位：年月份
        ProjectInfo.set("workMonth",workMonth);//工作月份
        ProjectInfo.set("isApproval",request.getParameter("isApproval"));

        if(UtilValidate.isNotEmpty(request.getParameter("relationOrder"))){  //订单Id
            ProjectInfo.set("relationOrder",request.getParameter("relationOrder"));
        }
        if(UtilValidate.isNotEmpty(request.getParameter("relationCustom"))){  //关联客户
            ProjectInfo.set("relationCustom",request.getParameter("relationCustom"));
        }
        if(UtilValidate.isNotEmpty(request.getParameter("workContent"))){  //工作内容
            ProjectInfo.set("workContent",request.getParameter("workContent"));
        }
        try {
            // Only this insert failure gives an error result. The optional relation fields above
            // are set only when the request gives a non-empty value.
            delegator.create(ProjectInfo);
        } catch (GenericEntityException e) {
            e.printStackTrace();
            request.setAttribute("_ERROR_MESSAGE_", "工时条目保存失败");
            return "error";
        }//-- end 创建实体

        //生成待办事宜：出勤
        //获取待办事宜配置类型
        GenericValue todoconfig =  delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
        String isChuqing = (String)todoconfig.get("isChuqing");
        if(isChuqing.equals("Y")){
            GenericValue TodoNote = delegator.makeValue("TodoNote");
            //-- start 创建实体
            TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));       //自动生成编号
            TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
            TodoNote.set("gtasksType", request.getParameter("gtasksType"));
            TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
            TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
            TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));
            // Parsed again from the same parameter, so it equals workDate.
            java.sql.Date workDateValue = java.sql.Date.valueOf(request.getParameter("workDate"));
            TodoNote.set("gtasksCreationTime", workDateValue);
            TodoNote.set("comment", request.getParameter("comment"));
            TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
            TodoNote.set("gtasksParameterOne", projectInfoId);  //gtasksParameterOne属性用于配置按钮链接
            //根据审核人，设置链接和处理人
            if(examinePerson.equals("B")){
                Security security = (Security)request.getAttribute("security");
                // Only logins with enabled = "Y" are considered.
                List<GenericValue> userLoginList = delegator.findByAnd("UserLogin", UtilMisc.toMap("enabled", "Y"));  //只取启用的登录用户
                for (GenericValue userLogin : userLoginList) {													//通过权限分配待办信息
                    // Permission is checked for each login separately.
                    if (security.hasPermission("HUMANRES_COSTWRITE_MANAGER", userLogin)) {
                        String admin = (String)userLogin.get("partyId");
                        // The party "admin" is skipped even when it holds the permission.
                        if(!admin.equals("admin")){
                            // The same GenericValue is reused across passes. A fresh gtasksId
                            // before each create makes every insert a separate row. These creates
                            // sit outside the try below, so a failure here is thrown to the
                            // caller.
                            TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));
                            TodoNote.set("gtasksDisposePerson", admin);   //处理人
                            TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect")+"examineWorkHourAcount");
                            delegator.create(TodoNote);
                        }
                    }
                }
            }else{
                // One note goes to the reviewer, linked to the branch review page through the
                // "branchWorkHourAcount" suffix.
                TodoNote.set("gtasksDisposePerson", examinePerson);    //处理人为审核人
                TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect")+"branchWorkHourAcount");
            }
            try {
                // Skipped for "B" because the loop above has already inserted that path's notes,
                // and inserting here would add one more row with the last id used.
                if(!examinePerson.equals("B")) delegator.create(TodoNote);
            } catch (GenericEntityException e) {
                e.printStackTrace();
            }
        }//-- end 创建实体


        return "success";
    }

    /**
     * Keeps only the ASCII digits 0-9 in their order. For example "AB12C3" gives "123", and a
     * string with no digits gives "".
     */
    public static String getDigit(String porParyId){
        int len = porParyId.length();
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<len;i++){
            char c = porParyId.charAt(i);
            if(c>='0'&&c<='9'){
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 获取审批人
     */
    public static String getApprovePerson(GenericDelegator delegator,String empId){
        // "B" is returned when the employee record is missing, when neither the department nor its
        // parent has a manager entry, or when an entity lookup throws, since that exception is
        // printed and not rethrown.
        String person = "B";
        try {
            GenericValue empBaseInfo =  delegator.findByPrimaryKey("LbEmpBaseInfo", UtilMisc.toMap("empId", empId));
            if (UtilValidate.isNotEmpty(empBaseInfo)){
                String departymentId = empBaseInfo.getString("departmentId");
                // Takes the first EmployManage row for the department. No ordering is requested,
                // so with several rows the one chosen depends on the delegator's return order.
                GenericValue deparymentManage =  EntityUtil.getFirst(delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId",departymentId)));
                //有负责人
                if(UtilValidate.isNotEmpty(deparymentManage)){
                    person = deparymentManage.getString("personId");
                    // 部门负责人审批自己上级的
                    if (person.equals(empId)) {
                        // A department manager entering their own record is sent one level up, to
                        // the reviewer that getExaminePerson finds through the organisation links.
                        person = getExaminePerson(delegator,empId);
                    }
                } else {
                    // With no manager on the employee's department, the parent department is tried
                    // through the LbDepartymentInfo relation.
                    GenericValue departyment = empBaseInfo.getRelatedOne("LbDepartymentInfo");
                    if (UtilValidate.isNotEmpty(departyment) && UtilValidate.isNotEmpty(departyment.getString("parentDepartId"))) {
                        deparymentManage =  EntityUtil.getFirst(delegator.findByAnd("EmployManage", UtilMisc.toMap("employmentId",departyment.getString("parentDepartId"))));
                        // Only the direct parent is checked. If it also has no manager, the
                        // default "B" stays.
                        if(UtilValidate.isNotEmpty(deparymentManage)){
                            person = deparymentManage.getString("personId");
                        }
                    }
                }
            }
        } catch (GenericEntityException e) {
            e.printStackTrace();
        }


        return person;
    }


    /**
     * 获取审批人
     */
    public static String getExaminePerson(GenericDelegator delegator, String userId) throws GenericEntityException {
        List<GenericValue> rustl = null;
        // Finds the employee's employing party (first Employment row) and then that party's parent
        // (first PartyRelationship row). Entity errors are thrown to the caller.
        rustl = delegator.findByAnd("Employment",UtilMisc.toMap("partyIdTo",userId));
        if(UtilValidate.isNotEmpty(rustl)){
            String employPartyIdFrom = (String)rustl.get(0).get("partyIdFrom");
            List<GenericValue> relaList = null;
            relaList = delegator.findByAnd("PartyRelationship",UtilMisc.toMap("partyIdTo",employPartyIdFrom));
            if(UtilValidate.isNotEmpty(relaList)){
                String partyIdFrom = (String)relaList.get(0).get("partyIdFrom");
                // A parent of "Company" means there is no manager above, so "B" is returned the
                // same way as when nothing is found.
                if(partyIdFrom.equals("Company")){
                    return "B";
                }
                List<GenericValue> pareyEmployManageList = null;
                // Otherwise the parent's first manager entry gives the reviewer. With no entry the
                // method falls through to "B".
                pareyEmployManageList = delegator.findByAnd("EmployManage",UtilMisc.toMap("employmentId",partyIdFrom));
                if(UtilValidate.isNotEmpty(pareyEmployManageList)){
                    return (String)pareyEmployManageList.get(0).get("personId");
                }
            }
        }
        return "B";
    }

    public static String updateCostWriteOff(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        String costWriteOffId = request.getParameter("costWriteOffId");
        String examinePerson = request.getParameter("examinePerson");
        String isExamine = request.getParameter("isExamine");
        // faceAmount is parsed before the record is looked up, so a bad amount throws even for an
        // unknown id.
        BigDecimal faceAmount = new BigDecimal(request.getParameter("faceAmount"));
        GenericValue Costwriteoff = delegator.findByPrimaryKey("CostWriteOff", UtilMisc.toMap("costWriteOffId", costWriteOffId));
        java.sql.Date writeOffDate = java.sql.Date.valueOf(request.getParameter("writeOffDate"));
        // An unknown costWriteOffId changes nothing, and the method still returns "success".
        if (Costwriteoff != null) {
            if(isExamine.equals("Y")){
                Costwriteoff.set("examinePerson", examinePerson);
                Costwriteoff.set("isExamine", isExamine);
                Costwriteoff.set("faceAmount", faceAmount);

                // An empty paymentId means no Ticket was made yet, so approving the same record
                // again does not create a second Ticket. faceAmount was just set above, so that
                // second test passes whenever the request gave a number.
                if(UtilValidate.isEmpty(Costwriteoff.get("paymentId")) && UtilValidate.isNotEmpty(Costwriteoff.get("faceAmount"))){
                    // This reads back the value set a few lines up, so it equals faceAmount.
                    BigDecimal storedFaceAmount = Costwriteoff.getBigDecimal("faceAmount"); //应把费用金额当成“付款金额”
                    Timestamp now = UtilDateTime.nowTimestamp();
                    //生成付款单及付款申请
                    if (storedFaceAmount.compareTo(BigDecimal.ZERO) == 1) {
                        // Only a strictly positive amount creates a Ticket. For example, 0 creates
                        // none, so a later approval with a positive amount can still create one.
                        GenericValue ticket = delegator.makeValue("Ticket");
                        // The Ticket and the write-off share one id, as with loans.
                        ticket.set("paymentId", Costwriteoff.getString("costWriteOffId"));
                        ticket.set("paymentTypeId", "EXPENSES_PAYMENT");                   //付款单类型
                        ticket.set("paymentMethodTypeId", "CASH");                        //付款方式
                        ticket.set("partyIdFrom", "Company");                             //付款方
                        ticket.set("partyIdTo", Costwriteoff.getString("collectPersonId")); //收款方
                        ticket.set("statusId", "TCKT_NOT_PAID");                  //付款单状态：未支付
                        ticket.set("amount", faceAmount);                      //应付金额
                        ticket.set("currencyUomId", "RMB");                               //货币类型：人民币
                        ticket.set("orderId", Costwriteoff.get("relationOrder")); //关联订单
                        ticket.set("effectiveDate", now);                   //生效日期
                        ticket.set("billingDate", writeOffDate);  //费用日期
                        ticket.set("comments", Costwriteoff.get("writeOffContent"));    //备注
                        ticket.set("actualCurrencyUomId", "RMB");                         //实际支付币种
                        delegator.create(ticket);
                        //生成付款申请单
                        GenericValue paymentApp = delegator.makeValue("PaymentApplication");        //生成付款申请
                        paymentApp.set("paymentApplicationId", "PA" + delegator.getNextSeqId("PaymentApplication"));
                        paymentApp.set("paymentId", ticket.getString("paymentId"));
                        paymentApp.set("costWriteOffId", Costwriteoff.getString("costWriteOffId"));
                        paymentApp.set("amountApplied", faceAmount);
                        paymentApp.set("paymentDate", now); //付款申请日期为当前
                        delegator.create(paymentApp);
                    }
                }
                //将“付款单ID”写到费用报销单上
                if (faceAmount.compareTo(BigDecimal.ZERO) == 1) Costwriteoff.set("paymentId", costWriteOffId);
                // paymentId is set only for a positive amount and gets the same id on every
                // approval. A single store then saves the decision and the link together.
                delegator.store(Costwriteoff);

            } else {
                Costwriteoff.set("examinePerson", examinePerson);
                Costwriteoff.set("isExamine", isExamine);
                Costwriteoff.set("faceAmount", faceAmount);
                delegator.store(Costwriteoff);

                //生成待办事宜：报销
                //获取待办事宜配置类型
                GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
                String isBaoxiao = (String) todoconfig.get("isBaoxiao");
                if (isBaoxiao.equals("Y")) {
                    GenericValue TodoNote = delegator.makeValue("TodoNote");
                    //-- start 创建实体
                    TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));       //自动生成编号
                    TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
                    TodoNote.set("gtasksType", request.getParameter("gtasksType"));
                    TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
                    TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect")+"examineCostWriteOff");
                    TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
                    TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));
                    TodoNote.set("gtasksCreationTime", writeOffDate);
                    // The handler field receives the isExamine value from the request.
                    TodoNote.set("gtasksDisposePerson", isExamine);
                    TodoNote.set("comment", request.getParameter("comment"));
                    TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
                    TodoNote.set("gtasksParameterOne", costWriteOffId);  //gtasksParameterOne属性用于配置按钮链接
                    try {
                        // A failed insert is printed only. The updated CostWriteOff has already
                        // been stored.
                        delegator.create(TodoNote);
                    } catch (GenericEntityException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return "success";
    }

    public static String updateBorrowing(HttpServletRequest request, HttpServletResponse response) throws GenericEntityException {
        GenericDelegator delegator = (GenericDelegator)request.getAttribute("delegator");
        GenericValue userLogin = (GenericValue) request.getSession().getAttribute("userLogin");
        String borrowingId = request.getParameter("borrowingId");
        String examinePerson = request.getParameter("examinePerson");
        String isExamine = request.getParameter("isExamine");
        String borrowingDateString = request.getParameter("borrowingDate");
        // The pattern yyyy-MM-dd is parsed with SimpleDateFormat's default lenient setting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date timeDate = null;
        try {
            timeDate = sdf.parse(borrowingDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The parsed instant (local midnight) is converted to a java.sql.Date for the date
        // columns.
        java.sql.Date borrowingDate = new java.sql.Date(timeDate.getTime());//get sql.date

        GenericValue Borrowing = delegator.findByPrimaryKey("Borrowing", UtilMisc.toMap("borrowingId", borrowingId));
        // isExamine comes straight from the request, so one of the three branches always runs.
        if (isExamine.equals("Y")) {
            Borrowing.set("examinePerson", examinePerson);
            Borrowing.set("isExamine", isExamine);

            // The payment amount comes from the stored borrowingAmount, not from the request or
            // from faceBorrowingAmount.
            BigDecimal faceBorrowingAmount = Borrowing.getBigDecimal("borrowingAmount"); //应把费用金额当成“付款金额”
            Timestamp now = UtilDateTime.nowTimestamp();
            //生成付款单及付款申请
            if (faceBorrowingAmount.compareTo(BigDecimal.ZERO) == 1) {
                GenericValue ticket = delegator.makeValue("Ticket");
                // The Ticket id is again the borrowing id, matching what CreateBorrowing uses.
                ticket.set("paymentId", borrowingId);
                ticket.set("paymentTypeId", "BORRBWO_PAYMENT");                   //付款单类型
                ticket.set("paymentMethodTypeId", "CASH");                        //付款方式
                ticket.set("partyIdFrom", "Company");                             //付款方
                ticket.set("partyIdTo", Borrowing.get("borrowingPerson")); //收款方
                ticket.set("statusId", "TCKT_NOT_PAID");                  //付款单状态：未支付
                ticket.set("amount", faceBorrowingAmount);                      //应付金额
                ticket.set("currencyUomId", "RMB");                               //货币类型：人民币
                ticket.set("orderId", Borrowing.get("relationOrder")); //关联订单
                ticket.set("effectiveDate", now);                   //生效日期
                ticket.set("billingDate", borrowingDate);  //费用日期
                ticket.set("comments", Borrowing.get("borrowingContent"));    //备注
                ticket.set("createPartyId", Borrowing.get("borrowingPerson")); //创建人
                ticket.set("actualCurrencyUomId", "RMB");                         //实际支付币种
                delegator.create(ticket);
                //生成付款申请单
                GenericValue paymentApp = delegator.makeValue("PaymentApplication");        //生成付款申请
                paymentApp.set("paymentApplicationId", "PA" + delegator.getNextSeqId("PaymentApplication"));
                paymentApp.set("paymentId", ticket.getString("paymentId"));
                paymentApp.set("borrowingId", borrowingId);
                paymentApp.set("amountApplied", faceBorrowingAmount);
                paymentApp.set("paymentDate", now); //付款申请日期为当前
                delegator.create(paymentApp);

                //将“付款单ID”写到借款单上
                Borrowing.set("paymentId", borrowingId);
            }
            delegator.store(Borrowing);

            //删除原借款待办事宜
            NoteList.deleteTodoList(delegator,"BW", borrowingId);

            //生成待办事宜：付款(借款)
            GenericValue todoconfig =  delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
            // Same missing-value guard as in CreateBorrowing before the flag is compared.
            if (UtilValidate.isNotEmpty(todoconfig.get("isApTicket")) && todoconfig.getString("isApTicket").equals("Y")) {
                Security security = (Security)request.getAttribute("security");
                NoteList.createTodoForHavePermissionPerson(delegator, security, "APTICKET",borrowingId,userLogin.getString("partyId"));
            }
        } else if(isExamine.equals("N")){
            Borrowing.set("examinePerson", examinePerson);
            Borrowing.set("isExamine", isExamine);
            delegator.store(Borrowing);
            NoteList.deleteTodoList(delegator,"BW", borrowingId);
        } else {
            Borrowing.set("examinePerson", examinePerson);
            Borrowing.set("isExamine", isExamine);
            delegator.store(Borrowing);

            //生成待办事宜：借款
            //获取待办事宜配置类型
            GenericValue todoconfig = delegator.findByPrimaryKey("TodoConfigSet", UtilMisc.toMap("configId", "config"));
            String isJiekuan = (String) todoconfig.get("isJiekuan");
            if (isJiekuan.equals("Y")) {
                GenericValue TodoNote = delegator.makeValue("TodoNote");
                TodoNote.set("gtasksId", delegator.getNextSeqId("TodoNote"));       //自动生成编号
                TodoNote.set("gtasksTitle", request.getParameter("gtasksTitle"));
                TodoNote.set("gtasksType", request.getParameter("gtasksType"));
                TodoNote.set("gtasksStatus", request.getParameter("gtasksStatus"));
                TodoNote.set("gtasksConnect", request.getParameter("gtasksConnect")+"bwingByDepartment");
                TodoNote.set("gtasksModule", request.getParameter("gtasksModule"));
                TodoNote.set("gtasksModuleLogsaa", request.getParameter("gtasksModuleLogsaa"));
                // The note's creation time is the request's borrowingDate, not the current time.
                TodoNote.set("gtasksCreationTime", borrowingDate);
                TodoNote.set("gtasksDisposePerson", isExamine);
                TodoNote.set("comment", request.getParameter("comment"));
                TodoNote.set("gtasksUrgency", request.getParameter("gtasksUrgency"));
                TodoNote.set("gtasksParameterOne", borrowingId);  //gtasksParameterOne属性用于配置按钮链接
                TodoNote.set("gtasksParameterTwo", userLogin.getString("partyId"));  //gtasksParameterTwo为创建人
                try {
                    // A failed insert is printed only, and the method still returns "success".
                    delegator.create(TodoNote);
                } catch (GenericEntityException e) {
                    e.printStackTrace();
                }
            }
        }

        return "success";
    }

}
