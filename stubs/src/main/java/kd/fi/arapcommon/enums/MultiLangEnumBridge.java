/* Replacement for the shared AR/AP module's bridge that gives an enum its localized name. */
package kd.fi.arapcommon.enums;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String defaultText;
    private final String resourceKey;
    private final String projectName;

    public MultiLangEnumBridge(String defaultText, String resourceKey, String projectName) {
        this.defaultText = defaultText;
        this.resourceKey = resourceKey;
        this.projectName = projectName;
    }

    public String loadKDString() {
        return ResManager.loadKDString(defaultText, resourceKey, projectName);
    }
}
