// Stand-in for the HR base layer: the HR base of basedata list plug-ins, a pass-through.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
