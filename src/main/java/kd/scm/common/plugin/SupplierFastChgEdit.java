/*
 * Pre-fills a supplier change bill, when the form is opened with a supchange_id custom parameter,
 * from the rows of an existing change record. afterLoadData reads that record's change rows and
 * converts each one by its infoType code through buildValue and buildNewValue. It then writes the
 * result into a header field or an entry row through setChgValue and setEntryValue. A per-entry
 * map of rows created in this pass, keyed by the source seq, lets later changes for the same new
 * row land on it instead of adding another. Picture fields and attachment panels are copied next,
 * with attachments passing through temporary file URLs. entryRowDelete runs last so that rows are
 * judged for emptiness only after every copied field is in place.
 */
package kd.scm.common.plugin;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Every write goes either through getModel().setValue, which refreshes the view, or directly onto
 * the DynamicObject returned by getDataEntity(true).
 */
public class SupplierFastChgEdit extends AbstractBillPlugIn {

    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Custom form parameter that carries the source change record id; when it is absent,
     * afterLoadData keeps only the default load.
     */
    public static final String FAST_SUBCHANGE_TAG = "supchange_id";
    /**
     * PROVINCE and CITY are the multi-select fields that get longnumber handling, and CITY is also
     * filtered against the single selected province in setEntryMulBasedataModel.
     */
    private static final String PROVINCE = "province";
    private static final String CITY = "city";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The id is passed unchanged to the record query and to the attachment lookups, so it must
        // be a value both accept as the change record's primary key.
        Object supchangeId = formShowParameter.getCustomParams().get(FAST_SUBCHANGE_TAG);
        if (Objects.isNull(supchangeId)) {
            return;
        }

        // The bill's entity name selects the source change entity in getEntryentity; any name
        // other than the two mapped ones yields an empty collection and skips the field copy.
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        DynamicObjectCollection rows = getEntryentity(supchangeId, entityName, "entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (!CollectionUtils.isEmpty(rows)) {
            // Maps entry name to (source seq to row created in this pass). For example, two change
            // rows for the same entry with srcentryid "3" and entry id "0": the first creates a
            // row and stores it under "3", and the second finds it and sets its field on that same
            // row.
            Map<String, HashMap<String, DynamicObject>> newEntryRowMap = new HashMap(16);
            for (DynamicObject row : rows) {
                // A blank entryname marks a header field; srcentryid is the seq of the row inside
                // the entry.
                String entryname = row.getString("entryname").trim();
                String fieldname = row.getString("fieldname");
                String seq = row.getString("srcentryid").trim();
                String srcbillentryid = row.getString("srcbillentryid").trim();
                String infoType = row.getString("infoType");
                String other = row.getString("other");
                // The value is built before srcbillentryid is resolved, because buildValue depends
                // only on the change row and infoType.
                Object value = buildValue(dataEntity, infoType, row, entryname, fieldname);

                // 按序号取当前分录行id
                if ("1".equals(srcbillentryid) && StringUtils.isNotBlank(entryname)) {
                    // A srcbillentryid of "1" is resolved to the id of the current row with the
                    // same seq; if no row matches, "0" comes back and setEntryValue treats the
                    // change as a new row.
                    srcbillentryid = getRealEntryId(dataEntity, entryname, seq);
                }

                Object newvalue = buildNewValue(value, infoType, row);
                // The key has the form seq-entryId, e.g. "3-0" for a new row or "2-9001" for an
                // existing one; setEntryValue splits it on "-".
                String key = seq + "-" + srcbillentryid;
                // The row's other column carries multilingual text; when it is non-blank, it
                // replaces newvalue in setChgValue.
                setChgValue(newEntryRowMap, entryname, fieldname, newvalue, key, entityName, other);
                // 多行基础资料特殊赋值
                if ("M".equals(infoType) && !StringUtils.isEmpty(entryname)) {
                    // 多行基础资料
                    setEntryMulBasedataModel(entryname, fieldname);
                }
            }
        }
        // Each picture change row names the target field in pictureno and holds the new picture
        // value in afterpicture.
        DynamicObjectCollection picRows = getEntryentity(supchangeId, entityName, "picchangedentry");
        if (!CollectionUtils.isEmpty(picRows)) {
            for (DynamicObject picRow : picRows) {
                String afterpicture = picRow.getString("afterpicture");
                String pictureno = picRow.getString("pictureno");
                this.getModel().setValue(pictureno, afterpicture);
            }
        }

