/* Stand-in for the host platform: the check of one telephone number (parsed, valid, error texts). */
package kd.bos.i18n.api.model;

import java.util.HashMap;
import java.util.Map;

public class TelephoneVerifyResult {

    private boolean parseSuccess;
    private String parseErrorMsg;
    private boolean verifySuccess;
    private final Map<String, String> verifyResult = new HashMap<>();

    public boolean isParseSuccess() {
        return parseSuccess;
    }

    public void setParseSuccess(boolean parseSuccess) {
        this.parseSuccess = parseSuccess;
    }

    public String getParseErrorMsg() {
        return parseErrorMsg;
    }

    public void setParseErrorMsg(String parseErrorMsg) {
        this.parseErrorMsg = parseErrorMsg;
    }

    public boolean isVerifySuccess() {
        return verifySuccess;
    }

    public void setVerifySuccess(boolean verifySuccess) {
        this.verifySuccess = verifySuccess;
    }

    public Map<String, String> getVerifyResult() {
        return verifyResult;
    }
}
