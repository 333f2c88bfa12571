/* Replacement for the shared AR/AP module's adjust-exchange helper: the field mappings configured
 * from one bill to another, stored as entity arap_billfieldmapping (srcentity, targetentity,
 * srcfieldsite, srcfield, targetfieldsite, targetfield; a site is the entity key for header fields
 * or the entry key). */
package kd.fi.arapcommon.service.adjustexch;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

public class AdjustExchHelper {

    /** The mappings from srcEntity to targetEntity, in a set the caller may change. */
    public static Set<BillFieldMappingVO> getBillFieldMapping(String srcEntity, String targetEntity) {
        Set<BillFieldMappingVO> mappings = new LinkedHashSet<>();
        QFilter filter = new QFilter("srcentity", "=", srcEntity).and(new QFilter("targetentity", "=", targetEntity));
        for (DynamicObject row : QueryServiceHelper.query("arap_billfieldmapping",
                "srcfieldsite,srcfield,targetfieldsite,targetfield", filter.toArray())) {
            mappings.add(new BillFieldMappingVO(row.getString("srcfieldsite"), row.getString("srcfield"),
                    row.getString("targetfieldsite"), row.getString("targetfield")));
        }
        return mappings;
    }
}
