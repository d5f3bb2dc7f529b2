/*
 * Drives the supply-chain pages for customers, suppliers and their contacts, for a customer's
 * products and orders, for product code mapping, and for quotes and purchase orders built from
 * mail data. Most requests post a JSON-like "data", "relatedproduct" or "productcontent" string
 * with single-quoted values. Results are checked in the stored entities and through QuoteInquiry's
 * static lookups with delegator(). created pulls the new partyId out of a {result:'id'} answer,
 * and hasParty scans a returned party list. Several tests follow a create, change, disable and
 * re-enable sequence on the same parties, so their steps depend on the earlier ones.
 */
package org.ofbiz.myportal.supplychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.myportal.MyPortalTestCase;

/** Customers and suppliers, their contacts, a customer's products and orders, product cross-reference, quotes and purchase orders from e-mail. */
public class SupplyChainWebTest extends MyPortalTestCase {

	/**
	 * Supplies blank values for the organisation fields. It is appended to the data object of each
	 * createPartyInSupplyChain call here, after that call's own keys.
	 */
	private static final String GROUP = "groupNameLocal:'',officeSiteName:'',annualRevenue:'',tickerSymbol:'',comments:'',taxCode:'',taxIdCode:'',numEmployees:'',attrName:'',attrValue:''";

	/** The partyId of the {result:'id'} answer. */
	private static String created(String answer) {
		// Refusal texts do not begin with "{result:", so the assertion fails and shows the
		// server's answer instead of parsing it.
		assertTrue(answer, answer.startsWith("{result:"));
		return JSONObject.fromObject(answer).getString("result");
	}

	/**
	 * Compares by getString("partyId"), so every entry in the list must carry that key.
	 */
	private static boolean hasParty(JSONArray parties, String partyId) {
		for (int i = 0; i < parties.size(); i++) {
			if (partyId.equals(parties.getJSONObject(i).getString("partyId"))) {
				return true;
			}
		}
		return false;
	}

	private static void assertAmount(String expected, Object actual) {
		assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
	}

