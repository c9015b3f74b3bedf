/*
 * Static checks for supplier portal login and registration, each reading users through
 * QueryServiceHelper datasets and returning a map instead of throwing. verifySecUserLogin and
 * getAvailableSrmRegSupplierData return data maps that lack keys when nothing matches.
 * getAvailableSrmUserData and verifyRegister return a succed flag with a message. Every dataset is
 * closed by try-with-resources.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * @Description 供应商用户工具类
 *
 */
public final class SrmUserUtil {

    /**
     * 校验内部员工是否可以登录供应商门户
     * @param account 员工账号 邮箱或手机号
     * @return Map<String, Object>
     */
    public static final Map<String, Object> verifySecUserLogin(String account){
        // The query is limited to one row ordered by id, so at most the lowest-id enabled bos_user
        // of usertype 3 whose email or phone equals account is returned; with no match the map
        // stays empty.
        Map<String, Object> resultMap = new HashMap<>(1);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bos_user",
                "id,picturefield,name",
                new QFilter[]{new QFilter("enable", QCP.equals, "1").and( new QFilter("usertype", QCP.equals, "3")).and(
                        new QFilter("email", QCP.equals, account).or(
                        new QFilter("phone", QCP.equals, account)
                ))},
                "id",
                1)){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                resultMap.put("id", row.getLong("id"));
                resultMap.put("name", row.getString("name"));
                resultMap.put("picture", row.getString("picturefield"));
            }
        }
        return resultMap;
    }


    /**
     * 供应商用户登录时，需要做的校验及相应信息的提取
     * 1.校验账号和密码是否匹配可用的用户
     * 2.校验当前用户是否已被禁用
     * 3.校验手机号或邮箱是否存在可用的企业注册资料
     * @return Map<String, Object>
     */
    public static final Map<String, Object> getAvailableSrmUserData(String account, String encryption){
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        Map<String, Object> enableData = new HashMap<>();
        Map<Long, Long> disableData = new HashMap<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "srm_user",
                "id,number,name,enterprise,status,enable",
                new QFilter[]{new QFilter("number", QCP.equals, account).and(
                        new QFilter("password", QCP.equals, encryption))},
                "id")) {
            // The account and encrypted password select srm_user rows; each enabled row overwrites
            // enableData, so with several the highest id wins, while disabled ids only count
            // toward the disabled case.
            dataSet.forEach(row -> {
                if (row.getBoolean("enable")) {
                    enableData.put("id", row.getLong("id"));
                    enableData.put("name", row.getString("name"));
                    enableData.put("number", row.getString("number"));
                    enableData.put("enterprise", row.get("enterprise"));
                    enableData.put("status", row.getString("status"));
                } else {
                    disableData.put(row.getLong("id"), row.getLong("id"));
                }
            });
        }
        // Neither enabled nor disabled rows means the account or password did not match.
        if(disableData.isEmpty() && enableData.isEmpty()){
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("当前用户不存在或已被删除，或者密码不正确，不能登录。", "SrmUserUtil_0", "scm-adm-formplugin"));
        }else if(enableData.isEmpty() && !disableData.isEmpty()){
            resultMap.put("message", ResManager.loadKDString("当前用户已经被禁用，不能再登录。", "SrmUserUtil_1", "scm-adm-formplugin"));
            resultMap.put("succed", Boolean.FALSE);
        }else if (!enableData.isEmpty() && BillStatusEnum.AUDIT.getVal().equals(enableData.get("status"))) {
            List<Long> supplierReg = new ArrayList<>(1);
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "adm_supplierreg",
                    "id",
                    new QFilter[]{
                            new QFilter("enable", QCP.equals, "1").and(
                                    new QFilter("phone", QCP.equals, account).or(
                                             new QFilter("email", QCP.equals, account)))
                            },
                    "id")) {
                dataSet.forEach(row -> supplierReg.add(row.getLong("id")));
            }
            // The message here is stored as a StringBuilder rather than a String.
            if(supplierReg.isEmpty()){
                resultMap.put("message", new StringBuilder().append(ResManager.loadKDString("没有找到手机号为：", "SrmUserUtil_2", "scm-adm-formplugin")).append(account)
                        .append(ResManager.loadKDString("且未被禁用的企业注册资料。", "SrmUserUtil_3", "scm-adm-formplugin")));
                resultMap.put("succed", Boolean.FALSE);
            }else {
                // On success the id, name, number, enterprise and status of the enabled user join
                // the result.
                resultMap.putAll(enableData);
                resultMap.put("succed", Boolean.TRUE);
            }
        }
        return resultMap;
    }


    /**
     * 查询可用的供应商用户及其对应的可用供应商注册资料
     */
    public static final Map<String, Long> getAvailableSrmRegSupplierData(String account){
        Map<String, Long> resultMap = new HashMap<>(2);
        Map<String, Object> enableData = new HashMap<>();

        // Unlike login, this lookup matches the account against number or email and has no enable
        // filter; disabled rows are skipped in code, and the last enabled row by id sets both the
        // user id and the enterprise value.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "srm_user",
                "id,enterprise,enable",
                new QFilter[]{new QFilter("number", QCP.equals, account).or(
                        new QFilter("email", QCP.equals, account)
                )},
                "id")) {
            dataSet.forEach(row -> {
                if (row.getBoolean("enable")) {
                    enableData.put("enterprise", row.getString("enterprise"));
                    resultMap.put("user", row.getLong("id"));
                }
            });
        }
        // The enterprise value, read as a string, must equal the registration record's name, and
        // phone or email must equal account; each enabled match overwrites enterprise with its id.
        // Without an enabled user the map is empty, and without an enabled registration only user
        // is present.
        if(!enableData.isEmpty()){
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "srm_supplierreg",
                    "id,enable",
                    new QFilter[]{
                            new QFilter("phone", QCP.equals, account).or(
                                    new QFilter("email", QCP.equals, account)
                            ).and(new QFilter("name",QCP.equals,enableData.get("enterprise")))
                    },
                    "id")) {
                dataSet.forEach(row ->{
                    if(row.getBoolean("enable")){
                        resultMap.put("enterprise", row.getLong("id"));
                    }
                });
            }
        }
        return resultMap;
    }



    /**
     * 校验用户注册规则
     * 1.校验登录账号是邮箱还是手机号，非邮箱/手机号禁止注册。
     * 2.校验手机号是否已注册并且资料可用,是,则不让其注册。
     * 3.校验手机号是否是内用户或正式供应商,是，不能注册。
     * 4.校验邮箱是否已注册并且资料可用,是,则不让其注册。
     * 5.校验邮箱是否是内用户或正式供应商,是，不能注册。
     */
    public static final Map<String, Object> verifyRegister(String account){
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // Because && binds tighter than ||, the account is rejected when it is null, blank, or
        // neither a valid phone number nor an email after trimming; the later queries still use
        // the untrimmed account.
        if(account == null || "".equals(account.trim()) ||
                !StringUtils.isPhoneNumberValid(account.trim()) &&
                        !StringUtils.isEmail(account.trim())){
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("登录账号不是有效的邮箱或者手机号。","SrmUserUtil_4","scm-common"));
            return resultMap;
        }
        List<Long> availableSrmUser = new ArrayList<>(1);
        // One enabled srm_user whose email or number equals the account is enough to refuse
        // registration.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "srm_user",
                "id",
                new QFilter[]{new QFilter("enable", QCP.equals, "1").and(
                        new QFilter("email", QCP.equals, account).or("number", QCP.equals, account))},
                "id",
                1)) {
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                availableSrmUser.add(row.getLong("id"));
            }
        }
        if(!availableSrmUser.isEmpty()){
            resultMap.put("succed", Boolean.FALSE);
            final String msg = ResManager.loadResFormat(ResManager.loadKDString("手机号“%1”已注册，不允许重复注册。","SrmUserUtil_5","scm-srmcore-common"),"AdmRegisterPlugin_10","scm-adm-formplugin", account);
            resultMap.put("message", msg+'\n');
            return resultMap;
        }
        List<Long> availableSecUser = new ArrayList<>(1);
        // Next, any enabled bos_user with that email or phone refuses registration; both refusal
        // messages end with a newline.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bos_user",
                "id",
                new QFilter[]{new QFilter("enable", QCP.equals, "1").and(new QFilter("email", QCP.equals, account).or("phone", QCP.equals, account))},
                "id",
                1)){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                availableSecUser.add(row.getLong("id"));
            }
        }
        if(!availableSecUser.isEmpty()){
            resultMap.put("succed", Boolean.FALSE);
            final String msg = ResManager.loadResFormat(ResManager.loadKDString("手机号“%1”已是正式供应商用户或者存在职员列表，不允许注册。","SrmUserUtil_6","scm-srmcore-common"),"AdmRegisterPlugin_11","scm-adm-formplugin", account);
            resultMap.put("message", msg+'\n');
            return resultMap;
        }
        // Reaching here means neither lookup matched, so succed stays true with an empty message.
        return resultMap;
    }
}
