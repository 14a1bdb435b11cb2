/*
 * Empty mobile form plugin; pages using it get only the base class behaviour.
 */
package kd.hr.hlcs.formplugin.mobile.renew;

import kd.bos.form.plugin.AbstractMobFormPlugin;

public class QueryMsgMobOperationPlugin extends AbstractMobFormPlugin {
}
