/* Host stand-in: a plain form view. It holds the controls the host puts on it and records what it
 * is asked to show (forms with their parameters, messages), for the caller to read back. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class PlainView implements IFormView {
    private final Map<String, Object> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public Object getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getMessages() {
        return messages;
    }
}
