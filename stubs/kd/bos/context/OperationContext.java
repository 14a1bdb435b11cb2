// Stand-in for the host platform: the client method being served; none here but a typed lookup the runner names.
package kd.bos.context;

public class OperationContext {

    private static final OperationContext CURRENT = new OperationContext();

    private String opMethod;

    public static OperationContext get() {
        return CURRENT;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
