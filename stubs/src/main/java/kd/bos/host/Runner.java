/* Host stand-in: the runner. It boots the stand-in platform, then runs the steps of the JSON script
 * named on the command line and prints each step's result as JSON.
 * Script: {"steps": [{"step": "...", ...}, ...]}. Steps:
 *   {"step": "hooks", "class": C}  the static hook fields of class C and whether each is bound
 *   {"step": "service", "cloud": c, "app": a, "service": s, "method": m, "args": [...]}
 *                                  a call through DispatchServiceHelper.invokeBizService */
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.servicehelper.DispatchServiceHelper;

public class Runner {

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner script.json");
            System.exit(2);
        }
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Map<String, Object> boot = new LinkedHashMap<>();
        boot.put("appStarters", Host.boot());
        print("boot", boot);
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

    static Object run(JSONObject step) {
        switch (step.getString("step")) {
            case "hooks":
                return hooks(step.getString("class"));
            case "service":
                JSONArray args = step.getJSONArray("args");
                return DispatchServiceHelper.invokeBizService(step.getString("cloud"), step.getString("app"),
                        step.getString("service"), step.getString("method"), args == null ? new Object[0] : args.toArray());
            default:
                throw new IllegalArgumentException("unknown step " + step.getString("step"));
        }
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

    private static void print(String step, Object result) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("step", step);
        out.put("result", result);
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat));
    }
}
