/*
 * Builds form metadata for the party A detail cards: a non-wrapping column container, plus one
 * card per unit. Each card is a row of five labels reading as a sentence: a localized prefix, the
 * unit name, a localized middle, the count in blue and clickable, and a localized suffix.
 * Appending the unit id to every key keeps control keys unique across cards. The count label's
 * "count" prefix is what the plugin's onGetControl and click rely on.
 */
package kd.hr.hlcs.formplugin.web.renew;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;

/**
 * 续签风险洞察 -- 甲方单位明细 视图
 */
public class RenewInsightPartyaView {

    /**
     * cardsPanel 原始空白容器
     * HRFlexPanelAP
     * @return FlexPanelAp
     */
    public FlexPanelAp cardsPanel() {
        // Grow and shrink are 0 so the column neither stretches nor compresses. The direction is
        // column, so cards stack vertically.
        return new HRFlexPanelAp.Builder("cardpanel").setGrow(0).setShrink(0).
                        setDirection("column").setWrap(false).
                        build();
    }

    /**
     * buildCard HRFlexPanelAP
     * @param key 甲方id
     * @param partya 甲方名称
     * @param count 人数
     * @return FlexPanelAp
     */
    public FlexPanelAp buildCard(String key, String partya, String count) {
        // The white background and the 12px bottom margin set each stacked card apart from the
        // next. The key "partyapanel"+key is distinct per unit.
        FlexPanelAp cardPanel = ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder("partyapanel"+key).setBackColor("#ffffff")
                .setMarginBottom("12px"))
                .setWrap(false).build();
        // content
        // 1
        LabelAp labelOnelbl = new HRLabelAp.Builder("partyaonelbl"+key)
                .setFontSize(12).setForeColor("#333333").setName(ResManager.loadKDString("甲方单位为","RenewInsightPartyaView_0",
                        "hr-hlcs-formplugin")).build();

        // 甲方1
        LabelAp partyalbl = ((HRLabelAp.Builder) ((HRLabelAp.Builder) new HRLabelAp.Builder("party"+key)
                .setFontSize(12).setForeColor("#333333").setMarginLeft("5px")).setMarginRight("5px"))
                .setName(partya).build();
        // 2
        LabelAp labelTwolbl = new HRLabelAp.Builder("partyatwolbl"+key)
                .setFontSize(12).setForeColor("#333333").setName(ResManager.loadKDString("的员工共计","RenewInsightPartyaView_1",
                        "hr-hlcs-formplugin")).build();
        // 人数
        LabelAp countlbl = ((HRLabelAp.Builder) ((HRLabelAp.Builder) new HRLabelAp.Builder("count"+key)
                .setFontSize(12).setMarginLeft("5px")).setMarginRight("5px")).setClickable(true)
                .setForeColor("#438FFA").setName(count).build();
        // 3
        LabelAp labelThreelbl = new HRLabelAp.Builder("partyathreelbl"+key)
                .setFontSize(12).setForeColor("#333333").setName(ResManager.loadKDString("人。","RenewInsightPartyaView_2",
                        "hr-hlcs-formplugin")).build();

        // 放进cardPanel
        cardPanel.getItems().add(labelOnelbl);
        // The add order sets the reading order of the sentence inside the non-wrapping row.
        cardPanel.getItems().add(partyalbl);
        cardPanel.getItems().add(labelTwolbl);
        // This label's key, "count"+key, must keep its prefix, or clicks on it will not reach the
        // plugin.
        cardPanel.getItems().add(countlbl);
        cardPanel.getItems().add(labelThreelbl);
        return cardPanel;
    }
}
