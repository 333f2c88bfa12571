/* Host stand-in: the bills of a conversion, found by their entity key. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> dataEntities = new ArrayList<>();

    public void add(ExtendedDataEntity dataEntity) {
        dataEntities.add(dataEntity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return dataEntities.stream().filter(e -> entityKey.equals(e.getDataEntity().getDataEntityType().getName()))
                .toArray(ExtendedDataEntity[]::new);
    }
}
