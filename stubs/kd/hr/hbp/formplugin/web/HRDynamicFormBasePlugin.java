// Stand-in for the HR base layer: the HR base of dynamic form plug-ins, a pass-through.
package kd.hr.hbp.formplugin.web;

public class HRDynamicFormBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
