/*
 * Maps the three loss confirmation bill type ids to the names of their confirmation modes. The map
 * is filled once in a static block when the class loads.
 */
package kd.fi.ar.consts;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ar.enums.ConfirmModeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据类型常量定义：
 * <ol>
 * <li>单据类型</li>
 * </ol>
 */
@SdkDeprecated
public class BillTypeConsts {
    /** 损失确认单（单头确认）单据类型id */
    public static final Long LOSS_HEAD = 625911066479582208L;

    /** 损失确认单（分录确认）单据类型id */
    public static final Long LOSS_ENTRY = 625925735319624704L;
    
    /** 损失确认单（计划分录确认）单据类型id */
    public static final Long LOSS_PLANENTRY = 625935704785968128L;

    /** 单据类型id与确认方式的映射map */
    private static final Map<Long, String> billTypeMap = new HashMap<Long, String>(4);
    
    static {
        billTypeMap.put(LOSS_HEAD, ConfirmModeEnum.head.name());
        billTypeMap.put(LOSS_ENTRY, ConfirmModeEnum.entry.name());
        billTypeMap.put(LOSS_PLANENTRY,ConfirmModeEnum.planEntry.name());
    }

    /**
     * Returns the shared HashMap itself, not a copy. Its values are the enum constant names head,
     * entry and planEntry, and looking up any other id gives null.
     */
    public static Map<Long, String> getBillTypeMap() {
        return billTypeMap;
    }
}
