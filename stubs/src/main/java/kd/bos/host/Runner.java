/* Host stand-in: the runner. It boots the stand-in platform (and prints the invoice cloud's
 * address), saves the script's entities into the store (and prints their ids), then runs the steps
 * of the JSON script named on the command line and prints each step's result as JSON.
 * Script: {"entities": {"entity": [{...}, ...], ...}, "steps": [{"step": "...", ...}, ...]}; an
 * entity object is written as kd.bos.host.Json reads it (arrays are entries, nested objects
 * references, "_entity" names a reference's entity). Steps:
 *   {"step": "hooks", "class": C}  the static hook fields of class C and whether each is bound
 *   {"step": "service", "cloud": c, "app": a, "service": s, "method": m, "args": [...]}
 *                                  a call through DispatchServiceHelper.invokeBizService
 *   {"step": "call", "class": C, "method": m, "new": [...], "args": [...]}
 *                                  public method m of C with as many parameters as args, static or on a
 *                                  new C (its public constructor that fits "new", none without it): what
 *                                  it returns, or the object arguments after the call when it returns
 *                                  nothing
 *   {"step": "hook", "class": C, "hook": field, "args": [...]}
 *                                  the functional value held in C's static field (its one abstract
 *                                  method) called, its parameters typed by the field's type
 *                                  arguments; printed as call prints
 *                                  Arguments are converted to the parameter types by kd.bos.host.Args;
 *                                  results print stored objects as show does, a QFilter as its text
 *   {"step": "operation", "op": o, "entity": e, "ids": [...], "option": {"name": "value", ...}}
 *                                  OperationServiceHelper.executeOperate (option optional): success,
 *                                  bill count, successful ids and the error messages per bill id
 *   {"step": "show", "entity": e, "ids": [...]}
 *                                  the stored objects of entity e as JSON (all of them without ids)
 *   {"step": "vouchers", "op": "create"|"delete", "entity": e, "vouchers": {"bill id": voucher id, ...}}
 *                                  vouchers made or deleted for bills of e: the voucher write-back that
 *                                  the resources voucherwriteback.properties name for e's app ("ar" of
 *                                  "ar_finarbill") is called; gives the voucher ids by bill id
 *                                  (printed, as every map, keyed by text)
 *   {"step": "closecheck", "class": C, "org": o, "start": "yyyy-MM-dd", "end": "yyyy-MM-dd"}
 *                                  the period close runs check item C (an IClosePeriodCheckPlugin) for
 *                                  org o and the period: success, online view and its query filter
 *   {"step": "list", "plugin": C | "helper": H, "list": e, "select": [...], "orgs": [...], "events": [...]}
 *                                  a list of entity e with list plug-in C (kd.bos.mvc.list.ListView):
 *                                  the bills with these ids selected, these main orgs chosen, then the
 *                                  events in order: {"click": itemKey}, {"answer": "Yes"} (to the last
 *                                  confirmation), {"close": n} (the n-th form shown),
 *                                  {"hyperlink": field, "row": n, "head": true|false} (a link in the
 *                                  list's n-th row); what the view recorded: forms shown (a list with
 *                                  its bill form id and filter), messages, operations run. Helper H is
 *                                  a class whose public static method takes the event as the platform's
 *                                  plug-ins hand it on: (ItemClickEvent, IDataModel, IFormView, boolean
 *                                  isList) for a click, (IFormView, HyperLinkClickArgs, boolean head)
 *                                  for a link
 *   {"step": "form", "entity": e, "id": id, "plugin": C | "listener": L | "helper": H, "events": [...]}
 *                                  a plain form view of the stored bill of e with this id, its model
 *                                  holding the bill: plug-in C as in list, hyperlink listener L made
 *                                  with the model and the view, or helper H as in list (isList false);
 *                                  events {"click": itemKey}, {"hyperlink": field, "row": n}; the view's
 *                                  record as list gives it
 *   {"step": "datacheck", "class": C, "ids": [...]}
 *                                  data check C (an AbstractDataCheck) on the bills with these ids:
 *                                  the message per failed bill id
 *   {"step": "push", "source": s, "target": t, "rule": r, "ids": [...]}
 *                                  a bill conversion (ConvertServiceHelper.push) of the source bills with
 *                                  these ids (rule optional: the default rule between the entities):
 *                                  success, message and the target bills made
 *   {"step": "api", "path": p, "body": {...}}
 *                                  the open API method served at path p (kd.bos.host.WebApi) with the
 *                                  request body: its CustomApiResult (status, errorCode, message, data;
 *                                  an OperationResult as the operation step gives it)
 *   {"step": "webapi", "class": C, "params": {...}}
 *                                  bill web-API plug-in C (an IBillWebApiPlugin) with the parameter map:
 *                                  its result, shown as the api step shows it */
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

