/*
 * Extension point for admin-user handling during a supplier change: one hook fills combo items
 * according to a phone-changed flag, the other receives the bill, the partner pk and the old and
 * new contact names and phones.
 */
package kd.sdk.scm.srm.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;

/**
 * 供应商变更时供应商管理员用户变更扩展点
 */
public interface ISrmSupChgPurUserAdminModifyService {

    void setCombItem(List<ComboItem> data, boolean phonechg);

    void changePurUser(DynamicObject changeBillObj, Object bizpartnerPkValue, String paramchguser, String srcLinkman,
            String srcPhone, String newLinkMan, String newPhone);
}
