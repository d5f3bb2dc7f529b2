/*
 * Drives the payroll and expense requests through the Client and checks the stored amounts to the
 * cent with assertAmount. payroll builds a template whose taxable and net items are formulas over
 * two typed-in items, plus one zeroed SalaryForPerson row per item. One updateSalaryForPerson call
 * can then be seen recomputing taxable, tax and net. Other tests cover the tax bracket table,
 * which is restored from a copy afterwards, salary adjustments, and expense claims offset against
 * borrowings with their payable tickets and to-dos. The rest cover borrowing repayments checked by
 * a cashier, and work-hour approval and day counts.
 */
package org.ofbiz.humanres.salary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.humanres.HumanresTestCase;

/** The payroll and expense jobs over HTTP: payroll, tax brackets, adjustments, claims, borrowings, work hours. */
public class SalaryWebTest extends HumanresTestCase {

	/**
	 * Template p+"TPL" for the person: items base and deduction typed in, the taxable amount (00018) and the net (the
	 * template's total) computed by formula, the tax (00017) from the brackets; month p+"M" is salaryMonth 20262.
	 */
	private static void payroll(String p, String person) throws Exception {
		store("SalaryItem", "salaryItemId", p + "BASE", "salaryItemName", p + "基本工资");
		store("SalaryItem", "salaryItemId", p + "DED", "salaryItemName", p + "考勤扣款");
		store("SalaryItem", "salaryItemId", p + "NET", "salaryItemName", p + "实发");
		store("SalaryTemplate", "salaryTemplateId", p + "TPL", "salaryTemplateName", p + "模板", "totalSalaryItemId", p + "NET");
		store("SalaryTemplateItem", "salaryTemplateItemId", p + "TI_BASE", "salaryTemplateId", p + "TPL", "salaryItemId", p + "BASE", "isDisplay", "Y", "salarySort", 1L);
		store("SalaryTemplateItem", "salaryTemplateItemId", p + "TI_NET", "salaryTemplateId", p + "TPL", "salaryItemId", p + "NET", "isDisplay", "Y", "salarySort", 2L);
		store("SalaryPerson", "salaryTemplateId", p + "TPL", "salaryPartyId", person);
		// Formulas name items by salaryItemName, so the prefix is needed in both names and
		// formulas to keep tests that share items apart.
		store("SalaryItemFunction", "salaryTemplateId", p + "TPL", "salaryItemId", "00018", "salaryItemFunctionMethod", p + "基本工资+" + p + "考勤扣款*50%-3000");
		store("SalaryItemFunction", "salaryTemplateId", p + "TPL", "salaryItemId", p + "NET", "salaryItemFunctionMethod", p + "基本工资+" + p + "考勤扣款");
		// Dated 2026-03-01 but labelled 20262, the month before, the same pairing that
		// findSalaryMonthByDate returns later, where 2026-01-15 gives 202512.
		store("SalaryForMonth", "salaryForMonthId", p + "M", "salaryTemplateId", p + "TPL", "salaryMonth", "20262", "salaryDate", Date.valueOf("2026-03-01"), "validatePerson", person);
		// Each row id is p + "P_" + key, e.g. J17P_TAX, and each starts at zero, so only the save
		// under test fills it.
		String[][] rows = { { "BASE", p + "BASE" }, { "DED", p + "DED" }, { "NET", p + "NET" }, { "TAXABLE", "00018" }, { "TAX", "00017" } };
		for (String[] row : rows) {
			store("SalaryForPerson", "salaryForPersonId", p + "P_" + row[0], "salaryForMonthId", p + "M", "salaryPartyId", person, "salaryItemId", row[1], "salaryItemValue", BigDecimal.ZERO);
		}
	}

