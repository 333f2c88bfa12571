/*
 * Wraps one match request: an operation string, a unique id, and a list of
 * SalOrderMatchDetailParam rows. The operate value is free text, and this class checks it against
 * no fixed set of operations.
 */
package kd.fi.ar.vo;

import java.util.List;

public class SalOrderMatchParam {
    /**
     * 操作行为，匹配、取消匹配、匹配（追加）
     */
    private String operate;

    /**
     * 唯一标识
     */
    private String uniqueId;

    /**
     * （一个源（销售订单/合同）多个币种对应多个汇损单）
     */
    private List<SalOrderMatchDetailParam> details;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public List<SalOrderMatchDetailParam> getDetails() {
        return details;
    }

    /**
     * Stores the given list by reference without copying or checking for null or empty.
     */
    public void setDetails(List<SalOrderMatchDetailParam> details) {
        this.details = details;
    }

    /**
     * The details list is printed through each row's own toString, so a large list produces a long
     * string.
     */
    @Override
    public String toString() {
        return "SalOrderMatchParam{" +
                "operate='" + operate + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                ", details=" + details +
                '}';
    }


}
