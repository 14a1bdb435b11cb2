// Stand-in for the host platform: a tree control; its nodes and the checked node ids are kept on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.stub.View;

public class TreeView extends Control {

    /** The tree's client state: the checked node ids. */
    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();

        /** A copy: changing it leaves the tree's state as it is. */
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }
    }

    private TreeState state() {
        Object s = recorded("state");
        if (s == null) {
            s = new TreeState();
            if (view instanceof View) {
                ((View) view).putState(key, "state", s);
            }
        }
        return (TreeState) s;
    }

    public void addNode(TreeNode node) {
        record("root", node);
    }

    public TreeNode getRoot() {
        return (TreeNode) recorded("root");
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (view instanceof View) {
            ((View) view).listen("treeCheck", key, listener);
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (node != null && !state().checkedNodeIds.contains(node.getId())) {
                state().checkedNodeIds.add(node.getId());
            }
        }
        record("checked", state().getCheckedNodeIds());
    }

    public void uncheckNodes(List<String> nodeIds) {
        state().checkedNodeIds.removeAll(nodeIds);
        record("checked", state().getCheckedNodeIds());
    }

    /** The user ticks or unticks a node on the client (the runner's treeCheck step). */
    public void clientCheck(String nodeId, boolean checked) {
        state().checkedNodeIds.remove(nodeId);
        if (checked) {
            state().checkedNodeIds.add(nodeId);
        }
    }

    public TreeState getTreeState() {
        return state();
    }
}
