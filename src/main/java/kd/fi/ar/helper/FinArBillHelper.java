/*
 * Sets up receivable bills: account-age dates, write-off guards, and customer fields derived from
 * the bill's counterparty. The write-off guard finds target invoices through BOTP links. It blocks
 * the operation when any of those invoices has an empty source bill id and type. The customer
 * setters read payment, invoice and delivery customers from the bd_customer record. Import only
 * fills empty fields, setCustomersToBill overwrites them, and the model variant returns ids in a
 * map.
 */
package kd.fi.ar.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FinArBillHelper {
    /**
     * The caller passes the same orgMap across bills, so the ar_010 parameter is read at most once
     * per organisation. Whatever path is taken, acctagecalcdate ends up non-empty if the bill's
     * bizdate is set.
     */
    @SdkDeprecated
    public static void setAcctAgeCalcDate(DynamicObject bill, Map<Long, Boolean> orgMap) {

        long orgPk = (Long) bill.getDynamicObject("org").getPkValue();

        boolean ar010 = false;
        if (!orgMap.containsKey(orgPk)) {
            ar010 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_010");
            orgMap.put(orgPk, ar010);
        } else {
            ar010 = orgMap.get(orgPk);
        }

        //来源为开票单且开票单来源为业务应收时，取业务应收的业务日期作为账龄计算日期
        if(ar010 && "ar_invoice".equals(bill.getString("sourcebilltype"))){
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), "ar_invoice", "sourcebilltype, sourcebillid");
            if("ar_busbill".equals(invoice.getString("sourcebilltype"))){
                DynamicObject busbill = BusinessDataServiceHelper.loadSingle(invoice.getLong("sourcebillid"),
                        "ar_busbill", "bizdate");
                if(!ObjectUtils.isEmpty(busbill)){
                    bill.set("acctagecalcdate", busbill.getDate("bizdate"));
                }
            }
        }
        // The fallback also runs when ar_010 is off, so a bill without an age date always gets its
        // own bizdate.
        if(ObjectUtils.isEmpty(bill.getDate("acctagecalcdate"))){
            bill.set("acctagecalcdate", bill.getDate("bizdate"));
        }
    }

    /**
     * 冲销前，如果被开票单指定，禁止操作。
     */
    public static void writeOffCheck(IDataModel model, IFormView formView, BeforeItemClickEvent evt) {
        DynamicObject entity = model.getDataEntity();
        String operationKey = evt.getOperationKey();
        String message = getWriteOffCheckMessage(operationKey, entity);
        if (EmptyUtils.isEmpty(message)) {
            return;
        }
        formView.showTipNotification(message);
        // Cancelling the event stops the write-off after the tip is shown.
        evt.setCancel(true);
    }

    /**
     * 冲销前，如果被开票单指定，禁止操作。
     */
    public static void writeOffCheck(DynamicObject entity, IFormView formView, BeforeDoOperationEventArgs evt) {
        // The operation-event variant takes the key from the AbstractOperate that raised the
        // event. It then applies the same check and cancel as the click variant.
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String key = operate.getOperateKey();
        String message = getWriteOffCheckMessage(key, entity);
        if (EmptyUtils.isEmpty(message)) {
            return;
        }
        formView.showTipNotification(message);
        evt.setCancel(true);
    }

    private static String getWriteOffCheckMessage(String operateKey, DynamicObject entity) {

        // Any operation other than writeoff returns an empty string, so the callers do nothing.
        if (!"writeoff".equals(operateKey)) {
            return "";
        }
        Set<Long> invoiceIdList = BOTPHelper.findTarBillIds(entity.getDataEntityType().getName(), entity.getLong("id"), "ar_invoice");
        if (EmptyUtils.isEmpty(invoiceIdList)) {
            return "";
        }
        // Counts as assigned only when a target invoice has both sourcebillid and sourcebilltype
        // empty. Invoices pushed from a source bill carry those fields, so they do not block the
        // write-off.
        boolean appointBill = QueryServiceHelper.exists("ar_invoice",
                new QFilter("id", "in", invoiceIdList)
                        .and(new QFilter("sourcebillid", "=", ""))
                        .and(new QFilter("sourcebilltype", "=", ""))
                        .toArray());
        if (appointBill) {
            String billNo = entity.getString("billno");
            return ResManager.loadKDString("%s已被开票单指定，请先取消指定再冲销。", "FinArBillHelper_0", "fi-ar-common", new Object[]{billNo});
        }
        return "";
    }

    /**
     * Same check as the private version, but without the operation-key gate, so it always runs the
     * invoice query.
     */
    public static String getWriteOffCheckMessage(DynamicObject entity ) {

        Set<Long> invoiceIdList = BOTPHelper.findTarBillIds(entity.getDataEntityType().getName(), entity.getLong("id"), "ar_invoice");
        if (EmptyUtils.isEmpty(invoiceIdList)) {
            return "";
        }
        boolean appointBill = QueryServiceHelper.exists("ar_invoice",
                new QFilter("id", "in", invoiceIdList)
                        .and(new QFilter("sourcebillid", "=", ""))
                        .and(new QFilter("sourcebilltype", "=", ""))
                        .toArray());
        if (appointBill) {
            String billNo = entity.getString("billno");
            return ResManager.loadKDString("%s已被开票单指定，请先取消指定再冲销。", "FinArBillHelper_0", "fi-ar-common", new Object[]{billNo});
        }
        return "";
    }

    /**
     * 导入时默认客户信息
     */
    public static void setImptCustomers(List<DynamicObject> datas) {
        // Collects distinct counterparty ids so that one cache load serves the whole batch. Rows
        // sharing a customer reuse the same record.
        Set<Long> asstactIdSet = datas.stream().map(t -> t.getLong("asstact.id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache("bd_customer",
                "delivercustomerid,invoicecustomerid,paymentcustomerid,bizfunction",
                new QFilter[]{ new QFilter("id", "in", asstactIdSet)});

        for(DynamicObject entity: datas){
            Object asstactId = entity.get("asstact.id");
            DynamicObject customer = null;
            if (asstactMap != null) {
                customer = asstactMap.get(asstactId);
            }
            // Rows whose counterparty is not in bd_customer, or has no loaded record, are left
            // unchanged.
            if(customer == null){
                continue;
            }

            DynamicObject invCusId = customer.getDynamicObject("invoicecustomerid");
            DynamicObject delCusId = customer.getDynamicObject("delivercustomerid");
            DynamicObject payCusId = customer.getDynamicObject("paymentcustomerid");
            // Values already present in the import are kept; only empty payment, invoice and
            // delivery customers are filled.
            if(entity.get("paymentcustomerid") == null){
                entity.set("paymentcustomerid", payCusId);
            }

            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
            String bizFunction = customer.getString("bizfunction");
            for(DynamicObject entry: entries){
                // The invoice customer is filled only when the customer's bizfunction contains
                // "1". The delivery customer has no such condition.
                if(entry.get("e_invoicecustomerid") == null && bizFunction.contains("1")){
                    entry.set("e_invoicecustomerid", invCusId);
                }
                if(entry.get("e_delivercustomerid") == null){
                    entry.set("e_delivercustomerid",delCusId);
                }
            }
        }

    }

    /**
     * 设置随客户变化而变化的付款客户，并返回开票客户和收货客户.
     * @param m 数据模型
     * @param cache 页面缓存，未使用
     *
     */
    @Deprecated
    public static Map<String, Object> setCustomersToViewCash(IDataModel m, IPageCache cache) {
        // Writes the payment customer into the model, as updateFlag true does.
        return setCustomersToViewCash(m, true);
    }

    /**
     * 设置随客户变化而变化的付款客户，并返回开票客户和收货客户.
     * @param m 数据模型
     * @param updateFlag 是否update字段数据
     *
     */
    public static Map<String, Object> setCustomersToViewCash(IDataModel m, boolean updateFlag) {
        // Returns an empty map when there is no counterparty or it is not a bd_customer.
        Map<String, Object> customersMap = new HashMap<>(8);

        String asstactType = (String)m.getValue("asstacttype");
        DynamicObject asstact = (DynamicObject)m.getValue("asstact");
        if(asstact == null){
            return customersMap;
        }

        if("bd_customer".equals(asstactType)){

            DynamicObject asstactCache = BusinessDataServiceHelper.loadSingleFromCache(asstact.getPkValue(), "bd_customer", "invoicecustomerid,paymentcustomerid,delivercustomerid,bizfunction");

            if (updateFlag) {
                m.setValue("paymentcustomerid", asstactCache.get("paymentcustomerid.id"));
            }

            String bizFunction = asstactCache.getString("bizfunction");
            Long invoiceCustomerId = asstactCache.getLong("invoicecustomerid.id");
            Long deliverCustomerId = asstactCache.getLong("delivercustomerid.id");
            // A zero id means the customer record has no such linked customer, so that key is left
            // out. The ids are stored as strings.
            if(bizFunction.contains("1") && invoiceCustomerId != 0){
                customersMap.put("invoiceCustomerId", invoiceCustomerId.toString());
            }
            if(deliverCustomerId != 0){
                customersMap.put("deliverCustomerId", deliverCustomerId.toString());
            }
        }

        return customersMap;
    }

    /**
     * 设置随客户变化而变化的字段：付款客户、开票客户和收货客户.
     * @param finArBill 单据数据
     */
    public static void setCustomersToBill(DynamicObject finArBill) {

        String asstactType = finArBill.getString("asstacttype");
        DynamicObject asstact = finArBill.getDynamicObject("asstact");
        if(asstact == null){
            return;
        }

        // Unlike setImptCustomers, this overwrites the payment customer and every entry's customer
        // fields without checking existing values.
        if("bd_customer".equals(asstactType)){

            Long asstactId = asstact.getLong("id");
            Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache("bd_customer", "delivercustomerid,invoicecustomerid,paymentcustomerid,bizfunction", new QFilter[] { new QFilter("id", "in", asstactId) });
            DynamicObject customer = asstactMap.get(asstactId);
            if(customer == null){
                return;
            }


            finArBill.set("paymentcustomerid", customer.getDynamicObject("paymentcustomerid"));

            DynamicObjectCollection targetBillEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject targetBillEntry : targetBillEntries) {
                String bizFunction = customer.getString("bizfunction");
                // Entries keep their existing invoice customer when bizfunction does not contain
                // "1". Their delivery customer is replaced in every case.
                if(bizFunction.contains("1")){
                    targetBillEntry.set("e_invoicecustomerid",customer.getDynamicObject("invoicecustomerid"));
                }
                targetBillEntry.set("e_delivercustomerid",customer.getDynamicObject("delivercustomerid"));
            }
        }
    }



}
