// Stand-in for the host platform: a transaction; the in-memory store has no rollback, so marking one is recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
        kd.bos.stub.Out.event("tx", "rollback marked");
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
