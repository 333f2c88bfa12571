/* Host stand-in: form metadata. In the host a bill's form id is its entity key. */
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    public static class FormConfig {
        private final String entityTypeId;

        FormConfig(String entityTypeId) {
            this.entityTypeId = entityTypeId;
        }

        public String getEntityTypeId() {
            return entityTypeId;
        }
    }
}