	/** Equal to the cent (amounts computed in float, e.g. the tax, are kept to six places). */
	private static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, unlike equals, so "-57" matches -57.000000 once rounded half-up
		// to two places.
		assertEquals(expected + " != " + actual, 0, new BigDecimal(expected).compareTo(actual.setScale(2, RoundingMode.HALF_UP)));
	}

	private static BigDecimal amount(String entity, String field, Object... keys) throws Exception {
		return find(entity, keys).getBigDecimal(field);
	}

	private static void assertValue(String expected, String salaryForPersonId) throws Exception {
		assertAmount(expected, amount("SalaryForPerson", "salaryItemValue", "salaryForPersonId", salaryForPersonId));
	}

	@Test
	public void payrollIsSortedTypedInComputedAndExported() throws Exception {
		createUser("j17hr");
		createUser("j17emp");
		store("Person", "partyId", "j17emp", "bankAccount", "6222000017");
		store("SystemConfig", "systemConfigId", "SYSTEMCONFIG", "salaryCompanyAccount", "9558801", "salaryBranchBank", "工行", "salaryDescription", "工资");
		payroll("J17", "j17emp");
		Client hr = new Client("j17hr", "ofbiz");
		// Template item ids are listed in the new order, and each gets its position plus one as
		// salarySort.
		hr.post(APP + "setSalarySort", "rowSize", "2", "salaryItemId0", "J17TI_NET", "salaryItemId1", "J17TI_BASE");
		assertEquals(1L, find("SalaryTemplateItem", "salaryTemplateItemId", "J17TI_NET").get("salarySort"));
		assertEquals(2L, find("SalaryTemplateItem", "salaryTemplateItemId", "J17TI_BASE").get("salarySort"));

		// Parameters are keyed by salaryForPersonId; the response names the month the rows belong
		// to.
		assertEquals("J17M", hr.post(APP + "updateSalaryForPerson", "J17P_BASE", "5000", "J17P_DED", "-200").get("salaryForMonthId"));
		assertValue("-200", "J17P_DED");
		assertValue("1900", "J17P_TAXABLE"); // 5000 + (-200) x 50% - 3000
		assertValue("-57", "J17P_TAX"); // 1900 x 3% (lowest bracket), kept as a deduction
		assertValue("4800", "J17P_NET");
		// A non-numeric value is refused, and the base keeps its earlier 5000.
		assertEquals("工资数值必须是数字", hr.post(APP + "updateSalaryForPerson", "J17P_BASE", "五千").get("_ERROR_MESSAGE_"));
		assertValue("5000", "J17P_BASE");

		// The export is posted as a form body, and the first row of the first sheet is read back.
		byte[] xls = hr.send(APP + "exportSalary", "application/x-www-form-urlencoded", "salaryForMonthId=J17M".getBytes(StandardCharsets.UTF_8));
		HSSFRow row = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0).getRow(0);
		// Cells in order: company account, net pay as text, bank account, the party id, branch
		// bank and description, taken from SystemConfig and Person.
		assertEquals("9558801", row.getCell(0).getStringCellValue());
		assertEquals(0, new BigDecimal("4800").compareTo(new BigDecimal(row.getCell(1).getStringCellValue())));
		assertEquals("6222000017", row.getCell(2).getStringCellValue());
		assertEquals("j17emp", row.getCell(3).getStringCellValue());
		assertEquals("工行", row.getCell(4).getStringCellValue());
		assertEquals("工资", row.getCell(5).getStringCellValue());
	}

	@Test
	public void payrollServicesFindMonthsValuesAndPeople() throws Exception {
		createUser("j17svc");
		createUser("j17semp");
		store("Person", "partyId", "j17semp", "bankAccount", "6222000018");
		payroll("J17S", "j17semp");
		Client hr = new Client("j17svc", "ofbiz");
		// 2026-03-15 maps to 20262, which J17SM already uses, so it is refused; 2026-01-15 maps to
		// the free month 202512 with monthDay 12.
		JSONObject taken = hr.post(APP + "findSalaryMonthByDate", "salaryTemplateId", "J17STPL", "salaryDate", "2026-03-15");
		assertEquals("该工资模板当月的工资已经存在", taken.get("_ERROR_MESSAGE_"));
		JSONObject free = hr.post(APP + "findSalaryMonthByDate", "salaryTemplateId", "J17STPL", "salaryDate", "2026-01-15");
		assertEquals("202512", free.get("salaryMonth"));
		assertEquals("12", free.get("monthDay"));

		// A page size of 1000 brings back every month; the loop keeps the last entry whose id is
		// J17SM.
		JSONArray months = hr.post(APP + "findSalaryInfoList", "PAGE_SIZE", "1000").getJSONArray("salaryInfoList");
		JSONObject month = null;
		for (int i = 0; i < months.size(); i++) {
			month = "J17SM".equals(months.getJSONObject(i).get("salaryForMonthId")) ? months.getJSONObject(i) : month;
		}
		assertEquals("J17S模板", month.get("salaryTemplateName"));
		assertEquals("j17semp", month.get("firstName"));

		// The base is written straight to the store; recomputing by formula then gives net 3000,
		// because the deduction is still 0.
		store("SalaryForPerson", "salaryForPersonId", "J17SP_BASE", "salaryItemValue", new BigDecimal("3000"));
		hr.post(APP + "setSalaryItemValueByFunction", "salaryForMonthId", "J17SM", "salaryTemplateId", "J17STPL");
		assertValue("3000", "J17SP_NET");
		JSONArray last = hr.post(APP + "getSalaryLastValue", "salaryForMonthId", "J17SM", "salaryPartyId", "j17semp", "salaryItemId", "J17SBASE").getJSONArray("lastSalaryForPerson");
		assertEquals(1, last.size());
		assertEquals(3000, last.getJSONObject(0).getInt("salaryItemValue"));

		// The reply's month text "2026 年 3 月" matches salaryMonth 20263 and yields its
		// sumRetaValue; 20264 has no reply and yields 0.
		store("SetReplyPersonContent", "replyId", "J17SR", "replyPersonId", "j17semp", "replyDateString", "2026 年 3 月", "sumRetaValue", "88.5");
		assertEquals(88.5, hr.post(APP + "getAssessmentValue", "salaryMonth", "20263", "salaryPartyId", "j17semp").getDouble("assessmentValue"), 0);
		assertEquals(0, hr.post(APP + "getAssessmentValue", "salaryMonth", "20264", "salaryPartyId", "j17semp").getDouble("assessmentValue"), 0);
		assertEquals("6222000018", hr.post(APP + "getPersonInfo", "partyId", "j17semp").getJSONObject("person").get("bankAccount"));
	}

	@Test
	public void netPayUsesTheTaxStoredOnSaving() throws Exception {
		createUser("j17net");
		store("SalaryPerson", "salaryTemplateId", "J17NTPL", "salaryPartyId", "j17nnew"); // on the template, no pay rows this month
		payroll("J17N", "j17net");
		// The net formula adds the tax item, which is stored as a negative deduction, so net is
		// 5700 + (-81).
		store("SalaryItemFunction", "salaryTemplateId", "J17NTPL", "salaryItemId", "J17NNET", "salaryItemFunctionMethod", "J17N基本工资+个人所得税");
		new Client("j17net", "ofbiz").post(APP + "updateSalaryForPerson", "J17NP_BASE", "5700");
		assertValue("5619", "J17NP_NET"); // 5700 - (5700 - 3000) x 3%
	}

	@Test
	public void taxBracketsAreEditedAndTheTaxFollowsThem() throws Exception {
		// The bracket rows are copied first and stored back in finally, so later tests see the
		// original table.
		List<GenericValue> seed = delegator().findAll("TaxRateTable");
		try {
			createUser("j18hr");
			// The rate is entered as a percentage, 12, and stored as 0.12. The bracket's lower
			// edge, gtNumber 3000, is not sent and stays.
			new Client("j18hr", "ofbiz").post(APP + "setTingRaxRate", "taxRateId", "TAX_RATE_1", "TAX_RATE_1_ltNumber", "15000", "TAX_RATE_1_taxRate", "12",
					"lt_taxRate", "", "gt_deductNumber", "16000");
			GenericValue bracket = find("TaxRateTable", "taxRateId", "TAX_RATE_1");
			assertEquals(15000L, bracket.get("ltNumber"));
			assertEquals(3000L, bracket.get("gtNumber"));
			assertAmount("0.12", amount("TaxRateTable", "taxRate", "taxRateId", "TAX_RATE_1"));
			assertAmount("0.03", amount("TaxRateTable", "taxRate", "taxRateId", "lt_TaxRate")); // an empty field keeps its value
			assertEquals(16000L, find("TaxRateTable", "taxRateId", "gt_TaxRate").get("deductNumber"));
			// 2000 falls in the lowest bracket, 2000 x 3% = 60; 14000 falls in the edited bracket,
			// x 12% minus 210; 90000 falls in the top bracket, x 45% minus the new 16000.
			assertEquals(60, SalaryService.getIRPEFByTaxPayable(2000, delegator()), 0.01);
			assertEquals(14000 * 0.12 - 210, SalaryService.getIRPEFByTaxPayable(14000, delegator()), 0.01);
			assertEquals(90000 * 0.45 - 16000, SalaryService.getIRPEFByTaxPayable(90000, delegator()), 0.01);
		} finally {
			delegator().storeAll(seed);
		}
	}

	@Test
	public void anAmountOnABracketEdgeIsTaxedByThatBracket() throws Exception {
		// 3000 gives 3000 x 3% = 90, so a bracket's upper edge belongs to that bracket; 12000 is
		// taxed at 10% minus 210.
		assertEquals(90, SalaryService.getIRPEFByTaxPayable(3000, delegator()), 0.01);
		assertEquals(12000 * 0.1 - 210, SalaryService.getIRPEFByTaxPayable(12000, delegator()), 0.01);
	}

	@Test
	public void salaryAdjustmentsAreListedNewestFirstAndDeleted() throws Exception {
		createUser("j19hr");
		store("AdjustSalary", "adjustSalaryId", "J19A1", "partyId", "j19emp", "adjustSalaryMonth", "3", "isAdjust", "N", "basicSalary", new BigDecimal("5000"));
		store("AdjustSalary", "adjustSalaryId", "J19A2", "partyId", "j19emp", "adjustSalaryMonth", "4", "isAdjust", "N", "basicSalary", new BigDecimal("6000"));
		Client hr = new Client("j19hr", "ofbiz");
		JSONArray adjustments = hr.post(APP + "getAdjustSalaryList", "partyId", "j19emp").getJSONArray("resultList");
		assertEquals(2, adjustments.size());
		// The adjustment for month 4 comes first.
		assertEquals("J19A2", adjustments.getJSONObject(0).get("adjustSalaryId"));
		// Without an id the delete still answers success and removes nothing.
		assertEquals("success", hr.post(APP + "delAdjustSalary").get("result"));
		assertEquals(2, list("AdjustSalary", "partyId", "j19emp").size());
		hr.post(APP + "delAdjustSalary", "adjustSalaryId", "J19A1");
		assertNull(find("AdjustSalary", "adjustSalaryId", "J19A1"));
		assertNotNull(find("AdjustSalary", "adjustSalaryId", "J19A2"));
	}

	private static void borrowing(String id, String person, String amount) throws Exception {
		// A borrowing already examined, with an unpaid ticket of the same amount linked through a
		// PaymentApplication; faceBorrowingAmount is the part still open.
		store("Ticket", "paymentId", id, "statusId", "TCKT_NOT_PAID", "amount", new BigDecimal(amount), "partyIdTo", person);
		store("Borrowing", "borrowingId", id, "borrowingPerson", person, "borrowingAmount", new BigDecimal(amount), "faceBorrowingAmount", new BigDecimal(amount),
				"isExamine", "Y", "paymentId", id);
		store("PaymentApplication", "paymentApplicationId", id + "PA", "paymentId", id, "borrowingId", id, "amountApplied", new BigDecimal(amount));
	}

	@Test
	public void expenseClaimsWriteOffBorrowingsAndAreEditedAndDeleted() throws Exception {
		todosOn();
		createUser("j20hemp");
		createUser("j20hother");
		createUser("j20hstaff");
		createUser("j20hmgr");
		department("J20D", "j20hmgr", "j20hstaff");
		borrowing("J20B1", "j20hemp", "300");
		borrowing("J20B2", "j20hemp", "100");
		Client emp = new Client("j20hemp", "ofbiz");
		// j20hemp is in no department, so the claim is stored examined (Y). Offsetting 300 of
		// J20B1 leaves face 500 - 300 = 200 on the claim and its ticket, and J20B1 is fully
		// written off.
		emp.post(APP + "createCostWriteOff", "writeOffPerson", "j20hemp", "writeOffDate", "2026-03-05", "writeOffType", "TRAVEL", "collectPersonId", "j20hemp",
				"writeOffContent", "差旅", "writeOffAmount", "500", "inputPerson", "j20hemp", "borrowingId", "J20B1", "J20B1Amount", "300");
		GenericValue claim = list("CostWriteOff", "writeOffPerson", "j20hemp").get(0);
		String id = claim.getString("costWriteOffId");
		assertEquals("Y", claim.get("isExamine"));
		// writeOffMonth is derived from writeOffDate as yyyyMM.
		assertEquals("202603", claim.get("writeOffMonth"));
		assertAmount("200", amount("CostWriteOff", "faceAmount", "costWriteOffId", id));
		assertAmount("200", amount("Ticket", "amount", "paymentId", id));
		assertAmount("0", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J20B1"));
		assertEquals("Y", find("Borrowing", "borrowingId", "J20B1").get("isWriteOff"));

		// Adding the 100 of J20B2 lowers the face to 100 and leaves two CJBorrowing items on the
		// claim.
		emp.post(APP + "cjBorrowing", "costWriteOffId", id, "borrowingId", "J20B2", "J20B2Amount", "100");
		assertAmount("100", amount("CostWriteOff", "faceAmount", "costWriteOffId", id));
		assertEquals(2, list("GhBorrowingItem", "costWriteOffId", id, "ghBorrowingType", "CJBorrowing").size());

		// Changing the amount drops every offset: face and ticket become 600, both borrowings
		// regain their open amounts, and the items are removed.
		JSONObject updated = emp.post(APP + "updateCostWriteOff", "costWriteOffId", id, "writeOffAmount", "600", "oldWriteOffAmount", "500", "writeOffPerson", "j20hemp",
				"writeOffDate", "2026-03-06", "writeOffType", "TRAVEL", "collectPersonId", "j20hemp", "inputPerson", "j20hemp");
		assertEquals("修改成功，并已经同步修改对应的应付票据！", updated.get("_EVENT_MESSAGE_"));
		assertAmount("600", amount("CostWriteOff", "faceAmount", "costWriteOffId", id));
		assertAmount("600", amount("Ticket", "amount", "paymentId", id));
		assertAmount("300", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J20B1"));
		assertAmount("100", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J20B2"));
		assertEquals(0, list("GhBorrowingItem", "costWriteOffId", id).size());
		assertEquals("撤销失败，该报销单没有可撤销的审批！", emp.post(APP + "revokedCostWriteOff", "costWriteOffId", id).get("_ERROR_MESSAGE_"));

		// Only the input person may delete. The delete then removes the claim, its ticket and its
		// payment applications.
		assertEquals("删除失败，您不是该报销单的录入人员！", new Client("j20hother", "ofbiz").post(APP + "delCostWriteOff", "costWriteOffId", id).get("_ERROR_MESSAGE_"));
		assertNotNull(find("CostWriteOff", "costWriteOffId", id));
		assertEquals("删除成功，您已通过删除报销同步删除对应的应付票据！", emp.post(APP + "delCostWriteOff", "costWriteOffId", id).get("_EVENT_MESSAGE_"));
		assertNull(find("CostWriteOff", "costWriteOffId", id));
		assertNull(find("Ticket", "paymentId", id));
		assertEquals(0, list("PaymentApplication", "costWriteOffId", id).size());

		// j20hstaff is in J20D under j20hmgr, so the claim waits with the manager's id in
		// isExamine, has no ticket yet, and raises a to-do for the manager.
		new Client("j20hstaff", "ofbiz").post(APP + "createCostWriteOff", "writeOffPerson", "j20hstaff", "writeOffDate", "2026-03-05", "writeOffType", "TRAVEL",
				"writeOffAmount", "80", "inputPerson", "j20hstaff", "gtasksConnect", "humanres/control/");
		claim = list("CostWriteOff", "writeOffPerson", "j20hstaff").get(0);
		assertEquals("j20hmgr", claim.get("isExamine"));
		assertNull(find("Ticket", "paymentId", claim.get("costWriteOffId")));
		assertEquals("j20hmgr", list("TodoNote", "gtasksParameterOne", claim.get("costWriteOffId")).get(0).get("gtasksDisposePerson"));
	}

	@Test
	public void aClaimOffsetByABorrowingIsBilledToTheCent() throws Exception {
		todosOn();
		createUser("j20cemp");
		borrowing("J20CB", "j20cemp", "100000");
		new Client("j20cemp", "ofbiz").post(APP + "createCostWriteOff", "writeOffPerson", "j20cemp", "writeOffDate", "2026-03-05", "writeOffType", "TRAVEL",
				"collectPersonId", "j20cemp", "writeOffAmount", "300000.05", "inputPerson", "j20cemp", "borrowingId", "J20CB", "J20CBAmount", "100000");
		String id = list("CostWriteOff", "writeOffPerson", "j20cemp").get(0).getString("costWriteOffId");
		// 300000.05 - 100000 leaves 200000.05 exactly, checked to the cent on both the claim and
		// the ticket.
		assertAmount("200000.05", amount("CostWriteOff", "faceAmount", "costWriteOffId", id));
		assertAmount("200000.05", amount("Ticket", "amount", "paymentId", id));
	}

	private static void approvedClaim(String id, String person, String status) throws Exception {
		// An approved 80 claim examined by j20rmgr, whose ticket has the given status.
		store("Ticket", "paymentId", id, "statusId", status, "amount", new BigDecimal("80"), "partyIdTo", person);
		store("CostWriteOff", "costWriteOffId", id, "writeOffPerson", person, "writeOffAmount", new BigDecimal("80"), "faceAmount", new BigDecimal("80"), "isExamine", "Y",
				"examinePerson", "j20rmgr", "paymentId", id);
		store("PaymentApplication", "paymentApplicationId", id + "PA", "paymentId", id, "costWriteOffId", id, "amountApplied", new BigDecimal("80"));
	}

	@Test
	public void anApprovedClaimKeepsItsBillOnARefusedDeleteAndIsRevokedUnlessPaid() throws Exception {
		createUser("j20rstaff");
		createUser("j20rmgr");
		department("J20R", "j20rmgr", "j20rstaff");
		approvedClaim("J20RC1", "j20rstaff", "TCKT_NOT_PAID");
		approvedClaim("J20RC2", "j20rstaff", "TCKT_PAID");
		// A to-do tied to the claim's ticket, expected to disappear when the approval is revoked.
		store("TodoNote", "gtasksId", "J20RT", "gtasksModuleLogsaa", "APTICKET", "gtasksParameterOne", "J20RC1");
		Client staff = new Client("j20rstaff", "ofbiz");
		// An approved claim cannot be deleted, and its payment application stays.
		assertEquals("删除失败，该报销单已经被审批！", staff.post(APP + "delCostWriteOff", "costWriteOffId", "J20RC1").get("_ERROR_MESSAGE_"));
		assertNotNull(find("PaymentApplication", "paymentApplicationId", "J20RC1PA"));

		// With the ticket unpaid, revoking sends the claim back to the manager. It clears
		// examinePerson and paymentId and removes the ticket and its to-do.
		staff.post(APP + "revokedCostWriteOff", "costWriteOffId", "J20RC1");
		GenericValue claim = find("CostWriteOff", "costWriteOffId", "J20RC1");
		assertEquals("j20rmgr", claim.get("isExamine"));
		assertNull(claim.get("examinePerson"));
		assertNull(claim.get("paymentId"));
		assertNull(find("Ticket", "paymentId", "J20RC1"));
		assertNull(find("TodoNote", "gtasksId", "J20RT"));
		// A paid ticket blocks the revoke, and the claim and its application stay as they were.
		assertEquals("撤销失败，因为该报销单生成的票据已经被审批，请撤销该票据的审批之后再执行撤销操作！",
				staff.post(APP + "revokedCostWriteOff", "costWriteOffId", "J20RC2").get("_ERROR_MESSAGE_"));
		assertEquals("Y", find("CostWriteOff", "costWriteOffId", "J20RC2").get("isExamine"));
		assertNotNull(find("PaymentApplication", "paymentApplicationId", "J20RC2PA"));

		// A refused claim (isExamine N) that is edited goes back to the department manager for
		// approval.
		store("CostWriteOff", "costWriteOffId", "J20RC3", "writeOffPerson", "j20rstaff", "isExamine", "N");
		staff.post(APP + "updateCostWriteOff", "costWriteOffId", "J20RC3", "writeOffAmount", "90", "oldWriteOffAmount", "80", "writeOffPerson", "j20rstaff",
				"writeOffDate", "2026-03-06", "writeOffType", "TRAVEL", "inputPerson", "j20rstaff");
		assertEquals("j20rmgr", find("CostWriteOff", "costWriteOffId", "J20RC3").get("isExamine"));
	}

	@Test
	public void anEditedSelfApprovedClaimIsBilledItsFaceAmount() throws Exception {
		createUser("j20femp");
		approvedClaim("J20FC", "j20femp", "TCKT_NOT_PAID");
		borrowing("J20FB", "j20femp", "150");
		// Editing a self-approved claim to 500 with a 150 offset bills 500 - 150 = 350 on both the
		// ticket and its application.
		new Client("j20femp", "ofbiz").post(APP + "updateCostWriteOff", "costWriteOffId", "J20FC", "writeOffAmount", "500", "oldWriteOffAmount", "80", "writeOffPerson",
				"j20femp", "writeOffDate", "2026-03-06", "writeOffType", "TRAVEL", "inputPerson", "j20femp", "borrowingId", "J20FB", "J20FBAmount", "150");
		assertAmount("350", amount("Ticket", "amount", "paymentId", "J20FC"));
		assertAmount("350", amount("PaymentApplication", "amountApplied", "paymentApplicationId", "J20FCPA"));
	}

	@Test
	public void borrowingsAreEditedRepaidBilledCheckedAndDeleted() throws Exception {
		createUser("j21hemp");
		createUser("j21hcashier", "HUMANRES_BORROWING_GH");
		borrowing("J21B", "j21hemp", "500");
		Client emp = new Client("j21hemp", "ofbiz");
		// Raising the borrowing to 800 updates its open amount and its ticket, and stores
		// borrowingMonth from the date.
		JSONObject updated = emp.post(APP + "updateMyBorrowing", "borrowingId", "J21B", "borrowingAmount", "800", "borrowingPerson", "j21hemp", "borrowingDate", "2026-03-10",
				"borrowingContent", "备用金");
		assertEquals("修改成功，并已经同步修改对应的应付票据！", updated.get("_EVENT_MESSAGE_"));
		assertAmount("800", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J21B"));
		assertEquals("202603", find("Borrowing", "borrowingId", "J21B").get("borrowingMonth"));
		assertAmount("800", amount("Ticket", "amount", "paymentId", "J21B"));

		// A repayment of 300 lowers the open amount to 500 and stores a GHBorrowing item awaiting
		// check (isValid E) with one GH_PAYMENT bill from the borrower.
		emp.post(APP + "ghBorrowing", "borrowingId", "J21B", "ghBorrowingAmount", "300", "remark", "还款");
		assertAmount("500", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J21B"));
		GenericValue repayment = list("GhBorrowingItem", "borrowingId", "J21B", "ghBorrowingType", "GHBorrowing").get(0);
		String ghId = repayment.getString("ghBorrowingId");
		assertEquals("E", repayment.get("isValid"));
		List<GenericValue> bills = list("GhBorrowingItemBilling", "ghBorrowingId", ghId);
		assertEquals(1, bills.size());
		GenericValue bill = find("Ticket", "paymentId", bills.get(0).get("paymentId"));
		assertEquals("GH_PAYMENT", bill.get("paymentTypeId"));
		assertEquals("j21hemp", bill.get("partyIdFrom"));
		// Billing the repayment again adds a second bill.
		emp.post(APP + "billingForGhBorrowing", "ghBorrowingId", ghId, "ghBorrowingAmount", "100");
		assertEquals(2, list("GhBorrowingItemBilling", "ghBorrowingId", ghId).size());

		// The borrower lacks HUMANRES_BORROWING_GH, so the check is ignored and the item stays E.
		emp.post(APP + "examGhBorrowingItem", "ghBorrowingId", ghId, "isValid", "N");
		assertEquals("E", find("GhBorrowingItem", "ghBorrowingId", ghId).get("isValid"));
		Client cashier = new Client("j21hcashier", "ofbiz");
		// Rejecting restores the 300 to the open amount (800). A second rejection restores nothing
		// more, and accepting takes it off again (500).
		cashier.post(APP + "examGhBorrowingItem", "ghBorrowingId", ghId, "isValid", "N");
		assertEquals("N", find("GhBorrowingItem", "ghBorrowingId", ghId).get("isValid"));
		assertAmount("800", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J21B"));
		cashier.post(APP + "examGhBorrowingItem", "ghBorrowingId", ghId, "isValid", "N");
		assertAmount("800", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J21B"));
		cashier.post(APP + "examGhBorrowingItem", "ghBorrowingId", ghId, "isValid", "Y");
		assertAmount("500", amount("Borrowing", "faceBorrowingAmount", "borrowingId", "J21B"));

		// its repayments would keep it (foreign key GH_ITEM_BORROWING)
		delegator().removeAll(list("GhBorrowingItem", "borrowingId", "J21B"));
		// With the items gone, deleting the borrowing also removes its ticket.
		emp.post(APP + "delMyBorrowing", "borrowingId", "J21B");
		assertNull(find("Borrowing", "borrowingId", "J21B"));
		assertNull(find("Ticket", "paymentId", "J21B"));
	}

	@Test
	public void aRefusedBorrowingIsEditedAgainAndARefusedDeleteKeepsItsBill() throws Exception {
		createUser("j21rstaff");
		createUser("j21rmgr");
		department("J21R", "j21rmgr", "j21rstaff");
		borrowing("J21RB", "j21rstaff", "500");
		Client staff = new Client("j21rstaff", "ofbiz");
		// A department member's already examined borrowing cannot be deleted, and its payment
		// application stays.
		assertEquals("删除失败，该报销单已经被审批！", staff.post(APP + "delMyBorrowing", "borrowingId", "J21RB").get("_ERROR_MESSAGE_"));
		assertNotNull(find("PaymentApplication", "paymentApplicationId", "J21RBPA"));

		// A refused borrowing that is edited goes back to the department manager.
		store("Borrowing", "borrowingId", "J21RN", "borrowingPerson", "j21rstaff", "isExamine", "N");
		staff.post(APP + "updateMyBorrowing", "borrowingId", "J21RN", "borrowingAmount", "200", "borrowingPerson", "j21rstaff", "borrowingDate", "2026-03-10");
		assertEquals("j21rmgr", find("Borrowing", "borrowingId", "J21RN").get("isExamine"));
	}

	@Test
	public void workHoursAreApprovedPassedUpOrRefusedAndWorkDaysCounted() throws Exception {
		todosOn();
		createUser("j22hmgr");
		createUser("j22hboss");
		Timestamp from = Timestamp.valueOf("2000-01-01 00:00:00");
		// J22TOP, managed by j22hboss, sits above J22D, where j22hmgr is employed, which makes the
		// boss the next approver above the manager.
		store("EmployManage", "employmentId", "J22TOP", "personId", "j22hboss");
		store("PartyRelationship", "partyIdFrom", "J22TOP", "partyIdTo", "J22D", "roleTypeIdFrom", "_NA_", "roleTypeIdTo", "_NA_", "fromDate", from);
		store("Employment", "partyIdFrom", "J22D", "partyIdTo", "j22hmgr", "roleTypeIdFrom", "INTERNAL_ORGANIZATIO", "roleTypeIdTo", "EMPLOYEE", "fromDate", from);
		// Two rows on 2 March, one on 3 March and one on 1 April 2026; workMonth is the date's
		// first six digits, e.g. 202603.
		String[][] work = { { "J22W1", "2026-03-02" }, { "J22W2", "2026-03-02" }, { "J22W3", "2026-03-03" }, { "J22W4", "2026-04-01" } };
		for (String[] w : work) {
			store("ProjectInfo", "projectInfoId", w[0], "porParyId", "j22hemp", "projectName", "j22h项目", "workDate", Date.valueOf(w[1]), "workMonth", w[1].replace("-", "").substring(0, 6));
		}
		// J22W1, with examePerson "B", is approved and records the approver as "_j22hmgr". J22W2
		// names the manager himself, so it passes up to the boss with a to-do. J22W3 is refused
		// and gets isApproval R.
		JSONObject done = new Client("j22hmgr", "ofbiz").post(APP + "examineAttendance", "examPerson", "j22hmgr", "workMonth", "202603", "projectInfoId", "J22W1",
				"J22W1examePerson", "B", "J22W1workload", "1", "J22W1workFare", "200", "projectInfoId", "J22W2", "J22W2examePerson", "j22hmgr", "J22W2workload", "0.5",
				"J22W2workFare", "100", "gtasksConnect", "humanres/control/", "refuse_projectInfoId", "J22W3");
		assertEquals("202603", done.get("workMonth"));
		GenericValue approved = find("ProjectInfo", "projectInfoId", "J22W1");
		assertEquals("Y", approved.get("isApproval"));
		assertAmount("200", approved.getBigDecimal("workFare"));
		assertEquals("_j22hmgr", approved.get("examedPersons"));
		GenericValue passedUp = find("ProjectInfo", "projectInfoId", "J22W2");
		assertEquals("j22hboss", passedUp.get("examePerson"));
		assertAmount("0.5", passedUp.getBigDecimal("workload"));
		assertEquals("humanres/control/branchWorkHourAcount", list("TodoNote", "gtasksParameterOne", "J22W2", "gtasksDisposePerson", "j22hboss").get(0).get("gtasksConnect"));
		assertEquals("R", find("ProjectInfo", "projectInfoId", "J22W3").get("isApproval"));

		Client hr = new Client("j22hmgr", "ofbiz");
		// March has two rows on 2 March and one on 3 March yet counts 2 days. For 2026 and the
		// project name, 1 April adds a third day. Without a month no count is returned.
		assertEquals(2, hr.post(APP + "statisticalWorkTianShu", "proParyId", "j22hemp", "workMonth", "202603").getInt("workTianShu"));
		assertEquals(3, hr.post(APP + "statisticalWorkTianShu", "proParyId", "j22hemp", "workMonth", "2026", "projectName", "j22h项目", "workType", "").getInt("workTianShu"));
		assertFalse(hr.post(APP + "statisticalWorkTianShu", "proParyId", "j22hemp").has("workTianShu"));
	}

	@Test
	public void aSecondApprovalOfARowSkipsOnlyThatRow() throws Exception {
		createUser("j22xmgr");
		// J22X already lists j22xmgr in examedPersons, so that row is skipped and keeps a null
		// isApproval.
		store("ProjectInfo", "projectInfoId", "J22X", "porParyId", "j22xemp", "workDate", Date.valueOf("2026-03-02"), "examedPersons", "_j22xmgr");
		store("ProjectInfo", "projectInfoId", "J22Y", "porParyId", "j22xemp", "workDate", Date.valueOf("2026-03-03"));
		new Client("j22xmgr", "ofbiz").post(APP + "examineAttendance", "examPerson", "j22xmgr", "projectInfoId", "J22Y", "J22YexamePerson", "B", "J22Yworkload", "1",
				"J22YworkFare", "200", "projectInfoId", "J22X", "J22XexamePerson", "B", "J22Xworkload", "1", "J22XworkFare", "200");
		assertNull(find("ProjectInfo", "projectInfoId", "J22X").get("isApproval"));
		assertEquals("Y", find("ProjectInfo", "projectInfoId", "J22Y").get("isApproval")); // the rest of the batch is still approved
	}
}
