// Stand-in for the HR base layer: the HR base of bill list plug-ins, a pass-through.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillList extends kd.bos.list.plugin.AbstractListPlugin {
}