	@Test
	public void customersAndSuppliersAreCreatedChangedAndSetAside() throws Exception {
		createUser("j28");
		Client user = new Client("j28", "ofbiz");
		// A customer becomes a PartyGroup named after firstName, with the ACCOUNT role and exactly
		// one billing location. Its phone, e-mail and address are then readable through
		// QuoteInquiry.
		String customer = created(text(user, "createPartyInSupplyChain", "data", "{firstName:'j28甲公司',partyTypeId:'CUSTOMER',userAddress:'上海路1号',userEmail:'buy@j28.example',"
				+ GROUP + ",userWorkContact:'5551234',userWorkArea:'021'}"));
		assertEquals("j28甲公司", find("PartyGroup", "partyId", customer).get("groupName"));
		assertNotNull(find("PartyRole", "partyId", customer, "roleTypeId", "ACCOUNT"));
		assertEquals(1, list("PartyContactMechPurpose", "partyId", customer, "contactMechPurposeTypeId", "BILLING_LOCATION").size());
		assertEquals("5551234", QuoteInquiry.telePhoneNumber(delegator(), customer));
		assertEquals("buy@j28.example", QuoteInquiry.email(delegator(), customer));
		assertEquals("上海路1号", QuoteInquiry.address(delegator(), customer));
		// A second customer with the same group name is refused with an already-exists text, even
		// though its other fields differ.
		assertTrue(text(user, "createPartyInSupplyChain", "data", "{firstName:'j28甲公司',partyTypeId:'CUSTOMER',userAddress:'',userEmail:''," + GROUP + "}").contains("已经存在"));
		assertTrue(hasParty(user.post(APP + "customerList").getJSONArray("customerList"), customer));
		assertEquals(customer, user.post(APP + "customerInfo", "partyId", customer).getJSONObject("partyGroup").get("partyId"));

		// This route creates a Person, not a group, under the role given as partyTypeId, with the
		// fax number stored as its own contact.
		String supplier = created(text(user, "supplyChainCreateSupplierOrCustomerForPerson", "data",
				"{firstName:'j28乙',partyTypeId:'SUPPLIER',userAddress:'',userEmail:'',comments:'',nickname:'小乙',userFaxContact:'5550000'}"));
		assertNotNull(find("PartyRole", "partyId", supplier, "roleTypeId", "SUPPLIER"));
		assertEquals("5550000", QuoteInquiry.userFaxContact(delegator(), supplier));
		// a person's name is taken only under the same role
		String person = "{firstName:'j28乙',partyTypeId:'%s',userAddress:'',userEmail:'',comments:'',nickname:''}";
		assertTrue(text(user, "supplyChainCreateSupplierOrCustomerForPerson", "data", String.format(person, "SUPPLIER")).contains("已经存在"));
		created(text(user, "supplyChainCreateSupplierOrCustomerForPerson", "data", String.format(person, "CUSTOMER")));
		// An unknown role type is refused with a message rather than creating a party.
		assertTrue(text(user, "supplyChainCreateSupplierOrCustomerForPerson", "data",
				"{firstName:'j28丙',partyTypeId:'NO_SUCH_ROLE',userAddress:'',userEmail:'',comments:'',nickname:''}").contains("没有这样的角色类型"));
		// a work phone with a dash, and the keys in quotes as JSON writes them
		String dashed = created(text(user, "supplyChainCreateSupplierOrCustomerForPerson", "data",
				"{firstName:'j28丁',partyTypeId:'CUSTOMER',userAddress:'',userEmail:'',comments:'',nickname:'',userWorkContact:'021-5551234'}"));
		// The area code and the dash stay part of the stored phone number.
		assertEquals("021-5551234", QuoteInquiry.telePhoneNumber(delegator(), dashed));
		String quoted = created(text(user, "supplyChainCreateSupplierOrCustomerForPerson", "data",
				"{\"firstName\":\"j28戊\",\"partyTypeId\":\"CUSTOMER\",\"userAddress\":\"\",\"userEmail\":\"\",\"comments\":\"\",\"nickname\":\"\",\"userFaxContact\":\"5550001\"}"));
		assertEquals("5550001", QuoteInquiry.userFaxContact(delegator(), quoted));

		// updateCustomer renames the group and stores numEmployees as a Long, 12. The previous
		// name is kept in PartyNameHistory.
		user.post(APP + "updateCustomer", "partyId", customer, "firstName", "j28甲集团", "numEmployees", "12");
		assertEquals("j28甲集团", find("PartyGroup", "partyId", customer).get("groupName"));
		assertEquals(12L, find("PartyGroup", "partyId", customer).get("numEmployees"));
		assertEquals("j28甲公司", list("PartyNameHistory", "partyId", customer).get(0).get("groupName"));
		user.post(APP + "updateCustomerForPerson", "partyId", supplier, "firstName", "j28乙二", "nickname", "老乙");
		assertEquals("老乙", find("Person", "partyId", supplier).get("nickname"));

		// deleteOrRecoverCustomer flips the party status: the first call sets PARTY_DISABLED, and
		// the call on the customer below sets PARTY_ENABLED again.
		user.post(APP + "deleteOrRecoverCustomer", "partyId", customer);
		user.post(APP + "deleteOrRecoverCustomer", "partyId", supplier);
		assertEquals("PARTY_DISABLED", find("Party", "partyId", customer).get("statusId"));
		assertTrue(hasParty(user.post(APP + "deletedCustomerList").getJSONArray("deletedCustomerList"), customer));
		assertTrue(hasParty(user.post(APP + "deletedSupplierList").getJSONArray("deletedSupplierList"), supplier));
		// A disabled customer can still be opened through the deleted-contacts page.
		assertEquals(customer, user.post(APP + "deletedCustomerLinkmanList", "partyId", customer).getJSONObject("partyGroup").get("partyId"));
		user.post(APP + "deleteOrRecoverCustomer", "partyId", customer);
		assertEquals("PARTY_ENABLED", find("Party", "partyId", customer).get("statusId"));
	}