public class Runner {
    /** How print writes results: a QFilter as its text, wherever it stands. */
    private static final SerializeConfig PRINTED = new SerializeConfig();

    static {
        PRINTED.put(QFilter.class, ToStringSerializer.instance);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner script.json");
            System.exit(2);
        }
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
        Map<String, Object> boot = new LinkedHashMap<>();
        boot.put("appStarters", Host.boot());
        boot.put("invoiceCloud", InvoiceCloud.start());
        print("boot", boot);
        if (script.containsKey("entities")) {
            print("entities", save(script.getJSONObject("entities")));
        }
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Object result;
            try {
                result = run(step);
            } catch (RuntimeException e) {
                result = "error: " + e;
            }
            print(step.getString("step"), result);
        }
    }

    public static Object run(JSONObject step) {
        switch (step.getString("step")) {
            case "hooks":
                return hooks(step.getString("class"));
            case "service":
                JSONArray args = step.getJSONArray("args");
                return DispatchServiceHelper.invokeBizService(step.getString("cloud"), step.getString("app"),
                        step.getString("service"), step.getString("method"), args == null ? new Object[0] : args.toArray());
            case "call":
                return call(step);
            case "hook":
                return hook(step);
            case "operation":
                OperateOption option = OperateOption.create();
                JSONObject variables = step.getJSONObject("option");
                if (variables != null) {
                    variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
                }
                return result(OperationServiceHelper.executeOperate(step.getString("op"), step.getString("entity"),
                        ids(step.getJSONArray("ids")).toArray(), option));
            case "show":
                return show(step.getString("entity"), step.getJSONArray("ids"));
            case "vouchers":
                return vouchers(step);
            case "closecheck":
                return closeCheck(step);
            case "list":
                return list(step);
            case "form":
                return form(step);
            case "datacheck":
                Map<String, String> failed = new LinkedHashMap<>();
                for (DataCheckResult r : ((AbstractDataCheck) TypesContainer.createInstance(step.getString("class")))
                        .check(ids(step.getJSONArray("ids")).toArray())) {
                    failed.put(String.valueOf(r.getBillId()), r.getMessage());
                }
                return failed;
            case "push":
                return push(step);
            case "api":
                return apiResult(WebApi.post(step.getString("path"), step.getJSONObject("body")));
            case "webapi":
                return apiResult(((IBillWebApiPlugin) TypesContainer.createInstance(step.getString("class")))
                        .doCustomService(step.getJSONObject("params")));
            default:
                throw new IllegalArgumentException("unknown step " + step.getString("step"));
        }
    }

    /** Saves the objects of each entity into the store and gives their ids per entity. */
    static Map<String, List<Object>> save(JSONObject entities) {
        Map<String, List<Object>> saved = new LinkedHashMap<>();
        for (String entity : entities.keySet()) {
            JSONArray objects = entities.getJSONArray(entity);
            List<Object> ids = new ArrayList<>();
            for (int i = 0; i < objects.size(); i++) {
                DynamicObject obj = Json.toObject(entity, objects.getJSONObject(i));
                Store.save(obj);
                ids.add(obj.getPkValue());
            }
            saved.put(entity, ids);
        }
        return saved;
    }

    static List<Object> ids(JSONArray ids) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            values.add(Json.value(ids.get(i)));
        }
        return values;
    }

    static Map<String, Object> result(OperationResult result) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.computeIfAbsent(String.valueOf(info.getPkValue()), k -> new ArrayList<>()).add(info.getMessage());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("billCount", result.getBillCount());
        out.put("successPkIds", result.getSuccessPkIds());
        out.put("errors", errors);
        return out;
    }

    static List<Object> show(String entity, JSONArray ids) {
        List<Object> shown = new ArrayList<>();
        List<DynamicObject> objs = ids == null ? Store.all(entity)
                : Arrays.asList(BusinessDataServiceHelper.load(ids(ids).toArray(), new MainEntityType(entity)));
        objs.forEach(obj -> shown.add(Json.toJson(obj)));
        return shown;
    }

    static Map<String, Object> push(JSONObject step) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(step.getString("source"));
        args.setTargetEntityNumber(step.getString("target"));
        args.setRuleId(step.getString("rule"));
        for (Object id : ids(step.getJSONArray("ids"))) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            args.getSelectedRows().add(row);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        List<Object> targets = new ArrayList<>();
        result.getTargets().forEach(bill -> targets.add(Json.toJson(bill)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        out.put("targets", targets);
        return out;
    }

    static Object apiResult(Object result) {
        if (!(result instanceof CustomApiResult)) {
            return result;
        }
        CustomApiResult<?> api = (CustomApiResult<?>) result;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", api.getStatus());
        out.put("errorCode", api.getErrorCode());
        out.put("message", api.getMessage());
        out.put("data", api.getData() instanceof OperationResult ? result((OperationResult) api.getData()) : api.getData());
        return out;
    }

    static Map<Long, Long> vouchers(JSONObject step) {
        String entity = step.getString("entity");
        Map<Long, Voucher> vouchers = new LinkedHashMap<>();
        Map<Long, Long> ids = new LinkedHashMap<>();
        step.getJSONObject("vouchers").forEach((bill, voucher) -> {
            vouchers.put(Long.valueOf(bill), new Voucher(((Number) voucher).longValue()));
            ids.put(Long.valueOf(bill), ((Number) voucher).longValue());
        });
        Properties writeBacks = new Properties();
        Host.properties("voucherwriteback.properties").forEach(writeBacks::putAll);
        AbstractDapVoucherWriteBack writeBack = (AbstractDapVoucherWriteBack) TypesContainer
                .createInstance(writeBacks.getProperty(entity.substring(0, entity.indexOf('_'))));
        writeBack.writeBack("create".equals(step.getString("op")) ? VoucherOperation.Create : VoucherOperation.Delete, entity, vouchers);
        return ids;
    }

    static Map<String, Object> closeCheck(JSONObject step) {
        IClosePeriodCheckPlugin item = (IClosePeriodCheckPlugin) TypesContainer.createInstance(step.getString("class"));
        CheckResult result;
        try {
            result = item.execute(new CheckContext(step.getLong("org"), (Date) Json.value(step.getString("start")),
                    (Date) Json.value(step.getString("end"))));
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("onlineViewId", result.getOnlineViewId());
        out.put("onlineQueryParams", result.getOnlineQueryParams());
        return out;
    }

    static Map<String, Object> list(JSONObject step) {
        ListView view = new ListView(step.getString("list"));
        ids(step.getJSONArray("select")).forEach(view::select);
        ids(step.getJSONArray("orgs")).forEach(org -> view.getSelectedMainOrgIds().add((Long) org));
        return events(step, view, null);
    }

    static Map<String, Object> form(JSONObject step) {
        PlainView view = new PlainView();
        view.getFormShowParameter().setFormId(step.getString("entity"));
        return events(step, view, new PlainModel(Store.get(step.getString("entity"), Json.value(step.get("id")))));
    }

    /** Hands the step's events to the view's plug-in, listener or helper; gives what the view recorded. */
    static Map<String, Object> events(JSONObject step, PlainView view, IDataModel model) {
        boolean isList = view instanceof ListView;
        if (step.containsKey("plugin")) {
            view.addPlugin((IFormPlugin) TypesContainer.createInstance(step.getString("plugin")));
        }
        HyperLinkClickListener listener = null;
        try {
            if (step.containsKey("listener")) {
                listener = (HyperLinkClickListener) Class.forName(step.getString("listener"))
                        .getConstructor(IDataModel.class, IFormView.class).newInstance(model, view);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String helper = step.getString("helper");
        JSONArray events = step.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.containsKey("click") && helper != null) {
                helper(helper, new ItemClickEvent(event.getString("click"), ""), model, view, isList);
            } else if (event.containsKey("click")) {
                view.click(event.getString("click"));
            } else if (event.containsKey("hyperlink") && isList) {
                ((ListView) view).clickRow(event.getIntValue("row"));
                helper(helper, new HyperLinkClickArgs(new HyperLinkClickEvent(view.getControl("billlistap"),
                        event.getString("hyperlink"), event.getIntValue("row"))), model, view, event.getBooleanValue("head"));
            } else if (event.containsKey("hyperlink")) {
                listener.hyperLinkClick(new HyperLinkClickEvent(view, event.getString("hyperlink"), event.getIntValue("row")));
            } else if (event.containsKey("answer")) {
                view.answer(MessageBoxResult.valueOf(event.getString("answer")));
            } else {
                view.close(view.getShownForms().get(event.getIntValue("close")));
            }
        }
        List<Object> forms = new ArrayList<>();
        for (FormShowParameter form : view.getShownForms()) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("formId", form.getFormId());
            shown.put("status", form.getStatus());
            shown.put("showType", form.getOpenStyle().getShowType());
            shown.put("customParams", form.getCustomParams());
            if (form instanceof ListShowParameter) {
                shown.put("billFormId", ((ListShowParameter) form).getBillFormId());
                shown.put("filter", String.valueOf(((ListShowParameter) form).getListFilterParameter().getFilter()));
            }
            forms.add(shown);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("forms", forms);
        out.put("messages", view.getMessages());
        out.put("operations", view.getOperations());
        return out;
    }

    /** Calls the public static method of the helper class that takes this event, the other parameters
     * being the model, the view and the flag (isList for a click, head for a list's link). */
    static void helper(String className, Object event, IDataModel model, IFormView view, boolean flag) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                List<Class<?>> types = Arrays.asList(method.getParameterTypes());
                if (Modifier.isStatic(method.getModifiers()) && types.contains(event.getClass())) {
                    Object[] args = new Object[types.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = types.get(i) == boolean.class ? flag : types.get(i) == IDataModel.class ? model
                                : types.get(i) == IFormView.class ? view : event;
                    }
                    Args.invoke(method, null, args);
                    return;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(className + " has no static method taking " + event.getClass().getSimpleName());
    }

    static Map<String, Boolean> hooks(String className) {
        Map<String, Boolean> bound = new LinkedHashMap<>();
        try {
            for (Field field : Class.forName(className).getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    bound.put(field.getName(), field.get(null) != null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return bound;
    }

    /** The call step: the method found and called as kd.bos.host.Args finds it. */
    static Object call(JSONObject step) {
        Class<?> type;
        try {
            type = Class.forName(step.getString("class"));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        Object[] args = array(step.getJSONArray("args"));
        Method method = Args.find(type.getMethods(), step.getString("method"), args);
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            Object[] made = array(step.getJSONArray("new"));
            target = Args.invoke(Args.find(type.getConstructors(), null, made), null, made);
        }
        return called(method, Args.invoke(method, target, args), step.getJSONArray("args"), args);
    }

    /** The hook step: the one abstract method of the hook's type, its parameters typed by the field's type arguments. */
    static Object hook(JSONObject step) {
        Field field;
        Object hook;
        try {
            field = Class.forName(step.getString("class")).getField(step.getString("hook"));
            hook = field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        Method method = Arrays.stream(field.getType().getMethods()).filter(m -> Modifier.isAbstract(m.getModifiers())).findFirst().get();
        Type[] types = method.getGenericParameterTypes();
        List<TypeVariable<?>> variables = Arrays.asList(field.getType().getTypeParameters());
        for (int i = 0; i < types.length; i++) {
            if (types[i] instanceof TypeVariable) {
                types[i] = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[variables.indexOf(types[i])];
            }
        }
        Object[] args = Args.convert(types, array(step.getJSONArray("args")));
        return called(method, Args.invoke(method, hook, args), step.getJSONArray("args"), args);
    }

    private static Object[] array(JSONArray values) {
        return values == null ? new Object[0] : values.toArray();
    }

    /** What a call gives, or its arguments given as JSON objects or arrays as they stand after it when it gives nothing. */
    private static Object called(Method method, Object result, JSONArray json, Object[] args) {
        if (method.getReturnType() != void.class) {
            return result;
        }
        List<Object> objects = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (json.get(i) instanceof Map || json.get(i) instanceof List) {
                objects.add(args[i]);
            }
        }
        return objects;
    }

    /** The value as printed: stored objects as show gives them (print writes a QFilter as its text). */
    private static Object shown(Object value) {
        if (value instanceof DynamicObject) {
            return Json.toJson((DynamicObject) value);
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<Object> shown = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> shown.add(shown(item)));
            return shown;
        }
        if (value instanceof Map) {
            Map<String, Object> shown = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> shown.put(String.valueOf(key), shown(item)));
            return shown;
        }
        return value;
    }

    private static void print(String step, Object result) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("step", step);
        out.put("result", shown(result));
        System.out.println(JSON.toJSONString(out, PRINTED, SerializerFeature.PrettyFormat));
    }
}
