/*
 * Checks the static validators of SrmCommonValidator against supplier registration, change and
 * sample records that are built in memory or saved through TestRecords. Most tests call
 * supRegValidator through check, which flattens the result map to "succed|message" so that whole
 * message texts, with their order and newlines, are compared at once. reg builds a registration
 * meant to pass every rule, and each test then breaks rules one at a time or saves records that
 * conflict with it. Names and credit codes differ in every test because the duplicate and
 * blacklist rules search all saved records.
 */
package kd.scm.common.util;

import static kd.scm.common.TestRecords.*;
import static kd.scm.common.util.SrmCommonValidator.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SrmCommonValidatorTest {

    /**
     * Saved once when the class loads and shared by every reg call, so all registrations default
     * to the same org and currency.
     */
    private static final DynamicObject ORG = save("bos_org", "number", "VT-ORG");
    private static final DynamicObject CURR = save("bd_currency", "number", "VT-CNY");

    static DynamicObject row(DynamicObject o, String entry, Object... kv) {
        // Appends a row to the named entry and fills it from alternating field names and values.
        return set(o.getDynamicObjectCollection(entry).addNew(), kv);
    }

    static Date days(int n) {
        // The L suffix makes the product a long: in int arithmetic days(25) would overflow at
        // 2,160,000,000 ms. For example, days(5) is now plus 432,000,000 ms.
        return new Date(System.currentTimeMillis() + n * 86400000L);
    }

    /** A registration passing every rule. */
    static DynamicObject reg(String entity, String name, String credit, String phone) {
        DynamicObject r = set(BusinessDataServiceHelper.newDynamicObject(entity), "name", name, "societycreditcode", credit,
                "linkman", "管理员", "phone", phone, "org", ORG, "curr", CURR);
        // The only contact row is the default and its mobile equals the account phone, which
        // satisfies the contact rules.
        row(r, "entry_link", "name1", "联系人", "mobile1", phone, "isdefault_link", true);
        return r;
    }

    /**
     * The opening of every contact-row message; the closing quote comes from each expected
     * message.
     */
    static final String LINK = "“联系人信息页签>联系人信息>";

    static String str(Map<String, Object> m) {
        // A passing result reads "true|", meaning an empty message.
        return m.get("succed") + "|" + m.get("message");
    }

    static String check(DynamicObject r) {
        return str(supRegValidator(new ExtendedDataEntity(r)));
    }

    /**
     * Checks for failure and for each part in any order, for messages whose full order the test
     * does not fix.
     */
    static void fails(String result, String... parts) {
        assertTrue(result.startsWith("false|"), result);
        for (String part : parts) {
            assertTrue(result.contains(part), result);
        }
    }

    @Test
    void supRegValidatorAcceptsCompleteRegistrationAndReportsMistakes() {
        assertEquals("true|", check(reg("srm_supplierreg", "VT-良好贸易", "VT-CC-0001", "15817760001")));
        DynamicObject bad = set(reg("srm_supplierreg", "VT-错误贸易", "VT-CC-0002", "15817760002"), "phone", "12345");
        // A contact with neither mobile nor e-mail is reported as invalid for both, after the
        // account message.
        row(bad, "entry_link", "name1", "无联系方式");
        assertEquals("false|基本信息页签的“账号(手机/邮箱)”无效。\n" + LINK + "手机(账号)”无效。\n"
                + LINK + "邮箱”无效。\n", check(bad));
    }

    @Test
    void registerBranchFindsDuplicatesInAnyOrgAndBlacklistedEnterprises() {
        DynamicObject otherOrg = save("bos_org", "number", "VT-ORG2");
        // Saved under another org: the register branch is expected to find duplicate names and
        // credit codes in any org.
        save("srm_supplierreg", "name", "VT-重名注册", "org", otherOrg);
        save("srm_supplier", "name", "VT-已有", "societycreditcode", "VT-CC-1001", "org", otherOrg);
        fails(check(reg("adm_supplierreg", "VT-重名注册", "VT-CC-1001", "15817761001")),
                "企业名称：VT-重名注册已注册，不允许重复注册。", "信用代码：VT-CC-1001已被注册，不允许重复注册。");
        // Blacklist rows match by name or by credit code. Only enabled rows count, as the passing
        // third registration shows.
        save("srm_blacklist", "name", "VT-黑名单企业", "enable", true);
        save("srm_blacklist", "societycreditcode", "VT-CC-1002", "enable", true);
        save("srm_blacklist", "name", "VT-解禁企业", "enable", false);
        fails(check(reg("adm_supplierreg", "VT-黑名单企业", "VT-CC-1002", "15817761002")),
                "“企业”：VT-CC-1002VT-黑名单企业已被纳入黑名单。", "信用代码：VT-CC-1002已被纳入黑名单，不允许注册。");
        assertEquals("true|", check(reg("adm_supplierreg", "VT-解禁企业", "VT-CC-1003", "15817761003")));
        // A name of one space counts as empty, and the empty credit code, org and currency are
        // each reported.
        fails(check(set(reg("adm_supplierreg", " ", "", "15817761004"), "org", null, "curr", null)),
                "“名称”不允许为空。", "“统一社会信用代码”不能为空。", "“注册审批单位”不能为空。", "“币种”不能为空。");
    }

    @Test
    void changeBranchSkipsOwnRecordSameCreditCodeOtherOrgAndLinkedMasterSupplier() {
        DynamicObject own = save(reg("adm_supplier", "VT-变更本身", "VT-CC-2001", "15817762001"));
        save("adm_supplier", "name", "VT-他家", "societycreditcode", "VT-CC-2002", "org", ORG);
        save("adm_supplier", "name", "VT-同码", "societycreditcode", "VT-CC-2001", "org", ORG);
        // Loads the saved supplier under the change entity, so check runs the change branch, which
        // leaves the record itself out of the duplicate search.
        DynamicObject chg = BusinessDataServiceHelper.loadSingle(own.getPkValue(), "adm_supplierchg");
        assertEquals("true|", check(set(chg, "societycreditcode", "VT-CC-2009")));
        // set changes chg in place, so this name carries into the steps that follow.
        assertEquals("false|企业名称：VT-他家已存在。\n", check(set(chg, "name", "VT-他家")));
        // The same name under another org is accepted in the change branch.
        assertEquals("true|", check(set(chg, "org", save("bos_org", "number", "VT-ORG3"))));
        // Another record has this name but also this credit code, which the change branch does not
        // count as a clash.
        assertEquals("true|", check(set(chg, "name", "VT-同码", "org", ORG, "societycreditcode", "VT-CC-2001")));

        DynamicObject master = save("bd_supplier", "name", "VT-主数据", "org", ORG);
        save("bd_supplier", "name", "VT-主数据二", "org", ORG);
        // Linked to the master "VT-主数据", so sharing that master's name is no clash while taking
        // another master's name is.
        DynamicObject supplier = save(set(reg("srm_supplier", "VT-主数据", "", "15817762003"), "supplier", master));
        chg = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "srm_supplierchg");
        assertEquals("true|", check(chg));
        assertEquals("false|企业名称：VT-主数据二已存在。\n", check(set(chg, "name", "VT-主数据二")));
    }

    @Test
    void contactDefaultValidityAndDuplicateRules() {
        DynamicObject a = reg("srm_supplierreg", "VT-联系人一", "VT-CC-7001", "15817767001");
        // A second default row with the same mobile as reg's contact, giving both the
        // more-than-one-default message and the duplicate-mobile message.
        row(a, "entry_link", "name1", "甲", "mobile1", "15817767001", "isdefault_link", true);
        // Only its mobile shows up in the expected text; its bad e-mail is not reported.
        row(a, "entry_link", "name1", "乙", "mobile1", "12345", "email1", "bad-mail");
        row(a, "entry_link", "name1", "丙", "mobile1", "12345");
        // The two invalid mobiles come first, then the default count, then the duplicates; the
        // duplicate message names the value once.
        assertEquals("false|" + LINK + "手机(账号)”无效。\n" + LINK + "手机(账号)”无效。\n"
                + LINK + "默认联系人”不能多于1个\n" + LINK + "手机号码15817767001”重复。\n", check(a));

        DynamicObject b = reg("srm_supplierreg", "VT-联系人二", "VT-CC-7002", "vt-account@example.com");
        // After clearing, no contact row is the default, which gives the must-set-a-default
        // message; the account here is an e-mail.
        b.getDynamicObjectCollection("entry_link").clear();
        row(b, "entry_link", "email1", "vt-dup@example.com");
        row(b, "entry_link", "email1", "vt-dup@example.com");
        row(b, "entry_link", "mobile1", "15817767003", "email1", "bad-mail");
        assertEquals("false|" + LINK + "邮箱”无效。\n“联系人信息页签>联系人信息”必须设置一个默认联系人。\n"
                + "联系人信息页签>联系人信息>邮箱vt-dup@example.com重复。\n", check(b));
    }

    @Test
    void bankAptitudeDateAndStockRatioRules() {
        DynamicObject r = set(reg("srm_supplierreg", "VT-财务资质", "VT-CC-4001", "15817764001"), "regdate", days(5), "listeddate", days(3));
        row(r, "entry_bank", "account", "6222", "isdefault", true);
        // Differs from the first account only by a trailing space yet is expected as a duplicate,
        // and it is also a second default bank.
        row(r, "entry_bank", "account", "6222 ", "isdefault", true);
        Date day = days(-1);
        Date to = days(10);
        // This row has no expiry date, so its future issue date raises nothing.
        row(r, "entry_aptitude", "aptitudename", "无有效期", "issuedate", days(1));
        // An issue date equal to the expiry date already breaks the not-later-than rule.
        row(r, "entry_aptitude", "aptitudename", "许可证", "issuedate", day, "dateto", day);
        // An inspection date equal to the expiry date breaks the between rule, so that end is
        // excluded.
        row(r, "entry_aptitude", "aptitudename", "执照", "issuedate", day, "dateto", to, "checkdate", to);
        row(r, "regstockentry", "stockholder", "甲", "stockratio", new BigDecimal("60"));
        // 60 + 40.01 = 100.01, just over 100, so the ratio rule fails; this message has no
        // trailing newline, unlike the others.
        row(r, "regstockentry", "stockholder", "乙", "stockratio", new BigDecimal("40.01"));
        assertEquals("false|“基本信息页签>企业注册时间”不能大于当前时间。\n基本信息页签的“企业上市时间”不能大于当前时间。\n"
                + "“基本信息页签>公司成立日期”不能晚于上市日期\n“资质信息页签>资质信息>第2行许可证：签发日期”不能晚于有效日期。\n"
                + "“资质信息页签>资质信息>第3行执照：最近年检日期”必须在签发日期和有效日期之间。\n“财务信息页签>银行信息”只能设置一个默认银行。\n"
                + "财务信息页签的“银行信息银行账号”不能重复。\n股权信息中持股比列大于100%", check(r));
        // validateStockratio returns false for the same total.
        assertFalse(validateStockratio(r.getDynamicObjectCollection("regstockentry")));

        // Both dates are in the past and registration comes before listing, so the date rules
        // pass.
        DynamicObject ok = set(reg("srm_supplierreg", "VT-财务资质二", "VT-CC-4002", "15817764002"), "regdate", days(-20), "listeddate", days(-10));
        row(ok, "entry_bank", "account", "6223", "isdefault", false);
        // The inspection date, -1, lies between the issue date, -5, and the expiry date, +10.
        row(ok, "entry_aptitude", "aptitudename", "执照", "issuedate", days(-5), "dateto", to, "checkdate", day);
        // Exactly 100 passes, so the only fault left is the missing default bank.
        row(ok, "regstockentry", "stockholder", "甲", "stockratio", new BigDecimal("100"));
        assertEquals("false|“财务信息页签>银行信息”必须设置一个默认银行。\n", check(ok));
    }

    static void pending(String billstatus, String field, String value) {
        // A change bill holding one changed field and its new value; billstatus decides whether it
        // blocks registration.
        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("adm_supchange"), "billstatus", billstatus, "cfmstatus", "A");
        row(bill, "entryentity", "fieldname", field, "newvalue", value);
        save(bill);
    }

    @Test
    void pendingChangeBillsAndSubmittedRfiBlockOtherwiseValidRegistration() {
        // Status C blocks registrations with the same name or credit code, while the status A bill
        // below does not.
        pending("C", "name", "VT-待变更名称");
        pending("C", "societycreditcode", "VT-CC-3002");
        pending("A", "name", "VT-暂存变更");
        // A submitted RFI (billstatus B) blocks the same supplier name, while the saved-only one
        // (A) does not.
        save("srm_issuerfi", "billstatus", "B", "suppliername", "VT-RFI已提交");
        save("srm_issuerfi", "billstatus", "A", "suppliername", "VT-RFI暂存");
        assertEquals("false|存在待处理状态下相同名称的注册资料变更单，请联系采购方。",
                check(reg("srm_supplierreg", "VT-待变更名称", "VT-CC-3001", "15817763001")));
        assertEquals("false|存在待处理状态下相同信用代码的注册资料变更单，请联系采购方。",
                check(reg("srm_supplierreg", "VT-名称3002", "VT-CC-3002", "15817763002")));
        assertEquals("false|存在已提交状态下相同名称的发放RFI单，请联系采购方。",
                check(reg("srm_supplierreg", "VT-RFI已提交", "VT-CC-3003", "15817763003")));
        assertEquals("true|", check(reg("srm_supplierreg", "VT-暂存变更", "VT-CC-3004", "15817763004")));
        assertEquals("true|", check(reg("srm_supplierreg", "VT-RFI暂存", "VT-CC-3005", "15817763005")));
        // When a field error is present, only that error is reported, and the pending-bill message
        // does not appear even though the name matches.
        assertEquals("false|基本信息页签的“币种”不能为空。\n",
                check(set(reg("srm_supplierreg", "VT-待变更名称", "VT-CC-3006", "15817763006"), "curr", null)));
    }

    /**
     * Sets the enableNewQualification parameter, creating its record if none exists, and returns
     * the earlier value so the caller can restore it.
     */
    static String param(String value) {
        QFilter key = new QFilter("number", "=", "enableNewQualification");
        DynamicObject p = BusinessDataServiceHelper.loadSingle("srm_paramconfig", "value", new QFilter[]{key});
        p = p == null ? BusinessDataServiceHelper.newDynamicObject("srm_paramconfig") : p;
        String old = p.getString("value");
        save(set(p, "number", "enableNewQualification", "value", value));
        return old;
    }

    @Test
    @SuppressWarnings("rawtypes")
    void requiredQualificationsAreCheckedOnlyWhenParameterIsOn() {
        DynamicObject type = save("pbd_companytype", "number", "VT-CT");
        DynamicObject licence = save("bd_qualificationtype", "number", "VT-QA");
        DynamicObject permit = save("bd_qualificationtype", "number", "VT-QB");
        // Only configs that are both required and enabled count: the first two qualify, VT-QC is
        // optional and VT-QD is disabled.
        save("bd_qualification_config", "qfttype", licence, "group", type, "required", true, "enable", true);
        save("bd_qualification_config", "qfttype", permit, "group", type, "required", true, "enable", true);
        save("bd_qualification_config", "qfttype", save("bd_qualificationtype", "number", "VT-QC"), "group", type, "required", false, "enable", true);
        save("bd_qualification_config", "qfttype", save("bd_qualificationtype", "number", "VT-QD"), "group", type, "required", true, "enable", false);
        DynamicObject r = reg("srm_supplierreg", "VT-资质企业", "VT-CC-5001", "15817765001");
        row(r, "entry_aptitude", "aptitudename", "执照", "companytype", type, "aptitudetype1", licence);
        ExtendedDataEntity e = new ExtendedDataEntity(r);
        // Restored in finally so the parameter change does not outlive this test.
        String old = param("false");
        try {
            // With the parameter off, the result is exactly one entry, succed true.
            assertEquals(Collections.singletonMap("succed", true), aptitudeMustInputValidate(e));
            param("true");
            Map<String, Object> m = aptitudeMustInputValidate(e);
            assertEquals(false, m.get("succed"));
            // The quatypeMap keys are all the required types. The omissionMap keys are only the
            // types with no matching entry row, each mapped to its company type.
            assertEquals(new HashSet<>(Arrays.asList(licence.getPkValue(), permit.getPkValue())), ((Map) m.get("quatypeMap")).keySet());
            Map omission = (Map) m.get("omissionMap");
            assertEquals(Collections.singleton(permit.getPkValue()), omission.keySet());
            assertEquals(type.getPkValue(), ((DynamicObject) omission.get(permit.getPkValue())).getPkValue());
            // The check is expected to see this new row through e, after which nothing is missing.
            row(r, "entry_aptitude", "aptitudename", "许可证", "companytype", type, "aptitudetype1", permit);
            assertEquals(true, aptitudeMustInputValidate(e).get("succed"));
        } finally {
            param(old);
        }
    }

    static String linkUser(DynamicObject r, Map<String, Object> m) {
        // validateLinkUserInfo writes into the given map, so an existing message is kept and the
        // new one is appended to it.
        validateLinkUserInfo(new ExtendedDataEntity(r), m);
        return str(m);
    }

    @Test
    void validateLinkUserInfoFindsEnabledPlatformUserByContactMobileOrEmail() {
        // An enabled user with the contact mobile, which the check finds.
        save("bos_user", "phone", "15817766001", "enable", true, "usertype", "1");
        // A disabled user, so the matching registration passes.
        save("bos_user", "phone", "15817766002", "enable", false);
        save("bos_user", "email", "vt-user@example.com", "enable", true);
        String found = "联系人信息页签的“联系人信息注册账号邮箱或手机号”已在系统存在对应人员信息。\n";
        Map<String, Object> m = new HashMap<>();
        m.put("succed", true);
        m.put("message", "前序;");
        assertEquals("false|前序;" + found, linkUser(reg("srm_supplierreg", "VT-账号一", "", "15817766001"), m));
        // Starting from an empty map, the method fills in both succed and message itself.
        assertEquals("true|", linkUser(reg("srm_supplierreg", "VT-账号二", "", "15817766002"), new HashMap<>()));
        DynamicObject r = reg("srm_supplierreg", "VT-账号三", "", "15817766003");
        // A contact e-mail matches a user even when the mobile has none.
        r.getDynamicObjectCollection("entry_link").get(0).set("email1", "vt-user@example.com");
        assertEquals("false|" + found, linkUser(r, new HashMap<>()));
    }

    static String sample(DynamicObjectCollection rows, String type) {
        return str(sampleDateValidator(rows, type));
    }

    @Test
    void sampleDateValidatorChecksEachTypeAndCountsRowsWithoutSendDate() {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("srm_sample").getDynamicObjectCollection("entryentity");
        // The first row has only an arrival date, with no send date.
        Date later = days(2);
        set(rows.addNew(), "arrivaldate", days(1));
        set(rows.addNew(), "senddate", later, "arrivaldate", later, "testdate", later);
        // Every type passes while all dates lie after today and are in order.
        for (String type : new String[]{"senddate", "arrivaldate", "testdate"}) {
            assertEquals("true|", sample(rows, type));
        }
        set(rows.addNew(), "senddate", new Date(), "arrivaldate", days(1), "testdate", days(-1));
        // Row 3 sends today, which is not after today; it arrives tomorrow, after the send date;
        // its test date, yesterday, is before both. The row number also counts the first row,
        // which has no send date.
        assertEquals("false|第3行要求送样时间必须大于今天。\n", sample(rows, "senddate"));
        assertEquals("false|第3行确认到货时间必须小于或等于要求送样时间。\n", sample(rows, "arrivaldate"));
        // The testdate type checks against the arrival and send dates separately, with one message
        // each.
        assertEquals("false|第3行样品测试时间必须大于或等于确认到货时间。\n第3行样品测试时间必须大于或等于样品送样时间。\n",
                sample(rows, "testdate"));
    }

    @Test
    void emptyEntryRowByKeyFildDropsFormRowsWithBlankKey() {
        // reg adds no bank rows, so the bank entry holds only the two rows added below.
        DynamicObject supplier = reg("srm_supplier", "VT-空行", "VT-CC-8001", "15817768001");
        row(supplier, "entry_bank", "bankname", "工行", "account", "6222");
        // An account made only of spaces is blank.
        row(supplier, "entry_bank", "bankname", "建行", "account", "  ");
        save(supplier);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_supplierchg");
        p.setPkId(supplier.getPkValue());
        // Opens the saved supplier in the change form so the call works on a form model.
        FormView view = new FormView(p);
        // A row added in the form with no account at all.
        row(view.getModel().getDataEntity(), "entry_bank", "bankname", "中行");
        emptyEntryRowByKeyFild(view.getModel(), "entry_bank", "account");
        DynamicObjectCollection left = view.getModel().getDataEntity().getDynamicObjectCollection("entry_bank");
        // Both the spaces-only row and the row with no account are dropped.
        assertEquals(1, left.size());
        assertEquals("工行", left.get(0).getString("bankname"));
    }
}