	@Test
	public void customersAndContactsAreChangedByTheirCreatorOrAManager() throws Exception {
		createUser("j28o");
		createUser("j28x");
		// j28m is created with the HUMANRES_COSTWRITE_MANAGER group, which lets it change parties
		// it did not create.
		createUser("j28m", "HUMANRES_COSTWRITE_MANAGER");
		Client owner = new Client("j28o", "ofbiz");
		Client other = new Client("j28x", "ofbiz");
		String customer = created(text(owner, "createPartyInSupplyChain", "data", "{firstName:'j28o公司',partyTypeId:'CUSTOMER',userAddress:'',userEmail:''," + GROUP + "}"));
		String person = created(text(owner, "supplyChainCreateSupplierOrCustomerForPerson", "data",
				"{firstName:'j28o甲',partyTypeId:'SUPPLIER',userAddress:'',userEmail:'',comments:'',nickname:'甲'}"));
		String contact = created(text(owner, "createPartyInSupplyChainLinkman", "data",
				"{firstName:'j28o乙',partyTypeId:'CONTACT',userEmail:'',custPartyId:'" + customer + "',comments:''}"));

		// j28x neither created these parties nor has the manager group, so none of these five
		// changes takes effect, as the checks below show.
		text(other, "updateCustomer", "partyId", customer, "firstName", "j28x公司");
		text(other, "updateCustomerForPerson", "partyId", person, "firstName", "j28x甲", "nickname", "x");
		text(other, "updateCustomerLinkman", "partyIdCustomer", customer, "partyIdLinkman", contact, "firstName", "j28x乙");
		text(other, "delCustomerLinkman", "partyId1", customer, "partyId2", contact);
		text(other, "deleteOrRecoverCustomer", "partyId", customer);
		assertEquals("j28o公司", find("PartyGroup", "partyId", customer).get("groupName"));
		assertEquals("甲", find("Person", "partyId", person).get("nickname"));
		assertEquals("j28o乙", find("Person", "partyId", contact).get("firstName"));
		assertEquals("PARTY_ENABLED", list("PartyRelationship", "partyIdTo", contact).get(0).get("statusId"));
		assertEquals("PARTY_ENABLED", find("Party", "partyId", customer).get("statusId"));

		new Client("j28m", "ofbiz").post(APP + "deleteOrRecoverCustomer", "partyId", customer);
		assertEquals("PARTY_DISABLED", find("Party", "partyId", customer).get("statusId"));
		// a party with no status yet is switched on
		store("Party", "partyId", "j28new", "partyTypeId", "PARTY_GROUP", "createdByUserLogin", "j28o");
		owner.post(APP + "deleteOrRecoverCustomer", "partyId", "j28new");
		assertEquals("PARTY_ENABLED", find("Party", "partyId", "j28new").get("statusId"));
	}

