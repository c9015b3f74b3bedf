/*
 * Runs one long scripted walk through the module's public entry points against records it saves
 * itself. main builds admin divisions, an org, a partner and a supplier, then edits a reloaded
 * copy and pushes it into a change bill. Later steps reuse that bill, the supplier and the form
 * view opened on it: panel files, validators, portal-user lookups, the admin-user change, the
 * licence-gated plug-ins and the supplier-group F7. Each step prints what the called code returns,
 * so the printout is the only result; the private helpers at the end build, save and print
 * records.
 */
package kd.scm.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.plugin.AbstractAdmBillPlugIn;
import kd.scm.common.plugin.AbstractSupFormPlugin;
import kd.scm.common.plugin.SupplierFastChgEdit;
import kd.scm.common.sdk.SrmSupChgPurUserAdminModifyDefService;
import kd.scm.common.task.SupChgFilterService;
import kd.scm.common.util.SrmCommonValidator;
import kd.scm.common.util.SrmSupChgUtil;
import kd.scm.common.util.SrmSupplierGroup;
import kd.scm.common.util.SrmUserUtil;

/**
 * Does the host platform's part: saves sample records through the host API, creates
 * the module's plug-ins and services, fires their hooks and prints what comes back.
 */
public class HostExample {

    /**
     * Steps run top to bottom and depend on each other. bill is read by the panel-file step and
     * the admin change, and view is reused by the empty-row step, the licence gates and the F7
     * step, so moving a step above the one that creates its inputs breaks it.
     */
    public static void main(String[] args) throws Exception {
        // One temp file cache serves both ends: it stores the licence scan before the push, and
        // later it reads back the panel file URLs that the change form exposes.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Two linked divisions: the district's parent is the city record, and its longnumber
        // chains both numbers with a dot. The supplier's location takes the district's pk value,
        // while the scope row later takes the city record itself.
        DynamicObject beijing = save("bd_admindivision", "number", "110000", "name", "北京市", "fullname", "北京市", "longnumber", "110000");
        DynamicObject haidian = save("bd_admindivision", "number", "110108", "name", "海淀区", "fullname", "北京市海淀区",
                "longnumber", "110000.110108", "parent", beijing);
        DynamicObject org = save("bos_org", "number", "1001", "name", "采购中心");
        DynamicObject partner = save("bd_bizpartner", "number", "BP-001", "name", "星河科技");
        // Built with newDynamicObject rather than the save helper because its bank and contact
        // rows must be added before the single save that follows.
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        set(supplier, "number", "SUP-001", "name", "星河科技有限公司", "societycreditcode", "91110000MA00000001", "linkman", "张三",
                "phone", "13800138000", "regcapital", new BigDecimal("100"), "org", org, "bizpartner", partner, "location", haidian.getPkValue());
        set(supplier.getDynamicObjectCollection("entry_bank").addNew(), "bankname", "工商银行", "account", "6222000011112222", "isdefault", true);
        set(supplier.getDynamicObjectCollection("entry_link").addNew(), "name1", "张三", "mobile1", "13800138000", "isdefault_link", true);
        SaveServiceHelper.save(new DynamicObject[]{supplier});

        // The supplier, edited in memory (an uploaded file still in the temp cache), is pushed into a change bill
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "srm_supplier");
        set(edited, "regcapital", new BigDecimal("200"), "islisted", true, "enterprisetype", "2", "name", "星河科技股份有限公司",
                "logo", "/images/logo-new.png");
        // Changes the existing bank row in place, so the row keeps its id, while the contact rows
        // are cleared and replaced. The edited copy therefore differs from the stored supplier by
        // one edited row and one replaced contact list.
        edited.getDynamicObjectCollection("entry_bank").get(0).set("account", "6222000099998888");
        edited.getDynamicObjectCollection("entry_link").clear();
        set(edited.getDynamicObjectCollection("entry_link").addNew(), "name1", "李四", "mobile1", "13900139000", "isdefault_link", true);
        // Adds a scope row whose province multi-select holds the city record; the form step later
        // prints that row's longnumber.
        edited.getDynamicObjectCollection("scopeentity").addNew().getDynamicObjectCollection("province").addNew().set("fbasedataid", beijing);
        // The scan is stored only in the temp cache and its URL is put on the attachment record;
        // the change-row printout shows the URL of any copy the bill keeps.
        String tempUrl = tempFileCache.saveAsUrl("营业执照.pdf", stream("license scan"), 600);
        edited.getDynamicObjectCollection("attachmentfield").addNew()
                .set("fbasedataid", save("bd_attachment", "name", "营业执照.pdf", "size", 12, "url", tempUrl, "status", "B"));
        // The returned map is printed whole, and its billid entry is used to load the bill.
        Map<String, Object> pushed = SrmSupChgUtil.pushSupChgBill(edited, "srm_supchange", "1");
        System.out.println("pushSupChgBill: " + pushed);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pushed.get("billid"), "srm_supchange");
        // Prints each change row as infotype/chgtype, field, old -> new, plus the URL of its first
        // change attachment when the row has one.
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            System.out.println("   [" + row.getString("infotype") + "/" + row.getString("chgtype") + "] " + row.getString("chgfield")
                    + ": " + row.getString("oldvalue") + " -> " + row.getString("newvalue")
                    + (row.getDynamicObjectCollection("changeattachment").isEmpty() ? ""
                    : " copied to " + row.getDynamicObjectCollection("changeattachment").get(0).getString("fbasedataid.url")));
        }
        // Picture fields, such as the edited logo, are listed from a separate entry,
        // picchangedentry, not from entryentity.
        for (DynamicObject row : bill.getDynamicObjectCollection("picchangedentry")) {
            System.out.println("   [picture] " + row.getString("picturename") + ": " + row.getString("beforepicture") + " -> " + row.getString("afterpicture"));
        }

        // Pending change bills of a supplier
        System.out.println("supplierChgFilter, pending bill: " + new SupChgFilterService().supplierChgFilter((Long) supplier.getPkValue()));
        // The partner's pk is passed as a supplier id that the pushed bill does not name, to print
        // the case with no pending bill.
        System.out.println("supplierChgFilter, none pending: " + new SupChgFilterService().supplierChgFilter((Long) partner.getPkValue()));

        // A file on the bill's panel, then the change form opened with supchange_id
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("股权结构.pdf", "/tenant/account/equity.pdf", stream("equity chart")));
        // Ties the uploaded file to the bill through entitynum srm_supchange, billpkid and the
        // panel key that the loop below reads from the view.
        save("bd_attachment", "name", "股权结构.pdf", "size", 12, "url", path, "status", "B", "entitynum", "srm_supchange",
                "billpkid", bill.getPkValue(), "attachmentpanel", "companyequitystructureatt");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("srm_supplierchg");
        showParameter.setPkId(supplier.getPkValue());
        // The bill pk travels under FAST_SUBCHANGE_TAG; without this parameter the form shows the
        // supplier as stored, as the fast-change test checks.
        showParameter.setCustomParam(SupplierFastChgEdit.FAST_SUBCHANGE_TAG, bill.getPkValue());
        FormView view = new FormView(showParameter);
        SupplierFastChgEdit fastChgEdit = new SupplierFastChgEdit();
        fastChgEdit.setView(view);
        // Only afterLoadData is fired; everything printed from view afterwards comes from what
        // that hook put into the model and its controls.
        fastChgEdit.afterLoadData(new EventObject(view));
        DynamicObject data = view.getModel().getDataEntity();
        System.out.println("afterLoadData: name=" + data.getString("name") + ", regcapital=" + data.get("regcapital") + ", islisted="
                + data.get("islisted") + ", enterprisetype=" + data.get("enterprisetype") + ", logo=" + data.get("logo")
                + ", bank account=" + names(data, "entry_bank", "account") + ", contacts=" + names(data, "entry_link", "name1")
                + ", scope province=" + data.getDynamicObjectCollection("scopeentity").get(0).getString("longnumber")
                + ", attachments=" + names(data, "attachmentfield", "fbasedataid.name"));
        // Each panel entry is a map with name and url. The url is read back through the temp cache
        // and decoded as UTF-8, the same encoding stream used for the upload.
        for (Map<String, Object> file : ((AttachmentPanel) view.getControl("companyequitystructureatt")).getAttachmentData()) {
            System.out.println("   panel file " + file.get("name") + " at " + file.get("url") + ": "
                    + new String(readAll(tempFileCache.getInputStream((String) file.get("url"))), StandardCharsets.UTF_8));
        }

        // A registration with a bad account, a contact without mobile and e-mail, and a duplicate name
        save("srm_supplierreg", "name", "云帆贸易有限公司", "societycreditcode", "91310000MA00000002", "phone", "13700137000", "enable", true);
        // The registration breaks several rules at once: phone 12345, a contact row without mobile
        // or e-mail, a stockholder ratio of 120, and a registration date 86400000 ms, one day, in
        // the future.
        DynamicObject registration = BusinessDataServiceHelper.newDynamicObject("adm_supplierreg");
        set(registration, "name", "云帆贸易有限公司", "societycreditcode", "91310000MA00000003", "linkman", "王五", "phone", "12345",
                "org", org, "regdate", new Date(System.currentTimeMillis() + 86400000L));
        set(registration.getDynamicObjectCollection("entry_link").addNew(), "name1", "王五", "isdefault_link", true);
        set(registration.getDynamicObjectCollection("regstockentry").addNew(), "stockholder", "王五", "stockratio", new BigDecimal("120"));
        // Only the succed and message entries of the returned map are printed.
        Map<String, Object> validated = SrmCommonValidator.supRegValidator(new ExtendedDataEntity(registration));
        System.out.println("supRegValidator: succed=" + validated.get("succed") + "\n" + validated.get("message"));

        // Sample dates, then empty bank rows dropped
        DynamicObject sample = BusinessDataServiceHelper.newDynamicObject("srm_sample");
        set(sample.getDynamicObjectCollection("entryentity").addNew(), "senddate", new Date(), "arrivaldate", new Date(System.currentTimeMillis() + 86400000L));
        // One sample row with senddate now and arrivaldate a day later; only the senddate field is
        // checked.
        System.out.println("sampleDateValidator(senddate): " + SrmCommonValidator.sampleDateValidator(sample.getDynamicObjectCollection("entryentity"), "senddate"));
        // Appends a bank row with a bank name but no account, the field passed as key to the next
        // call; the printed bank names show which rows remain.
        view.getModel().getDataEntity().getDynamicObjectCollection("entry_bank").addNew().set("bankname", "建设银行");
        SrmCommonValidator.emptyEntryRowByKeyFild(view.getModel(), "entry_bank", "account");
        System.out.println("emptyEntryRowByKeyFild: bank rows left " + names(data, "entry_bank", "bankname"));

        // Portal users
        save("bos_user", "name", "赵六", "username", "zhaoliu", "phone", "13600136000", "enable", true, "usertype", "3");
        save("srm_user", "number", "13500135000", "name", "孙七", "password", "secret", "enterprise", "云帆贸易有限公司", "status", "C", "enable", true);
        save("adm_supplierreg", "name", "云帆贸易有限公司", "phone", "13500135000", "enable", true);
        save("srm_supplierreg", "name", "云帆贸易有限公司", "phone", "13500135000", "enable", true);
        System.out.println("verifySecUserLogin: " + SrmUserUtil.verifySecUserLogin("13600136000"));
        // Called twice with the same account, once with the saved password and once with another,
        // to print both outcomes.
        System.out.println("getAvailableSrmUserData: " + SrmUserUtil.getAvailableSrmUserData("13500135000", "secret"));
        System.out.println("getAvailableSrmUserData, wrong password: " + SrmUserUtil.getAvailableSrmUserData("13500135000", "guess"));
        System.out.println("getAvailableSrmRegSupplierData: " + SrmUserUtil.getAvailableSrmRegSupplierData("13500135000"));
        // Four accounts: a five-digit value, the srm_user and registration phone, the bos_user
        // phone, and a phone saved nowhere.
        for (String account : new String[]{"12345", "13500135000", "13600136000", "13300133000"}) {
            System.out.println("verifyRegister(" + account + "): " + SrmUserUtil.verifyRegister(account));
        }

        // The admin user of the supplier's partner changes to a new contact
        DynamicObject oldAdmin = save("bos_user", "name", "张三", "username", "zhangsan", "phone", "13800138000", "enable", true, "usertype", "3");
        // Current admin: a pur_supuser of the partner with isadmin true, whose phone matches the
        // supplier's original contact.
        save("pur_supuser", "bizpartner", partner, "org", org, "user", oldAdmin, "username", "张三", "phone", "13800138000", "enable", true, "isadmin", true);
        // A user already exists for the new contact's phone, with a pur_supuser row that is not
        // admin.
        DynamicObject liSi = save("bos_user", "name", "li si", "username", "lisi-old", "phone", "13900139000", "enable", true, "usertype", "3");
        save("pur_supuser", "bizpartner", partner, "org", org, "user", liSi, "username", "li si", "enable", true);
        List<ComboItem> items = new ArrayList<>();
        SrmSupChgPurUserAdminModifyDefService adminModify = new SrmSupChgPurUserAdminModifyDefService();
        // setCombItem fills the list passed in; true is the phonechg flag.
        adminModify.setCombItem(items, true);
        System.out.println("setCombItem(phone changed): " + items);
        // Passes the bill, the partner pk, and then the old and the new contact name and phone, in
        // that order.
        adminModify.changePurUser(bill, partner.getPkValue(), "2", "张三", "13800138000", "李四", "13900139000");
        // A null filter lists every pur_supuser row, showing isadmin and the linked bos_user after
        // the change.
        for (DynamicObject user : QueryServiceHelper.query("pur_supuser", "username,isadmin,user.username", null)) {
            System.out.println("   pur_supuser " + user.getString("username") + " isadmin=" + user.get("isadmin") + " bos_user=" + user.getString("user.username"));
        }

        // Licence gates (the licence stand-in refuses)
        for (AbstractFormPlugin gated : new AbstractFormPlugin[]{new AbstractAdmBillPlugIn(), new AbstractSupFormPlugin()}) {
            gated.setView(view);
            PreOpenFormEventArgs open = new PreOpenFormEventArgs(showParameter);
            gated.preOpenForm(open);
            BeforeDoOperationEventArgs operation = new BeforeDoOperationEventArgs(view);
            gated.beforeDoOperation(operation);
            BeforeClickEvent click = new BeforeClickEvent(view);
            gated.beforeClick(click);
            gated.afterCreateNewData(new EventObject(view));
            System.out.println(gated.getClass().getSimpleName() + ": open cancelled=" + open.isCancel() + " (" + open.getCancelMessage()
                    + ", page " + open.getCancelFormShowParameter().getFormId() + "), operation cancelled=" + operation.isCancel()
                    + ", click cancelled=" + click.isCancel() + ", shown=" + view.getMessages().get(view.getMessages().size() - 1));
        }

        // Supplier group F7 of an org
        DynamicObject standard = save("bd_suppliergroupstandard", "number", "JBFLBZ", "name", "基本分类标准", "isdefault", true);
        // Two groups under different standards: this one under the default standard, the next
        // under a standard without isdefault.
        save("bd_suppliergroup", "number", "01", "name", "原材料供应商", "standard", standard);
        save("bd_suppliergroup", "number", "A1", "name", "其他标准分类", "standard", save("bd_suppliergroupstandard", "name", "其他标准"));
        ListShowParameter f7 = new ListShowParameter();
        // The org pk is cast to Long for the call, which writes its custom params and filters into
        // f7. The printout then runs the same filters as a query to list the group names they
        // keep.
        SrmSupplierGroup.beforeF7Select(new BeforeF7SelectEvent(view, f7), (Long) org.getPkValue());
        System.out.println("beforeF7Select: useOrg=" + f7.getCustomParams().get("useOrg") + ", filters=" + f7.getListFilterParameter().getQFilters()
                + ", groups listed: " + names(QueryServiceHelper.query("bd_suppliergroup", "name", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]))));
    }

    /**
     * Creates a record of the entity, applies name/value pairs through set, saves it and returns
     * the same object, whose pk callers use as a reference.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        set(record, values);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Joins one field over an entry collection with spaces; trim drops the trailing space, so an
     * empty collection gives an empty string.
     */
    private static String names(DynamicObject data, String collection, String field) {
        StringBuilder names = new StringBuilder();
        data.getDynamicObjectCollection(collection).forEach(row -> names.append(row.getString(field)).append(' '));
        return names.toString().trim();
    }

    /**
     * Same joining over query rows, always on their name field.
     */
    private static String names(List<DynamicObject> rows) {
        StringBuilder names = new StringBuilder();
        rows.forEach(row -> names.append(row.getString("name")).append(' '));
        return names.toString().trim();
    }

    /**
     * Turns the text into UTF-8 bytes, matching the decoding used when files are read back.
     */
    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads byte by byte until read returns -1; the stream is not closed here.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * values alternates field name and value. An odd count throws ArrayIndexOutOfBoundsException
     * on the last name, and a non-String name throws ClassCastException.
     */
    private static void set(DynamicObject record, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
    }
}
