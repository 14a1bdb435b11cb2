// Stand-in for the HR base layer: the HR base of basedata edit plug-ins, a pass-through.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends kd.bos.bill.AbstractBillPlugIn {
}