	@Test
	public void contactsAreCreatedChangedLinkedAndSwitchedOff() throws Exception {
		createUser("j29");
		Client user = new Client("j29", "ofbiz");
		store("Party", "partyId", "j29cust", "partyTypeId", "PARTY_GROUP", "statusId", "PARTY_ENABLED");
		store("PartyGroup", "partyId", "j29cust", "groupName", "j29客户");
		String contact = created(text(user, "createPartyInSupplyChainLinkman", "data",
				"{firstName:'j29王',partyTypeId:'CONTACT',userEmail:'wang@j29.example',custPartyId:'j29cust',comments:'采购经理',userWorkContact:'6661234',userWorkArea:'010',userWorkExt:'8'}"));
		assertEquals("6661234", QuoteInquiry.linkmanTelePhone(delegator(), contact));
		assertEquals("010", QuoteInquiry.linkmanQuhao(delegator(), contact));
		assertEquals("8", QuoteInquiry.linkmanFenji(delegator(), contact));
		assertEquals("wang@j29.example", QuoteInquiry.linkmanEmailAddress(delegator(), contact));
		assertEquals("采购经理", QuoteInquiry.linkmanComments(delegator(), contact));
		String dashed = created(text(user, "createPartyInSupplyChainLinkman", "data",
				"{firstName:'j29李',partyTypeId:'CONTACT',userEmail:'',custPartyId:'j29cust',comments:'',userWorkContact:'010-6665678'}"));
		assertEquals("010-6665678", QuoteInquiry.linkmanTelePhone(delegator(), dashed));
		// Linking stores a PartyRelationship from the customer as ACCOUNT to the contact as
		// CONTACT.
		GenericValue link = list("PartyRelationship", "partyIdFrom", "j29cust", "partyIdTo", contact).get(0);
		assertEquals("ACCOUNT", link.get("roleTypeIdFrom"));
		assertEquals("CONTACT", link.get("roleTypeIdTo"));

		user.post(APP + "updateCustomerLinkman", "partyIdCustomer", "j29cust", "partyIdLinkman", contact, "firstName", "j29王五", "comments", "总经理");
		assertEquals("j29王五", find("Person", "partyId", contact).get("firstName"));
		assertEquals("j29王", list("PartyNameHistory", "partyId", contact).get(0).get("firstName"));
		assertEquals("总经理", QuoteInquiry.linkmanComments(delegator(), contact));
		JSONObject info = user.post(APP + "customerLinkmanInfo", "partyIdCustomer", "j29cust", "partyId", contact);
		assertEquals("j29客户", info.getJSONObject("partyGroup").get("groupName"));
		assertEquals("j29王五", info.getJSONObject("partylinkman").get("firstName"));

		// delCustomerLinkman flips the link's status, so the second call enables the link again.
		user.post(APP + "delCustomerLinkman", "partyId1", "j29cust", "partyId2", contact);
		assertEquals("PARTY_DISABLED", list("PartyRelationship", "partyIdTo", contact).get(0).get("statusId"));
		user.post(APP + "delCustomerLinkman", "partyId1", "j29cust", "partyId2", contact);
		assertEquals("PARTY_ENABLED", list("PartyRelationship", "partyIdTo", contact).get(0).get("statusId"));

		// a loose contact is linked to a customer and to a supplier
		store("Party", "partyId", "j29loose", "partyTypeId", "MEMBER", "statusId", "PARTY_ENABLED");
		store("PartyRole", "partyId", "j29loose", "roleTypeId", "CUSTOMER");
		assertTrue(hasParty(user.post(APP + "tempRelevance").getJSONArray("notTempRelevanceCustomerLinkmanList"), "j29loose"));
		assertEquals("success", user.post(APP + "tempRelevanceSupplier").get("result"));
		// Linking gives the loose party the CONTACT role and the supplier side the ACCOUNT role,
		// making one relationship on each side, two in all.
		user.post(APP + "relationalOperation", "partyId1", "j29cust", "partyId2", "j29loose");
		user.post(APP + "relationalOperationSupplier", "partyId1", "j29sup", "partyId2", "j29loose");
		assertNotNull(find("PartyRole", "partyId", "j29loose", "roleTypeId", "CONTACT"));
		assertNotNull(find("PartyRole", "partyId", "j29sup", "roleTypeId", "ACCOUNT"));
		assertEquals(2, list("PartyRelationship", "partyIdTo", "j29loose", "roleTypeIdTo", "CONTACT").size());
		// a link with no contact chosen is not made
		assertEquals("error", user.post(APP + "relationalOperation", "partyId1", "j29cust").get("result"));
		assertEquals("error", user.post(APP + "relationalOperationSupplier", "partyId1", "j29sup").get("result"));
	}

