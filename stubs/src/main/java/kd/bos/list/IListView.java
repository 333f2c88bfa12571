/* Host stand-in: a list's view (see kd.bos.mvc.list.ListView). */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();
}
