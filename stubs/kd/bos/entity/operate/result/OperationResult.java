/* Stand-in for the host platform: the result of an operation (success and message). */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * At most the failure message here; the platform gives IOperateInfo items instead.
     */
    public List<String> getAllErrorOrValidateInfo() {
        List<String> info = new ArrayList<>();
        if (!success) {
            info.add(message);
        }
        return info;
    }
}
