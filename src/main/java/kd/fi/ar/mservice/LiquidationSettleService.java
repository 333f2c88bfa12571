package kd.fi.ar.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 未清项清理结算：AR finance bills against the open-item clearing bills made from them. A clearing
 * row clears the amount of its source AR bill, so it is the offsetting side, read and written back
 * as ArApSettleService does its assistant side; only the relation differs.
 */
public class LiquidationSettleService extends ArApSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARLIQSETTLE.getValue();
    }
}
