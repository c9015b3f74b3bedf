/*
 * Checks that SrmSupChgUtil.pushSupChgBill compares an edited supplier with its saved version and
 * writes a srm_supchange bill. The bill gets one entryentity row for each changed header field or
 * entry-row field, and picture changes go to picchangedentry. Each test saves a supplier, reloads
 * and edits a copy, then pushes it. line renders each change row as "field infotype/chgtype
 * caption: old -> new", and lines sorts the rendered rows so comparisons ignore row order. Other
 * tests cover the SupChgFilterService block while a bill is pending and the copying of temporary
 * attachments.
 */
package kd.scm.common.util;

import static kd.scm.common.TestRecords.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.task.SupChgFilterService;

class SrmSupChgUtilTest {

    @Test
    void pushSupChgBillSavesOneRowPerChangedFieldAndChangedPicture() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject orgA = save("bos_org", "name", "SC组织甲");
        DynamicObject orgB = save("bos_org", "name", "SC组织乙");
        DynamicObject areaA = save("bd_admindivision", "name", "SC甲区", "fullname", "SC省SC甲区");
        DynamicObject areaB = save("bd_admindivision", "name", "SC乙区", "fullname", "SC省SC乙区");
        DynamicObject province = save("bd_admindivision", "name", "SC省", "fullname", "SC省");
        DynamicObject supplier = save("srm_supplier", "name", "SC供应商甲", "regcapital", new BigDecimal("100"),
                "regdate", day.parse("2020-01-01"), "enterprisetype", "1", "supplytype", ",1,", "org", orgA,
                "location", areaA.getPkValue(), "logo", "/img/sc-old.png", "bizpartner", save("bd_bizpartner", "name", "SC伙伴"));
        // The edited copy is reloaded, so the saved supplier stays the baseline that the bill's
        // old values come from.
        DynamicObject edited = load(supplier, "srm_supplier");
        set(edited, "name", "SC供应商乙", "regcapital", new BigDecimal("250.50"), "regdate", day.parse("2021-06-30"),
                "islisted", true, "enterprisetype", "2", "supplytype", ",1,2,", "org", orgB, "location", areaB.getPkValue(),
                "logo", "/img/sc-new.png");
        // One new scope row with one province, which is reported as the added row "现第1行".
        edited.getDynamicObjectCollection("scopeentity").addNew().getDynamicObjectCollection("province").addNew().set("fbasedataid", province);

        Map<String, Object> result = SrmSupChgUtil.pushSupChgBill(edited, "srm_supchange", "1");

        assertEquals(Boolean.TRUE, result.get("succed"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(result.get("billid"), "srm_supchange");
        assertEquals(supplier.getPkValue(), bill.get("supplier_id"));
        // Amounts lose trailing zeros (250.50 becomes 250.5), combo and multi-select codes show
        // captions, the location pk shows the division's fullname, and the multilingual name shows
        // as "zh_CN:value;". chgtype 3 marks a changed value and 1 a value present only after the
        // edit. The unchanged bizpartner is absent.
        assertEquals(Arrays.asList(
                "enterprisetype Z/3 企业类型: 企业 -> 个体工商户",
                "islisted B/3 上市企业: 0 -> 1",
                "location Q/3 所在地区: SC省SC甲区 -> SC省SC乙区",
                "name L/3 名称: zh_CN:SC供应商甲; -> zh_CN:SC供应商乙;",
                "org Q/3 注册审批单位: SC组织甲 -> SC组织乙",
                "province M/1 供货范围-现第1行-省:  -> SC省",
                "regcapital S/3 注册资本: 100 -> 250.5",
                "regdate D/3 企业注册时间: 2020-01-01 -> 2021-06-30",
                "supplytype Z/3 供应类别: 物料, -> 物料,服务,"), lines(bill));
        // The logo change lands here, not in entryentity.
        DynamicObjectCollection pictures = bill.getDynamicObjectCollection("picchangedentry");
        assertEquals(1, pictures.size());
        assertEquals("企业LOGO logo /img/sc-old.png -> /img/sc-new.png", pictures.get(0).getString("picturename") + " "
                + pictures.get(0).getString("pictureno") + " " + pictures.get(0).getString("beforepicture")
                + " -> " + pictures.get(0).getString("afterpicture"));
    }

    @Test
    void supplierChgFilterBlocksWhileAChangeBillIsPending() {
        DynamicObject supplier = save("srm_supplier", "name", "SF供应商", "regcapital", new BigDecimal("1"));
        DynamicObject edited = load(supplier, "srm_supplier");
        edited.set("regcapital", new BigDecimal("2"));
        // Pushing a regcapital change leaves a pending bill for the supplier.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                SrmSupChgUtil.pushSupChgBill(edited, "srm_supchange", "1").get("billid"), "srm_supchange");

        Map<String, Object> blocked = new SupChgFilterService().supplierChgFilter((Long) supplier.getPkValue());
        assertEquals(Boolean.FALSE, blocked.get("success"));
        String message = (String) blocked.get("message");
        // The block message names both the supplier and the pending bill's number.
        assertTrue(message.contains("SF供应商") && message.contains(bill.getString("billno")), message);

        // Setting cfmstatus to B on the bill and saving it lifts the block.
        bill.set("cfmstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals(Boolean.TRUE, new SupChgFilterService().supplierChgFilter((Long) supplier.getPkValue()).get("success"));
    }

    @Test
    void entryRowsAndUnchangedFields() {
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        set(supplier, "name", "SC分录供应商", "phone", "13800131001");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "SC行", "account", "SC-A1", "isdefault", true);
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "SC行", "account", "SC-A2");
        SaveServiceHelper.save(new DynamicObject[]{supplier});

        DynamicObject edited = load(supplier, "srm_supplier");
        edited.set("phone", "13800131002");
        // Only phone changed, so the unchanged name and bank rows add nothing.
        assertEquals(Collections.singletonList("phone S/3 账号(手机/邮箱): 13800131001 -> 13800131002"), lines(push(edited)));

        edited = load(supplier, "srm_supplier");
        // A changed row is labelled by its original row number plus its old account, here SC-A1.
        DynamicObjectCollection banks = edited.getDynamicObjectCollection("entry_bank");
        set(banks.get(0), "account", "SC-A1x", "isdefault", false);
        // Removing the second row reports its account with chgtype 2 and an empty new value. The
        // row added next is labelled "现第2行" by its new position, with chgtype 1 and empty old
        // values.
        banks.remove(1);
        set(banks.addNew(), "bankname", "SC行", "account", "SC-A3", "isdefault", true);
        List<String> lines = lines(push(edited));
        // Uses containsAll rather than equality, so any further rows the comparison adds are not
        // constrained.
        assertTrue(lines.containsAll(Arrays.asList(
                "account S/3 银行信息-原第1行 SC-A1-银行账号: SC-A1 -> SC-A1x",
                "isdefault B/3 银行信息-原第1行 SC-A1-默认银行: 默认 -> 非默认",
                "account S/2 银行信息-原第2行 SC-A2-银行账号: SC-A2 -> ",
                "account S/1 银行信息-现第2行 SC-A3-银行账号:  -> SC-A3",
                "isdefault B/1 银行信息-现第2行 SC-A3-默认银行:  -> 默认")), lines.toString());
    }

