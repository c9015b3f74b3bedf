/* Stand-in for the host platform: a user name from a full pinyin, unique among the other saved bos_user records. */
package kd.bos.sec.user.utils;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserOperationUtils {

    /** The pinyin itself, or with the first number from 1 up that no user (and no name in excluded) has. */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> excluded) {
        String userName = fullPinyin;
        for (int i = 1; QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("username", "=", userName).and("id", "!=", userId)})
                || excluded != null && excluded.contains(userName); i++) {
            userName = fullPinyin + i;
        }
        return userName;
    }
}
