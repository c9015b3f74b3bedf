/*
 * Checks supplier registration and change bills before they go further, and reports each problem
 * as a localized message. Most checks append a line to a shared StringBuilder and clear a success
 * flag. The public entry points return both in a Map under the keys "succed" and "message".
 * supRegValidator runs the base-info, qualification, bank, contact and shareholding checks in
 * sequence, handing the flag from one to the next. validateLinkUserInfo reads and rewrites a map
 * of that shape, so it is meant to run after supRegValidator on the same map. Many checks query
 * existing suppliers, users, change bills and RFI bills, so their results depend on the database
 * at call time.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Every method here is static, and the only static state is the bill-type set below, which is
 * filled once when the class loads.
 */
public class SrmCommonValidator {

    /**
     * Holds the bill type names that isVerifyCode accepts; the static block below adds the single
     * entry.
     */
    private static final Set<String> verifiedBill = new HashSet<String>();

    static {
        verifiedBill.add("srm_supplierchg");
    }

    private static final int ENTRY_MAX_PROVINCE_NUM = 34;

    // 是否为需要校验的单据类型
    protected static boolean isVerifyCode(String billType) {
        // Matching is exact, so a bill type is accepted only when it equals one of the stored
        // names.
        if (verifiedBill.contains(billType)) {
            return true;
        }
        return false;
    }

    /**
     * Goal:供应商注册
     * Remarks:校验基本信息、资质信息、财务信息、联系人信息及股权信息
     */
    public static Map<String, Object> supRegValidator(ExtendedDataEntity rowDataEntity) {
        // Built up and returned with "succed" (Boolean) and "message" (the StringBuilder itself,
        // not a String).
        Map<String, Object> resultMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // 基本信息
        boolean isSucced = validateBaseInfo(rowDataEntity, sb, true);
        // 资质信息
        DynamicObjectCollection aptitudeRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_aptitude");
        // Each section check takes the flag from the step before it and returns it. None of them
        // sets it back to true, so one failure anywhere keeps the final result false.
        isSucced = validateAptitude(aptitudeRows, sb, isSucced);
        // 财务信息
        DynamicObjectCollection bankRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_bank");
        isSucced = validateBank(bankRows, sb, isSucced);
        // 业务联系人信息
        DynamicObjectCollection linkRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_link");
        // When the contact entry is null or empty, every contact check is skipped, including the
        // rule that one default contact is required.
        if (linkRows != null && linkRows.size() != 0) {

            // One-based row number used in messages. It advances for every row, so the numbers
            // match the rows as the user sees them.
            int i = 1;
            // These lists gather only values that passed their own checks, and they feed the
            // duplicate detection after the loop.
            List<String> mobiles = new ArrayList<>();
            List<String> email1s = new ArrayList<>();
            int count = 0;
            for (DynamicObject row : linkRows) {
                String name1 = row.getString("name1");
                String entryMobile = row.getString("mobile1");
                String entryEmail = row.getString("email1");
                boolean availableEntryPhone = true;
                boolean availableEntryEmail = true;
                StringBuilder accountEntryMessage = new StringBuilder();
                // Only a null name is rejected here; an empty string passes this check.
                if (name1 == null) {
                    sb.append(MessageFormat.format(
                            ResManager.loadKDString("“联系人信息页签>联系人信息>第{0}行：{1}姓名”无效", "SrmCommonValidator_20", "scm-common"),
                            i, name1)).append("\n");
                    isSucced = false;
                }
                //邮箱和手机都为空时 算未通过校验
                if ((entryEmail != null && !entryEmail.isEmpty())
                        || (entryMobile != null && !entryMobile.isEmpty())) {
                    // The mobile is checked before the email. Because of the else-if, a row with a
                    // bad mobile and a bad email reports only the mobile, and its email stays
                    // marked as valid.
                    if (entryMobile != null && !entryMobile.isEmpty() && !isPhoneValid(entryMobile)) {
                        accountEntryMessage
                                .append(ResManager.loadKDString(
                                        "“联系人信息页签>联系人信息>手机(账号)”无效。", "SrmCommonValidator_35", "scm-common"))
                                .append("\n");
                        availableEntryPhone = false;
                    } else if (entryEmail != null && !entryEmail.isEmpty() && !StringUtils.isEmail(entryEmail)) {
                        accountEntryMessage
                                .append(ResManager.loadKDString("“联系人信息页签>联系人信息>邮箱”无效。",
                                        "SrmCommonValidator_36", "scm-common"))
                                .append("\n");
                        availableEntryEmail = false;
                    }
                } else {
                    // With neither mobile nor email given, both messages are added so the user
                    // sees that one of them is required.
                    accountEntryMessage.append(ResManager.loadKDString("“联系人信息页签>联系人信息>手机(账号)”无效。",
                            "SrmCommonValidator_35", "scm-common")).append("\n");
                    availableEntryPhone = false;
                    accountEntryMessage.append(ResManager.loadKDString("“联系人信息页签>联系人信息>邮箱”无效。",
                            "SrmCommonValidator_36", "scm-common")).append("\n");
                    availableEntryEmail = false;
                }
                // Row messages are held back in their own buffer and appended only when the row
                // actually failed.
                if (!availableEntryEmail || !availableEntryPhone) {
                    isSucced = false;
                    sb.append(accountEntryMessage);
                }
                // An email is collected whenever it was not flagged, which includes a row where
                // the email was never checked because the mobile failed first.
                if (availableEntryEmail && StringUtils.isNotEmpty(entryEmail)) {
                    email1s.add(entryEmail);
                }
                if (availableEntryPhone && StringUtils.isNotEmpty(entryMobile)) {
                    mobiles.add(entryMobile);
                }
                // 默认联系人不能大于1个
                if (row.getBoolean("isdefault_link")) {
                    count++;
                }

                i++;
            }
            // Exactly one default contact is required. For example, two rows marked default give
            // the "no more than one" message and zero rows give the "must set one" message.
            if (count > 1) {
                sb.append(ResManager.loadKDString("“联系人信息页签>联系人信息>默认联系人”不能多于1个",
                        "SrmCommonValidator_22", "scm-common")).append("\n");
                isSucced = false;
            } else if (count == 0) {
                sb.append(ResManager.loadKDString("“联系人信息页签>联系人信息”必须设置一个默认联系人。",
                        "SrmCommonValidator_23", "scm-common")).append("\n");
                isSucced = false;
            }
            // 校验注册页面手机号重复
            if (mobiles.size() > 0) {
                // Counts each mobile. For instance, the values A, A, B give {A=2, B=1}, so only A
                // is reported, once, however many times it repeats.
                Map<String, Long> groupMap = mobiles.stream()
                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                if (Objects.nonNull(groupMap) && groupMap.size() > 0) {
                    List<String> distinctMobiles = groupMap.keySet().stream()
                            .filter(key -> groupMap.get(key) > 1L).distinct().collect(Collectors.toList());
                    if (distinctMobiles.size() > 0) {
                        isSucced = false;
                        distinctMobiles.forEach(x -> sb
                                .append(MessageFormat.format(ResManager.loadKDString(
                                        "“联系人信息页签>联系人信息>手机号码{0}”重复。", "SrmCommonValidator_37",
                                        "scm-common"), x))
                                .append("\n"));
                    }
                }
            }
            //校验注册页面邮箱重复
            if (email1s.size() > 0) {
                // Same counting as for mobiles, applied to the collected emails.
                Map<String, Long> groupMap = email1s.stream()
                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                if (Objects.nonNull(groupMap) && groupMap.size() > 0) {
                    List<String> distinctEmail1s = groupMap.keySet().stream()
                            .filter(key -> groupMap.get(key) > 1L).distinct().collect(Collectors.toList());
                    if (distinctEmail1s.size() > 0) {
                        isSucced = false;
                        distinctEmail1s.forEach(x -> sb
                                .append(MessageFormat.format(ResManager
                                                .loadKDString("联系人信息页签>联系人信息>邮箱{0}重复。",
                                                        "SrmCommonValidator_38", "scm-common"),
                                        x))
                                .append("\n"));
                    }
                }
            }

        }

        //进行股权信息持股比的校验
        DynamicObjectCollection regstockentry = rowDataEntity.getDataEntity().getDynamicObjectCollection("regstockentry");
        // The shareholding check runs even when there are no contact rows. Its message is appended
        // without a trailing newline.
        if (!validateStockratio(regstockentry)){
            sb.append(ResManager.loadKDString("股权信息中持股比列大于100%",
                    "SrmCommonValidator_41", "scm-common"));
            isSucced = false;
        }
        resultMap.put("succed", isSucced);
        resultMap.put("message", sb);
        return resultMap;
    }

