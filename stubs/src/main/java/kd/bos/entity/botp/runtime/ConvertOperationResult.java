/* Host stand-in: the result of a bill conversion: whether it succeeded, its message and the report
 * of each source bill that failed, and the target bills it made (not saved, unless its rule saves). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<String> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return String.join("\n", billReports);
    }

    public List<String> getBillReports() {
        return billReports;
    }

    /** The target bills, their references read afresh by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }
}
