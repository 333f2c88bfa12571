/*
 * Lists the three bill states, each pairing display text with a one-letter stored code. The static
 * getName scans every constant for a matching code. For example, "B" yields SUBMIT's text, while
 * an unknown code or null matches nothing and returns null.
 */
package kd.fi.ar.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum BillStatusEnum {
	
	SAVE(new MultiLangEnumBridge("暂存","BillStatusEnum_0","fi-ar-common"),"A"),
	SUBMIT(new MultiLangEnumBridge("已提交","BillStatusEnum_1","fi-ar-common"),"B"),
	AUDIT(new MultiLangEnumBridge("已审核","BillStatusEnum_2","fi-ar-common"),"C");

    private MultiLangEnumBridge bridge;
    private String value;
    BillStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Returns the text the bridge loads, not the constant's name.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getValue().equals(value)) {
                return status.bridge.loadKDString();
            }
        }
        return null;
    }
}
