/*
 * Synchronises each selected invoice bill with the remote invoicing service and writes the result
 * back. onPreparePropertys loads the fields that beginOperationTransaction reads. For each bill,
 * beginOperationTransaction queries by seller tax number and bill number, then either calls an
 * InvoiceFacade callback or sets a local invoicestatus to be saved. Bills whose query fails are
 * recorded in failedPks. afterExecuteOperationTransaction later uses failedPks to mark the
 * operation failed and drop those bills from the success list.
 */
package kd.fi.ar.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.opplugin.ArBaseOp;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.invoice.InvoiceResult;
import kd.fi.arapcommon.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 同步开票状态的操作服务插件
 */
public class SyncInvoiceOp extends ArBaseOp {

    /**
     * Filled during beginOperationTransaction and read in afterExecuteOperationTransaction, so it
     * carries state from one phase of the same operation to the next.
     */
    private List<Long>failedPks=new ArrayList<>();

    @Override
    @SdkDeprecated
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<DynamicObject>invoicesToUpdate=new ArrayList<>();
        InvoiceFacade invoiceFacade = BeanFactory.getBean(InvoiceFacade.class);
        for(DynamicObject invoice : e.getDataEntities()){
            String taxRegNum=invoice.getString("sellertin");;
            String billNo=invoice.getString("billno");
            // A bill with a source bill number is looked up under that number, unless it is an
            // abandon-and-reissue bill, which keeps its own billno.
            if(StringUtils.isNotEmpty(invoice.getString("srcbillno")) && !invoice.getBoolean("isabandonreissue")){
                billNo=invoice.getString("srcbillno");
            }
            InvoiceResult result= invoiceFacade.query(taxRegNum,billNo);
            if(result.isSuccess()){
                List<Map<String,Object>> datas=(List<Map<String,Object>>)result.getOriginalResult().get("data");
                Map<String,Object> data = null;
                // A single returned record is taken as this bill's invoice without matching on
                // invoice number or code.
                if(datas.size()==1)
                {
                    data=datas.get(0);
                }
                else
                {
                    /**
                     * 返回的数据不止一条时，按发票号码和发票代码匹配当前单据对应的发票
                     */
                    if(StringUtils.isNotEmpty(invoice.getString("srcbillno"))){
                        // Every record whose invoiceNo and invoiceCode equal this bill's is taken,
                        // so when several match, the last one wins. The chosen record is tagged
                        // with isPartErr false and this bill's own billno before it reaches a
                        // callback.
                        for(Map<String,Object> datacur : datas){
                            Object invoiceNo= datacur.get("invoiceNo");
                            Object invoiceCode=datacur.get("invoiceCode");
                            if(invoiceNo.equals(invoice.get("invoiceno")) && invoiceCode.equals(invoice.get("invoicecode"))){
                                data=datacur;
                                data.put("isPartErr",Boolean.FALSE);
                                data.put("billNo",invoice.getString("billno"));
                            }
                        }
                    }else{
                        // Without a source bill number, all returned records go to issueCallBack
                        // together, unless the local status is "9". Both paths use continue, which
                        // skips the status dispatch and the save at the end of the loop for this
                        // bill.
                        String status="9";
                        if(status.equals(invoice.get("invoicestatus"))){
                            continue;
                        }
                        invoiceFacade.issueCallBack(datas);  // 更新已开票的金额
                        continue;
                    }
                }

                // data stays null when no record matched, and then nothing is dispatched for this
                // bill.
                if(data!=null)
                {
                    Object obj=data.get("invoiceStatus");
                    String invoiceStatus=obj==null?null:obj.toString();
                    if("0".equals(invoiceStatus)){ // 已开票
                        List<Map<String,Object>> listData=new ArrayList<>();
                        listData.add(data);
                        invoiceFacade.issueCallBack(listData);
                    }else if("1".equals(invoiceStatus)){ // 暂存
                        invoice.set("invoicestatus","5");
                        invoicesToUpdate.add(invoice);
                    }else if("2".equals(invoiceStatus)){ // 已作废
                        // The abandon callback is always given this bill's own billno, replacing
                        // any different number returned by the service.
                        if(!data.get("billNo").equals(invoice.getString("billno"))){
                            data.put("billNo",invoice.getString("billno"));
                        }
                        invoiceFacade.abandonCallBack(data);
                    }else if("3".equals(invoiceStatus)){ // 已核销
                        invoiceFacade.writeoffCallBack(data); // 更新已核销的金额
                    }else if("4".equals(invoiceStatus)){ // 作废审核中
                        invoice.set("invoicestatus","6");
                        invoicesToUpdate.add(invoice);
                    }else
                    {
                        // Any other remote status throws, which aborts the whole operation rather
                        // than only this bill.
                        throw new IllegalArgumentException("Unknown Invoice Status : "+invoiceStatus);
                    }
                }
            }else{ // 查询失败
                String errCode=result.getErrorCode();
                // Error code 0579 writes the bill back as pending invoicing, and 0580 writes
                // status "2". In both cases the bill is still counted as failed below.
                if("0579".equals(errCode)){
                    /**
                     * 按错误码回写开票状态：待开票
                     */
                    invoice.set("invoicestatus","0");
                    invoicesToUpdate.add(invoice);
                } else if ("0580".equals(errCode)) {
                    invoice.set("invoicestatus", "2");
                    invoicesToUpdate.add(invoice);
                }
                failedPks.add(invoice.getLong("id"));
                OperateErrorInfo info=new OperateErrorInfo(result.getErrorCode(), ErrorLevel.Error,invoice.getPkValue());
                info.setMessage(result.getMessgae()+"("+result.getErrorCode()+")");
                operationResult.addErrorInfo(info);
            }
            // Runs on every iteration that is not skipped by continue. It saves the whole list
            // gathered so far, so bills added earlier are passed to save again.
            SaveServiceHelper.save(invoicesToUpdate.toArray(new DynamicObject[0]));
        }
    }

    @Override
    @SdkDeprecated
    public void afterExecuteOperationTransaction(AfterOperationArgs args){
        super.afterExecuteOperationTransaction(args);
        if(!failedPks.isEmpty()){
            // Clearing the failed ids from getSuccessPkIds keeps bills whose query failed from
            // being reported as processed.
            operationResult.setSuccess(false); // 查询失败的单据从成功列表中移除
            operationResult.getSuccessPkIds().removeAll(failedPks);
        }
    }

    @SdkDeprecated
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys cover every field that beginOperationTransaction reads from the bills.
        e.getFieldKeys().add("sellertin");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("srcbillno");
        e.getFieldKeys().add("isabandonreissue");
        e.getFieldKeys().add("invoicestatus");
        e.getFieldKeys().add("invoiceno");
        e.getFieldKeys().add("invoicecode");
    }
}
