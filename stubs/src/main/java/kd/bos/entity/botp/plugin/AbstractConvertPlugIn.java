/* Host stand-in: the base of a bill conversion (BOTP) plug-in. The conversion
 * (ConvertServiceHelper.push) binds it to the running rule and the target entity type and fires its
 * events, initVariable then afterConvert; each does nothing here. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {
    private ConvertRule rule;
    private MainEntityType tgtMainType;

    public void initialize(ConvertRule rule, MainEntityType tgtMainType) {
        this.rule = rule;
        this.tgtMainType = tgtMainType;
    }

    public ConvertRule getRule() {
        return rule;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