    /**
     * Checks that every qualification type marked required and enabled for the company types on
     * the bill appears in the qualification entry. When the feature parameter is off, the map
     * holds only "succed"=true and neither lookup map.
     */
    public static Map<String, Object> aptitudeMustInputValidate(ExtendedDataEntity rowDataEntity) {
        Map<String, Object> resultMap = new HashMap<>();
        Boolean enableNewQualification = ParamConfigUtil.getCacheBooleanParamConfig("enableNewQualification");
        if (!enableNewQualification) {
            resultMap.put("succed", true);
            return resultMap;
        }
        DynamicObjectCollection aptitudeRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_aptitude");
        // Sets collapse repeated company types and qualification types, so the configuration query
        // and the membership test each see a value once.
        HashSet<Long> companyIdSet = new HashSet<>();
        HashSet<Long> aptitudeIdSet = new HashSet<>();
        for (DynamicObject dyn: aptitudeRows) {
            companyIdSet.add(dyn.getLong("companytype.id"));
            aptitudeIdSet.add(dyn.getLong("aptitudetype1.id"));
        }
        // Only configurations belonging to the company types on the bill and marked required and
        // enabled are loaded.
        QFilter qFilter = new QFilter("group.id", "in", companyIdSet);
        qFilter.and(new QFilter("required", "=", true));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] qualificationConfigs = BusinessDataServiceHelper.load("bd_qualification_config", "qfttype,required,group", new QFilter[] {qFilter});
        boolean flag = true;
        HashMap<Object, DynamicObject> quatypeMap = new HashMap<>();
        HashMap<Object, DynamicObject> omissionMap = new HashMap<>(); //漏填的资质配置映射
        // quatypeMap gets every required type keyed by its id, and omissionMap gets the missing
        // ones mapped to their company-type group. If one type is required by several groups, the
        // last loaded config wins for that key.
        for (DynamicObject quaconfig : qualificationConfigs) {
            long qfttypeId = quaconfig.getLong("qfttype.id");
            quatypeMap.put(qfttypeId, quaconfig.getDynamicObject("qfttype"));
            if (!aptitudeIdSet.contains(qfttypeId)) {
                omissionMap.put(qfttypeId, quaconfig.getDynamicObject("group"));
                flag = false;
            }
        }
        resultMap.put("succed", flag);
        resultMap.put("quatypeMap", quatypeMap);
        resultMap.put("omissionMap", omissionMap);
        return resultMap;
    }
    //校验股权持股比
    public static boolean validateStockratio(DynamicObjectCollection regstockentry){
        if (!CollectionUtils.isEmpty(regstockentry)){
            BigDecimal stockratioAdd = regstockentry.stream().map(x -> x.getBigDecimal("stockratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (Objects.nonNull(stockratioAdd) && stockratioAdd.compareTo(new BigDecimal(100)) > 0){
                return false;
            }
        }
        return true;
    }

    // 联系人信息账号校验
    public static void validateLinkUserInfo(ExtendedDataEntity rowDataEntity, Map<String, Object> resultMap) {
        // Checks that the registration account (the header "phone" field) does not already belong
        // to an enabled platform user, using the contact row whose mobile or email equals that
        // account.
        DynamicObjectCollection linkRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entry_link");
        boolean isSucced = true;
        Object succedValue = resultMap.get("succed");
        StringBuilder stringBuilder = new StringBuilder();
        // When the map has no Boolean "succed", the check starts as passed with an empty message.
        // Otherwise the earlier text is copied in so the rewrite below keeps it.
        if (succedValue instanceof Boolean) {
            isSucced = (Boolean)resultMap.get("succed");
            stringBuilder.append(resultMap.get("message"));
        }

        if (linkRows != null && linkRows.size() != 0) {
            QFilter qFilter = null;
            // phone 手机或者邮箱唯一性校验
            String phone = Objects.toString(rowDataEntity.getDataEntity().getString("phone"), "").trim();
            // Each matching row replaces qFilter, so when several rows match the account, only the
            // last one is queried.
            for (DynamicObject row : linkRows) {
                String entryMobile = row.getString("mobile1");
                String entryEmail = row.getString("email1");
                // An email match takes priority. The filter then finds users whose email is the
                // account or whose phone is that row's mobile, so a clash on either contact value
                // is caught.
                if (entryEmail != null && !entryEmail.isEmpty() && phone.equals(entryEmail)) {
                    qFilter = new QFilter("email", "=", phone);
                    if (entryMobile != null && !entryMobile.isEmpty()) {
                        qFilter.or("phone", "=", entryMobile);
                    }
                } else if (entryMobile != null && !entryMobile.isEmpty() && phone.equals(entryMobile)) {
                    qFilter = new QFilter("phone", "=", phone);
                    if (entryEmail != null && !entryEmail.isEmpty()) {
                        qFilter.or("email", "=", entryEmail);
                    }
                }
            }
            // With no matching row there is no query, but the map is still rewritten below with
            // the carried-over result.
            if (qFilter != null) {
                qFilter.and("enable", "=", "1");
                List<Long> bosUserPkIds = new ArrayList<>(1);
                // Only whether a user exists matters, so the query is capped at one row. The
                // try-with-resources block closes the DataSet.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        RequestContext.get().getTraceId(), "bos_user", "id,enable", new QFilter[]{qFilter}, "id", 1)) {
                    dataSet.forEach(row -> bosUserPkIds.add(row.getLong("id")));
                }
                if (!bosUserPkIds.isEmpty()) {
                    isSucced = false;
                    stringBuilder.append(ResManager.loadKDString("联系人信息页签的“联系人信息注册账号邮箱或手机号”已在系统存在对应人员信息。", "SrmCommonValidator_32", "scm-common")).append("\n");
                }
            }
            // The map is written only when contact rows exist; with no rows, the caller's map is
            // left unchanged.
            resultMap.put("succed", isSucced);
            resultMap.put("message", stringBuilder);
        }
    }

    /**
     * 基本信息校验
     *
     * @param rowDataEntity
     * @param sb
     * @param isSucced
     * @return
     */
    private static boolean validateBaseInfo(ExtendedDataEntity rowDataEntity, StringBuilder sb, boolean isSucced) {
        // Validates the header fields and appends a message for each failure. It returns the
        // combined result and starts from the flag passed in.
        Object id = rowDataEntity.getDataEntity().get("id");
        String name = rowDataEntity.getDataEntity().getString("name");
        String linkman = rowDataEntity.getDataEntity().getString("linkman");
        String creditno = rowDataEntity.getDataEntity().getString("societycreditcode");
        DynamicObject org = rowDataEntity.getDataEntity().getDynamicObject("org");
        String billname = rowDataEntity.getDataEntity().getDynamicObjectType().getName();
        boolean flag = isSucced;
        // Change bills use the change-specific name check, and registration bills other than
        // srm_supplierreg use the registration name and credit-code check. srm_supplierreg skips
        // uniqueness here. The helper's result replaces flag rather than being combined with it;
        // supRegValidator passes true, so nothing is lost there.
        if ("srm_supplierchg".equals(billname) || "adm_supplierchg".equals(billname)) {//供应商变更
            // 校验名称重复
            flag = chgValidateNameAndCreditcode(rowDataEntity, sb, id, org, name, creditno, billname);
        } else if (!"srm_supplierreg".equals(billname)) {

            flag = registerValidateNameAndCreditcode(rowDataEntity, sb, id, org, name, creditno, billname);
        }
        // 归属组织
        if (org == null) {
            sb.append(ResManager.loadKDString("基本信息页签的“注册审批单位”不能为空。", "SrmCommonValidator_42", "scm-common")).append("\n");
            flag = false;
        }
        if (rowDataEntity.getDataEntity().get("curr") == null) {
            sb.append(ResManager.loadKDString("基本信息页签的“币种”不能为空。", "SrmCommonValidator_5", "scm-common")).append("\n");
            flag = false;
        }

        boolean availableAccount = true;
        StringBuilder accountMessage = new StringBuilder();
        //供应商自助注册时的账号主要检验手机号 可输入座机 账号为手机格式校验+86 如果有-号做分割
        String accountNum = rowDataEntity.getDataEntity().getString("phone");
        // The account passes if it is either a valid email or a phone accepted by isPhoneValid; an
        // empty or null account always fails.
        if (accountNum != null && !accountNum.isEmpty()) {
            if (!StringUtils.isEmail(accountNum) && !isPhoneValid(accountNum)) {
                accountMessage.append(ResManager
                        .loadKDString("基本信息页签的“账号(手机/邮箱)”无效。", "SrmCommonValidator_9", "scm-common"))
                        .append("\n");
                availableAccount = false;
            }
        } else {
            accountMessage.append(ResManager.loadKDString("基本信息页签的“账号(手机/邮箱)”无效。",
                    "SrmCommonValidator_9", "scm-common")).append("\n");
            availableAccount = false;
        }
        if (!availableAccount) {
            flag = false;
            sb.append(accountMessage);
        }

        // Only the exact value "administrator" is rejected here; blank names are caught by the
        // next check.
        if (StringUtils.equals("administrator", linkman)) {
            sb.append(ResManager.loadKDString("不能注册用户名为“administrator”的用户。", "SrmCommonValidator_44",
                    "scm-common")).append("\n");
            flag = false;
        }

        if (linkman == null || linkman.trim().equals("")) {
            flag = false;
            sb.append(ResManager.loadKDString("“基本信息页签>系统管理员姓名”无效",
                    "SrmCommonValidator_10", "scm-common")).append("\n");
        }
        Date regDate = rowDataEntity.getDataEntity().getDate("regDate");
        // 企业注册时间不能大于当前日期
        if (regDate != null && TimeServiceHelper.now().before(regDate)) {
            sb.append(ResManager.loadKDString("“基本信息页签>企业注册时间”不能大于当前时间。", "SrmCommonValidator_31",
                    "scm-common")).append("\n");
            flag = false;
        }

        //校验上市日期大于当前日期
        Date listedDate = rowDataEntity.getDataEntity().getDate("listeddate");
        if (listedDate != null && TimeServiceHelper.now().before(listedDate)) {
            sb.append(ResManager.loadKDString("基本信息页签的“企业上市时间”不能大于当前时间。",
                    "SrmCommonValidator_30", "scm-common")).append("\n");
            flag = false;
        }
        //校验企业上市日期不能小于企业注册时间
        if (listedDate != null && regDate != null && listedDate.before(regDate)) {
            sb.append(ResManager.loadKDString("“基本信息页签>公司成立日期”不能晚于上市日期", "SrmCommonValidator_29",
                    "scm-common")).append("\n");
            flag = false;
        }
        // 校验供应商名称和信用代码是否与待处理状态的供应商变更单相同
        if (flag) {
            // 存在待处理状态下相同名称或信用代码的变更单，前台提示
            Map<String, Boolean> checkResults = validateSupchange(name, creditno);
            // Keys are present only for field names found in pending changes, and a true value
            // means some pending change sets that field to this bill's value.
            if (checkResults != null) {
                for (Map.Entry<String, Boolean> entry : checkResults.entrySet()) {
                    if ("name".equals(entry.getKey()) && entry.getValue()) {
                        sb.append(ResManager.loadKDString("存在待处理状态下相同名称的注册资料变更单，请联系采购方。",
                                "SrmCommonValidator_45", "scm-common"));
                        flag = false;
                    } else if ("societycreditcode".equals(entry.getKey()) && entry.getValue()) {
                        sb.append(ResManager.loadKDString("存在待处理状态下相同信用代码的注册资料变更单，请联系采购方。",
                                "SrmCommonValidator_46", "scm-common"));
                        flag = false;
                    }
                }
            }

            // 存在已提交状态下相同名称的发放RFI单，前台提示
            if (validateIssuerfi(name)) {
                sb.append(ResManager.loadKDString("存在已提交状态下相同名称的发放RFI单，请联系采购方。",
                        "SrmCommonValidator_47", "scm-common"));
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Validates the name for change bills. A blank name is an error, a name already used by
     * another supplier is an error, and so is a blacklisted enterprise. The credit code is not
     * required on this path.
     */
    private static boolean chgValidateNameAndCreditcode(ExtendedDataEntity rowDataEntity, StringBuilder sb, Object id,
                                                        DynamicObject org, String name, String creditno, String billname) {
        boolean flag = true;
        // 名称不能为空
        if (name != null && !name.trim().equals("")) {
            boolean isexist = false;
            // Searches other admitted suppliers with the same name but a different credit code. A
            // record that shares both name and credit code is not treated as a clash here.
            QFilter qFilter = new QFilter("name", "=", name).and("societycreditcode", "!=", creditno).and("id",
                    "!=", id);
            String orgField = null;
            Object orgPk = null;
            // With an organization set, the search is limited to it; without one, all
            // organizations are searched.
            if (Objects.nonNull(org)) {
                orgField = "org";
                orgPk = org.getPkValue();
                qFilter.and(orgField, "=", orgPk);
            }
            DynamicObject srmSupplier = QueryServiceHelper.queryOne("adm_supplier", "id", new QFilter[]{qFilter});
            // The master supplier table is checked only when no admitted supplier clashed, so at
            // most one of the two queries decides isexist.
            if (srmSupplier == null) {
                QFilter filter = new QFilter("name", "=", name);
                // The master supplier linked to this change bill is excluded, so the supplier
                // being changed does not clash with its own name.
                DynamicObject supplier = rowDataEntity.getDataEntity().getDynamicObject("supplier");
                if (Objects.nonNull(supplier)) {
                    Object supplierId = supplier.getPkValue();
                    filter.and("id", "!=", supplierId);
                }
                if (Objects.nonNull(org)) {
                    filter.and("org", "=", org.getPkValue());
                }

                isexist = QueryServiceHelper.exists("bd_supplier", new QFilter[]{filter});
            } else if (srmSupplier != null) {
                isexist = true;
            }
            if (isexist) {
                sb.append(MessageFormat
                        .format(ResManager.loadKDString("企业名称：{0}已存在。", "SrmCommonValidator_7", "scm-common"), name))
                        .append("\n");
                flag = false;
            }
            // 如果名称不为空，查询名称是否在黑名单中。
            if (SrmCommonUtil.isBlackEnterpirse(0L, creditno, name)) {
                sb.append(MessageFormat
                        .format(ResManager.loadKDString("基本信息页签的“企业”：{0}{1}已被纳入黑名单。",
                                "SrmCommonValidator_8", "scm-common"), creditno, name))
                        .append("\n");
                flag = false;
            }
        } else {
            sb.append(ResManager.loadKDString("基本信息页签的“名称”不允许为空。", "SrmCommonValidator_6", "scm-common")).append("\n");
            flag = false;
        }
        return flag;
    }

    /**
     * Validates the name and credit code of registration bills. Both are required, both must be
     * unused, and neither may be blacklisted. Every failure adds a message, so one call can report
     * several problems.
     */
    private static boolean registerValidateNameAndCreditcode(ExtendedDataEntity rowDataEntity, StringBuilder sb, Object id,
                                                             DynamicObject org, String name, String creditno, String billname) {
        boolean flag = true;
        // 供应商全生命周期维护
        boolean supplierlifecycle = SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager();
        // Organizations where this name or credit code has been withdrawn or invalidated, leaving
        // this bill out. A non-empty set only matters when lifecycle management is on.
        Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(name, creditno, id);
        // 名称不能为空
        if (name != null && !name.trim().equals("")) {
            boolean isexist = false;
            // With lifecycle management on and such organizations present, the duplicate search is
            // skipped, so isexist stays false and re-registration is allowed; the blacklist check
            // below still runs.
            if (!supplierlifecycle || quitOrgSet.isEmpty()) { //未开启供应商全生命周期，或不存在退出生效（或失效）组织
                QFilter qFilter = new QFilter("name", "=", name).and("id", "!=", id);
                String orgField = null;
                Object orgPk = null;
                // For adm_supplierreg the search is never limited to an organization, so the name
                // must be unique across all of them.
                if (Objects.nonNull(org) && !"adm_supplierreg".equals(billname)) {
                    orgField = "org";
                    orgPk = org.getPkValue();
                    qFilter.and(orgField, "=", orgPk);
                }
                DynamicObject srmSupplier = QueryServiceHelper.queryOne("srm_supplierreg", "id",
                        new QFilter[]{qFilter});
                // The master supplier table is checked only when lifecycle management is off. With
                // it on, only the registration table can report a clash.
                if (!supplierlifecycle && srmSupplier == null) {
                    QFilter filter = new QFilter("name", "=", name);
                    isexist = QueryServiceHelper.exists("bd_supplier", new QFilter[]{filter});
                } else if (srmSupplier != null) {
                    isexist = true;
                }
            }
            if (isexist) {
                sb.append(MessageFormat
                        .format(ResManager.loadKDString("企业名称：{0}已注册，不允许重复注册。",
                                "SrmCommonValidator_7", "scm-common"), name))
                        .append("\n");
                flag = false;
            }
            // 如果名称不为空，查询名称是否在黑名单中。
            if (SrmCommonUtil.isBlackEnterpirse(0L, creditno, name)) {
                sb.append(MessageFormat
                        .format(ResManager.loadKDString("基本信息页签的“企业”：{0}{1}已被纳入黑名单。",
                                "SrmCommonValidator_8", "scm-common"), creditno, name))
                        .append("\n");
                flag = false;
            }
        } else {
            sb.append(ResManager.loadKDString("基本信息页签的“名称”不允许为空。", "SrmCommonValidator_6", "scm-common")).append("\n");
            flag = false;
        }
        // 信用代码不允许为空
        if (creditno != null && !creditno.trim().equals("")) {
            boolean isexist = false;
            // Same conditions as the name check above, but the registration-side lookup for the
            // credit code uses srm_supplier rather than srm_supplierreg.
            if (!supplierlifecycle || quitOrgSet.isEmpty()) { //未开启供应商全生命周期，或不存在退出生效（或失效）组织
                QFilter qFilter = new QFilter("societycreditcode", "=", creditno).and("id", "!=", id);
                String orgField = null;
                Object orgPk = null;
                if (Objects.nonNull(org) && !"adm_supplierreg".equals(billname)) {
                    orgField = "org";
                    orgPk = org.getPkValue();
                    qFilter.and(orgField, "=", orgPk);
                }
                DynamicObject srmSupplier = QueryServiceHelper.queryOne("srm_supplier", "id",
                        new QFilter[]{qFilter});
                if (!supplierlifecycle && srmSupplier == null) {
                    QFilter filter = new QFilter("societycreditcode", "=", creditno);
                    isexist = QueryServiceHelper.exists("bd_supplier", new QFilter[]{filter});
                } else if (srmSupplier != null) {
                    isexist = true;
                }
            }

            if (isexist) {
                sb.append(MessageFormat
                        .format(ResManager.loadKDString("信用代码：{0}已被注册，不允许重复注册。",
                                "SrmCommonValidator_3", "scm-common"), creditno))
                        .append("\n");
                flag = false;
            }
            // 如果信用代码在黑名单列表中，不允许注册。
            if (SrmCommonUtil.isBlackEnterpirse(0L, creditno, null)) {
                sb.append(
                        MessageFormat
                                .format(ResManager.loadKDString("信用代码：{0}已被纳入黑名单，不允许注册。",
                                        "SrmCommonValidator_4", "scm-common"), creditno))
                        .append("\n");
                flag = false;
            }

        } else {
            sb.append(ResManager.loadKDString("基本信息页签的“统一社会信用代码”不能为空。",
                    "SrmCommonValidator_43", "scm-common")).append("\n");
            flag = false;
        }
        return flag;
    }

    /**
     * Returns false for blank input and for any exception thrown while verifying. Otherwise it
     * returns true once the number has been normalized and verified.
     */
    private static boolean isPhoneValid(String number) {
        if (StringUtils.isNotBlank(number)) {
            number = getFullPhoneFormat(number);
            List<String> phoneList = Collections.singletonList(number);
            try {
                // validatePhone signals failure only by throwing; returning normally means the
                // number was accepted.
                validatePhone(phoneList);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 手机号校验
     */
    private static void validatePhone(List<String> phoneList) {
        // Parse failures always throw. A verify failure throws only when its result carries a
        // non-blank "message", so a failure without a message lets isPhoneValid return true.
        List<TelephoneVerifyResult> resultList = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
        for (TelephoneVerifyResult item : resultList) {
            if (!item.isParseSuccess()) {
                throw new KDBizException(item.getParseErrorMsg());
            }
            if (!item.isVerifySuccess()) {
                Map<String, String> result = item.getVerifyResult();
                String message = kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(result) ? ""
                        : result.get("message");
                if (StringUtils.isNotBlank(message)) {
                    throw new KDBizException(message);
                }
            }
        }
    }

    /**
     * Adds the "+" prefix the verification service parses. "13900001111" becomes
     * "+86-13900001111", "44-2070000000" becomes "+44-2070000000", and a number already starting
     * with "+" is unchanged.
     */
    private static String getFullPhoneFormat(String phone) {
        if (!phone.startsWith("+")) {
            if (phone.contains("-")) {
                phone = "+" + phone;
            } else {
                phone = "+86-" + phone;
            }
        }
        return phone;
    }

    /**
     * Requires exactly one default bank row and unique account numbers. A null or empty entry
     * passes unchanged.
     */
    private static boolean validateBank(DynamicObjectCollection bankRows, StringBuilder sb, boolean isSuccess) {
        boolean flag = isSuccess;
        // 财务信息
        if (bankRows != null && bankRows.size() > 0) {
            //去除重复的银行账号
            Map<String, String> bankCountFilter = new HashMap<>();
            // 默认银行情况
            Map<Boolean, Long> defaultMap = bankRows.stream().collect(Collectors.groupingBy(info -> {
                if (!bankCountFilter.containsKey(info.getString("account").trim())) {
                    bankCountFilter.put(info.getString("account").trim(), "0");
                }
                return info.getBoolean("isdefault");
            }, Collectors.counting()));
            Long defaultValue = defaultMap.get(true);
            if (defaultValue != null) {
                // For example, {true=2, false=1} means two default banks and fails.
                if (defaultValue > 1) {
                    sb.append(ResManager.loadKDString("“财务信息页签>银行信息”只能设置一个默认银行。",
                            "SrmCommonValidator_28", "scm-common")).append("\n");
                    flag = false;
                }
            } else if (defaultMap.get(false) != null) {
                sb.append(ResManager.loadKDString("“财务信息页签>银行信息”必须设置一个默认银行。",
                        "SrmCommonValidator_18", "scm-common")).append("\n");
                flag = false;
            }
            // Fewer distinct trimmed accounts than rows means at least one account repeats.
            if (bankCountFilter.size() != bankRows.size()) {
                sb.append(ResManager.loadKDString("财务信息页签的“银行信息银行账号”不能重复。",
                        "SrmCommonValidator_34", "scm-common")).append("\n");
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Checks issue, inspection and expiry dates on each qualification row. Rows without an expiry
     * date are skipped, but they still count toward the row numbers in messages.
     */
    private static boolean validateAptitude(DynamicObjectCollection aptitudeRows, StringBuilder sb, boolean isSuccess) {
        boolean flag = isSuccess;
        if (aptitudeRows != null && aptitudeRows.size() > 0) {
            Iterator<DynamicObject> iterator = aptitudeRows.iterator();
            int i = 1;

            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                // 不校验空行
                Date dateto = row.getDate("dateto");
                if (dateto != null) {
                    Date issuedate = row.getDate("issuedate");
                    Date checkdate = row.getDate("checkdate");
                    String aptitudename = row.getString("aptitudename");
                    if (issuedate != null) {
                        // The issue date must be strictly before the expiry date, so equal dates
                        // are rejected.
                        if (!issuedate.before(dateto)) {
                            sb.append(MessageFormat.format(ResManager.loadKDString(
                                    "“资质信息页签>资质信息>第{0}行{1}：签发日期”不能晚于有效日期。", "SrmCommonValidator_13", "scm-common"), i, aptitudename)).append("\n");
                            flag = false;
                        }

                        if (checkdate != null) {
                            // The inspection date must lie strictly between issue and expiry. With
                            // issue on the 1st and expiry on the 30th, the 1st or the 30th fails
                            // and the 15th passes. It is checked only when an issue date is
                            // present.
                            if (!checkdate.after(issuedate) || !checkdate.before(dateto)) {
                                sb.append(MessageFormat.format(ResManager.loadKDString(
                                        "“资质信息页签>资质信息>第{0}行{1}：最近年检日期”必须在签发日期和有效日期之间。", "SrmCommonValidator_14",
                                        "scm-common"), i, aptitudename)).append("\n");
                                flag = false;
                            }
                        }
                    }
                }

                i = i + 1;

            }

        }

        return flag;
    }

    /**
     * Returns a DataSet of enabled users whose queryKey field is in the given values and whose
     * user type matches 3 or 1. The caller owns the DataSet and must close it.
     */
    private static DataSet queryBosUser(String queryKey, List<String> queryValues) {
        // 同时匹配用户类型3和1
        DataSet dataSet = QueryServiceHelper.queryDataSet("SrmCommonValidator", "bos_user", "id,phone,email",
                new QFilter[]{
                        new QFilter(queryKey, "in", queryValues).and(new QFilter("enable", "=", "1")).and(
                                new QFilter("usertype", "match", "3").or(new QFilter("usertype", "match", "1")))},
                "id");
        return dataSet;
    }

    /**
     * 送样日期校验
     *
     * @param rows DynamicObjectCollection
     * @param type String
     * @return Map
     */
    public static Map<String, Object> sampleDateValidator(DynamicObjectCollection rows, String type) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        StringBuilder sb = new StringBuilder();
        boolean isSucced = true;
        // For an empty or null collection the map holds only "succed"=true, with no "message" key.
        if (rows == null || rows.size() == 0) {
            return resultMap;
        } else {
            int i = 1;

            Calendar calendar = Calendar.getInstance();
            Date now = TimeServiceHelper.now();
            for (DynamicObject row : rows) {
                Date senddate = row.getDate("senddate");
                Date arrivaldate = row.getDate("arrivaldate");
                if (senddate == null) {
                    // Rows without senddate are skipped but still counted, so the reported row
                    // numbers are the rows' own numbers.
                    i = i + 1;
                    continue;
                }
                // Resetting the calendar to 23:59:59 today means the send date must fall on a
                // later day. A send date at 18:00 today is before that limit and fails, while any
                // time tomorrow passes.
                calendar.setTime(now);
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23,
                        59, 59);
                if (type.equals("senddate") && calendar.getTime().after(senddate)) {
                    sb.append(MessageFormat.format(
                            ResManager.loadKDString("第{0}行要求送样时间必须大于今天。", "SrmCommonValidator_24", "scm-common"),
                            i)).append('\n');
                    isSucced = false;
                }
                // The arrival date may equal the send date but not be later; a row without an
                // arrival date is not checked.
                if (arrivaldate != null && type.equals("arrivaldate") && arrivaldate.after(senddate)) {
                    sb.append(MessageFormat.format(
                            ResManager.loadKDString("第{0}行确认到货时间必须小于或等于要求送样时间。", "SrmCommonValidator_25",
                                    "scm-common"),
                            i)).append('\n');
                    isSucced = false;
                }
                // The test date may equal the arrival date but not be earlier; both dates must be
                // present.
                if (arrivaldate != null && type.equals("testdate") && row.getDate("testdate") != null
                        && row.getDate("testdate").before(arrivaldate)) {
                    sb.append(MessageFormat.format(
                            ResManager.loadKDString("第{0}行样品测试时间必须大于或等于确认到货时间。", "SrmCommonValidator_26",
                                    "scm-common"),
                            i)).append('\n');
                    isSucced = false;
                }
                // Applied even without an arrival date: the test date must not be before the send
                // date.
                if (type.equals("testdate") && row.getDate("testdate") != null
                        && row.getDate("testdate").before(senddate)) {
                    sb.append(MessageFormat.format(
                            ResManager.loadKDString("第{0}行样品测试时间必须大于或等于样品送样时间。", "SrmCommonValidator_27",
                                    "scm-common"),
                            i)).append('\n');
                    isSucced = false;
                }

                i = i + 1;
            }
            resultMap.put("succed", isSucced);
            resultMap.put("message", sb);
        }
        return resultMap;

    }

    /**
     * 清空分录中关键字段为空的行
     *
     * @param model    Form model
     * @param entry    Entry name
     * @param keyFild  关键字段
     */
    public static void emptyEntryRowByKeyFild(IDataModel model, String entry, String keyFild) {
        // 获取单据分录行
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(entry);
        // Rows are removed through the iterator, which allows removal during the loop. The model's
        // own entry collection is changed in place.
        Iterator<DynamicObject> iterator = rows.iterator();
        DynamicObject row = null;
        Object obj = null;
        // 遍历分录进行校验
        while (iterator.hasNext()) {
            row = iterator.next();
            obj = row.get(keyFild);
            // 当关键字段为空时认为此行为空行
            if (StringUtils.isBlank(obj)) {
                iterator.remove();
            }
        }
    }

    /**
     * 校验供应商名称是否存在于提交状态的发放RFI单中，存在时不允许提交当前状态的注册单【名称相同】
     ***/
    private static boolean validateIssuerfi(String name) {
        // Loads every bill with status "B" and compares the supplier name in memory; it returns
        // true on the first exact match.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_issuerfi",
                "id,billstatus,suppliername", new QFilter[]{new QFilter("billstatus", "=", "B")});
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (name.equals(dynamicObject.getString("suppliername"))) {
                return true;
            }
        }
        return false;
    }

    /***
     * 校验供应商名称或信用代码是否存在于待处理状态的变更单中
     * 注册信用代码与变更信用代码相同，注册名称与变更名称相同 则不允许提交注册单
     **/
    private static Map<String, Boolean> validateSupchange(String name, String creditno) {
        // Each result row is one entry of a change bill with status "C" and confirmation status
        // "A", so one row describes one changed field.
        Map<String, Boolean> map = new HashMap<>(1024);
        QFilter qf = new QFilter("billstatus", "=", "C").and(new QFilter("cfmstatus", "=", "A"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("adm_supchange",
                "id,billstatus,cfmstatus,entryentity.fieldname,entryentity.newvalue", new QFilter[]{qf});
        for (DynamicObject dynamicObject : dynamicObjects) {
            if ("name".equals(dynamicObject.getString("entryentity.fieldname"))) {
                // The OR keeps a true once set. If any pending change renames to this name, the
                // "name" entry stays true whatever the later rows hold.
                map.put("name", map.getOrDefault("name", false)
                        || name.equals(dynamicObject.getString("entryentity.newvalue")));
            } else if ("societycreditcode".equals(dynamicObject.getString("entryentity.fieldname"))) {
                // A null credit code never matches, so the entry stays false for registrations
                // without one.
                map.put("societycreditcode", map.getOrDefault("societycreditcode", false)
                        || creditno != null && creditno.equals(dynamicObject.getString("entryentity.newvalue")));
            }
        }
        return map;
    }
}
