/*
 * Groups the grandparent view's "entryentity" rows by party A unit and renders one card per unit,
 * showing its name and row count. When a card's count is clicked, it opens the labor contract list
 * with those rows' "oldcon" values preselected. beforeBindData builds the cards through
 * RenewInsightPartyaView and merges them into "cardpanelap". Because the count labels are created
 * at runtime, onGetControl supplies them as Labels with this plugin as their listener. click then
 * rebuilds the grouping and matches the clicked key "count"+id to a group.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 续签风险洞察 -- 甲方单位明细 插件
 */
public class RenewInsightPartyaPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Any key containing "count" gets a Label. The card builder names count labels
        // "count"+partyaId, and without this hook those runtime labels would have no clickable
        // control.
        if(e.getKey().contains("count")){
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The grouping is rebuilt from the grandparent model on each click instead of being
        // cached. Only index 0 (id to rows) is needed here.
        List<Map> returnList = this.getMap();
        Map<Long, List<DynamicObject>> dyMap = returnList.get(0);
        for (Map.Entry<Long, List<DynamicObject>> vo : dyMap.entrySet()) {
            Long partyaId = vo.getKey();
            // For example, key "count1001" matches the group whose partyaId is 1001. A null id
            // would compare against "countnull".
            if (HRStringUtils.equals("count"+partyaId, source.getKey())) {
                List<DynamicObject> contractList = vo.getValue();
                Object[] contractIds = new Object[contractList.size()];
                for (int i = 0; i < contractList.size(); i++) {
                    Object contractId = contractList.get(i).get("oldcon");
                    contractIds[i] = contractId;
                }
                if(contractIds.length != 0) {
                    // 打开劳动合同列表
                    this.showLaborContractList(contractIds);
                }
            }
        }
    }

    private void showLaborContractList(Object[] contractIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The collected "oldcon" values become the preselected rows. The custom parameter
        // "isInsight" = "1" travels with the list for its side to read.
        listShowParameter.setBillFormId("hlcs_laborcontract");
        listShowParameter.setCustomParam("isInsight", "1");
        listShowParameter.setSelectedRows(contractIds);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    // 数据刷新前，动态生成卡片
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 生成页面
        FlexPanelAp panelAp = this.generateView();
        // 页面控件展示
        Container container = this.getView().getControl("cardpanelap");
        // The runtime controls are appended first, then indexed so getControl can resolve their
        // keys, and only then is the metadata sent. If the index step is skipped, the new labels
        // are not found by key.
        container.getItems().addAll(((Container)panelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(container.getItems());
        this.getView().updateControlMetadata("cardpanelap", panelAp.createControl());
    }

    /**
     * 处理数据分组，获取需要展示的数据List<Map>
     * @return List<Map<Long, List<DynamicObject>>> 0-分组 1-对应id的name
     */
    private List<Map> getMap() {
        List<Map> returnList = new ArrayList<>();
        // 从上一级获取
        IDataModel parnetModel = this.getView().getParentView().getParentView().getModel();
        DynamicObjectCollection dyCollection = parnetModel.getEntryEntity("entryentity");
        // 甲方id -> 数据list
        Map<Long, List<DynamicObject>> dyMap = new HashMap<>();
        // 甲方id -> 甲方名称
        Map<Long, String> partyaNameMap = new HashMap<>();
        // Rows are grouped by party A id, and the name is taken from the first row seen for each
        // id. For example, ids 1, 2, 1 give {1: [r0, r2], 2: [r1]}. Because the map is a HashMap,
        // card order need not follow row order.
        for (DynamicObject dy: dyCollection) {
            Long partyaId = dy.getLong("oldpartya.id");
            String partyaName = dy.getString("oldpartya.name");
            if (dyMap.containsKey(partyaId)) {
                dyMap.get(partyaId).add(dy);
            } else {
                List<DynamicObject> list = new ArrayList<>();
                list.add(dy);
                dyMap.put(partyaId, list);
                partyaNameMap.put(partyaId, partyaName);
            }
        }
        // The lists are positional: index 0 is id to rows, index 1 is id to name. Callers cast by
        // index because the list is raw.
        returnList.add(dyMap);
        returnList.add(partyaNameMap);
        return returnList;
    }

    /**
     * 生成视图
     * @return FlexPanelAp
     */
    private FlexPanelAp generateView() {
        List<Map> returnList = this.getMap();
        Map<Long, List<DynamicObject>> dyMap = returnList.get(0);
        Map<Long, String> partyaNameMap = returnList.get(1);
        // 初始化卡片视图
        RenewInsightPartyaView partyaView = new RenewInsightPartyaView();
        FlexPanelAp allCardsPanel = partyaView.cardsPanel();
        // Each card takes the id as its key suffix, the stored name, and the group size as text.
        // For example, three rows for a unit show "3".
        for(Map.Entry<Long, List<DynamicObject>> vo : dyMap.entrySet()){
            Long partyaId = vo.getKey();
            List<DynamicObject> list = vo.getValue();
            // Card
            FlexPanelAp cardPanelAp = partyaView.buildCard(String.valueOf(partyaId),
                    partyaNameMap.get(partyaId), String.valueOf(list.size()));
            // 将生成的每个卡片放入创建的容器中
            allCardsPanel.getItems().add(cardPanelAp);
        }
        return allCardsPanel;
    }
}
