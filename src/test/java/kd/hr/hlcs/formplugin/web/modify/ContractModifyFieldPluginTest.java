/*
 * Drives the contract change form through scripted UI scenarios and checks the lines they log: a
 * batch edit over two contracts, and the change page launched from the contract list.
 */
package kd.hr.hlcs.formplugin.web.modify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hlcs.Scenarios;

class ContractModifyFieldPluginTest {

    /** on a batch of two, an end date equal on both rows is refused in one confirm; an end before the start is refused. */
    @Test
    void batchValues() {
        // Seeded contract 4800000009 ends on 2027-01-06 and the first set writes that same date,
        // so neither row's end date changes; the later start of 2030-01-01 then makes an end of
        // 2029-01-01 too early.
        List<String> lines = ContractModSinBillPluginTest.run("'hlcs_laborcontractsource': [{'id': 4800000009, 'number': 'HT-009',"
                + " 'person': 4000000002, 'status': '1', 'enddate': '2027-01-06'}]", ContractModBillPluginTest.open("4800000001, 4800000009")
                + ", {'click': 'lbladd', 'form': 'hlcs_contractmodbill'}, {'treeCheck': 'fieldtree', 'nodes': ['enddate', 'startdate']},"
                + " {'click': 'btnok'}" + ContractModSinBillPluginTest.set("enddate", "'2027-01-06'")
                + ContractModSinBillPluginTest.set("startdate", "'2030-01-01'") + ContractModSinBillPluginTest.set("enddate", "'2029-01-01'"));
        // The expected text stops at the second row's marker, so both rows are reported in one
        // confirm, split by a CRLF.
        assertTrue(Scenarios.has(lines, "[confirm] hlcs_modifyfield: 第【1】行【合同结束日期】信息未发生变化，请调整\r\n第【2】行"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.startdate_modify[1] = 2030-01-01"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.startdate_modify visible=true"));
        assertTrue(Scenarios.has(lines, "[error] hlcs_contractmodbill: 合同结束日期不能早于合同开始日期"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.enddate_modify visible=false"));
    }

    /** opened from the contract list: change page embedded, fill-in date and user, the list's unit. */
    @Test
    void fromContractList() {
        List<String> lines = Scenarios.run("{'open': {'form': 'hlcs_contractinfolist'}, 'steps': [{'select': [4800000001, 4800000002]},"
                .replace('\'', '"') + " {\"item\": \"barchange\"}]}");
        assertTrue(Scenarios.has(lines, "[show] hlcs_modifyfield InContainer in panelmodifypage ADDNEW"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.fillindate = "));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.filliner = #"));
        assertTrue(Scenarios.has(lines, "[model] hlcs_contractmodbill.org = #4300000001"));
        assertTrue(Scenarios.has(lines, "[control] hlcs_contractmodbill.orgview text=华南人事业务单元"));
    }
}
