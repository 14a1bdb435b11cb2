package kd.hr.hlcs.formplugin.web.sign;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.hr.hlcs.Scenarios;

/**
 * Runs a scenario of the sign package on the fixture plus the package's rows (sign-data.json: sign rules,
 * onboarding bills, sign bills) plus the scenario's own data.
 */
final class SignScenario {

    private SignScenario() {
    }

    static List<String> run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        JSONObject data = JSON.parseObject(read());
        JSONObject own = scenario.getJSONObject("data");
        if (own != null) {
            for (String entity : own.keySet()) {
                if (data.containsKey(entity)) {
                    data.getJSONArray(entity).addAll(own.getJSONArray(entity));
                } else {
                    data.put(entity, own.getJSONArray(entity));
                }
            }
        }
        scenario.put("data", data);
        return Scenarios.run(scenario.toJSONString());
    }

    private static String read() {
        try (InputStream in = SignScenario.class.getResourceAsStream("/sign-data.json")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
