/*
 * Drives SrmSupChgPurUserAdminModifyDefService through its three ways of handing a supplier's
 * admin role to a new contact, and checks the pur_supuser and bos_user rows it leaves behind. Each
 * test first calls supplier, which saves a partner, a change bill and an admin pur_supuser into
 * the shared fields, so changePurUser has to come after it. admins reads back every pur_supuser of
 * the current partner that is still flagged isadmin, so a test can check how many admins remain.
 */
package kd.scm.common.sdk;

import static kd.scm.common.TestRecords.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SrmSupChgPurUserAdminModifyDefServiceTest {

    private final SrmSupChgPurUserAdminModifyDefService service = new SrmSupChgPurUserAdminModifyDefService();
    /**
     * Set by supplier and then read by byPartner, admins and every changePurUser call; it stays
     * null until supplier runs.
     */
    private DynamicObject partner;
    private DynamicObject bill;
    /**
     * The pur_supuser that supplier saves as admin, reloaded later to see whether it was demoted
     * or renamed.
     */
    private DynamicObject oldAdmin;

    @Test
    void comboItemsAndOptionTwoPromotesUserOfNewPhone() {
        List<ComboItem> phoneChg = new ArrayList<>();
        List<ComboItem> noChg = new ArrayList<>();
        // The flag tells whether the contact phone changed. With it the expected choices are 2 and
        // 3, and without it 1 and 3, so option 1 is offered only when the phone stays the same.
        service.setCombItem(phoneChg, true);
        service.setCombItem(noChg, false);
        assertEquals("[2:新增一个供应商管理员用户, 3:不同步变更供应商用户]", phoneChg.toString());
        assertEquals("[1:修改原有的供应商管理员用户, 3:不同步变更供应商用户]", noChg.toString());

        supplier("AU甲", "13800131101", "");
        // A disabled platform user that already holds the new phone; option 2 is expected to reuse
        // and enable it rather than create a new user.
        DynamicObject bos = save("bos_user", "name", "旧名", "username", "au-old-a", "phone", "13900131101", "enable", false);
        DynamicObject pur = save("pur_supuser", "bizpartner", partner, "user", bos, "username", "旧名", "isadmin", false);
        // After the option come the old admin name, its phone or e-mail, the new name and the new
        // phone or e-mail.
        service.changePurUser(bill, partner.getPkValue(), "2", "原管理员", "13800131101", "司徒雷登", "13900131101");
        assertFalse(load(oldAdmin, "pur_supuser").getBoolean("isadmin"));
        DynamicObject promoted = load(pur, "pur_supuser");
        assertTrue(promoted.getBoolean("isadmin"));
        assertEquals("司徒雷登|司徒雷登", promoted.getString("username") + "|" + promoted.getString("userfullname"));
        DynamicObject renamed = load(bos, "bos_user");
        // The expected login name is the romanized new name, and enable goes from false to true.
        assertEquals("司徒雷登|situleideng|true", renamed.getString("name") + "|" + renamed.getString("username") + "|" + renamed.getBoolean("enable"));
        // Demoting the old admin and promoting the found user must leave exactly one admin for the
        // partner.
        assertEquals(1, admins().size());
    }

    @Test
    void optionOneRenamesUserOfSourceValueWithFreeUserNameAndOptionThreeOnlyDemotes() {
        // Takes the login name the rename would produce, so the rename has to pick another one.
        save("bos_user", "name", "他人", "username", "murongfu");
        supplier("AU乙", "13800131102", "au.b@example.com");
        DynamicObject other = save("bos_user", "name", "他人", "username", "au-other-b", "phone", "13900131102");
        // This user holds the new phone but must stay a non-admin, since option 1 does not search
        // by the new phone.
        DynamicObject otherPur = save("pur_supuser", "bizpartner", partner, "user", other, "username", "他人", "isadmin", false);
        // option 1 finds the user by the source value (here its e-mail), not by the new phone
        service.changePurUser(bill, partner.getPkValue(), "1", "原管理员", "au.b@example.com", "慕容复", "13900131102");
        DynamicObject admin = load(oldAdmin, "pur_supuser");
        assertTrue(admin.getBoolean("isadmin"));
        assertEquals("慕容复", admin.getString("username"));
        assertFalse(load(otherPur, "pur_supuser").getBoolean("isadmin"));
        DynamicObject bos = load(admin.getDynamicObject("user"), "bos_user");
        // "murongfu" is already taken by the first saved user, so the expected login name is
        // "murongfu1".
        assertEquals("慕容复|murongfu1", bos.getString("name") + "|" + bos.getString("username"));

        // Row count taken before option 3; comparing it afterwards shows option 3 adds no
        // pur_supuser.
        long users = QueryServiceHelper.query("pur_supuser", "id", byPartner()).size();
        // The old name passed here is the one option 1 just gave the admin.
        service.changePurUser(bill, partner.getPkValue(), "3", "慕容复", "au.b@example.com", "某人", "13900131199");
        assertTrue(admins().isEmpty());
        assertEquals(users, QueryServiceHelper.query("pur_supuser", "id", byPartner()).size());
    }

    @Test
    void optionTwoWithoutUserSavesNewAdminWithPhoneOrEmail() {
        supplier("AU丙", "13800131103", "");
        // No platform user has this new phone, so option 2 must create the admin itself.
        service.changePurUser(bill, partner.getPkValue(), "2", "原管理员", "13800131103", "独孤求败", "13900131103");
        assertFalse(load(oldAdmin, "pur_supuser").getBoolean("isadmin"));
        DynamicObject created = admins().get(0);
        // The new admin is expected with the phone filled in, an empty e-mail, the org taken from
        // the change bill and type "3".
        assertEquals("独孤求败|13900131103||" + bill.getDynamicObject("org").getPkValue() + "|3", created.getString("username") + "|"
                + created.getString("phone") + "|" + created.getString("email") + "|" + created.get("org") + "|" + created.getString("type"));

        // A second hand-over whose new value is an e-mail. It is expected in email with phone
        // empty, and the previous admin is demoted so only one admin remains.
        service.changePurUser(bill, partner.getPkValue(), "2", "独孤求败", "13900131103", "令狐冲", "linghu.au@example.com");
        DynamicObjectCollection admins = admins();
        assertEquals(1, admins.size());
        assertEquals("令狐冲||linghu.au@example.com", admins.get(0).getString("username") + "|"
                + admins.get(0).getString("phone") + "|" + admins.get(0).getString("email"));
    }

    private void supplier(String name, String phone, String email) {
        partner = save("bd_bizpartner", "name", name);
        // The bill's org is a separate bos_org saved under the supplier name; the third test reads
        // it back.
        bill = save("srm_supchange", "bizpartner", partner, "org", save("bos_org", "name", name));
        // The login name "au-" plus the phone keeps the users of different tests apart.
        DynamicObject user = save("bos_user", "name", "原管理员", "username", "au-" + phone, "phone", phone, "email", email);
        oldAdmin = save("pur_supuser", "bizpartner", partner, "user", user, "username", "原管理员", "isadmin", true);
    }

    private QFilter[] byPartner() {
        return new QFilter[]{new QFilter("bizpartner", "=", partner.getPkValue())};
    }

    private DynamicObjectCollection admins() {
        // Adds isadmin = true to the single partner filter from byPartner.
        return QueryServiceHelper.query("pur_supuser", "username,phone,email,org,type",
                new QFilter[]{byPartner()[0].and("isadmin", "=", true)});
    }
}
