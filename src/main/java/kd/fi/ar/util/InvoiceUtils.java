/*
 * Keeps the t_ar_invoicenobill table that links invoice numbers to receivable bills and their
 * entries, and shows those numbers from a bill list. Both handleInvoiceNo overloads first delete
 * rows and then insert new ones inside one transaction handle, marking it for rollback and
 * rethrowing on any failure so the deletes and inserts stand or fall together. queryInvoiceData
 * reads the numbers for a bill or an entry, and billListInVoiceHyperLinkClick uses it to open a
 * modal form listing them. limitInvoice shortens a long comma-joined number string and ends it
 * with "...", and deleteInvoiceData removes rows without opening a transaction of its own.
 */
package kd.fi.ar.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.consts.DBRouteConst;

public class InvoiceUtils {

    private static final Log logger = LogFactory.getLog(InvoiceUtils.class);

    /**
     * Form id of the modal that lists invoice numbers, opened by billListInVoiceHyperLinkClick.
     */
    public static final String INVOICENOBILL_FORM = "invoicenobill_form";

    public static final String INVOICENO_TABLE_NAME = "t_ar_invoicenobill";

    /**
     * Custom-parameter key under which the invoice number set is passed to that form.
     */
    public static final String INVOICEDATA = "invoiceData";

    /**
     * 发票号码拼接限制
     */
    public static String limitInvoice(String invoiceStr) {
        if (StringUtils.isEmpty(invoiceStr) || invoiceStr.length() < 2000) {
            //限制2000
            return invoiceStr;
        }
        String endStr = "...";
        int endStrIndex = invoiceStr.lastIndexOf(endStr);
        // If the text already holds a "..." marker after its first character, everything after the
        // last marker is dropped and the marker kept.
        if (endStrIndex > 0) {
            return String.join("", invoiceStr.substring(0, endStrIndex), endStr);
        }
        // Otherwise whole trailing comma-separated numbers are removed until the text plus "..."
        // fits in 2000 characters. Example: a 2010-character string ending in ",12345678" loses
        // that 9-character tail, leaving 2001, and 2001 plus 3 still exceeds 2000, so another
        // number goes.
        while (String.join("", invoiceStr, endStr).length() > 2000) {
            invoiceStr = invoiceStr.substring(0, invoiceStr.lastIndexOf(","));
        }
        return String.join("", invoiceStr, endStr);
    }

