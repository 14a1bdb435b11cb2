package kd.hr.hlcs.formplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class HRRefPropEditTest {

    /**
     * the picker lists the changeable fields; checked and unchecked nodes
     * add and remove rows; removal needs a selection; confirm needs a row; reopened, it preselects the chosen fields and a
     * new choice shows the new panel and hides the others.
     */
    @Test
    void pickFields() {
        List<String> lines = ContractModSinBillPluginTest.run("", ContractModSinBillPluginTest.newBill("'enddate'", "")
                .replace(", {'click': 'btnok'}", "") + ", {'treeCheck': 'fieldtree', 'nodes': ['limit']},"
                + " {'treeCheck': 'fieldtree', 'nodes': ['enddate'], 'checked': false},"
                + " {'click': 'btnremove'}, {'selectRows': 'ftargetprops', 'rows': [0]}, {'rowClick': 'ftargetprops', 'row': 0,"
                + " 'double': true}, {'click': 'btnok'}, {'treeCheck': 'fieldtree', 'nodes': ['enddate']}, {'click': 'btnok'},"
                + " {'click': 'lbledit', " + ContractModSinBillPluginTest.BILL + "}, {'treeCheck': 'fieldtree', 'nodes': ['partya']},"
                + " {'click': 'btnok'}");
        assertTrue(Scenarios.has(lines, "[show] hlcs_refprop \"合同变更字段选择\" Modal"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_refprop.ftdisplayname[1] = 合同期限"));
        assertTrue(Scenarios.has(lines, "[tip] hlcs_refprop: 请选择移除的行"));
        // the unchecked field's row, then the double-clicked one
        assertEquals(2, lines.stream().filter(l -> l.equals("[model] hlcs_refprop.ftargetprops rows [0] deleted")).count());
        assertTrue(Scenarios.has(lines, "[tip] hlcs_refprop: 请勾选变更字段"));
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield InContainer in panelmodifypage ADDNEW params={\"visible_field\":[\"enddate\"]"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_refprop.fieldtree checked=[enddate]"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_modifyfield.panelenddate visible=true"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_modifyfield.panelpartya visible=true"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_modifyfield.panellimit visible=false"));
    }

    /** a preselected field the tree lacks is not kept as checked; unchecking another removes only its row. */
    @Test
    void staleSelection() {
        List<String> lines = Scenarios.run(("{'open': {'form': 'hlcs_refprop', 'params': {'context': [{'BaseEntityId': '06=PC+S/NH+Q'}],"
                + " 'modifyFields': ['enddate', 'limit'], 'value': [{'Name': 'partya'}, {'Name': 'limit'}, {'Name': 'enddate'}]}},"
                + " 'steps': [{'treeCheck': 'fieldtree', 'nodes': ['enddate'], 'checked': false}, {'click': 'btnok'}]}").replace('\'', '"'));
        assertTrue(Scenarios.has(lines, "[model] hlcs_refprop.ftargetprops rows [1] deleted"));
        assertTrue(Scenarios.has(lines, "RefProps=[{\"_Type_\":\"RefProp\",\"Name\":\"limit\"}]"));
    }
}
