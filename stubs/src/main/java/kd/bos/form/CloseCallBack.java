/* Host stand-in: the callback of a shown form: the plug-in to tell, with this action id, when the
 * form closes. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
