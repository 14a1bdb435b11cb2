/*
 * Checks the signing-event list's removecache operation against a refresh, with two event-strategy
 * rows in the data.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class SignBillEventListPluginTest {

    /** removecache drops the event strategies from the hbss app cache; other operations say nothing. */
    @Test
    void removeCache() {
        List<String> lines = Scenarios.run("{'data': {'hpbs_eventstrategy': [{'id': 4990000101, 'name': '入职新签'},"
                + " {'id': 4990000102, 'name': '续签'}]}, 'open': {'form': 'hlcs_signbillevent'},"
                + "'steps': [{'operation': 'refresh'}, {'operation': 'removecache'}]}");
        int refresh = lines.indexOf("[operation] hlcs_signbillevent refresh success ids=[]");
        int removed = lines.indexOf("[cache] hbss removed hpbs_eventstrategy");
        // indexOf gives -1 for a missing line, so both values being positive and in this order
        // prove that the refresh came first and the cache removal after it.
        assertTrue(refresh > 0 && removed > refresh, lines.toString());
        assertTrue(lines.get(removed + 1).equals("[message] hlcs_signbillevent: 清除缓存成功"), lines.toString());
        // Exactly one message in the whole run means the refresh recorded none.
        assertTrue(lines.stream().filter(l -> l.startsWith("[message]")).count() == 1, lines.toString());
    }
}
