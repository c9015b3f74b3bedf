/*
 * Default handler for switching a supplier's admin user during a supplier change: setCombItem
 * offers the choice codes, and changePurUser acts on the chosen code. changePurUser first clears
 * the admin flag on the partner's current admin pur_supuser record. For code 1 or 2 it then calls
 * processPurUser, which either promotes an existing pur_supuser matched by phone or email and
 * renames its linked bos_user, or falls back to createPurSupUser to add a new admin record. Code
 * 3, or any other code, stops after the admin flag is cleared. Save failures are only logged, so
 * callers get no error back.
 */
package kd.scm.common.sdk;

import java.io.UnsupportedEncodingException;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmSupChgPurUserAdminModifyService;

public class SrmSupChgPurUserAdminModifyDefService implements ISrmSupChgPurUserAdminModifyService {
    private Log log = LogFactory.getLog(this.getClass().getName());
    @Override
    public void setCombItem(List<ComboItem> data,boolean phonechg) {
        // When the phone changes, the list offers creating a new admin user (code 2); otherwise it
        // offers editing the existing admin (code 1). Code 3 is always appended, so exactly two
        // items are added to whatever data already held.
        if (phonechg){
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("新增一个供应商管理员用户", "PbdSupplierChgLinkmanInfoPlugin_3", "scm-pbd-formplugin")), "2"));
        }else {
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("修改原有的供应商管理员用户", "PbdSupplierChgLinkmanInfoPlugin_4", "scm-pbd-formplugin")), "1"));
        }
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("不同步变更供应商用户", "PbdSupplierChgLinkmanInfoPlugin_5", "scm-pbd-formplugin")), "3"));
        log.info("SrmSupChgPurUserAdminModifyDefService#setCombItem:"+data);
    }

    /**
     * 采购用户变更
     */
    @Override
    public void changePurUser(DynamicObject changeBillObj, Object bizpartnerPkValue, String paramchguser, String srcLinkman, String srcPhone, String newLinkMan, String newPhone) {
        log.info("SrmSupChgPurUserAdminModifyDefService#changePurUser:"+paramchguser);
        // The current admin is demoted before any branch runs, so even code 3 leaves the partner's
        // old admin with its admin flag cleared.
        disablePurSupUser(bizpartnerPkValue);
        // Code 1 looks up the user by the original contact value srcPhone, while code 2 looks up
        // or creates a user with newPhone; both take newLinkMan as the new name.
        if("1".equals(paramchguser)){
            processPurUser(changeBillObj,bizpartnerPkValue,newLinkMan,srcPhone);
        }else if ("2".equals(paramchguser)) {
            processPurUser(changeBillObj, bizpartnerPkValue,newLinkMan,newPhone);
        }
    }

    private void disablePurSupUser(Object bizpartnerPkValue) {
        // Only one record is loaded, matched by partner and isadmin = 1; with no admin record
        // nothing is saved.
        DynamicObject purUser = BusinessDataServiceHelper.loadSingle("pur_supuser", "id,bizpartner,org,user,userfullname,phone,email,username,enable,isadmin,status,disabler,disabledate,type", new QFilter[]{new QFilter("bizpartner", "=", bizpartnerPkValue).and("isadmin", "=", "1")});
        if (purUser != null) {
            purUser.set("isadmin", "0");
            SaveServiceHelper.save(new DynamicObject[]{purUser});
        }
    }

    private void processPurUser(DynamicObject changeBillObj,Object bizpartnerPkValue,String newLinkMan,String newPhone) {
        // The contact value is compared against both the user's phone and email, since it may hold
        // either, and the match is sought only within this business partner.
        DynamicObject query = QueryServiceHelper.queryOne("pur_supuser", "id", new QFilter[]{
                new QFilter("bizpartner", "=", bizpartnerPkValue).and(
                        new QFilter("user.phone", "=", newPhone).or("user.email", "=", newPhone)
                )
        });
        if (query != null) {
            long pk = query.getLong("id");
            DynamicObject tmpPurUser = BusinessDataServiceHelper.loadSingle(pk, "pur_supuser");
            DynamicObject user = tmpPurUser.getDynamicObject("user");
            Object pkValue = user.getPkValue();
            DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(pkValue, "bos_user");
            bosUser.set("enable", "1");
            bosUser.set("name", newLinkMan);
            tmpPurUser.set("isadmin", "1");
            tmpPurUser.set("enable", "1");
            tmpPurUser.set("name", newLinkMan);
            tmpPurUser.set("userfullname", newLinkMan);
            tmpPurUser.set("user.name", newLinkMan);
            tmpPurUser.set("username", newLinkMan);
            tmpPurUser.set("type","3");
            try {
                // The login name is derived from the full pinyin of the new name; if the
                // conversion throws, the bos_user keeps its old username and the rest still saves.
                String fullPinyin = HZPinyin.getFullSpell(newLinkMan, "");
                String userFullName = UserOperationUtils.getUserNameByFullPinyin(0L, fullPinyin, null);
                bosUser.set("username", userFullName);
            } catch (UnsupportedEncodingException e) {
                log.info("名称转拼音失败" + e.getMessage());
            }
            // The pur_supuser record is written with a plain save first, then the bos_user through
            // saveOperate with ishasright true, isStrict false and WF false; a failure of the
            // second save is only logged and does not undo the first.
            SaveServiceHelper.save(new DynamicObject[]{tmpPurUser});
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("isStrict", String.valueOf(false));
            operateOption.setVariableValue("WF", String.valueOf(false));
            OperationResult userSaveResult = SaveServiceHelper.saveOperate("bos_user", new DynamicObject[]{bosUser}, operateOption);
            if (!userSaveResult.isSuccess()) {
                log.info("修改人员失败：" + userSaveResult.getAllErrorOrValidateInfo() + "@@getMessage："+userSaveResult.getMessage());
            }
        } else {
            createPurSupUser(changeBillObj,newLinkMan,newPhone);
        }

    }

    private void createPurSupUser(DynamicObject changeBillObj,String newLinkMan,String newPhone) {
        DynamicObject bizpartner = changeBillObj.getDynamicObject("bizpartner");
        DynamicObject org = changeBillObj.getDynamicObject("org");
        DynamicObject newPurSupUser = BusinessDataServiceHelper.newDynamicObject("pur_supuser");
        newPurSupUser.set("username", newLinkMan);
        if (StringUtils.isEmail(newPhone)){
            newPurSupUser.set("email", newPhone);
        }else {
            newPurSupUser.set("phone", newPhone);
        }
        newPurSupUser.set("bizpartner", bizpartner);
        newPurSupUser.set("isadmin", "1");
        newPurSupUser.set("type", "3");
        newPurSupUser.set("org", org);
        newPurSupUser.set("enable", "1");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(false));
        operateOption.setVariableValue("WF", String.valueOf(false));
        OperationResult saveResult = SaveServiceHelper.saveOperate("pur_supuser", new DynamicObject[]{newPurSupUser}, operateOption.copy());
        if (!saveResult.isSuccess()) {
            log.info("新增供应商用户并设置其为管理员失败：" + saveResult.getAllErrorOrValidateInfo()+"@@getMessage："+saveResult.getMessage());
        }
    }
}
