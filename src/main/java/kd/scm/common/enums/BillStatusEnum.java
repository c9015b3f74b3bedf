/*
 * Maps the two bill statuses to their stored one-letter codes, read through getVal.
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
