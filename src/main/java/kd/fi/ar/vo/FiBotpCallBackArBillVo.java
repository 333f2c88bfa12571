/*
 * Groups a list of FiBotpCallBackArBillItemVo entries under one receivable bill key, and the whole
 * class is marked @SdkDeprecated. toString prints the list through each item's own toString.
 */
package kd.fi.ar.vo;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FiBotpCallBackArBillVo {
    private Long ArBillPk;
    private List<FiBotpCallBackArBillItemVo> arItems;

    public Long getArBillPk() {
        return ArBillPk;
    }

    public void setArBillPk(Long arBillPk) {
        ArBillPk = arBillPk;
    }

    public List<FiBotpCallBackArBillItemVo> getArItems() {
        return arItems;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show through
     * getArItems.
     */
    public void setArItems(List<FiBotpCallBackArBillItemVo> arItems) {
        this.arItems = arItems;
    }

    @Override
    public String toString() {
        return "FiBotpCallBackArBillVo{" +
                "ArBillPk=" + ArBillPk +
                ", arItems=" + arItems +
                '}';
    }
}
