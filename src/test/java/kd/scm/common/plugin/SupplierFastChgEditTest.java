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
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject orgB = save("bos_org", "name", "J5组织乙");
        DynamicObject province = save("bd_admindivision", "name", "J5省", "fullname", "J5省", "longnumber", "J5P");
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        set(supplier, "name", "J5供应商甲", "regcapital", new BigDecimal("10"), "regdate", day.parse("2020-01-01"),
                "enterprisetype", "1", "org", save("bos_org", "name", "J5组织甲"), "logo", "/img/j5-old.png");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "J5行", "account", "J5-A1");
        set(supplier.getDynamicObjectCollection("entry_link").addNew(), "name1", "王J5", "mobile1", "13900135001");
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "srm_supplier");
        set(edited, "name", "J5供应商乙", "regcapital", new BigDecimal("20.5"), "regdate", day.parse("2022-03-04"),
                "islisted", true, "enterprisetype", "3", "org", orgB, "logo", "/img/j5-new.png");
        edited.getDynamicObjectCollection("entry_bank").get(0).set("account", "J5-A1x");
        set(edited.getDynamicObjectCollection("entry_link").addNew(), "name1", "赵J5", "mobile1", "13900135002");
        edited.getDynamicObjectCollection("scopeentity").addNew().getDynamicObjectCollection("province").addNew().set("fbasedataid", province);
        Object billId = SrmSupChgUtil.pushSupChgBill(edited, "srm_supchange", "1").get("billid");
        panelFile("srm_supchange", billId, "companyequitystructureatt", "J5股权.pdf", "equity J5");

        FormView unchanged = open(supplier, null);
        assertEquals("J5供应商甲", unchanged.getModel().getDataEntity().getString("name"));
        assertEquals(Collections.emptyList(), names(unchanged, "companyequitystructureatt"));

        FormView view = open(supplier, billId);
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals("J5供应商乙 20.5 2022-03-04 true 3 " + orgB.getPkValue() + " /img/j5-new.png", data.getString("name") + " "
                + data.getBigDecimal("regcapital").toPlainString() + " " + day.format(data.getDate("regdate")) + " "
                + data.get("islisted") + " " + data.get("enterprisetype") + " " + data.get("org.id") + " " + data.get("logo"));
        DynamicObject bank = data.getDynamicObjectCollection("entry_bank").get(0);
        assertEquals(supplier.getDynamicObjectCollection("entry_bank").get(0).getPkValue(), bank.getPkValue());
        assertEquals("J5-A1x", bank.getString("account"));
        assertEquals(Arrays.asList("王J5", "赵J5"), values(data.getDynamicObjectCollection("entry_link"), "name1"));
        DynamicObjectCollection scopes = data.getDynamicObjectCollection("scopeentity");
        assertEquals(1, scopes.size());
        assertEquals(Collections.singletonList(province.getPkValue()), values(scopes.get(0).getDynamicObjectCollection("province"), "fbasedataid.id"));
        assertEquals("J5P", scopes.get(0).getString("longnumber"));
        List<Map<String, Object>> files = ((AttachmentPanel) view.getControl("companyequitystructureatt")).getAttachmentData();
        assertEquals(1, files.size());
        String url = (String) files.get(0).get("url");
        assertTrue(url.startsWith("http://localhost:8080/ierp/") && url.contains("configKey"), url);
        assertEquals("J5股权.pdf", files.get(0).get("name"));
        assertEquals("equity J5", read(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)));
    }

    @Test
    void seqChangeRemovesTheRowAndCitiesOutsideTheProvinceAreDropped() {
        DynamicObject province = save("bd_admindivision", "name", "J5规则省", "longnumber", "J5R");
        DynamicObject inside = save("bd_admindivision", "name", "J5省内市", "parent", province);
        DynamicObject outside = save("bd_admindivision", "name", "J5省外市", "parent", save("bd_admindivision", "name", "J5他省"));
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        supplier.set("name", "J5规则供应商");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "J5行", "account", "J5-K1");
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "J5行", "account", "J5-K2");
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("srm_supchange");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        set(rows.addNew(), "entryname", "entry_bank", "fieldname", "seq", "newvalue", "", "infotype", "S", "srcentryid", "2",
                "srcbillentryid", supplier.getDynamicObjectCollection("entry_bank").get(1).getPkValue());
        set(rows.addNew(), "entryname", "scopeentity", "fieldname", "province", "infotype", "M", "srcentryid", "1",
                "srcbillentryid", "0", "srcbillid", province.getPkValue());
        set(rows.addNew(), "entryname", "scopeentity", "fieldname", "city", "infotype", "M", "srcentryid", "1",
                "srcbillentryid", "0", "srcbillid", inside.getPkValue() + "," + outside.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});

        DynamicObject data = open(supplier, bill.getPkValue()).getModel().getDataEntity();

        assertEquals(Collections.singletonList("J5-K1"), values(data.getDynamicObjectCollection("entry_bank"), "account"));
        DynamicObject scope = data.getDynamicObjectCollection("scopeentity").get(0);
        assertEquals(Collections.singletonList(province.getPkValue()), values(scope.getDynamicObjectCollection("province"), "fbasedataid.id"));
        assertEquals(Collections.singletonList(inside.getPkValue()), values(scope.getDynamicObjectCollection("city"), "fbasedataid.id"));
    }

    @Test
    void panelFileWithSameNameAndSizeIsNotCopiedAgain() throws Exception {
        DynamicObject supplier = save("srm_supplier", "name", "J5附件供应商");
        DynamicObject bill = save("srm_supchange", "supplier", supplier);
        panelFile("srm_supplierchg", supplier.getPkValue(), "attachmentpanel", "J5同.pdf", "same");
        panelFile("srm_supchange", bill.getPkValue(), "attachmentpanel", "J5同.pdf", "same");
        panelFile("srm_supchange", bill.getPkValue(), "attachmentpanel", "J5新.pdf", "new");
        panelFile("srm_supplierchg", supplier.getPkValue(), "attachmentpanel1", "J5改.pdf", "short");
        panelFile("srm_supchange", bill.getPkValue(), "attachmentpanel1", "J5改.pdf", "longer one");

        FormView view = open(supplier, bill.getPkValue());

        assertEquals(Arrays.asList("J5同.pdf", "J5新.pdf"), names(view, "attachmentpanel"));
        assertEquals(Arrays.asList("J5改.pdf", "J5改.pdf"), names(view, "attachmentpanel1"));
    }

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

    private static void panelFile(String formId, Object pkId, String panel, String name, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, "/tenant/account/j5/" + pkId + "/" + panel + "/" + name, new ByteArrayInputStream(bytes)));
        save("bd_attachment", "name", name, "size", bytes.length, "url", path, "status", "B", "entitynum", formId,
                "billpkid", String.valueOf(pkId), "attachmentpanel", panel);
    }

    private static List<Object> names(FormView view, String panel) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> file : ((AttachmentPanel) view.getControl(panel)).getAttachmentData()) {
            names.add(file.get("name"));
        }
        return names;
    }

    private static List<Object> values(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }
}
