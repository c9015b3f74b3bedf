/*
 * Builds a supplier change bill by flattening the stored supplier record and the edited one into
 * keyed value lists, then writing one change row per difference. pushSupChgBill drives the flow.
 * readPropValue runs first over the stored record into oldValueMap, then over the edited entity
 * into newValueMap, and relabels rows that existed before with their former sequence.
 * compareAndCreateEntry matches the two maps by key and calls insertRow or insertPicRow, and
 * setDefault fills the header before the save. Attachment values are turned into new attachment
 * records by reUploadAtt, and an extension point can reclassify fields and adjust each change row.
 */
package kd.scm.common.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.task.SrmSupChgInfoTypeDefService;
import kd.sdk.scm.common.extpoint.ISrmSupChgInfoTypeInter;

/**
 * 供应商信息变更
 */
public class SrmSupChgUtil {

    private static Log log = LogFactory.getLog(SrmSupChgUtil.class);
    /**
     * Field name under which attachment rows hold the referenced attachment object when the change
     * bill's attachment collections are filled.
     */
    private static final String FBASEDATAID = "fbasedataid";

    /**
     * 变更比较
     *
     * @param dataEntity 实体
     * @param billName   单据实体
     * @param origin     来源
     */
    public static Map<String, Object> pushSupChgBill(DynamicObject dataEntity, String billName, String origin) {
        // Returns a map with succed, billid and message. When no stored supplier matches the
        // entity's id, the defaults come back (succed true, billid 0, empty message) and nothing
        // is saved.
        log.info("开始进行变更");
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("billid", 0);
        resultMap.put("message", "");
        Map<String, List<Object>> newValueMap = new LinkedHashMap<String, List<Object>>();
        Map<String, List<Object>> oldValueMap = new LinkedHashMap<String, List<Object>>();
        // A missing business partner leaves this at 0, and setDefault writes that 0 to the bill
        // unchanged.
        long bizPartnerId = 0;
        DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            bizPartnerId = (long) bizpartner.getPkValue();
        }
        // Labels for both passes are looked up in the edited entity's type, so the stored record's
        // fields are named through it as well.
        MainEntityType mainEntityType = (MainEntityType) dataEntity.getDataEntityType();
        //获取变更后的供应商信息
        DynamicObject newDataEntity = dataEntity;
        //创建变更信息
        DynamicObject tgtDataEntity = ORMUtil.newDynamicObject(billName);
        //获取变更明细的实体类型
        EntryProp entryProp = (EntryProp) tgtDataEntity.getDataEntityType().getProperties().get("entryentity");
        // Change rows are created from this item type so insertRow can build detached rows and
        // append them to tgtChangeEntry.
        EntryType entryType = (EntryType) entryProp.getItemType();
        //通过ID查询出变更前的供应商信息
        long supplierId = (long) newDataEntity.getPkValue();
        log.info("变更供应商id" + supplierId);
        // The stored version is reloaded from the database by id, so the comparison is between
        // what is persisted and what the caller holds in memory.
        DynamicObject oldDataEntity = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "id", supplierId, null, null, null, null, null, null, null, "loadBill", null);
        if (oldDataEntity == null) {
            return resultMap;
        }

        DynamicObjectCollection tgtChangeEntry = tgtDataEntity.getDynamicObjectCollection("entryentity");
        // Cleared so the bill holds only rows produced by this comparison.
        tgtChangeEntry.clear();
        // The old pass must run first, because its keys supply the id-to-sequence map that the new
        // pass needs.
        readPropValue(oldDataEntity, null, null, null, mainEntityType, 0, true, newValueMap, oldValueMap, null, null);
        Map<String, String> oldEntryIdSeqMap = new HashMap<>();
        // Entry keys end in ".entryId" and the row id: the id is the map key and the old row's
        // sequence (index 5) its value. This matches readPropValue's {new entry id, old sequence} map.
        for (Map.Entry<String, List<Object>> oldEntry : oldValueMap.entrySet()) {
            String[] splitStrArr = oldEntry.getKey().split("\\.entryId");
            // Header field keys have no .entryId part and split into a single element, so only
            // entry fields enter the map.
            if (splitStrArr.length == 2) {
                oldEntryIdSeqMap.put(splitStrArr[1], (String) oldEntry.getValue().get(5));
            }
        }
        // With the map, an edited row whose primary key existed before reports its former sequence
        // in labels and in srcentryid, even after rows were reordered or removed.
        readPropValue(newDataEntity, null, null, null, mainEntityType, 0, false, newValueMap, oldValueMap, null, oldEntryIdSeqMap);
        log.info("开始差异比较，并新增分录");
        compareAndCreateEntry(tgtDataEntity, newValueMap, oldValueMap, entryType, entryProp, tgtChangeEntry);
        setDefault(origin, newDataEntity, tgtDataEntity, billName, bizPartnerId);
        // The save helper's map replaces the defaults, so its success flag and message are what
        // the caller sees; billid is then added from the saved bill's primary key.
        resultMap = SrmCommonUtil.saveDynamicObject(billName, tgtDataEntity);
        log.info("保存信息成功" + tgtDataEntity.getPkValue());
        resultMap.put("billid", tgtDataEntity.getPkValue());
        return resultMap;
    }

    /**
     * Each value list holds, by index: 0 field name, 1 display value, 2 field label, 3 basedata id
     * or raw code, 4 entry name, 5 row sequence, 6 info type, 7 attachment urls, 8 attachment
     * collection, 9 entry row id, 10 locale keys, 11 locale values, 12 comparison string. The
     * first loop walks the old keys and removes each one it handles from newValueMap. The second
     * loop therefore sees only keys absent from the old data, plus multilingual fields found
     * unequal.
     */
    public static void compareAndCreateEntry(DynamicObject tgtDataEntity, Map<String, List<Object>> newValueMap, Map<String, List<Object>> oldValueMap, EntryType entryType, EntryProp entryProp, DynamicObjectCollection tgtChangeEntry) {
        /**
         * 对比两个map
         */
        for (Map.Entry<String, List<Object>> entryMap : oldValueMap.entrySet()) {
            List<Object> oldList = entryMap.getValue();
            List<Object> newList = newValueMap.get(entryMap.getKey());
            if (oldList != null && newList != null) {
                if (oldList.size() < 2 || newList.size() < 2) {
                    newValueMap.remove(entryMap.getKey());
                    continue;
                }
                if (// 说明都是null
                        Objects.isNull(oldList.get(1).toString()) || Objects.isNull(oldList.get(2).toString()) || Objects.isNull(newList.get(1).toString()) || Objects.isNull(newList.get(2).toString())) {
                    newValueMap.remove(entryMap.getKey());
                    continue;
                }
                //查询下拉
                Object o = oldList.get(6);
                // Combo fields (Z) compare the stored codes at index 3. Differing codes fall
                // through to a change row without the label comparison below.
                if (o != null && o.toString().equals("Z")) {
                    String oldBaseDataId = oldList.get(3).toString();
                    String newBaseDataId = newList.get(3).toString();
                    if (oldBaseDataId.equals(newBaseDataId)) {
                        newValueMap.remove(entryMap.getKey());
                        continue;
                    }
                } else if (o != null && o.toString().equals("L")) {
                    //过滤多语言，如果编译相等，用旧的值，如果旧的值也没有的话，说明是空
                    if (checkMulEqual(oldList, newList)) {
                        newValueMap.remove(entryMap.getKey());
                    }
                    continue;
                } else if (oldList.get(1).toString().concat(oldList.get(0).toString()).equals(newList.get(1).toString().concat(newList.get(0).toString()))) {
                    newValueMap.remove(entryMap.getKey());
                    continue;
                }
            }
            // chgType is 1 when only the new side exists, 2 when only the old side exists, and 3
            // when both do.
            String chgType = "3";
            if (newList == null || newList.isEmpty()) {
                chgType = "2";
            }
            if (oldList == null || oldList.isEmpty()) {
                chgType = "1";
            }
            Object infotype = null;
            if (oldList != null) {
                infotype = oldList.get(6);
            }
            // Rows whose info type is null or P go to the picture table instead of the change
            // entry.
            if (infotype != null && !infotype.toString().equals("P")) {
                //新增分录行
                insertRow(entryMap.getKey(), oldList, newList, entryType, entryProp, tgtChangeEntry, chgType);
            } else {
                //进行图片分录插入
                insertPicRow(tgtDataEntity, oldList, newList);
            }
            // Removing the key here keeps the second loop from emitting the same field twice.
            newValueMap.remove(entryMap.getKey());
        }
        // Keys left here exist only in the edited data. Examples are fields of unsaved rows, whose
        // random key part makes them unique, fields with no recorded old value such as a
        // previously null one, and multilingual fields passed on by the first loop.
        for (Map.Entry<String, List<Object>> newValueEntryMap : newValueMap.entrySet()) {
            List<Object> oldList = oldValueMap.get(newValueEntryMap.getKey());
            List<Object> newList = newValueEntryMap.getValue();
            if (oldList != null && newList != null) {
                Object o = oldList.get(6);
                if (oldList.size() < 2 || newList.size() < 2) {
                    continue;
                }
                if (// 说明都是null
                        Objects.isNull(oldList.get(1).toString()) || Objects.isNull(oldList.get(2).toString()) || Objects.isNull(newList.get(1).toString()) || Objects.isNull(newList.get(2).toString())) {
                    continue;
                }
                //多语言类型
                //过滤多语言，如果编译相等，用旧的值，如果旧的值也没有的话，说明是空
                if (o != null && o.toString().equals("L") && checkMulEqual(oldList, newList)) {
                    continue;
                }
                if (oldList.get(1).toString().concat(oldList.get(0).toString()).equals(newList.get(1).toString().concat(newList.get(0).toString()))) {
                    continue;
                }
            }
            String chgType = "3";
            if (newList == null || newList.isEmpty()) {
                chgType = "2";
            }
            if (oldList == null || oldList.isEmpty()) {
                chgType = "1";
            }
            Object infotype = null;
            // The info type is taken from the new list here because the old list may be absent.
            if (newList != null) {
                infotype = newList.get(6);
            }
            // A failure on one key is logged and the loop goes on, so a bad field loses only its
            // own row.
            try {
                //newValueMap里面放着修改之后的值
                if (infotype != null && !infotype.toString().equals("P")) {
                    insertRow(newValueEntryMap.getKey(), oldList, newList, entryType, entryProp, tgtChangeEntry, chgType);
                } else {
                    insertPicRow(tgtDataEntity, oldList, newList);
                }
            } catch (Exception e) {
                log.info("生成变更单异常" + e.getMessage(), e);
            }
        }

    }

    /**
     * 插入照片变更
     *
     * @param tgtDataEntity 实体
     * @param oldList       旧值
     * @param newList       新值
     */
    private static void insertPicRow(DynamicObject tgtDataEntity, List<Object> oldList, List<Object> newList) {
        // Picture changes go to picchangedentry rather than the change entry. Only header-level
        // pictures are recorded: when the entry or reference name at index 4 is set, the method
        // returns without a row, so the picentryno written below is always null. No empty-value
        // filter applies here.
        DynamicObjectCollection picchangedentry = tgtDataEntity.getDynamicObjectCollection("picchangedentry");
        //新增变更项
        Object entryName = newList == null ? oldList.get(4) : newList.get(4);
        // 不管新旧有一个是有分录的，就不做变更
        if (entryName != null) {
            return;
        }
        DynamicObject tempRow = picchangedentry.addNew();
        tempRow.set("picturename", oldList == null ? newList.get(2) : oldList.get(2));
        // The missing side of an added or removed picture is stored as null; a present side is
        // stored as its value's string.
        tempRow.set("beforepicture", oldList == null ? null : oldList.get(1).toString());
        tempRow.set("afterpicture", newList == null ? null : newList.get(1).toString());
        tempRow.set("pictureno", newList == null ? oldList.get(0) : newList.get(0));
        tempRow.set("picentryno", newList == null ? oldList.get(4) : newList.get(4));
        tempRow.set("picentryseq", newList == null ? oldList.get(5) : newList.get(5));
        tempRow.set("picentryid", newList == null ? oldList.get(9) : newList.get(9));
    }

    /**
     * 里面两个map，同一个键值，对其value进行比较。
     *
     * @param oldList  旧的
     * @param newList  新的
     * @return 是否相等
     */
    private static boolean checkMulEqual(List<Object> oldList, List<Object> newList) {
        // 如果相等，说明不需要再进行其他判断，直接去掉返回
        boolean equal = true;
        // Index 10 holds every locale key the field had, and index 11 the locale values. The old
        // key set is extended in place with the new keys, so the old list keeps the union after
        // the call. Keys empty on both sides are ignored. A key empty only on the old side, or an
        // old value whose new value differs or is empty, gives false. Example: old {en_US: Acme}
        // against new {en_US: Acme, zh_CN: X} is false at zh_CN. A null old key set gives true.
        Set<String> oldkeySet = (Set<String>) oldList.get(10);
        Set<String> newkeySet = (Set<String>) newList.get(10);
        //keyset进行合并
        if (oldkeySet != null) {
            oldkeySet.addAll(newkeySet);
            OrmLocaleValue oldBaseData = (OrmLocaleValue) oldList.get(11);
            OrmLocaleValue newBaseData = (OrmLocaleValue) newList.get(11);
            for (String key : oldkeySet) {
                String oldValue = oldBaseData.get(key);
                String newValue = newBaseData.get(key);
                // 如果说都是空，那么就是相等的。可以去除了
                if (StringUtils.isEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
                    continue;
                } // 如果说旧的是空，新的不是空，说明不相等
                else if (StringUtils.isEmpty(oldValue) && !StringUtils.isEmpty(newValue)) {
                    return false;
                } // 说明旧的不空，0进行对比
                else if (!StringUtils.isEmpty(oldValue) && !oldValue.equals(newValue)) {
                    return false;
                }
            }
        }
        return equal;
    }

    /**
     * Builds one change row from the two value lists, preferring the old list for the label and
     * the new list for most other fields. It returns without a row when both trimmed display
     * values are null or empty. Attachment rows get the new files in changeattachment and the old
     * files in attachment. Extension plugins then adjust the row, and default-flag fields get
     * localized labels before the row is appended.
     */
    public static void insertRow(String key, List<Object> oldList, List<Object> newList, EntryType entryType, EntryProp entryProp, DynamicObjectCollection tgtChangeEntry, String chgType) {
        log.info("新增分录开始" + key);
        String v1 = oldList == null ? null : oldList.get(1).toString().trim();
        String v2 = newList == null ? null : newList.get(1).toString().trim();
        log.info("新增分录开始V1:" + v1 + " ,v2:" + v2);
        if ((v1 == null || v1.equals("")) && (v2 == null || v2.equals(""))) {
            return;
        }

        //排除行政区域编码
        if (key != null && key.startsWith("scopeentity.longnumber")) {
            return;
        }
        DynamicObject tempRow = new DynamicObject(entryType);
        tempRow.set("chgfield", oldList == null ? newList.get(2) : oldList.get(2));
        tempRow.set("oldvalue", oldList == null ? null : oldList.get(1).toString());
        tempRow.set("newvalue", newList == null ? null : newList.get(1).toString());
        tempRow.set("fieldname", newList == null ? oldList.get(0) : newList.get(0));
        tempRow.set("entryname", newList == null ? oldList.get(4) : newList.get(4));
        tempRow.set("entryfieldname", key);
        tempRow.set("chgType", chgType);
        // srcbillid holds the new basedata id or raw code, and is null when the field exists only
        // in the old data.
        tempRow.set("srcbillid", newList == null ? null : newList.get(3));
        // srcentryid gets the row sequence and srcbillentryid the entry row id, from whichever
        // side exists.
        tempRow.set("srcentryid", newList == null ? oldList.get(5) : newList.get(5));
        tempRow.set("srcbillentryid", newList == null ? oldList.get(9) : newList.get(9));
        //其他
        tempRow.set("other", newList == null ? oldList.get(12) : newList.get(12));
        tempRow.set("infotype", newList == null ? oldList.get(6) : newList.get(6));
        // Only attachment fields (A) copy files. The new side goes through reUploadAtt, which
        // saves new attachment records and may throw if a cached temporary file has expired.
        if (tempRow.get("infotype") != null && tempRow.get("infotype").equals("A")) {
            //附件重新上传
            if (newList != null) {
                DynamicObjectCollection changeattachment = (DynamicObjectCollection) tempRow.get("changeattachment");
                DynamicObjectCollection newValue = (DynamicObjectCollection) newList.get(8);
                reUploadAtt(newValue, changeattachment);
            }

            if (oldList != null) {
                //旧附件填入attachment字段
                DynamicObjectCollection attachment = (DynamicObjectCollection) tempRow.get("attachment");

                DynamicObjectCollection old = (DynamicObjectCollection) oldList.get(8);
                int length = old.size();
                for (int i = 0; i < length; i++) {
                    DynamicObject dynamicObject = (DynamicObject) old.get(i);
                    DynamicObject obj = attachment.addNew();
                    // Position 1 of each old attachment row is the referenced attachment object;
                    // it is set into the new row as is.
                    obj.set(FBASEDATAID, dynamicObject.get(1));
                }
            }
        }
        // Each plugin receives the finished row before the default-flag handling below, so for
        // isdefault fields that handling overwrites any plugin change to oldvalue, newvalue and
        // srcbillid.
        ISrmSupChgInfoTypeInter defPlugin = new SrmSupChgInfoTypeDefService();
        PluginProxy<ISrmSupChgInfoTypeInter> pluginProxy = PluginProxy.create(defPlugin, ISrmSupChgInfoTypeInter.class, "SCM_SRM_SUPCHGINFOTYPE_EXT", null);
        List<ISrmSupChgInfoTypeInter> plugins = pluginProxy.getPlugins();
        if (plugins != null && !plugins.isEmpty()) {
            for (ISrmSupChgInfoTypeInter supChgInfoType : plugins) {
                supChgInfoType.handleDataByInfoType(tempRow);
            }
        }
        //如果是isdefault字段
        if (tempRow.get("fieldname").equals("isdefault") || tempRow.get("fieldname").equals("isdefault_link")) {
            // 旧值处理
            if (tempRow.get("oldvalue") == null || tempRow.get("oldvalue").equals("")) {
                tempRow.set("oldvalue", null);
            } else if (tempRow.get("oldvalue").equals("0")) {
                tempRow.set("oldvalue", ResManager.loadKDString("非默认", "SrmSupChgUtil_1", "scm-common"));
            } else {
                tempRow.set("oldvalue", ResManager.loadKDString("默认", "SrmSupChgUtil_2", "scm-common"));
            }

            //新值处理
            if (StringUtils.isEmpty(tempRow.get("newvalue")) || tempRow.get("newvalue").equals("0")) {
                tempRow.set("newvalue", ResManager.loadKDString("非默认", "SrmSupChgUtil_1", "scm-common"));
                tempRow.set("srcbillid", "0");
            } else {
                tempRow.set("newvalue", ResManager.loadKDString("默认", "SrmSupChgUtil_2", "scm-common"));
                tempRow.set("srcbillid", "1");
            }
        }
        tgtChangeEntry.add(tempRow);
        log.info("新增分录完成");
    }


    /***
     * 查询行政区域的名称
     */
    private static String queryAdminDivisionFullName(Object adminId) {
        // Returns the division's full name, or null when the id is an empty string, no record
        // matches, or fullname is null. readPropValue passes a Long, so the empty-string guard
        // does not apply there.
        if (adminId.equals("")) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", adminId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_admindivision", "id,name,fullname,country.id,country.name", filters);
        if (Objects.nonNull(dynamicObject) && Objects.nonNull(dynamicObject.get("fullname"))) {
            return dynamicObject.getString("fullname");
        } else {
            return null;
        }
    }

    public static void persistentAnex(DynamicObjectCollection attachmentCollection) {
    }


    /**
     * For each attachment row, creates and immediately saves a new bd_attachment record for the
     * same file and adds it to attCol. A null input does nothing. A url containing configKey is
     * read from the temporary file cache and uploaded to the attachment file service first.
     * Expired uploads do not stop the loop: their records are still saved with the marker url, and
     * afterwards one exception names them all, e.g. "a.pdf,b.doc".
     */
    public static void reUploadAtt(DynamicObjectCollection attachments, DynamicObjectCollection attCol) {
        if (attachments == null) {
            return;
        }

        boolean timeUp = false;
        StringBuilder attName = new StringBuilder();
        for (DynamicObject attachment : attachments) {
            DynamicObject bdAttachment = (DynamicObject) attachment.get(1);
            if (bdAttachment == null) {
                continue;
            }
            String url = bdAttachment.getString("url");
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attObj.set("name", bdAttachment.getString("name"));
            attObj.set("size", bdAttachment.getString("size"));
            if (!url.contains("configKey")) {
                attObj.set("url", url);
            } else {
                // 重新上传文件
                String reUploadUrl = uploadTempFile(url, bdAttachment.getString("name"));
                if ("field times up".equals(reUploadUrl)) {
                    // 临时文件过期
                    timeUp = true;
                    if (attName.length() > 0) {
                        attName.append(",");
                    }
                    attName.append(bdAttachment.getString("name"));
                }
                attObj.set("url", reUploadUrl);
            }

            // Each record gets a random uid, tempfile 1, a fresh ORM id, and a 26-character number
            // cut from a UUID. Modify time and type come from the source attachment, and the
            // creator is the current user.
            attObj.set("uid", "rc-upload-" + UUID.randomUUID());
            attObj.set("tempfile", 1);
            ORM orm = ORM.create();
            long id = orm.genLongId("bd_attachment");
            attObj.set("id", id);
            attObj.set("pageid", "");
            attObj.set("number", UUID.randomUUID().toString().substring(10));
            attObj.set("status", "B");
            Object lastModified = bdAttachment.get("modifytime");
            attObj.set("modifytime", lastModified);
            attObj.set("type", bdAttachment.get("type"));
            attObj.set("creator", UserServiceHelper.getCurrentUserId());
            SaveServiceHelper.save(new DynamicObject[]{attObj});

            attCol.addNew().set(FBASEDATAID, attObj);
        }
        if (timeUp) {
            // 临时文件已过期，请重新上传。
            throw new KDBizException(ResManager.loadKDString("附件{0}已过期，请重新上传。", "SrmSupChgUtil_15", "scm-common", attName.toString()));
        }
    }

    /**
     * Reads the file from the temporary file cache by url and uploads it under a path built from
     * tenant, account, a 32-character random id and the file name. It returns the service's
     * download url. Any exception in reading or uploading returns the marker string that
     * reUploadAtt checks instead.
     */
    private static String uploadTempFile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String downUrl = "";
        try {
            InputStream in = cache.getInputStream(url);
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // 生成随机的文件名
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
            FileItem fileItem = new FileItem(name, pathParam, in);
            downUrl = service.upload(fileItem);
        } catch (Exception e) {
            return "field times up";
        }
        return downUrl;
    }

    // 构建其他默认值：单据状态为保存态，记录供应商、组织、创建人、创建时间、来源
    public static void setDefault(String origin, DynamicObject newDataEntity, DynamicObject tgtDataEntity, String billName, long bizPartnerId) {
        // One server time reading fills both billdate and createtime so they match; creator is the
        // request's user, not a value from the entity.
        Date currDate = TimeServiceHelper.now();
        tgtDataEntity.set("supplier_id", newDataEntity.getPkValue());
        tgtDataEntity.set("org_id", newDataEntity.getLong("org.id"));
        tgtDataEntity.set("billdate", currDate);
        tgtDataEntity.set("billstatus", BillStatusEnum.SAVE.getVal());
        tgtDataEntity.set("creator", RequestContext.get().getUserId());
        tgtDataEntity.set("createtime", currDate);
        //来源
        tgtDataEntity.set("origin", origin);
        //商务伙伴
        tgtDataEntity.set("bizpartner_id", bizPartnerId);

    }

    /**
     * Property names skipped at every level of readPropValue, so ids, sequences and timestamps
     * never count as changes. Row sequences reach the value lists separately through the seq
     * argument.
     */
    private static final ArrayList<String> exceptFields = new ArrayList<>(Arrays.asList("seq", "id", "masterid", "createtime", "modifytime", "auditdate", "entry_exam"));

    /**
     * @param baseDataId        分录类型中用于存储 该条目对应的基础资料实体id
     * @param isOldChangeEntry  是否处理旧的变更分录
     * @param newValueMap       存储新的变更数据的MAP
     * @param oldValueMap       存储旧的变更数据的MAP
     * @param seq               旧的变更单分录的 序号
     * @param oldEntryIdSeqMap  新的变更单分录关联的 旧的变更单分录 Map->{新的分录id，旧的分录序号}
     */
    public static void readPropValue(DynamicObject dataEntity, String entryName, String refName, Object entryId, MainEntityType mainEntityType, Object baseDataId, boolean isOldChangeEntry, Map<String, List<Object>> newValueMap, Map<String, List<Object>> oldValueMap, String seq, Map<String, String> oldEntryIdSeqMap) {
        // Walks every property of dataEntity and stores, for each value field with both a value
        // and a label, a value list under a key in oldValueMap or newValueMap. Entry collections
        // are recursed row by row with the entry name and row id. Keys are the field name,
        // prefixed by entry or reference name, plus ".entryId" and the row id for entry fields,
        // e.g. "entry_bank.account.entryId1001". An exception on one property is logged and that
        // property is left out.
        IDataEntityType dType = dataEntity.getDataEntityType();
        DynamicObjectCollection rows;
        for (IDataEntityProperty property : dType.getProperties()) {
            String propName = property.getName();
            if (exceptFields.contains(propName)) {
                continue;
            }

            if ((property instanceof CollectionProperty) || (property instanceof EntryProp)) {
                rows = dataEntity.getDynamicObjectCollection(property);
                // Rows are sorted by seq and renumbered 1..n on the entity itself, so gaps such as
                // 2, 5, 9 become 1, 2, 3 before sequences are read.
                rows.sort((row1, row2) -> row1.getInt("seq") - row2.getInt("seq"));

                int i = 1;
                for (DynamicObject row : rows) {
                    row.set("seq", i++);
                }
                if (!(rows != null && rows.size() > 0)) {
                    continue;
                }
                for (DynamicObject row : rows) {
                    //此处 修改后的值的分录序号，可能与修改前的值分录序号相同
                    String newSeq = row.getString("seq");
                    //如果是要处理修改后的值的map，且 旧的分录序号与map关联的id，都不为null
                    if (!isOldChangeEntry && null != oldEntryIdSeqMap) {
                        //取出 旧的分录序号
                        newSeq = oldEntryIdSeqMap.get(String.valueOf(row.getPkValue()));
                        //若未关联旧的分录，序号则取新分录的序号
                        if (newSeq == null) {
                            newSeq = row.getString("seq");
                        }
                    }
                    //如果新增的行，新的值的map的key 前缀要和旧的值的map的key 前缀一样，即用旧的key序号前缀
                    readPropValue(row, property.toString(), refName, row.getPkValue(), mainEntityType, baseDataId, isOldChangeEntry, newValueMap, oldValueMap, newSeq, oldEntryIdSeqMap);
                }


                continue;
            }
            String key = null;
            Object propValue = null;
            String propDisplayName = null;
            String infoType = null;
            StringBuilder attachmentUrl = new StringBuilder();
            DynamicObjectCollection attachmentCollection = null;
            OrmLocaleValue ormLocaleValue = null;
            String other = null;
            Set<String> mlkeySet = new HashSet<String>(20);
            // Reset for each property, so a value passed in by the caller never reaches a list.
            baseDataId = 0;

            try {
                if (null != entryName && null != refName) {
                    // Example: entry entry_bank with no reference name and property account gives
                    // entry_bank.account.
                    key = entryName + "." + refName + "." + property.getName();
                } else if (null != entryName) {
                    key = entryName + "." + property.getName();
                } else if (null != refName) {
                    key = refName + "." + property.getName();
                } else {
                    key = property.getName();
                }
                if (entryId != null) {
                    // An unsaved row has id 0, so a random int goes before the suffix, e.g.
                    // entry_bank.account-1234.entryId0. Such keys differ per field and per run and
                    // are not expected to match the other map, so these fields are reported as
                    // additions.
                    if (Long.parseLong(entryId.toString()) == 0) {
                        key = key + new SecureRandom().nextInt();
                    }
                    key = key + ".entryId" + entryId;
                }
                // Complex, assistant and basedata fields are handled in the final else branch; all
                // other field types are handled by type below.
                if (!(property instanceof ComplexProperty) && !(property instanceof AssistantProp) && !(property instanceof BasedataProp)) {
                    if (property instanceof MulBasedataProp) {
                        // Names and ids are joined with commas, e.g. rows A (id 1) and B (id 2)
                        // give "A,B" and "1,2". No rows give empty strings, which insertRow
                        // ignores when both sides are empty.
                        DynamicObjectCollection mulBasedataRows = dataEntity.getDynamicObjectCollection(property);
                        propValue = "";
                        baseDataId = "";

                        DynamicObject basedata = null;
                        for (DynamicObject row : mulBasedataRows) {
                            basedata = (DynamicObject) row.get(1);
                            if (propValue.toString().length() < 1) {
                                propValue = basedata.getLocaleString("name");
                                baseDataId = basedata.getPkValue();
                            } else {

                                propValue = propValue + "," + basedata.getString("name");
                                baseDataId = baseDataId + "," + basedata.getPkValue();
                            }
                        }
                        infoType = "M";
                    } else if (property instanceof MulComboProp) {
                        // The stored value is a comma-wrapped code list. For example, ",1,3," with
                        // items 1 Red, 2 Green and 3 Blue gives "Red,Blue,", and ",1,3," stays at
                        // index 3 for the Z comparison.
                        baseDataId = dataEntity.get(property);
                        String baseDataIdStr = (String) baseDataId;
                        propValue = "";
                        MulComboProp comb = (MulComboProp) property;

                        for (ValueMapItem item : comb.getComboItems()) {
                            if (baseDataIdStr.indexOf("," + item.getValue() + ",") > -1) {
                                propValue = propValue + item.getName() + ",";
                            }
                        }
                        infoType = "Z";
                    } else if (property instanceof ComboProp) {
                        // A code with no matching item leaves the value null, so the field is not
                        // recorded.
                        baseDataId = dataEntity.get(property);
                        ComboProp comb = (ComboProp) property;
                        for (ValueMapItem item : comb.getComboItems()) {
                            if (item.getValue().equals(baseDataId)) {
                                propValue = item.getName();
                                break;
                            }
                        }
                        infoType = "Z";
                    } else if (property instanceof DateTimeProp) {
                        Object obj = dataEntity.get(property);
                        if (null != obj) {
                            // Only the date part is kept, so a change of time of day alone is not
                            // reported.
                            propValue = DateUtil.date2strByLocalDateTime(dataEntity.getDate(property), "yyyy-MM-dd");
                        }

                        infoType = "D";
                    } else if (property instanceof BooleanProp) {
                        // Booleans become 1 or 0, the form insertRow's default-flag handling
                        // expects.
                        propValue = ((Boolean) dataEntity.get(property)) ? 1 : 0;
                        infoType = "B";
                    } else if (property instanceof AdminDivisionProp) {
                        // The stored id is resolved to the division's full name. With no full name
                        // the value stays null and the field is left out.
                        baseDataId = dataEntity.get(property);
                        if (Objects.nonNull(baseDataId)) {
                            String fullName = queryAdminDivisionFullName(Long.parseLong(baseDataId.toString()));
                            if (!StringUtils.isEmpty(fullName)) {
                                propValue = fullName;
                                infoType = "Q";
                            }
                        }
                    } else if (property instanceof PictureProp) {
                        infoType = "P";
                        propValue = dataEntity.get(property);
                    } else if (property instanceof MuliLangTextProp) {
                        infoType = "L";
                        // The display value lists each non-empty locale except GLang as
                        // key:value;. The comparison string also keeps GLang, using ::: and ;;;
                        // separators. For example, {en_US: Acme, GLang: Acme} gives "en_US:Acme;"
                        // and "en_US:::Acme;;;GLang:::Acme;;;" in entry order. Every locale key,
                        // even an empty one, enters the key set used by checkMulEqual.
                        OrmLocaleValue localValue = (OrmLocaleValue) dataEntity.get(property);
                        Set<Map.Entry<String, String>> entrys = localValue.entrySet();
                        StringBuilder valueStr = new StringBuilder();
                        StringBuilder baseDataIdStr = new StringBuilder();
                        for (Map.Entry<String, String> entry : entrys) {
                            //提供界面显示，就缺一个key
                            mlkeySet.add(entry.getKey());
                            if (!StringUtils.isEmpty(entry.getValue())) {
                                if (!"GLang".equals(entry.getKey()) && entry.getValue() != null) {
                                    valueStr.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
                                }
                                //存入other，提供比较
                                baseDataIdStr.append(entry.getKey()).append(":::").append(entry.getValue()).append(";;;");
                            }
                        }
                        propValue = valueStr.toString();
                        ormLocaleValue = localValue;
                        other = baseDataIdStr.toString();
                    } else {
                        propValue = dataEntity.get(property);
                        if (property instanceof DecimalProp) {
                            // Decimals are normalized so scale alone does not count as a change,
                            // e.g. 12.500 becomes 12.5 and 100.00 becomes 100.
                            propValue = new BigDecimal(String.valueOf(propValue)).stripTrailingZeros().toPlainString();
                        }
                        infoType = "S";
                    }
                } else {
                    // Reference fields show the basedata type's configured name field when it has
                    // one, otherwise name, and put the referenced id at index 3. A null reference
                    // records nothing.
                    DynamicObject dyn = dataEntity.getDynamicObject(property);
                    if (null != dyn) {
                        if (property instanceof BasedataProp) {
                            BasedataEntityType dataEntityType = (BasedataEntityType) dyn.getDataEntityType();
                            String nameProperty = dataEntityType.getNameProperty();
                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(nameProperty)) {
                                propValue = dyn.getString(nameProperty);
                            } else {
                                propValue = dyn.getString("name");
                            }
                        } else {
                            propValue = dyn.getString("name");
                        }
                        baseDataId = dyn.getLong("id");
                        infoType = "Q";
                    }
                }

                // Plugins from the extension point, with SrmSupChgInfoTypeDefService as the
                // default, can reclassify the field. A non-empty info type replaces the one above,
                // a non-null value replaces the display value, and later plugins win.
                ISrmSupChgInfoTypeInter defPlugin = new SrmSupChgInfoTypeDefService();
                PluginProxy<ISrmSupChgInfoTypeInter> pluginProxy = PluginProxy.create(defPlugin, ISrmSupChgInfoTypeInter.class, "SCM_SRM_SUPCHGINFOTYPE_EXT", null);
                List<ISrmSupChgInfoTypeInter> plugins = pluginProxy.getPlugins();
                if (plugins != null && !plugins.isEmpty()) {
                    for (ISrmSupChgInfoTypeInter supChgInfoType : plugins) {
                        String result = supChgInfoType.getInfoType(dataEntity, property);
                        if (result != null && !result.equals("")) {
                            infoType = result;
                            Object extPropValue = supChgInfoType.getPropValueByDataEntity(dataEntity, property);
                            if (extPropValue != null) {
                                propValue = extPropValue;
                            }
                        }
                    }
                }
                // Attachment fields override any plugin result. Names are joined with semicolons
                // (a.pdf and b.pdf give "a.pdf;b.pdf"), urls are concatenated without a separator,
                // and the collection itself is kept at index 8 for insertRow.
                if (property instanceof AttachmentProp) {
                    DynamicObjectCollection originAttachments = (DynamicObjectCollection) dataEntity.get(property);
                    StringBuilder propBuilder = new StringBuilder();
                    int size = originAttachments.size();
                    int length = 0;
                    if (size > 1) {
                        for (DynamicObject attachment : originAttachments) {
                            DynamicObject content = (DynamicObject) attachment.get(1);
                            if (length < size - 1) {
                                propBuilder.append(content.getString("name")).append(';');
                            } else {
                                propBuilder.append(content.getString("name"));
                            }
                            attachmentUrl.append(content.getString("url"));
                            length++;
                        }
                    } else {
                        for (DynamicObject attachment : originAttachments) {
                            DynamicObject content = (DynamicObject) attachment.get(1);
                            propBuilder.append(content.getString("name"));
                            attachmentUrl.append(content.getString("url"));
                        }
                    }
                    propValue = propBuilder.toString();

                    attachmentCollection = originAttachments;
                    infoType = "A";
                }
                if (null != entryName) {

                    // For entry fields, the label combines the entry label, the row sequence and
                    // the field label. The entry's text key field, when there is one, is added so
                    // the row can be recognized.
                    EntityType entityType = (EntityType) mainEntityType.getAllEntities().get(entryName);
                    DynamicProperty entryProperty = (DynamicProperty) mainEntityType.getProperty(entryName);
                    LocaleString entryDisplayName = entryProperty.getDisplayName();

                    Object keyValue = null;
                    //字符串分录字段,获取主键Value
                    if (entryProperty instanceof EntryProp) {
                        EntryProp entryPro = (EntryProp) entryProperty;
                        String keyFieldId = entryPro.getKeyFieldId();
                        DynamicProperty keyFieldProp = entityType.getProperty(keyFieldId);
                        if (keyFieldProp instanceof TextProp) {
                            //主键为字符串，取主键值用于显示
                            keyValue = dataEntity.get(keyFieldId);
                        }

                    }
                    DynamicProperty fieldProperty = entityType.getProperty(propName);
                    LocaleString fieldDisplayName = fieldProperty == null ? null : fieldProperty.getDisplayName();
                    // Rows with id 0 use the current-row wording with their own sequence. Saved
                    // rows use the original-row wording, which in the new pass carries the former
                    // sequence from oldEntryIdSeqMap.
                    if (entryId != null && Long.parseLong(entryId.toString()) == 0) {
                        if (entryDisplayName != null && fieldDisplayName != null) {
                            //格式化输出 比对后的值的 字段显示名称
                            propDisplayName = MessageFormat.format(ResManager.loadKDString("{0}-现第{1}行-{2}", "SrmSupChgUtil_11", "scm-common"), entryDisplayName, seq, fieldDisplayName);
                        }
                        if (Objects.nonNull(keyValue) && null != entryDisplayName && null != fieldDisplayName) {
                            propDisplayName = MessageFormat.format(ResManager.loadKDString("{0}-现第{1}行 {2}-{3}", "SrmSupChgUtil_12", "scm-common"), entryDisplayName, seq, keyValue, fieldDisplayName);
                        }
                    } else {
                        if (entryDisplayName != null && fieldDisplayName != null) {
                            propDisplayName = MessageFormat.format(ResManager.loadKDString("{0}-原第{1}行-{2}", "SrmSupChgUtil_13", "scm-common"), entryDisplayName, seq, fieldDisplayName);
                        }
                        if (Objects.nonNull(keyValue) && null != entryDisplayName && null != fieldDisplayName) {
                            propDisplayName = MessageFormat.format(ResManager.loadKDString("{0}-原第{1}行 {2}-{3}", "SrmSupChgUtil_14", "scm-common"), entryDisplayName, seq, keyValue, fieldDisplayName);
                        }
                    }
                } else {
                    // Header fields take their label from the main entity; a reference name puts
                    // its own label before an underscore.
                    if (null != refName) {
                        if (Objects.nonNull(mainEntityType.getProperty(refName)) && Objects.nonNull(mainEntityType.getProperty(propName))) {
                            propDisplayName = mainEntityType.getProperty(refName).getDisplayName().toString() + "_" + mainEntityType.getProperty(propName).getDisplayName();
                        }
                    } else if (Objects.nonNull(mainEntityType.getProperty(propName))) {
                        Object proname = mainEntityType.getProperty(propName).getDisplayName();
                        propDisplayName = proname == null ? null : proname.toString();
                    }
                }

            } catch (Exception e) {
                //字段值差异分析统计异常
                log.error(e);
            } finally {
                // Only complete entries are stored. A null value (unmatched combo, empty date or
                // reference) or a missing label keeps the field out of its map. A field emptied
                // since the last save therefore shows as removed, and one newly filled shows as
                // added.
                if (key != null && propName != null && propValue != null && propDisplayName != null) {
                    // The add order fixes the indexes that compareAndCreateEntry, insertRow,
                    // insertPicRow and pushSupChgBill read; changing it breaks all of them.
                    List<Object> tempList = new ArrayList<Object>();
                    tempList.add(propName);
                    tempList.add(propValue);
                    tempList.add(propDisplayName);
                    tempList.add(baseDataId);
                    if (entryName != null) {
                        tempList.add(entryName);
                    } else {
                        tempList.add(refName);
                    }
                    tempList.add(seq);
                    tempList.add(infoType);
                    tempList.add(attachmentUrl.toString());
                    tempList.add(attachmentCollection);
                    tempList.add(entryId);
                    tempList.add(mlkeySet);
                    tempList.add(ormLocaleValue);
                    tempList.add(other);
                    // The flag alone picks the map, so a second call with the same flag overwrites
                    // keys already present.
                    if (isOldChangeEntry) {
                        oldValueMap.put(key, tempList);
                    } else {
                        newValueMap.put(key, tempList);
                    }
                }
            }
        }
    }
}
