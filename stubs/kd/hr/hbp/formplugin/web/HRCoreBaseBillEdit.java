// Stand-in for the HR base layer: the HR base of bill edit plug-ins, a pass-through.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends kd.bos.bill.AbstractBillPlugIn {
}
