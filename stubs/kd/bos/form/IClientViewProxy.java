// Stand-in for the host platform: actions sent to the client (downloads, per-row visibility); recorded here.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    void setVisibleState(String key, Map<String, Object> state);
}
