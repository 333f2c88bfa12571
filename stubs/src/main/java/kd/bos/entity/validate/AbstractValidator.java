/* Host stand-in: the base of a validator. The operation pipeline gives it the bills, the entity
 * key, the operate key and the option, runs validate() and reads the errors it added per bill;
 * a bill with an error fails the operation. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final Map<ExtendedDataEntity, List<OperateErrorInfo>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo error = new OperateErrorInfo(getClass().getName(), ErrorLevel.Error, dataEntity.getBillPkId());
        error.setMessage(message);
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(error);
    }

    /** A message without a level is an error too: the code uses it to refuse a bill. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** The errors added, per bill. */
    public Map<ExtendedDataEntity, List<OperateErrorInfo>> getErrors() {
        return errors;
    }
}
