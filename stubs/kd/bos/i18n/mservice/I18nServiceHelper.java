/* Stand-in for the host platform: checks telephone numbers ("+country-number") with libphonenumber. */
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.List;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.i18n.api.model.TelephoneVerifyResult;

public class I18nServiceHelper {

    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> numbers) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<TelephoneVerifyResult> results = new ArrayList<>();
        for (String number : numbers) {
            TelephoneVerifyResult result = new TelephoneVerifyResult();
            try {
                PhoneNumber phoneNumber = util.parse(number, null);
                result.setParseSuccess(true);
                result.setVerifySuccess(util.isValidNumber(phoneNumber));
                if (!result.isVerifySuccess()) {
                    result.getVerifyResult().put("message", ResManager.loadKDString("电话号码{0}无效。",
                            "I18nServiceHelper_0", "bos-i18n", number));
                }
            } catch (NumberParseException e) {
                result.setParseErrorMsg(e.getMessage());
            }
            results.add(result);
        }
        return results;
    }
}
