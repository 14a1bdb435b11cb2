/*
 * Lets the user pick which fields of a base entity become reference properties, keeping a check
 * tree and the ftargetprops entry grid in step. afterCreateNewData builds a one-level tree under a
 * fixed root from the modifyFields keys found in the entity's runtime metadata. It then checks and
 * lists the nodes named in the incoming value, and caches the serialized tree and the checked ids
 * in the page cache. treeNodeCheck and delete read that cache, update rows or checks, and write
 * the current checked ids back, so each later event is compared with the last state. returnData
 * hands the grid rows back to the parent form.
 */
package kd.hr.hlcs.formplugin.web.modify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;

/**
 * 变更引用属性编辑
 */
public class HRRefPropEdit extends AbstractFormPlugin
        implements RowClickEventListener, TreeNodeCheckListener {
    /**
     * Id of the root built by loadAllNodes; each field node is created with this as its parent id,
     * so the tree stays one level deep under it.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";


    @Override
    public void initialize() {
        // Both buttons are handled in click. A double-click on a grid row goes to
        // entryRowDoubleClick, and checking or unchecking a tree node goes to treeNodeCheck.
        this.addClickListeners("btnok", "btnremove");
        EntryGrid grid = this.getControl("ftargetprops");
        grid.addRowClickListener(this);
        TreeView fieldtree = this.getView().getControl("fieldtree");
        fieldtree.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> item =
                this.getView().getFormShowParameter().getCustomParam("context");
        if (item == null || item.isEmpty()) {
            return;
        }
        // The context param arrives either as a list of field maps or as a list whose first
        // element is that list; both shapes end up in fldlist, and only the first map's
        // BaseEntityId is read.
        Object obj = item.get(0);
        List<Map<String, Object>> fldlist;
        if (obj instanceof List) {
            fldlist = (List) item.get(0);
        } else {
            fldlist = item;
        }
        String entityId = (String) fldlist.get(0).get("BaseEntityId");
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<String> fields = this.getView().getFormShowParameter().getCustomParam("modifyFields");
        List<TreeNode> treeNodeList = new ArrayList<>();
        // Keys from modifyFields that have no field in the metadata are skipped; each field found
        // becomes a node whose id is the field key and whose text is the field name.
        for (String fieldKey : fields) {
            Field<?> field = entityMetadata.getFieldByKey(fieldKey);
            if (null != field) {
                TreeNode treeNode = new TreeNode(ROOT_NODE_ID, field.getKey(), field.getName() + "");
                treeNodeList.add(treeNode);
            }
        }
        TreeNode root = loadAllNodes(treeNodeList);
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        option.setIncludeAllMasterProps(true);
        option.addInvalidClassTypes(BasedataPropField.class);
        TreeView tree = this.getView().getControl("FieldTree");
        tree.addNode(root);
        Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
        // A missing or blank value param means no node is preselected and no row is created.
        if ((null == value) || StringUtils.isBlank(value)) {
            value = new ArrayList();
        }
        List<Map<String, Object>> refProps = (List<Map<String, Object>>) value;
        List<String> checkNodeIds = new ArrayList<>();
        List<TreeNode> checkNodes = new ArrayList<>();
        // Entries without a Name, or whose Name has no node in the tree, are ignored. The ids
        // collected here are cached below as the baseline that treeNodeCheck compares against.
        for (Map<String, Object> refprop : refProps) {
            String nodeId = (String) refprop.get("Name");
            TreeNode node = nodeId == null ? null : root.getTreeNode(nodeId, 16);
            if (node != null) {
                checkNodeIds.add(nodeId);
                checkNodes.add(node);
            }
        }
        tree.checkNodes(checkNodes);
        IPageCache cache = getPageCache();
        // The serialized tree lets treeNodeCheck rebuild the nodes on later requests to look up
        // their text and children.
        cache.put("FieldTree", SerializationUtils.toJsonString(root));
        cache.put("checkNodes", SerializationUtils.toJsonString(checkNodeIds));


        IDataModel model = getModel();
        // Existing rows are cleared and rebuilt from the same value list, so the grid starts with
        // one row per entry whose Name resolves to a tree node, in the order of that list.
        model.deleteEntryData("ftargetprops");
        for (Map<String, Object> refProp : refProps) {
            String name = (String) refProp.get("Name");
            TreeNode node = root.getTreeNode(name, 16);
            if (node != null) {
                int rowindex = model.createNewEntryRow("ftargetprops");
                model.setValue("ftname", node.getId(), rowindex);
                model.setValue("ftdisplayname", node.getText(), rowindex);
            }
        }
    }


    /**
     * 将子树转换为全树
     */
    private TreeNode loadAllNodes(List<TreeNode> childTreeNodeList) {
        // Builds the root that afterCreateNewData adds to the tree: empty parent id, opened,
        // localized text, a data map marking it as the root, and the given nodes as its children.
        TreeNode root = new TreeNode();
        Map<String, Object> rootData = new HashMap<>();
        rootData.put("type", "root");
        root.setData(rootData);
        root.setText(ResManager.loadKDString("全部", "HRRefPropEdit_0", "hr-hlcs-formplugin",new Object[0]));
        root.setParentid("");
        root.setId(ROOT_NODE_ID);
        root.setIsOpened(true);
        root.addChildren(childTreeNodeList);
        return root;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double-click in the ftargetprops grid removes the selected rows and unchecks their
        // nodes, just as the remove button does.
        Control source = (Control) evt.getSource();
        if ("ftargetprops".equals(source.getKey())) {
            this.delete();
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnremove".equals(key)) {
            this.delete();
        } else if ("btnok".equals(key)) {
            this.returnData();
        }
    }




    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Rebuilds the tree from the page cache to look up nodes, then compares the ids the tree
        // has checked now with the ids cached after the previous event.
        IPageCache cache = getPageCache();
        TreeNode root = SerializationUtils
                .fromJsonString(cache.get("FieldTree"), TreeNode.class);
        TreeView tree = this.getView().getControl("FieldTree");
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = SerializationUtils
                .fromJsonString(cache.get("checkNodes"), List.class);
        IDataModel model = this.getModel();
        if (evt.getChecked()) {
            // removeAll leaves only the newly checked ids (every checked id when none of them was
            // cached). Only leaf nodes produce rows, so the root itself never becomes a row.
            currChecks.removeAll(checkNodes);
            // Example: cached [a] with [a, b] checked now leaves [b], so one row is appended with
            // ftname b and b's text.
            if (!currChecks.isEmpty()) {
                for (String id : currChecks) {
                    TreeNode node = root.getTreeNode(id, 16);
                    if (node != null && node.getChildren() == null) {
                        int row = model.createNewEntryRow("ftargetprops");
                        model.setValue("ftname", node.getId(), row);
                        model.setValue("ftdisplayname", node.getText(), row);
                    }
                }

            }
        } else {
            // An empty current set means every cached id was unchecked. Otherwise removeAll keeps
            // the cached ids that are no longer checked and is true only if it removed at least
            // one. Example: cached [root, a, b] with [a] checked now leaves [root, b].
            if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
                // Ids of nodes that have children are taken out as they are met, so leaf ids
                // decide which rows go; in the example above, root is removed and [b] remains.
                for (int i = 0; i < checkNodes.size(); ++i) {
                    TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                    if (node != null && node.getChildren() != null) {
                        checkNodes.remove(i);
                    }
                }
                int[] rows = new int[checkNodes.size()];
                int j = 0;
                // Row indexes are collected from the bottom up; only the j rows found are deleted.
                for (int i = model.getEntryRowCount("ftargetprops") - 1; i >= 0; i--) {
                    if (checkNodes.contains(model.getValue("ftname", i))) {
                        rows[j++] = i;
                    }
                }
                model.deleteEntryRows("ftargetprops", Arrays.copyOf(rows, j));
            }
        }
        // Both branches store the current checked ids as the new baseline, so the next check or
        // uncheck is compared with this state.
        cache.put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    /**
     * Each grid row becomes a map with _Type_ RefProp and Name set to its ftname. The list goes to
     * the parent twice: as a JSON string under RefProps and as the list itself under value.
     * itemId, metaType and propertyName are copied in from the show parameters.
     */
    protected void returnData() {
        Map<String, Object> para = new HashMap<>();
        List<Map<String, Object>> fieldList = new ArrayList<>();
        for (DynamicObject field : this.getModel().getEntryEntity("ftargetprops")) {
            Map<String, Object> fMap = new HashMap<>();
            fMap.put("_Type_", "RefProp");
            fMap.put("Name", field.get("ftname"));
            fieldList.add(fMap);
        }
        para.put("RefProps", SerializationUtils.toJsonString(fieldList));
        List<Map<String, Object>> paras = new ArrayList<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", fieldList);
        paras.add(para);
        // With no rows the form stays open and shows a tip; otherwise the one-element list is
        // returned and the form closes.
        if (fieldList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选变更字段", "HRRefPropEdit_1", "hr-hlcs-formplugin",new Object[0]));
        } else {
            this.getView().returnDataToParent(paras);
            this.getView().close();
        }
    }

    /**
     * Removes the selected grid rows, unchecks their field nodes and refreshes the cached checked
     * ids, which keeps the grid, the tree and treeNodeCheck's baseline in step. With no selection
     * it only shows a tip.
     */
    private void delete() {
        AbstractGrid grid = this.getView().getControl("ftargetprops");
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length != 0) {
            IDataModel model = this.getModel();
            List<String> nodeIds = new ArrayList<>();
            for (int row : rows) {
                // Negative indexes are skipped when the ftname values are collected.
                if (row >= 0) {
                    nodeIds.add((String) model.getValue("ftname", row));
                }
            }
            model.deleteEntryRows("ftargetprops", rows);
            TreeView tree = this.getView().getControl("FieldTree");
            tree.uncheckNodes(nodeIds);
            IPageCache cache = getPageCache();
            cache.put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行", "HRRefPropEdit_2",
                    "hr-hlcs-formplugin",new Object[0]));
        }
    }

}