	@Test
	public void customerProductsAndOrdersAreListed() throws Exception {
		createUser("j30");
		Client user = new Client("j30", "ofbiz");
		// The products are found through the order billed to this customer (OrderRole
		// BILL_TO_CUSTOMER) and that order's items.
		store("Party", "partyId", "j30cust", "partyTypeId", "PARTY_GROUP");
		store("PartyGroup", "partyId", "j30cust", "groupName", "j30客户");
		store("Product", "productId", "j30p1", "productName", "螺丝", "quantityUomId", "j30个");
		store("OrderHeader", "orderId", "j30o1", "orderName", "j30单", "grandTotal", new BigDecimal("99"), "orderDate", Timestamp.valueOf("2026-03-01 00:00:00"));
		store("OrderRole", "orderId", "j30o1", "partyId", "j30cust", "roleTypeId", "BILL_TO_CUSTOMER");
		store("OrderItem", "orderId", "j30o1", "orderItemSeqId", "00001", "productId", "j30p1");

		JSONObject page = user.post(APP + "findProductIsCustomerList", "partyId", "j30cust");
		assertEquals("螺丝", page.getJSONArray("productList").getJSONObject(0).get("productName"));
		assertEquals("j30客户", page.getJSONObject("partyGroup").get("groupName"));

		JSONObject products = user.post(APP + "findProductAssociated", "partyId", "j30cust");
		assertEquals(1, products.getInt("productAcListSize"));
		JSONObject product = products.getJSONArray("productAcList").getJSONObject(0);
		assertEquals("j30p1", product.get("productId"));
		assertEquals("j30个", product.get("quantityUomId"));

		JSONObject orders = user.post(APP + "FindorderAssociated", "partyId", "j30cust");
		assertEquals(1, orders.getInt("orderAcListSize"));
		assertEquals("j30单", orders.getJSONArray("orderAcList").getJSONObject(0).get("orderName"));
		// grandTotal comes back as a number, read here as the int 99.
		assertEquals(99, orders.getJSONArray("orderAcList").getJSONObject(0).getInt("grandTotal"));

		// a second order of the same product lists it once
		store("OrderHeader", "orderId", "j30o2");
		store("OrderRole", "orderId", "j30o2", "partyId", "j30cust", "roleTypeId", "BILL_TO_CUSTOMER");
		store("OrderItem", "orderId", "j30o2", "orderItemSeqId", "00001", "productId", "j30p1");
		assertEquals(1, user.post(APP + "findProductIsCustomerList", "partyId", "j30cust").getJSONArray("productList").size());
	}

	@Test
	public void customerProductCodesAreMappedToOurProducts() throws Exception {
		createUser("j31");
		Client user = new Client("j31", "ofbiz");
		store("Product", "productId", "j31p1", "quantityUomId", "j31箱");
		store("Product", "productId", "j31p2", "quantityUomId", "j31件");
		// saveProductRefence maps a customer's product code to one of our product ids. An empty
		// local id is refused with its own message.
		assertEquals("相关产品保存成功", text(user, "saveProductRefence", "relatedproduct", "{customId:'j31cust',product:[{code:'C-1',localcode:'j31p1'}]}"));
		assertEquals("提交的数据中有空的产品编号", text(user, "saveProductRefence", "relatedproduct", "{customId:'j31cust',product:[{code:'C-2',localcode:''}]}"));
		// Saving an existing code again replaces its local product, so C-1 now points to j31p2.
		text(user, "saveProductRefence", "relatedproduct", "{customId:'j31cust',product:[{code:'C-1',localcode:'j31p2'}]}");
		assertEquals("j31p2", find("SupplyChainProductRelated", "customId", "j31cust", "productId", "C-1").get("localProductId"));
		// A local id with no Product row fails the save, and no mapping is stored.
		assertEquals("相关产品保存失败", text(user, "saveProductRefence", "relatedproduct", "{customId:'j31cust',product:[{code:'C-4',localcode:'j31none'}]}"));
		assertNull(find("SupplyChainProductRelated", "customId", "j31cust", "productId", "C-4"));

		// our cost price: the supplier's last price, else the material cost
		store("SupplierProduct", "partyId", "j31sup", "sproductId", "S-1", "productId", "j31p2", "lastPrice", new BigDecimal("7.5"));
		store("CostComponent", "costComponentId", "j31c", "productId", "j31p1", "costComponentTypeId", "MAT_COST", "cost", new BigDecimal("4"));
		store("SupplyChainProductRelated", "customId", "j31cust", "productId", "C-3", "localProductId", "j31p1");
		// Answers come back in request order, so positions 0, 1 and 2 are C-1, C-9 and C-3.
		JSONArray related = JSONObject.fromObject(text(user, "productRelated", "relatedproduct", "{customId:'j31cust',product:[{code:'C-1'},{code:'C-9'},{code:'C-3'}]}")).getJSONArray("product");
		assertEquals("j31p2", related.getJSONObject(0).get("localCode"));
		// uomId is the mapped product's quantityUomId.
		assertEquals("j31件", related.getJSONObject(0).get("uomId"));
		assertAmount("7.5", new BigDecimal(related.getJSONObject(0).getString("costPrice")));
		assertEquals("", related.getJSONObject(1).get("localCode"));
		assertAmount("4", new BigDecimal(related.getJSONObject(2).getString("costPrice")));
		JSONObject quoted = JSONObject.fromObject(text(user, "quoteProductRelated", "relatedproduct", "{customId:'j31cust',product:[{code:'C-1'}]}")).getJSONArray("product").getJSONObject(0);
		assertEquals("j31p2", quoted.get("localCode"));
	}

