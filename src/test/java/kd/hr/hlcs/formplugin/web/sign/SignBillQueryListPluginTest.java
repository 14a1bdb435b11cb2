/*
 * Opens the not-signed page, whose tab container shows the same onboarding list twice, filtered by
 * enroll status. It then walks the entered-person tab: export, the sign-apply checks, opening a
 * new sign bill, the onboarding view through the name link, and closing the page. One seeded sign
 * bill for entry bill 4920000003 supplies the duplicate-application case.
 */
package kd.hr.hlcs.formplugin.web.sign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class SignBillQueryListPluginTest {

    /**
     * Prefix for steps aimed at the list shown inside the page.
     */
    private static final String LIST = "'form': 'bos_list', ";

    /** The lists of persons not yet and already entered, their operations, and SignPersonInfoPlugin's onboarding view. */
    @Test
    void notSignedLists() {
        // signapply runs three times: with nothing selected, with 4920000003 (which already has
        // the seeded draft bill), and with 4920000002, which opens a new bill.
        List<String> lines = Scenarios.run("{'data': {'hlcs_signbillsingle': [{'id': 4940000021, 'entrybill': 4920000003, 'auditstatus': 'A'}]},"
                + "'open': {'form': 'hlcs_notsignbillpage'}, 'steps': ["
                + "{'tab': 'entriedperson', 'control': 'tabap', 'form': 'hlcs_notsignbillpage'},"
                + "{" + LIST + "'operation': 'exportlist'}, {" + LIST + "'operation': 'signapply'},"
                + "{" + LIST + "'select': [4920000003]}, {" + LIST + "'operation': 'signapply'},"
                + "{" + LIST + "'select': [4920000002]}, {" + LIST + "'operation': 'signapply'},"
                + "{" + LIST + "'hyperlink': 'name', 'pk': 4920000002}, {" + LIST + "'item': 'closeparent'}]}");
        assertTrue(Scenarios.has(lines, "[show] bos_list list of hlcs_notsignbilllist \"未入职人员\" InContainer in presignbilllist"));
        // The not-entered tab filters enroll status to 1, 0 and -2, and the entered tab to 2
        // alone, so each entry bill shows in only one list.
        assertTrue(Scenarios.has(lines, "[filter] enrollstatus items=[1, 0, -2]"));
        assertTrue(Scenarios.has(lines, "[list] bos_list rows [4920000001]"));
        assertTrue(Scenarios.has(lines, "[show] bos_list list of hlcs_notsignbilllist \"已入职人员\" InContainer in alreadysignbilllist"));
        assertTrue(Scenarios.has(lines, "[filter] enrollstatus items=[2]"));
        assertTrue(Scenarios.has(lines, "[list] bos_list rows [4920000002, 4920000003]"));
        assertTrue(Scenarios.has(lines, "[export] file name 已入职人员"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 请选择一条记录操作"));
        assertTrue(Scenarios.has(lines, "[error] bos_list: 该人员已存在申请单，无需新增"));
        // The new bill receives enroll status "1", the isEntried flag and the entry bill id as
        // text.
        assertTrue(Scenarios.has(lines, "[show] hlcs_signbillsingle \"新签申请单 - 李四\" MainNewTabPage ADDNEW params="
                + "{\"enrollstatus\":\"1\",\"isEntried\":\"isEntried\",\"entrybill\":\"4920000002\"}"));
        // The name hyperlink opens the onboarding view for that entry bill, which embeds the
        // person-info panel. The following checks show it marks the person as entered and hides
        // probation time.
        assertTrue(Scenarios.has(lines, "[show] hlcs_onboardbillview \"入职信息- 李四\" MainNewTabPage VIEW params={\"id\":4920000002}"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_contractperinfo InContainer in perinfoap VIEW params={\"entrybill\":4920000002}"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_onboardbillview.lblenrollstatus metadata={id=lblenrollstatus, type=LabelAp, name=已入职"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_onboardbillview.ermanflex visible=true"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_onboardbillview.namestr text=李四"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_onboardbillview.probationtime visible=false"));
        assertTrue(Scenarios.has(lines, "[close] hlcs_notsignbillpage"));
    }
}
