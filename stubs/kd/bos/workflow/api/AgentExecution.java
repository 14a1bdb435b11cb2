// Stand-in for the host platform: the workflow's view of the bill it runs for (business key, entity).
package kd.bos.workflow.api;

public interface AgentExecution {

    String getBusinessKey();

    String getEntityNumber();
}
