// Stand-in for the host platform: an operation plug-in registered on an entity ("opPlugins" in the form metadata), called by the host's operations.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    /** Called after the operation has written its data, inside its transaction. */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