    /**
     * 处理发票号码，新增或删除
     */
    public static void handleInvoiceNo(DynamicObject bill, Map<String, String> returnEntryMap, DynamicObject tarRow) {
        logger.info("handleInvoiceNo1 enter");
        if (bill == null) {
            logger.info("bill is null");
            return;
        }
        // The handle is closed on every exit path, including the early return when nothing is
        // added, so deletes done before that return stay in the transaction.
        try (TXHandle tx = TX.required("handleInvoiceNo1")) {
            try {

                String removeInvoiceNo = returnEntryMap.get("removeNo");

                // The entry id is read before any SQL runs; both the delete and the insert key
                // rows by it.
                long billEntryId = tarRow.getLong("id");

                // 删除
                if (StringUtils.isNotEmpty(removeInvoiceNo)) {
                    logger.info("删除发票号码信息：{}", removeInvoiceNo);
                    // removeNo is split on a comma followed by a space, so listed numbers must be
                    // separated exactly that way; each becomes one (entry id, number) delete pair.
                    List<String> removeInvoiceNoList = new ArrayList<>(Arrays.asList(removeInvoiceNo.split(", ")));
                    if (!removeInvoiceNoList.isEmpty()) {
                        List<Object[]> paramsList = new ArrayList<>();
                        removeInvoiceNoList.forEach(invoiceNo -> paramsList.add(new Object[]{billEntryId, invoiceNo}));
                        String deleteSql = "delete from t_ar_invoicenobill where fbillentryid = ? and finvoiceno = ?";
                        DB.executeBatch(DBRouteConst.AR, deleteSql, paramsList);
                    }
                }

                // 新增
                String addInvoiceNo = returnEntryMap.get("addInvoiceNo");
                String addInvoiceCode = returnEntryMap.get("addInvoiceCode");
                // With no number to add the method stops after the deletes; addInvoiceCode may be
                // empty and is stored as given.
                if (StringUtils.isEmpty(addInvoiceNo)) {
                    return;
                }
                logger.info("新增发票号码信息, addInvoiceNo:{}, addInvoiceCode:{}", addInvoiceNo, addInvoiceCode);

                String insertSql = "insert into t_ar_invoicenobill "
                        + "(fid,finvoiceno,finvoicecode,finvoiceid,fbillentryid,fbillid,fbilltype,fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)";

                // One row per call: fid is a new id for the table, finvoiceid is fixed at 0,
                // fbillid is the bill's id, fbilltype its entity type name and fcreatetime the
                // current time.
                DB.execute(DBRouteConst.AR, insertSql,
                        new Object[]{DB.genLongId(INVOICENO_TABLE_NAME), addInvoiceNo, addInvoiceCode, 0L, billEntryId,
                                bill.getLong("id"), bill.getDataEntityType().getName(), new Date()});

            } catch (Exception e){
                // Marking rollback before rethrowing undoes the deletes if the insert fails, and
                // the caller still receives the original exception.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 处理发票号码，新增或删除
     */
    public static void handleInvoiceNo(Set<Long> invoiceIdSet, List<Object[]> batchParamsList) {
        logger.info("handleInvoiceNo2 enter");
        try (TXHandle tx = TX.required("handleInvoiceNo2")) {
            try {

                // 删除
                if (!invoiceIdSet.isEmpty()) {
                    logger.info("invoiceIdSet size: {}", invoiceIdSet.size());
                    List<Object[]> paramsList = new ArrayList<>();
                    invoiceIdSet.forEach(pkId -> paramsList.add(new Object[]{pkId}));
                    String deleteSql = "delete from t_ar_invoicenobill where finvoiceid = ?";
                    DB.executeBatch(DBRouteConst.AR, deleteSql, paramsList);
                }

                // 新增
                if (!batchParamsList.isEmpty()) {
                    logger.info("batchParamsList size: {}", batchParamsList.size());
                    String insertSql = "insert into t_ar_invoicenobill "
                            + "(fid,finvoiceno,finvoicecode,finvoiceid,fbillentryid,fbillid,fbilltype,fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)";

                    // Each Object[] must carry eight values in the listed column order: fid,
                    // number, code, invoice id, entry id, bill id, bill type, create time.
                    DB.executeBatch(DBRouteConst.AR, insertSql, batchParamsList);
                }

            } catch (Exception e){
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 查询发票数据
     */
    public static Set<String> queryInvoiceData(Long billId, Long billEntryId) {
        logger.info("billId:{}, billEntryId:{}", billId, billEntryId);
        // A null or zero id counts as missing; when both are missing no query runs and null is
        // returned.
        if ((billId != null && billId.intValue() != 0) || (billEntryId != null && billEntryId.intValue() != 0)) {
            StringBuilder selectSql = new StringBuilder("select finvoiceno from ");
            selectSql.append(INVOICENO_TABLE_NAME).append(" where ");
            // The bill id wins when both are given. Example: billId null and billEntryId 5 yields
            // select finvoiceno from t_ar_invoicenobill where fbillentryid = 5.
            if (billId != null && billId.intValue() != 0) {
                selectSql.append("fbillid = ").append(billId);
            } else {
                selectSql.append("fbillentryid = ").append(billEntryId);
            }
            Set<String> invoiceNoSet = new HashSet<>();
            try (DataSet ds = DB.queryDataSet("kd.fi.ar.formplugin.InvoiceNoBillListPlugin",
                    DBRouteConst.AR, selectSql.toString())) {
                // No rows also yields null rather than an empty set, so callers must check for
                // null.
                if (ds == null || ds.isEmpty()) {
                    return null;
                }
                for(Row data: ds){
                    // Collecting into a set drops numbers repeated across rows.
                    invoiceNoSet.add(data.getString("finvoiceno"));
                }
                return invoiceNoSet;
            }
        }
        logger.info("invoiceData empty");
        return null;
    }

    /**
     * 单据列表发票号码点击事件抽象，处理逻辑为根据单据主键或单据分录主键，查询表t_ar_invoicenobill中的发票号码，
     * 若发票号码集合不为空，则显示发票号码弹窗
     * @param view 当前单据视图
     * @param args 超链接点击事件参数
     * @param isHeadInvoice 是否为表头的发票号码
     */
    public static void billListInVoiceHyperLinkClick(IFormView view, HyperLinkClickArgs args, boolean isHeadInvoice) {
        // Cancelling stops the list's default hyperlink handling, leaving this method alone to
        // decide whether anything opens.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long billId = null;
        Long entryId = null;
        if (isHeadInvoice) {
            // Header mode takes the focused row's primary key as the bill id; entry mode below
            // takes the selected row's entry key. A key that is not a Long leaves the id null,
            // which leads to no query and no form.
            Object pk = billList.getFocusRowPkId();
            if (pk instanceof Long) {
                billId = (Long) pk;
            }
        } else {
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            logger.info("currentSelectedRowInfo : {}", currentSelectedRowInfo);
            if (currentSelectedRowInfo != null) {
                Object entryIdObj = currentSelectedRowInfo.getEntryPrimaryKeyValue();
                if (entryIdObj instanceof Long) {
                    entryId = (Long) entryIdObj;
                }
            }

        }

        Set<String> invoiceNoSet = InvoiceUtils.queryInvoiceData(billId, entryId);
        if (invoiceNoSet == null || invoiceNoSet.isEmpty()) {
            logger.info("invoiceData empty");
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(INVOICENOBILL_FORM);
        // The set is handed to the modal form as a custom parameter under the invoiceData key.
        showParameter.setCustomParam(INVOICEDATA, invoiceNoSet);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 删除发票号码信息
     */
    public static void deleteInvoiceData(List<Object[]> deleteInvoiceNoList) {
        if (deleteInvoiceNoList == null || deleteInvoiceNoList.isEmpty()) {
            logger.info("deleteInvoiceNoList is null or empty");
            return;
        }
        logger.info("deleteInvoiceNoList size : {}", deleteInvoiceNoList.size());
        // Row contents are logged only for fewer than 100 rows, so large batches log just their
        // size.
        if (deleteInvoiceNoList.size() < 100) {
            StringBuilder sbInfo = new StringBuilder();
            deleteInvoiceNoList.forEach(param -> sbInfo.append(Arrays.toString(param)).append("||"));
            logger.info("deleteInvoiceNoList : {}", sbInfo.toString());
        }
        // Each Object[] must hold entry id, invoice number and invoice id in that order; a row is
        // removed only when all three match.
        String deleteSql = "delete from t_ar_invoicenobill where fbillentryid = ? and finvoiceno = ? and finvoiceid = ?";
        DB.executeBatch(DBRouteConst.AR, deleteSql, deleteInvoiceNoList);
    }
}
