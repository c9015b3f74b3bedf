/*
 * Exercises the static log-in and registration checks of SrmUserUtil against records saved into a
 * shared store. verifySecUserLogin finds a platform user by phone or e-mail.
 * getAvailableSrmUserData checks a supplier user's account, password, enabled flag and audit
 * status. getAvailableSrmRegSupplierData pairs a user with its supplier registration, and
 * verifyRegister vets a new account. Each test saves records under its own run of phone numbers.
 * Results are compared as whole maps, so an extra or missing key fails as surely as a wrong value.
 */
package kd.scm.common.util;

import static kd.scm.common.TestRecords.*;
import static kd.scm.common.util.SrmUserUtil.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SrmUserUtilTest {

    /**
     * Builds an expected result from key, value pairs. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * The same text is expected for an unknown account and for a wrong password.
     */
    static final String NO_USER = "当前用户不存在或已被删除，或者密码不正确，不能登录。";

    @Test
    void portalLogInChecksAccountPasswordAndDisabledUser() {
        DynamicObject staff = save("bos_user", "name", "VU-职员", "phone", "15917760001", "enable", true, "usertype", "3");
        // Only an enabled user of usertype 3 is returned; picture is expected as an empty string
        // since none was saved.
        assertEquals(map("id", staff.getPkValue(), "name", "VU-职员", "picture", ""), verifySecUserLogin("15917760001"));
        // An unmatched account gives an empty map, not null.
        assertEquals(map(), verifySecUserLogin("15917760009"));

        DynamicObject user = save("srm_user", "number", "15917760002", "name", "VU-孙", "password", "secret",
                "enterprise", "VU-登录企业", "status", "C", "enable", true);
        // Status C needs an enabled adm_supplierreg with the account as phone, or the log-in below
        // would fail.
        save("adm_supplierreg", "name", "VU-登录企业", "phone", "15917760002", "enable", true);
        // The srm_supplierreg is named as the user's enterprise, and its id is what
        // getAvailableSrmRegSupplierData must return.
        DynamicObject reg = save("srm_supplierreg", "name", "VU-登录企业", "phone", "15917760002", "enable", true);
        save("srm_user", "number", "15917760003", "password", "secret", "status", "C", "enable", false);
        // A successful audited log-in returns succed and an empty message, plus the user's id,
        // name, number, enterprise and status.
        assertEquals(map("succed", true, "message", "", "id", user.getPkValue(), "name", "VU-孙", "number", "15917760002",
                "enterprise", "VU-登录企业", "status", "C"), getAvailableSrmUserData("15917760002", "secret"));
        assertEquals(map("succed", false, "message", NO_USER), getAvailableSrmUserData("15917760002", "guess"));
        assertEquals(map("succed", false, "message", NO_USER), getAvailableSrmUserData("15917760009", "secret"));
        // A right password on a disabled user gets its own message rather than NO_USER.
        assertEquals(map("succed", false, "message", "当前用户已经被禁用，不能再登录。"), getAvailableSrmUserData("15917760003", "secret"));

        assertEquals(map("user", user.getPkValue(), "enterprise", reg.getPkValue()), getAvailableSrmRegSupplierData("15917760002"));
        // The result is an empty map with no user key. This user is disabled and has no
        // enterprise, unlike the last case of logInLookupRules, where the user is found but no
        // registration matches.
        assertEquals(map(), getAvailableSrmRegSupplierData("15917760003"));
    }

    @Test
    void logInLookupRules() {
        // Neither a usertype other than 3 nor a disabled staff user is returned.
        save("bos_user", "phone", "15917761001", "enable", true, "usertype", "1");
        save("bos_user", "phone", "15917761002", "enable", false, "usertype", "3");
        // Two enabled users share an e-mail, and the lookup is expected to return the one saved
        // first.
        DynamicObject first = save("bos_user", "email", "vu-staff@example.com", "enable", true, "usertype", "3");
        save("bos_user", "email", "vu-staff@example.com", "enable", true, "usertype", "3");
        assertEquals(map(), verifySecUserLogin("15917761001"));
        assertEquals(map(), verifySecUserLogin("15917761002"));
        assertEquals(first.getPkValue(), verifySecUserLogin("vu-staff@example.com").get("id"));

        // an audited user needs an enabled adm_supplierreg with the account as phone or email
        save("srm_user", "number", "15917761003", "password", "p", "status", "C", "enable", true);
        save("adm_supplierreg", "phone", "15917761003", "enable", false);
        Map<String, Object> noReg = getAvailableSrmUserData("15917761003", "p");
        assertEquals(false, noReg.get("succed"));
        // The message names the account and is compared as text through toString.
        assertEquals("没有找到手机号为：15917761003且未被禁用的企业注册资料。", noReg.get("message").toString());
        save("srm_user", "number", "vu-user@example.com", "password", "p", "status", "C", "enable", true);
        save("adm_supplierreg", "email", "vu-user@example.com", "enable", true);
        // The registration is matched by e-mail as well as by phone.
        assertEquals(true, getAvailableSrmUserData("vu-user@example.com", "p").get("succed"));
        // a user not yet audited logs in without the registration lookup and without its data
        save("srm_user", "number", "15917761004", "password", "p", "status", "A", "enable", true);
        assertEquals(map("succed", true, "message", ""), getAvailableSrmUserData("15917761004", "p"));

        // the registration must be enabled and named as the user's enterprise; the user is found by e-mail too
        DynamicObject user = save("srm_user", "number", "VU-U5", "email", "vu-reg@example.com", "enterprise", "VU-企业五", "enable", true);
        // A disabled registration with the right name and an enabled one with another name are
        // both passed over, so only the user's id comes back.
        save("srm_supplierreg", "name", "VU-企业五", "email", "vu-reg@example.com", "enable", false);
        save("srm_supplierreg", "name", "VU-别家", "email", "vu-reg@example.com", "enable", true);
        assertEquals(map("user", user.getPkValue()), getAvailableSrmRegSupplierData("vu-reg@example.com"));
    }

    @Test
    void verifyRegisterRejectsInvalidRegisteredAndPlatformAccounts() {
        save("srm_user", "number", "15917762001", "enable", true);
        save("srm_user", "number", "VU-R2", "email", "vu-registered@example.com", "enable", true);
        // A disabled supplier user does not block registering its number again, as the last loop
        // shows.
        save("srm_user", "number", "15917762003", "enable", false);
        // An enabled platform user blocks the phone here, even though usertype 1 cannot log in
        // through verifySecUserLogin.
        save("bos_user", "phone", "15917762004", "enable", true, "usertype", "1");
        save("bos_user", "email", "vu-gone@example.com", "enable", false);
        String invalid = "登录账号不是有效的邮箱或者手机号。";
        // Null, blank, a five-digit number and an e-mail with no domain are all rejected with the
        // same message.
        for (String account : new String[]{null, " ", "12345", "vu@"}) {
            assertEquals(map("succed", false, "message", invalid), verifyRegister(account));
        }
        // The refusal message ends with a newline.
        assertEquals(map("succed", false, "message", "手机号“15917762001”已注册，不允许重复注册。\n"), verifyRegister("15917762001"));
        // An account held as a user's e-mail is refused too; only succed is checked.
        assertEquals(false, verifyRegister("vu-registered@example.com").get("succed"));
        assertEquals(map("succed", false, "message", "手机号“15917762004”已是正式供应商用户或者存在职员列表，不允许注册。\n"),
                verifyRegister("15917762004"));
        // Accounts whose holders are disabled pass, as do ones never saved.
        for (String account : new String[]{"15917762003", "vu-gone@example.com", "15917762005", "vu-new@example.com"}) {
            assertEquals(map("succed", true, "message", ""), verifyRegister(account));
        }
    }
}