	@Test
	public void quoteIsMadeFromAnInquiryWithNewUnits() throws Exception {
		createUser("j32");
		Client user = new Client("j32", "ofbiz");
		// customId is split at the dash into the party id and the name used in quoteName.
		// costTotal is 2 × 10.5 + 1 × 3 = 24. The unit text becomes a single new Uom shared by
		// both items.
		String answer = text(user, "createQuote", "productcontent", "{customId:'j32cust-j32甲公司',customName:'',inquiryId:'j32inq',emailType:'quote',hiddenSubject:'',"
				+ "product:[{code:'P1',count:2,unit:'j32箱',price:10.5},{code:'P2',count:1,unit:'j32箱',price:3}]}");
		assertTrue(answer, answer.startsWith("创建成功,报价Id:"));
		// The new quote id follows the first colon of the answer.
		GenericValue quote = find("Quote", "quoteId", answer.substring(answer.indexOf(':') + 1));
		assertEquals("j32cust", quote.get("partyId"));
		assertEquals("向j32甲公司报价", quote.get("quoteName"));
		assertEquals("EMAIL", quote.get("comeFrom"));
		assertAmount("24", quote.get("costTotal"));
		assertEquals("j32", list("QuoteRole", "quoteId", quote.get("quoteId")).get(0).get("partyId"));
		String uomId = list("Uom", "description", "j32箱").get(0).getString("uomId");
		assertEquals(1, list("Uom", "description", "j32箱").size());
		assertEquals(2, list("QuoteItem", "quoteId", quote.get("quoteId"), "quoteUomId", uomId).size());

		// An empty customId is refused first. A request with no product array gets the format
		// error instead.
		assertEquals("客户编号不能为空", text(user, "createQuote", "productcontent", "{customId:'',product:[]}"));
		assertEquals("创建失败，提交的数据格式有误", text(user, "createQuote", "productcontent", "{customId:'j32cust'}"));
	}

	@Test
	public void purchaseOrderIsMadeFromAnEmail() throws Exception {
		createUser("j33");
		Client user = new Client("j33", "ofbiz");
		store("Product", "productId", "j33p", "productName", "轴承", "internalName", "6204");
		// Price 5 times count 4 gives the grandTotal of 20. The item description is the product
		// name followed by its internal name in brackets.
		String answer = text(user, "supplyChainCreateOrder", "productcontent",
				"{customId:'j33sup',customName:'j33供应商',product:[{code:'S-1',localcode:'j33p',price:5,count:4,unit:'个'}]}");
		assertTrue(answer, answer.startsWith("创建采购订单成功，订单号："));
		// The order id follows the full-width colon of the answer, not an ASCII one.
		String orderId = answer.substring(answer.indexOf('：') + 1);
		GenericValue order = find("OrderHeader", "orderId", orderId);
		assertEquals("PURCHASE_ORDER", order.get("orderTypeId"));
		assertEquals("向j33供应商采购", order.get("orderName"));
		assertAmount("20", order.get("grandTotal"));
		assertEquals("j33", order.get("createdBy"));
		GenericValue item = list("OrderItem", "orderId", orderId).get(0);
		assertEquals("j33p", item.get("productId"));
		assertEquals("轴承(6204)", item.get("itemDescription"));
		assertEquals(1, list("OrderRole", "orderId", orderId, "partyId", "j33sup", "roleTypeId", "BILL_FROM_VENDOR").size());
		// The order is billed from the supplier party to the "Company" party and gets one shipping
		// location.
		assertEquals(1, list("OrderRole", "orderId", orderId, "partyId", "Company", "roleTypeId", "BILL_TO_CUSTOMER").size());
		assertEquals(1, list("OrderContactMech", "orderId", orderId, "contactMechPurposeTypeId", "SHIPPING_LOCATION").size());
		assertEquals("客户编号不能为空", text(user, "supplyChainCreateOrder", "productcontent", "{customId:'',product:[]}"));
	}
}