    @Test
    void temporaryAttachmentsAreCopiedOrReportedExpired() throws IOException {
        DynamicObject supplier = save("srm_supplier", "name", "SC附件供应商");
        DynamicObject expired = load(supplier, "srm_supplier");
        // A lifetime of zero seconds means the temporary file is already gone, and the push is
        // expected to throw an error naming the file.
        attach(expired, "SC过期.pdf", 0);
        KDBizException error = assertThrows(KDBizException.class, () -> push(expired));
        assertTrue(error.getMessage().contains("SC过期.pdf"), error.getMessage());

        DynamicObject edited = load(supplier, "srm_supplier");
        DynamicObject source = attach(edited, "SC执照.pdf", 600);
        DynamicObject row = push(edited).getDynamicObjectCollection("entryentity").get(0);
        // The attachment change shows an empty old value and the file name as the new value.
        assertEquals("attachmentfield A/3 营业执照附件:  -> SC执照.pdf", line(row));
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(
                row.getDynamicObjectCollection("changeattachment").get(0).get("fbasedataid.id"), "bd_attachment");
        // The bill points to a new bd_attachment, not the temporary one.
        assertNotEquals(source.getPkValue(), copy.getPkValue());
        assertEquals("SC执照.pdf", copy.getString("name"));
        // The copy's url serves the same bytes that were put into the temporary cache.
        assertEquals("bytes of SC执照.pdf", read(FileServiceFactory.getAttachmentFileService().getInputStream(copy.getString("url"))));
    }

    private static DynamicObject attach(DynamicObject supplier, String name, int seconds) {
        // Stores the content in the temporary file cache for the given number of seconds; the
        // returned url goes into the attachment record.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                new ByteArrayInputStream(("bytes of " + name).getBytes(StandardCharsets.UTF_8)), seconds);
        DynamicObject file = save("bd_attachment", "name", name, "size", 20, "url", url, "status", "B");
        // Adds the attachment to the supplier's attachmentfield as a row holding it under
        // fbasedataid.
        supplier.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", file);
        return file;
    }

    private static DynamicObject push(DynamicObject edited) {
        // Pushes the edited supplier and reloads the resulting bill by the returned billid.
        return BusinessDataServiceHelper.loadSingle(SrmSupChgUtil.pushSupChgBill(edited, "srm_supchange", "1").get("billid"), "srm_supchange");
    }

    private static List<String> lines(DynamicObject bill) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            lines.add(line(row));
        }
        Collections.sort(lines);
        return lines;
    }

    private static String line(DynamicObject row) {
        // Fields are joined with fixed separators, so an empty value leaves a double or trailing
        // space, as the expected strings show.
        return row.getString("fieldname") + " " + row.getString("infotype") + "/" + row.getString("chgtype") + " "
                + row.getString("chgfield") + ": " + row.getString("oldvalue") + " -> " + row.getString("newvalue");
    }
}
