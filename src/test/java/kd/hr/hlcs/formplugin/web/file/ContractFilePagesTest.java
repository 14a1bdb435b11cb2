/*
 * Drives two display pages through scripted scenarios and checks the event lines they emit. The
 * first page is the other-contract card and the second is the person card. Each test writes its
 * scenario as a single-quoted JSON string, turns it into lines with run, and compares them with
 * the expected lines through Scenarios.assertLines.
 */
package kd.hr.hlcs.formplugin.web.file;

import static kd.hr.hlcs.Scenarios.assertLines;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class ContractFilePagesTest {

    /**
     * Scenarios are written with single quotes so they need no escaping. Each single quote becomes
     * a double quote before the text goes to Scenarios.run, so a fixture value cannot itself hold
     * an apostrophe.
     */
    static List<String> run(String scenario) {
        return Scenarios.run(scenario.replace('\'', '"'));
    }

    /** the other-contract card shows its labels and the ended icon; its number opens the archive. */
    @Test
    void otherContractCard() {
        // Status '-2' with an empty enddate is the ended case. The later click on number yields
        // the show line that opens the archive in VIEW with the contract id 4800000001 as its key.
        List<String> lines = run("{'open': {'form': 'hlcs_othercontract', 'params': {'othercontractinfo': {'id': 4800000001,"
                + " 'number': 'HT-001', 'status': '-2', 'partya': '南方科技有限公司', 'limittype': '固定期限', 'enddate': ''}}},"
                + "'steps': [{'click': 'number'}]}");
        assertLines(lines, "[control] hlcs_othercontract.number text=HT-001", "[control] hlcs_othercontract.partya text=南方科技有限公司",
                "[control] hlcs_othercontract.limittype text=固定期限", "[control] hlcs_othercontract.enddate text=",
                "[control] hlcs_othercontract.status url=/icons/pc/label/hr_ysx_49_39.png",
                "[show] hlcs_laborcontract \"合同档案 - 张三\" MainNewTabPage VIEW pk=4800000001");
        // A second run carries only status '0', and only its status icon is asserted.
        List<String> pending = run("{'open': {'form': 'hlcs_othercontract', 'params': {'othercontractinfo': {'status': '0'}}}}");
        assertLines(pending, "[control] hlcs_othercontract.status url=/icons/pc/label/hr_dsx_49_39.png");
    }

    /** the person card by employee with both superiors and the chat; by onboarding bill without superiors. */
    @Test
    void personCard() {
        // One scenario opens the person card three times. The first open is employee 4100000001,
        // whose person has two superior rows. The second is employee 4100000003, whose employment
        // file refers to a company, a position and a labour type. The third open passes only an
        // onboarding bill through entrybill.
        List<String> lines = run("{'data': {'hbss_superior': [{'id': 4920000001, 'person': 4000000001, 'superior': 4000000002},"
                + " {'id': 4920000002, 'person': 4000000001, 'superior': 4000000003}],"
                + " 'hers_ermanfile': [{'id': 4200000011, 'employee': 4100000003, 'status': '1',"
                + "  'company': {'@ref': 'haos_adminorghr', 'id': 4300000021}, 'position': {'@ref': 'hbjm_position', 'id': 4600000001},"
                + "  'laborreltype': {'@ref': 'hbss_laborreltype', 'id': 4950000001}}],"
                + " 'hbss_laborreltype': [{'id': 4950000001, 'name': '全日制'}],"
                + " 'hpbs_onbrdbillbase': [{'id': 4930000001, 'name': '孙七', 'empnumber': 'E007', 'headsculpture': 'img/sun.png',"
                + "  'gender': {'id': 2}, 'ajob': {'@ref': 'hbjm_jobhr', 'id': 4940000001}, 'effectdate': '2026-12-01'}],"
                + " 'hbjm_jobhr': [{'id': 4940000001, 'name': '开发工程师'}]},"
                + "'open': {'form': 'hlcs_contractperinfo', 'params': {'employee': 4100000001, 'person': 4000000001}},"
                + "'steps': [{'click': 'personvectorchat'},"
                + "{'open': {'form': 'hlcs_contractperinfo', 'params': {'employee': 4100000003, 'person': 4000000003}}},"
                + "{'click': 'personvectorchat'},"
                + "{'open': {'form': 'hlcs_contractperinfo', 'params': {'entrybill': 4930000001}}}]}");
        // c is the prefix shared by every control line of the person card.
        String c = "[control] hlcs_contractperinfo.";
        // The first open fills both superiors, hides nonameap and chats with the first superior.
        // The second shows nonameap and hides the chat control. The third takes its name and job
        // from the onboarding bill's ajob reference.
        assertLines(lines, "[status] hlcs_contractperinfo VIEW", c + "imgheadsculpture url=http://localhost:8080/ierp/img/zhangsan.png",
                c + "pername text=张三", c + "pernumber text=E001", c + "adminorgvalue text=研发部", c + "ladyimg visible=false",
                c + "superiorap text=李四", c + "nonameap visible=false", c + "superiorap1 text=王五", "[chat] with user 4000000002",
                c + "companyvalue text=南方科技有限公司", c + "posorjob text=软件工程师", c + "labortypevalue text=全日制",
                c + "nonameap visible=true", c + "personvectorchat visible=false",
                c + "pername text=孙七", c + "posorjob text=开发工程师", c + "genterimg visible=false");
        // The first and last index are equal, so the chat line with 4000000002 occurs once,
        // although personvectorchat is clicked twice.
        assertTrue(lines.indexOf("[chat] with user 4000000002") == lines.lastIndexOf("[chat] with user 4000000002"));
        // The second click comes on the card whose chat control was hidden, and it must not start
        // a chat with person 4000000003.
        assertFalse(Scenarios.has(lines, "[chat] with user 4000000003"));
    }
}
