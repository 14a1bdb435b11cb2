package kd.hr.hlcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

/**
 * Runs a scenario through the runner in this process, on the shared fixture's data.
 */
public final class Scenarios {

    private Scenarios() {
    }

    /**
     * Runs the scenario (JSON: open, steps, and data added to the fixture's) and returns the recorded lines.
     */
    public static List<String> run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        JSONObject fixture = fixture();
        JSONObject data = fixture.getJSONObject("data");
        JSONObject extra = scenario.getJSONObject("data");
        if (extra != null) {
            for (String entity : extra.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                if (rows == null) {
                    data.put(entity, extra.getJSONArray(entity));
                } else {
                    rows.addAll(extra.getJSONArray(entity));
                }
            }
        }
        scenario.put("data", data);
        if (!scenario.containsKey("user")) {
            scenario.put("user", fixture.getJSONObject("user"));
        }
        return Runner.run(scenario, false);
    }

    private static JSONObject fixture() {
        try (InputStream in = Scenarios.class.getResourceAsStream("/fixture.json")) {
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asserts that each text is a whole recorded line. */
    public static void assertLines(List<String> lines, String... texts) {
        for (String text : texts) {
            assertTrue(lines.contains(text), text);
        }
    }

    /** Asserts that each text stands in a recorded line. */
    public static void assertHas(List<String> lines, String... texts) {
        for (String text : texts) {
            assertTrue(has(lines, text), text + " in " + lines);
        }
    }

    /** True when a recorded line contains the text. */
    public static boolean has(List<String> lines, String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
