/*
 * Wraps one unmatch request with the same shape as SalOrderMatchParam: an operation string, a
 * unique id, and a list of rows. Here the rows are typed as SalOrderUnMatchDetailParam. Neither
 * the operation nor the list is validated here.
 */
package kd.fi.ar.vo;

import java.util.List;

public class SalOrderUnMatchParam {
    /**
     * 操作行为，匹配、取消匹配、匹配（追加）
     */
    private String operate;

    /**
     * 唯一标识
     */
    private String uniqueId;

    /**
     * （一个源（销售订单/合同）多个币种对应多个汇损单），目标单主键和匹配金额可为空;取消匹配如果不填目标单，则源单关联金额不为0的目标单全部取消匹配
     * 销售订单行ID不存在或没有匹配项时，跳过
     */
    private List<SalOrderUnMatchDetailParam> details;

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

    public List<SalOrderUnMatchDetailParam> getDetails() {
        return details;
    }

    /**
     * Keeps the caller's list by reference, and a null or empty list is accepted unchanged.
     */
    public void setDetails(List<SalOrderUnMatchDetailParam> details) {
        this.details = details;
    }

    @Override
    public String toString() {
        // Prints operate and uniqueId in single quotes, and prints the details through the list's
        // own toString.
        return "SalOrderUnMatchParam{" +
                "operate='" + operate + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                ", details=" + details +
                '}';
    }
}
