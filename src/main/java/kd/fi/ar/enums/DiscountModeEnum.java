/*
 * Lists the discount modes, each pairing display text with a stored code equal to its constant
 * name. The static getName looks up the text by code. For example, "TOTAL" yields TOTAL's text,
 * and "NULL" matches the NULL constant rather than meaning no value.
 */
package kd.fi.ar.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum DiscountModeEnum {

    PERCENT(new MultiLangEnumBridge("折扣比率", "DiscountModeEnum_0", "fi-ar-common"),"PERCENT"),

    PERUNIT(new MultiLangEnumBridge("单位折扣额", "DiscountModeEnum_1", "fi-ar-common"),"PERUNIT"),

    NULL(new MultiLangEnumBridge("空", "DiscountModeEnum_2","fi-ar-common"),"NULL"),

    TOTAL(new MultiLangEnumBridge("总折扣额", "DiscountModeEnum_3", "fi-ar-common"),"TOTAL");

    private MultiLangEnumBridge bridge;
    private String value;

    DiscountModeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    /**
     * The comparison runs on each constant's own non-null code, so a null argument matches
     * nothing. The loop then falls through to null, the same result as for an unknown code.
     */
    public static String getName(String value) {
        for (DiscountModeEnum type : DiscountModeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type.bridge.loadKDString();
            }
        }
        return null;
    }
}
