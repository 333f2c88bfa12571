/* Replacement for the SDK's AR entry points: static hooks that the AR app binds at start, so that
 * other apps can settle, push, write off and transfer receivables through them. */
package kd.sdk.fi.ar;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;

public class ArInitializer {

    /** A hook of three arguments. */
    @FunctionalInterface
    public interface TriFunction<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    public static Consumer<NoAssignSettleParam> arRecNoAssignSettle;
    public static Consumer<AssignSettleParam> arRecAssignSettle;
    public static Consumer<NoAssignSettleParam> arApNoAssignSettle;
    public static Consumer<AssignSettleParam> arApAssignSettle;
    public static Consumer<NoAssignSettleParam> arSelfNoAssignSettle;
    public static Consumer<AssignSettleParam> arSelfAssignSettle;
    public static Consumer<NoAssignSettleParam> recPayNoAssignSettle;
    public static Consumer<AssignSettleParam> recPayAssignSettle;
    public static Consumer<NoAssignSettleParam> recSelfNoAssignSettle;
    public static Consumer<AssignSettleParam> recSelfAssignSettle;

    /** (source entity, params) -> saved target ids */
    public static BiFunction<String, List<AssignBillPushParam>, List<Object>> assignBillPushFinAr;
    /** (source entity, source entry, params) -> saved target ids */
    public static TriFunction<Object, Object, Object, List<Object>> assignBillEntryPushFinAr;
    public static BiFunction<String, List<AssignBillPushParam>, List<Object>> assignBillPushBusAr;
    public static TriFunction<Object, Object, Object, List<Object>> assignBillEntryPushBusAr;
    public static BiFunction<String, List<AssignBillPushParam>, List<Object>> finArBillWriteOff;
    public static BiFunction<String, List<AssignBillPushParam>, List<Object>> busArBillWoff;
    public static TriFunction<String, String, List<AssignBillPushParam>, List<Object>> busArEntryWoff;
    public static BiFunction<String, List<AssignBillPushParam>, List<Object>> finArTransfer;
}