        // The three fixed panels are always copied; further panel keys come from the configuration
        // query below.
        setAttachment(supchangeId, "attachmentpanel");           // 营业执照
        setAttachment(supchangeId, "attachmentpanel1");          // 附件
        setAttachment(supchangeId, "companyequitystructureatt");          // 公司股权结构穿透性附件

        // 单据体附件控件
        try {
            // Enabled confirmation-parameter configs list extra attachment panel keys in their
            // entryentity1 rows, and the set removes duplicates across configs.
            String selects = "id,number,entryentity1.newattachment";
            String field = "entryentity1.newattachment";
            Set<String> newAttachFields = getConfigFieldsSet(selects, field);
            for (String newAttachField : newAttachFields) {
                setAttachment(supchangeId, newAttachField);
            }
        } catch (Exception ex) {
            // A failure here is only logged, so the fixed panels stay copied and the empty-row
            // cleanup still runs.
            this.log.info("继续变更copy附件时读取配置异常" + ex.getMessage());
        }

        // 供应商变更 快速新增 加载字段之后 对缺省的分录行进行清理
        entryRowDelete();

    }

    /**
     * 根据序号，获取分录行id
     *
     * @param dataEntity
     * @param entryName
     * @param seq
     * @return
     */
    private String getRealEntryId(DynamicObject dataEntity, String entryName, String seq) {
        // "0" is returned when the entry name is blank or no row has the seq; callers read "0" as
        // no existing row.
        String entryId = "0";
        if (StringUtils.isBlank(entryName)) {
            return entryId;
        }

        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryName);
        for (DynamicObject entryRow : entry) {
            // Seq is compared as text, so "3" matches a row whose seq is 3, but "03" would not.
            String rowSeq = entryRow.getString("seq");
            if (StringUtils.isNotBlank(rowSeq) && rowSeq.equals(seq)) {
                entryId = entryRow.getString("id");
                break;
            }
        }

        return entryId;
    }

    /**
     * 查询配置字段
     */
    private Set<String> getConfigFieldsSet(String selects, String field) {
        Set<String> result = new HashSet<>(16);
        // Each returned row is one config header joined with one entryentity1 row, so a config
        // contributes one value per entry row.
        DynamicObjectCollection query = queryConfig(selects);

        for (DynamicObject entryRow : query) {
            String fieldname = entryRow.getString(field);
            if (StringUtils.isNotBlank(fieldname)) {
                result.add(fieldname);
            }
        }

        return result;
    }

    /**
     * 查询配置
     *
     * @param selects
     * @return
     */
    private DynamicObjectCollection queryConfig(String selects) {
        // Only configs whose enable field equals "1" are read.
        return QueryServiceHelper.query("pbd_supchgcfmparam", selects,
                new QFilter[] {new QFilter("enable", "=", "1")});
    }

    /**
     * 供应商变更 快速新增 加载字段之后 对缺省的分录行进行清理
     */
    private void entryRowDelete() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection entityproperties = dataEntity.getDynamicObjectType().getProperties();

        // Every entry of the bill is checked, including entries the copy never touched, so blank
        // default rows are removed from them too.
        for (IDataEntityProperty property : entityproperties) {
            if (property instanceof EntryProp) {
                deleteNullEntryRow(dataEntity, property.getName());
            }
        }

    }

    @SuppressWarnings("rawtypes")
    private void deleteNullEntryRow(DynamicObject dataEntity, String entryName) {
        // An empty entry has no first row to read field names from, so it is left as is.
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryName);
        if (entry.isEmpty()) {
            return;
        }

        // The field list is read from the first row's type, which all rows of the entry share.
        DynamicObject row = entry.get(0);
        DataEntityPropertyCollection properties = row.getDynamicObjectType().getProperties();
        Set<String> fieldsName = new HashSet<>(16);

        // Boolean fields always hold a value, so counting them would make every row look filled.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BooleanProp) {
                continue;
            }
            String name = property.getName();
            // id and seq are set on every row and say nothing about its content.
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            // Names such as "currency_id" become "currency", so the base data object is tested
            // rather than its id column; duplicates merge in the set.
            if (name.contains("_id")) {
                name = name.replace("_id", "");
            }
            fieldsName.add(name);
        }

        MainEntityType mainType = (MainEntityType) dataEntity.getDataEntityType();
        EntryProp entryProp = (EntryProp) mainType.getProperties().get(entryName);

        // When the entry defines a key field, only that field decides whether a row is empty.
        String key = entryProp.getKeyFieldId();
        Iterator<DynamicObject> iterator = entry.iterator();

        while (iterator.hasNext()) {
            boolean isNull = true;
            DynamicObject next = iterator.next();

            // 此分录不支持配置key,挨个字段比对
            if (key == null) {
                // A row is kept as soon as one field holds non-blank text or a non-empty
                // collection; otherwise it is removed through the iterator, which is safe while
                // iterating.
                for (String field : fieldsName) {
                    Object o = next.get(field);
                    if (o != null && ((!(o instanceof MulBasedataDynamicObjectCollection)
                        && !(o instanceof DynamicObjectCollection) && StringUtils.isNotBlank(o.toString()))
                        || (o instanceof MulBasedataDynamicObjectCollection
                        && ((MulBasedataDynamicObjectCollection) o).size() != 0) || (o instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) o).size() != 0))) {
                        isNull = false;
                        break;
                    }
                }
                if (isNull) {
                    iterator.remove();
                }
                continue;
            }

            // 配置key不为空 且 key字段值为空
            Object keyFieldValue = next.get(key);
            // The key counts as empty when it is null, blank after trim, or an empty collection,
            // or, for the key "indextype", when it equals the string "0".
            if ((keyFieldValue == null || keyFieldValue.toString().trim().equals("")
                || (keyFieldValue instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) keyFieldValue).isEmpty())
                || ("indextype".equals(key) && "0".equals(keyFieldValue)))) {
                iterator.remove();
            }
        }
    }

    /**
     * Merges the source record's attachments for the same panel key into this bill's panel,
     * skipping any the panel already shows.
     */
    private void setAttachment(Object supchangeId, String attpanelName) {
        // 原附件
        AttachmentPanel attachmentPanel = this.getView().getControl(attpanelName);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // An attachment is identified by name plus size; a size missing from the panel data is
        // simply not recorded.
        Set<String> attNameSet = new HashSet<>(16);
        Map<String, Long> attSizeMap = new HashMap<>(16);
        for (Map<String, Object> att : attachmentData) {
            String name = (String) att.get("name");
            Long size = (Long) att.get("size");
            attNameSet.add(name);
            if (size != null) {
                attSizeMap.put(name, size);
            }
        }

        // 现附件
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("srm_supchange", supchangeId,
            attpanelName);
        // Each kept source attachment becomes a new upload entry that points at a temporary copy
        // of the file.
        List<Map<String, Object>> newAttachments = new ArrayList(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> newAttachment = new HashMap(16);
            String url = (String) attachment.get("url");
            String name = (String) attachment.get("name");
            Long size = (Long) attachment.get("size");
            // Only download-endpoint URLs are copied, because saveAsTempFile reads the stored file
            // path from the part after "download.do?path=".
            if (!url.contains("attachment/download.do")) {
                continue;
            }

            // 如果附件名和附件大小一致则认为实同一附件
            if (attNameSet.contains(name) && Objects.equals(attSizeMap.get(name), size)) {
                continue;
            }

            // A blank temporary URL means no copy was made, and the attachment is left out of the
            // upload.
            String tempUrl = saveAsTempFile(url, name);
            if (StringUtils.isNotBlank(tempUrl)) {
                newAttachment.put("url", tempUrl);
                // The uid has the form rc-upload-<millis>-<0..99>, e.g.
                // "rc-upload-1700000000000-42", so entries added in the same millisecond usually
                // differ.
                newAttachment.put("uid",
                        "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
                newAttachment.put("name", name);
                newAttachment.put("size", attachment.get("size"));
                newAttachment.put("status", attachment.get("status"));
                newAttachment.put("entityNum", "srm_supplierchg");
                newAttachment.put("billPkId", "0");
                newAttachments.add(newAttachment);
            }
        }

        // 保存到原附件
        attachmentPanel.upload(newAttachments);
    }

    @SuppressWarnings("unchecked")
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * Reads the stored file behind a download URL into the temp cache and returns an absolute URL,
     * e.g. path "%2Fa%2Fb.pdf" is decoded to "/a/b.pdf" and normalized for the "attach" area
     * before reading. If decoding fails, this is logged and the undecoded path is used.
     */
    private String saveAsTempFile(String url, String name) {
        String path = url.split("download.do\\?path=")[1];
        try {
            path = URLDecoder.decode(path, "UTF-8");
            path = FilePathUtil.dealPath(path, "attach");
        } catch (UnsupportedEncodingException e) {
            this.log.info("再次变更附件path转码失败" + e.getMessage());
        }

        InputStream inputStream = fileService.getInputStream(path);
        // The cached copy lives 3600 * 2 = 7200 seconds, i.e. two hours, which bounds how long the
        // bill can wait before saving.
        String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 3600 * 2);
        String address = RequestContext.get().getClientFullContextPath();
        // A slash is added only when missing, so joining never yields a double slash or none.
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 多选基础资料赋值
     *
     * @param entryname
     * @param fieldname
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setEntryMulBasedataModel(String entryname, String fieldname) {
        // Runs once per "M" change row and walks every row of the entry, not only the changed one;
        // i tracks the row position that setValue needs.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(entryname);
        int i = 0;
        for (DynamicObject dy : entrys) {
            DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(fieldname);
            // 多选基础资料省、市的longNumber取值
            if (CITY.equals(fieldname) || PROVINCE.equals(fieldname)) {
                // longnumber is rewritten before the empty check, so a row with no province or
                // city gets an empty longnumber.
                setMulBasedataLongnumber(i, dy, fieldname);
            }
            // id赋值
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                // 没值就不赋值
                i++;
                // Rows with no selection are left unwritten, but i still advances to keep row
                // positions aligned.
                continue;
            }
            // Cities are kept only when they belong to the row's province, and this is checked
            // only when exactly one province is selected.
            if (CITY.equals(fieldname)) {
                // 市的处理
                // 市根据省来校验
                DynamicObjectCollection province = dy.getDynamicObjectCollection(PROVINCE);
                // 仅在单条省的情况下处理
                if (!CollectionUtils.isEmpty(province) && province.size() == 1) {
                    // 根据省id查出对应市
                    DynamicObjectCollection dbCities = queryCityByProvince(province);
                    // If the province has no cities in the database, the city selection is written
                    // back unfiltered.
                    if (!CollectionUtils.isEmpty(dbCities)) {
                        List<Object> dbCityIds =
                                dbCities.stream().map(x -> x.get("id")).collect(Collectors.toList());
                        Iterator<DynamicObject> cityIterator =
                                dynamicObjectCollection.iterator();

                        while (cityIterator.hasNext()) {
                            DynamicObject next = cityIterator.next();
                            if (Objects.nonNull(next)
                                    && !dbCityIds.contains(next.get("fbasedataid.id"))) {
                                cityIterator.remove();
                            }
                        }
                    }
                    this.getModel().setValue(fieldname, dynamicObjectCollection, i);
                } else {
                    // With zero or several provinces, the row's city selection is cleared.
                    this.getModel().setValue(fieldname, null, i);
                }
            } else {
                this.getModel().setValue(fieldname, dynamicObjectCollection, i);
            }
            i++;
        }

    }

    /**
     * 根据省id查询对应城市
     * 
     * @param province
     * @return
     */
    private DynamicObjectCollection queryCityByProvince(DynamicObjectCollection province) {
        ArrayList<Long> proLongNumberList = new ArrayList<>();
        for (DynamicObject pro : province) {
            // Index 1 of a multi-select element is its referenced base data object; non-numeric
            // ids are skipped rather than parsed.
            String proID = ((DynamicObject) pro.get(1)).getString("id");
            if (org.apache.commons.lang3.StringUtils.isNumeric(proID)) {
                proLongNumberList.add(Long.parseLong(proID));
            }
        }
        // Child divisions are those whose parent is one of the given province ids; only id and
        // name are fetched.
        QFilter filter = new QFilter("parent", "in", proLongNumberList);
        return QueryServiceHelper.query("bd_admindivision", "id,name", new QFilter[] {filter});
    }

    /**
     * 获取行的省、市，设置省、市对应的longnumber
     */
    private void setMulBasedataLongnumber(int index, DynamicObject dy, String fieldname) {
        // 首先全部清空
        this.getModel().setValue("longnumber", null, index);
        DynamicObjectCollection provinceDynamicObjectCollection = dy.getDynamicObjectCollection(fieldname);
        ArrayList<String> proLongNumberList = new ArrayList<>();
        for (DynamicObject pro : provinceDynamicObjectCollection) {
            String longnumber = ((DynamicObject) pro.get(1)).getString("longnumber");
            proLongNumberList.add(longnumber);
        }
        // 设置longnumber
        this.getModel().setValue("longnumber", String.join(",", proLongNumberList), index);
    }

    private void setChgValue(Map<String, HashMap<String, DynamicObject>> newEntryRowMap, String entryname,
        String fieldname, Object newvalue, String key, String entityName, String other) {
        // Non-blank other means the value is multilingual text carried in other rather than in
        // newvalue.
        boolean ismulilang = !StringUtils.isBlank(other);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (StringUtils.isEmpty(entryname)) {
            if (!ismulilang) {
                // 表头字段信息
                DynamicProperty property = dataEntity.getDynamicObjectType().getProperty(fieldname);
                if (property instanceof AttachmentProp) {
                    // 表头如果有附件字段
                    DynamicObjectCollection cols = (DynamicObjectCollection) newvalue;
                    DynamicObjectCollection dynamicObjectCollection =
                            this.getModel().getDataEntity(true).getDynamicObjectCollection(fieldname);
                    dynamicObjectCollection.clear();
                    dynamicObjectCollection.addAll(cols);
                } else {
                    this.getModel().setValue(fieldname, newvalue);
                }
            } else {
                // 表头字段多语信息
                String[] langrows = other.split(";;;");
                LocaleString mulilang = new LocaleString();
                for (String lang : langrows) {
                    if (StringUtils.isEmpty(lang)) {
                        continue;
                    }
                    String[] locallangs = lang.split(":::");
                    mulilang.setItem(locallangs[0], locallangs[1]);
                }
                this.getModel().setValue(fieldname, mulilang);
            }
        } else {
            Map<String, DynamicObject> curNewEntryRowMap = newEntryRowMap.get(entryname);
            if (curNewEntryRowMap == null) {
                // The per-entry map is created on first use, so each entry keeps its own
                // seq-to-new-row lookup.
                newEntryRowMap.put(entryname, new HashMap(16));
                curNewEntryRowMap = newEntryRowMap.get(entryname);
            }
            // 分录信息
            EntryType entryType = (EntryType) ((EntryProp) dataEntity.getDataEntityType().getProperties().get(entryname))
                .getItemType();
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryname);
            // Rows are sorted by seq and renumbered 1..n before each change, e.g. seqs 2, 5, 7
            // become 1, 2, 3, so a new row's seq of size + 1 stays contiguous.
            entry.sort((row1, row2) -> row1.getInt("seq") - row2.getInt("seq"));
            int i = 1;
            for (DynamicObject row : entry) {
                row.set("seq", i++);
            }
            setEntryValue(curNewEntryRowMap, entityName, entry, key, entryType, fieldname, other, newvalue, ismulilang);
        }
    }

    @SuppressWarnings({"unchecked"})
    private void setEntryValue(Map<String, DynamicObject> curNewEntryRowMap, String entityName,
        DynamicObjectCollection rows, String key, EntryType entryType, String fieldname, String other, Object newvalue,
        boolean ismulilang) {
        // "3-0" gives seq "3" and entry id "0"; with no "-" part, the entry id stays "0".
        String[] split = key.split("-");
        String seq = split[0];
        String entryId = "0";
        if (split.length > 1) {
            entryId = split[1];
        }
        boolean haveRecord = false;
        if (ismulilang) {
            Iterator<DynamicObject> itr = rows.iterator();
            String[] langrows = other.split(";;;");
            LocaleString mulilang = new LocaleString();
            for (String lang : langrows) {
                if (StringUtils.isEmpty(lang)) {
                    continue;
                }
                String[] locallangs = lang.split(":::");
                mulilang.setItem(locallangs[0], locallangs[1]);
            }
            while (itr.hasNext()) {
                DynamicObject row = itr.next();
                // An existing row is matched only by its id; "0" never matches one and is resolved
                // through the map of rows created in this pass.
                if (!entryId.equals("0") && row.getString("id").equals(entryId)) {
                    haveRecord = true;
                    row.set(fieldname, mulilang);
                }
            }
            // A new row already created for this seq receives the text instead of a further row
            // being added.
            if (entryId.equals("0") && curNewEntryRowMap.get(seq) != null) {
                haveRecord = true;
                DynamicObject entryRow = curNewEntryRowMap.get(seq);
                entryRow.set(fieldname, mulilang);
            }
        } else {
            Iterator<DynamicObject> itr = rows.iterator();
            DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
            while (itr.hasNext()) {
                DynamicObject row = itr.next();
                if (!entryId.equals("0") && row.getString("id").equals(entryId)) {
                    haveRecord = true;
                    if ("seq".equals(fieldname)) {
                        // 序号变更为空时删除该行
                        if (StringUtils.isBlank(newvalue)) {
                            itr.remove();
                            continue;
                        }
                    }
                    // 处理已有分录
                    handleMatchEntry(row, dynamicObjectType, fieldname, newvalue);
                }
            }
            if (entryId.equals("0") && curNewEntryRowMap.get(seq) != null) {
                haveRecord = true;
                DynamicObject entryRow = curNewEntryRowMap.get(seq);
                handleMatchEntry(entryRow, dynamicObjectType, fieldname, newvalue);
            }
        }
        // With no matching existing or new row, a row of the entry type is appended and stored
        // under its source seq, so later changes for that seq reuse it.
        if (!haveRecord) {
            DynamicObject tempRow = ORMUtil.newDynamicObject(entityName + "." + entryType);
            tempRow.set("seq", rows.size() + 1);
            tempRow.set(fieldname, newvalue);
            rows.add(tempRow);
            curNewEntryRowMap.put(seq, tempRow);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleMatchEntry(DynamicObject row, DynamicObjectType dynamicObjectType, String fieldname,
        Object newvalue) {
        // The property type decides how the value is stored: attachment collections are copied,
        // base data is loaded by id, and anything else is set as is.
        DynamicProperty property = dynamicObjectType.getProperty(fieldname);
        if (property instanceof AttachmentProp) {
            DynamicObjectCollection cols = (DynamicObjectCollection) newvalue;
            DynamicObjectCollection newAttCol =
                    new DynamicObjectCollection(cols.getDynamicObjectType(), cols);
            for (DynamicObject obj : cols) {
                newAttCol.add(obj);
            }
            row.set(fieldname, newAttCol);
        } else if (property instanceof BasedataProp) {
            // For base data fields the new value is an id in text form; blank clears the field,
            // and an id not found in the cache also leaves the field null through baseData.get.
            String newValueStr = newvalue.toString();
            if (StringUtils.isBlank(newValueStr)) {
                row.set(fieldname, null);
            } else {
                Long baseId = Long.parseLong(newValueStr);
                Map<Object, DynamicObject> baseData = BusinessDataServiceHelper
                    .loadFromCache(((BasedataProp) property).getDynamicComplexPropertyType(),
                        new QFilter[] {new QFilter("id", "=", baseId)});

                row.set(fieldname, baseData.get(baseId));
            }
        } else {
            row.set(fieldname, newvalue);
        }
    }

    @SuppressWarnings("resource")
    private Object buildNewValue(Object value, String infoType, DynamicObject row) {
        Object newvalue = null;
        if (value != null && "D".equals(infoType)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                newvalue = simpleDateFormat.parse(value.toString());
            } catch (ParseException e1) {
                log.error("SupplierFastChgEdit buildNewValue parse date error");
            }
        } else if ("B".equals(infoType)) {
            String fieldName = row.getString("fieldname");
            // For the two default-flag fields the flag comes from srcbillid, not from the value
            // built earlier.
            if ("isdefault".equals(fieldName) || "isdefault_link".equals(fieldName)) {
                value = row.getString("srcbillid");
            }
            newvalue = "1".equals(value);
        } else if ("A".equals(infoType)) {
            DynamicObjectCollection changeAttachmentCol = row.getDynamicObjectCollection("changeattachment");
            DynamicObjectCollection entryAttNewValue =
                    new DynamicObjectCollection(changeAttachmentCol.getDynamicObjectType(), (DynamicObject) null);
            for (DynamicObject changeAttachment : changeAttachmentCol) {
                DynamicObject targetAttachment = ORMUtil.newDynamicObject(changeAttachment.getDynamicObjectType());
                targetAttachment.set("fbasedataid", changeAttachment.get(1));
                entryAttNewValue.add(targetAttachment);
            }
            newvalue = entryAttNewValue;
        } else {
            newvalue = value;
        }
        return newvalue;
    }

    /**
     * 按变更类型取变更后的值
     *
     * @param entryname
     * @param dataEntity
     * @param fieldname
     * @return
     */
    private Object buildValue(DynamicObject dataEntity, String infoType, DynamicObject row, String entryname,
        String fieldname) {
        // "M" reads multi-select base data through SrmCommonUtil; "Z" and "Q" take the trimmed
        // srcbillid, i.e. a referenced record id; all other types read the newvalue text.
        Object value = null;
        if ("M".equals(infoType)) {
            // 多选基础资料
            value = SrmCommonUtil.getMulBasedataValue(dataEntity, row, entryname, fieldname);
        } else if ("Z".equals(infoType) || "Q".equals(infoType)) {
            value = row.getString("srcbillid").trim();
        } else {
            value = row.getString("newvalue");
        }
        return value;
    }

    /**
     * Maps the bill entity to its change record entity, loads that record by id, and returns the
     * named entry collection.
     */
    private DynamicObjectCollection getEntryentity(Object supchangeId, String entityName, String entryName) {
        String supchangeName = null;
        switch (entityName) {
            case "adm_supplierchg":
                supchangeName = "adm_supchange";
                break;
            case "srm_supplierchg":
                supchangeName = "srm_supchange";
                break;
            default:
                supchangeName = null;
                break;
        }
        if (Objects.isNull(supchangeName)) {
            // An empty collection lets callers loop without a null check.
            return new DynamicObjectCollection();
        }
        DynamicObject dynamicObject = QueryRecordUtil.queryRecordSet(supchangeName, "id", "id", supchangeId, null, null,
            null, null, null, null, null, "loadBill", null);
        return dynamicObject.getDynamicObjectCollection(entryName);
    }

}
