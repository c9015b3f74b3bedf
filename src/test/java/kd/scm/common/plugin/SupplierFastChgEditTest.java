/*
 * Checks how the fast-change plug-in fills a supplier from a change bill. Each test opens
 * srm_supplierchg through open(), which fires only afterLoadData, and asserts on the resulting
 * model and attachment panels. The first test pushes a real bill from an edited supplier, compares
 * every carried field, row and panel file, and also opens the form without a bill id. The second
 * writes change rows by hand to cover removing a bank row and dropping cities outside the chosen
 * province. The third checks which panel files are copied when names and sizes clash.
 */
package kd.scm.common.plugin;

import static kd.scm.common.TestRecords.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmSupChgUtil;

class SupplierFastChgEditTest {

    @Test
    void afterLoadDataContinuesTheChangeBill() throws Exception {
        // Dates are compared as yyyy-MM-dd text, so the time of day does not matter.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Saved first because the expected header string includes its pk.
        DynamicObject orgB = save("bos_org", "name", "FC组织乙");
        DynamicObject province = save("bd_admindivision", "name", "FC省", "fullname", "FC省", "longnumber", "FCP");
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        set(supplier, "name", "FC供应商甲", "regcapital", new BigDecimal("10"), "regdate", day.parse("2020-01-01"),
                "enterprisetype", "1", "org", save("bos_org", "name", "FC组织甲"), "logo", "/img/fc-old.png");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "FC行", "account", "FC-A1");
        set(supplier.getDynamicObjectCollection("entry_link").addNew(), "name1", "王FC", "mobile1", "13900135001");
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        // The stored supplier stays the baseline; only this reloaded copy is edited before the
        // push.
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "srm_supplier");
        set(edited, "name", "FC供应商乙", "regcapital", new BigDecimal("20.5"), "regdate", day.parse("2022-03-04"),
                "islisted", true, "enterprisetype", "3", "org", orgB, "logo", "/img/fc-new.png");
        // Edits the existing bank row in place; the pk assertion below expects the form to update
        // that same row rather than add one.
        edited.getDynamicObjectCollection("entry_bank").get(0).set("account", "FC-A1x");
        set(edited.getDynamicObjectCollection("entry_link").addNew(), "name1", "赵FC", "mobile1", "13900135002");
        edited.getDynamicObjectCollection("scopeentity").addNew().getDynamicObjectCollection("province").addNew().set("fbasedataid", province);
        Object billId = SrmSupChgUtil.pushSupChgBill(edited, "srm_supchange", "1").get("billid");
        // The equity file belongs to the bill under srm_supchange, not to the supplier's form.
        panelFile("srm_supchange", billId, "companyequitystructureatt", "FC股权.pdf", "equity FC");

        // With no bill id, the stored name stays and the panel is expected to be empty.
        FormView unchanged = open(supplier, null);
        assertEquals("FC供应商甲", unchanged.getModel().getDataEntity().getString("name"));
        assertEquals(Collections.emptyList(), names(unchanged, "companyequitystructureatt"));

        FormView view = open(supplier, billId);
        DynamicObject data = view.getModel().getDataEntity();
        // Seven values joined by spaces in one assertion: for example, regcapital 20.5 printed
        // with toPlainString and regdate as 2022-03-04. The org is compared by pk through org.id.
        assertEquals("FC供应商乙 20.5 2022-03-04 true 3 " + orgB.getPkValue() + " /img/fc-new.png", data.getString("name") + " "
                + data.getBigDecimal("regcapital").toPlainString() + " " + day.format(data.getDate("regdate")) + " "
                + data.get("islisted") + " " + data.get("enterprisetype") + " " + data.get("org.id") + " " + data.get("logo"));
        DynamicObject bank = data.getDynamicObjectCollection("entry_bank").get(0);
        assertEquals(supplier.getDynamicObjectCollection("entry_bank").get(0).getPkValue(), bank.getPkValue());
        assertEquals("FC-A1x", bank.getString("account"));
        assertEquals(Arrays.asList("王FC", "赵FC"), values(data.getDynamicObjectCollection("entry_link"), "name1"));
        DynamicObjectCollection scopes = data.getDynamicObjectCollection("scopeentity");
        assertEquals(1, scopes.size());
        // The province multi-select holds the division's pk, and the scope row's longnumber FCP is
        // the division's own longnumber.
        assertEquals(Collections.singletonList(province.getPkValue()), values(scopes.get(0).getDynamicObjectCollection("province"), "fbasedataid.id"));
        assertEquals("FCP", scopes.get(0).getString("longnumber"));
        List<Map<String, Object>> files = ((AttachmentPanel) view.getControl("companyequitystructureatt")).getAttachmentData();
        assertEquals(1, files.size());
        String url = (String) files.get(0).get("url");
        // The panel URL is expected to be a temp-cache URL on localhost:8080 with a configKey
        // parameter, and reading it returns the uploaded text.
        assertTrue(url.startsWith("http://localhost:8080/ierp/") && url.contains("configKey"), url);
        assertEquals("FC股权.pdf", files.get(0).get("name"));
        assertEquals("equity FC", read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));
    }

    @Test
    void seqChangeRemovesTheRowAndCitiesOutsideTheProvinceAreDropped() {
        // inside has the province as parent and outside belongs to another province; only
        // parentage separates them.
        DynamicObject province = save("bd_admindivision", "name", "FC规则省", "longnumber", "FCR");
        DynamicObject inside = save("bd_admindivision", "name", "FC省内市", "parent", province);
        DynamicObject outside = save("bd_admindivision", "name", "FC省外市", "parent", save("bd_admindivision", "name", "FC他省"));
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        supplier.set("name", "FC规则供应商");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "FC行", "account", "FC-K1");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "FC行", "account", "FC-K2");
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("srm_supchange");
        // Rows are written by hand instead of pushed. A seq row with empty newvalue and infotype S
        // targets the second bank row by srcbillentryid. Province and city rows with infotype M
        // carry their ids in srcbillid, comma-separated for the two cities.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        set(rows.addNew(), "entryname", "entry_bank", "fieldname", "seq", "newvalue", "", "infotype", "S", "srcentryid", "2",
                "srcbillentryid", supplier.getDynamicObjectCollection("entry_bank").get(1).getPkValue());
        set(rows.addNew(), "entryname", "scopeentity", "fieldname", "province", "infotype", "M", "srcentryid", "1",
                "srcbillentryid", "0", "srcbillid", province.getPkValue());
        set(rows.addNew(), "entryname", "scopeentity", "fieldname", "city", "infotype", "M", "srcentryid", "1",
                "srcbillentryid", "0", "srcbillid", inside.getPkValue() + "," + outside.getPkValue());
        // Saved directly, so the plug-in reads the rows exactly as written.
        SaveServiceHelper.save(new DynamicObject[]{bill});

        DynamicObject data = open(supplier, bill.getPkValue()).getModel().getDataEntity();

        // The seq row removes the second bank row, leaving only FC-K1.
        assertEquals(Collections.singletonList("FC-K1"), values(data.getDynamicObjectCollection("entry_bank"), "account"));
        DynamicObject scope = data.getDynamicObjectCollection("scopeentity").get(0);
        assertEquals(Collections.singletonList(province.getPkValue()), values(scope.getDynamicObjectCollection("province"), "fbasedataid.id"));
        // Of the two cities, only the one under the chosen province is kept.
        assertEquals(Collections.singletonList(inside.getPkValue()), values(scope.getDynamicObjectCollection("city"), "fbasedataid.id"));
    }

    @Test
    void panelFileWithSameNameAndSizeIsNotCopiedAgain() throws Exception {
        DynamicObject supplier = save("srm_supplier", "name", "FC附件供应商");
        DynamicObject bill = save("srm_supchange", "supplier", supplier);
        // Files by panel and size: FC同.pdf is 4 bytes on both sides, and FC新.pdf exists only on
        // the bill. FC改.pdf is 5 bytes on the supplier form but 10 bytes on the bill.
        panelFile("srm_supplierchg", supplier.getPkValue(), "attachmentpanel", "FC同.pdf", "same");
        panelFile("srm_supchange", bill.getPkValue(), "attachmentpanel", "FC同.pdf", "same");
        panelFile("srm_supchange", bill.getPkValue(), "attachmentpanel", "FC新.pdf", "new");
        panelFile("srm_supplierchg", supplier.getPkValue(), "attachmentpanel1", "FC改.pdf", "short");
        panelFile("srm_supchange", bill.getPkValue(), "attachmentpanel1", "FC改.pdf", "longer one");

        FormView view = open(supplier, bill.getPkValue());

        // A name and size already on the supplier's panel is not copied again, while a new name
        // is.
        assertEquals(Arrays.asList("FC同.pdf", "FC新.pdf"), names(view, "attachmentpanel"));
        // The same name with a different size counts as another file, so it appears twice.
        assertEquals(Arrays.asList("FC改.pdf", "FC改.pdf"), names(view, "attachmentpanel1"));
    }

    /**
     * Builds the change form for the supplier's pk, adds the bill id only when one is given, and
     * fires afterLoadData once; no other hook runs.
     */
    private static FormView open(DynamicObject supplier, Object supchangeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("srm_supplierchg");
        parameter.setPkId(supplier.getPkValue());
        if (supchangeId != null) {
            parameter.setCustomParam(SupplierFastChgEdit.FAST_SUBCHANGE_TAG, supchangeId);
        }
        FormView view = new FormView(parameter);
        SupplierFastChgEdit plugin = new SupplierFastChgEdit();
        plugin.setView(view);
        plugin.afterLoadData(new EventObject(view));
        return view;
    }

    /**
     * Uploads the text to a path built from pk, panel and name, so each file in these tests gets
     * its own path. It then saves an attachment record whose size is the UTF-8 byte count and
     * whose billpkid is the pk as a string.
     */
    private static void panelFile(String formId, Object pkId, String panel, String name, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, "/tenant/account/fc/" + pkId + "/" + panel + "/" + name, new ByteArrayInputStream(bytes)));
        save("bd_attachment", "name", name, "size", bytes.length, "url", path, "status", "B", "entitynum", formId,
                "billpkid", String.valueOf(pkId), "attachmentpanel", panel);
    }

    /**
     * Returns names in the order getAttachmentData gives them, which the list assertions rely on.
     */
    private static List<Object> names(FormView view, String panel) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> file : ((AttachmentPanel) view.getControl(panel)).getAttachmentData()) {
            names.add(file.get("name"));
        }
        return names;
    }

    /**
     * Collects one field or dotted path, such as fbasedataid.id, per row, in row order.
     */
    private static List<Object> values(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }
}
