// Stand-in for the host platform: a plug-in bound to a form.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {

    void setView(IFormView view);

    default String getPluginName() {
        return getClass().getName();
    }
}
