/*
 * Checks whether labor contracts may start a renewal, intent inquiry, change, discharge or
 * termination request, and drives the UI that follows. It first screens the contract's own status,
 * then looks up existing renewal, change, discharge and termination bills on the contract, plus
 * quit and transfer-out bills on its person. Each found bill is sorted by its audit status code,
 * and for code "C" by whether its start date is still after today. Single checks collect bill
 * numbers into "warn" and "error" lists. Batch checks sort contract ids into success, warn and
 * error sets, plus a message map keyed by prefixed bill number. Callers pass pageValue arrays read
 * by index (0 batch page key, 1 single page id, 2 operation label); checkBU leaves a business unit
 * id in the list's page cache for setMainBuValue to read from the child form.
 */
package kd.hr.hlcs.formplugin.web.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.business.service.helper.LaborContractServiceHelper;

// 劳动合同事件处理类
public class HLCSEventUtil {

    /**
     * 校验该合同是否已有续签、变更、终止、解除、员工调动的单据，已有单据在进行中或者已通过已撤销以外的状态
     */
    public static Map<String, List<String>> validateSingleEvent(Object laborId, boolean isSign, String opValue) {
        // Keys appear only once a bill is added under them, so an empty map means no bill blocks
        // or warns; callers such as checkSingle rely on size() == 0 for that case.
        Map<String, List<String>> resultMap = new HashMap<>();

        // Both lists are shared by every classifier call below, so bill numbers from all bill
        // kinds accumulate in one list; putting the same list under its key again changes nothing.
        List<String> wranList = new ArrayList<>();
        List<String> errorList = new ArrayList<>();

        // With isSign true no query runs and the returned map is always empty.
        if (!isSign) {
            // These locals only carry values between rows; every row overwrites all three before
            // it is classified, and whatever the last row left is what reaches
            // validateSingleTransfer.
            String auditStatus = "";
            Date startDate = null;
            String billNo = "";
            // 校验续签主单据是否有单据申请
            DynamicObject[] renewLaborDys = getRenewByContractId(laborId);
            // Each bill kind reads its own date field (restartdate, startdate, date, applydate,
            // ptransferoutdate), and that field is what the "C" date test compares with today.
            if (renewLaborDys.length != 0) {
                for (DynamicObject renewLaborDy : renewLaborDys) {
                    auditStatus = renewLaborDy.getString("auditstatus");
                    startDate = renewLaborDy.getDate("restartdate");
                    billNo = renewLaborDy.getString("billno");
                    // The labels are compared as localized strings, so opValue must be the same
                    // localized text. For renewal or intent inquiry an existing renewal bill with
                    // code "A" counts as an error, while any other operation only warns about it.
                    if (HRStringUtils.equals(ResManager.loadKDString("续签", "HLCSEventUtil_0",
                            "hr-hlcs-formplugin", new Object[0]), opValue)
                            || HRStringUtils.equals(ResManager.loadKDString("意向征询",
                            "HLCSEventUtil_27", "hr-hlcs-formplugin", new Object[0]), opValue)) {
                        setSingleRenewResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
                    } else {
                        setSingleResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
                    }
                }
            }
            // 校验变更主单据是否有单据申请
            DynamicObject[] updateLaborDys = getUpdateByContractId(laborId);
            // Change, discharge and termination bills all use the general classifier: "A" warns;
            // "B", "G" and "D" block; "C" blocks only while the start date is after today.
            if (updateLaborDys.length != 0) {
                for (DynamicObject updateLaborDy : updateLaborDys) {
                    auditStatus = updateLaborDy.getString("auditstatus");
                    startDate = updateLaborDy.getDate("startdate");
                    billNo = updateLaborDy.getString("billno");
                    setSingleResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
                }
            }
            // 校验解除主单据是否有单据申请
            DynamicObject[] dischargeLaborDys = getDischargeByContractId(laborId);
            if (dischargeLaborDys.length != 0) {
                for (DynamicObject dischargeLaborDy : dischargeLaborDys) {
                    auditStatus = dischargeLaborDy.getString("auditstatus");
                    startDate = dischargeLaborDy.getDate("date");
                    billNo = dischargeLaborDy.getString("billno");
                    setSingleResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
                }
            }
            // 校验终止主单据是否有单据申请
            DynamicObject[] terminiateLaborDys = getTerminiateByContractId(laborId);
            if (terminiateLaborDys.length != 0) {
                for (DynamicObject terminiateLaborDy : terminiateLaborDys) {
                    auditStatus = terminiateLaborDy.getString("auditstatus");
                    startDate = terminiateLaborDy.getDate("date");
                    billNo = terminiateLaborDy.getString("billno");
                    setSingleResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
                }
            }
            // 校验劳动合同是否有离职申请等
            DynamicObject LaborByPersonDy = LaborContractServiceHelper.queryPersonById(laborId);
            DynamicObject personDy = LaborByPersonDy.getDynamicObject("person");
            if (!ObjectUtils.isEmpty(personDy)) {
                // The same person id is passed on to the quit query and to the transfer-out check
                // that runs after it.
                Long personId = personDy.getLong("id");
                DynamicObject[] quitApplyDys = getQuitApplyByPersonId(personId);
                if (quitApplyDys.length != 0) {
                    for (DynamicObject quitApplyDy : quitApplyDys) {
                        auditStatus = quitApplyDy.getString("auditstatus");
                        startDate = quitApplyDy.getDate("applydate");
                        billNo = quitApplyDy.getString("billno");
                        // Quit bills use the milder classifier, under which codes "A", "D", "G"
                        // and future "C" bills only warn and only code "B" blocks.
                        setSingleQuitAndTranResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
                    }
                }
                // 校验员工调动
                validateSingleTransfer(personId, auditStatus, startDate, billNo, resultMap, wranList, errorList);
            }
        }
        return resultMap;
    }

    // 校验员工调动类型
    private static void validateSingleTransfer(Long personId, String auditStatus, Date startDate, String billNo,
                                               Map<String, List<String>> resultMap, List<String> wranList, List<String> errorList) {
        // 查询调出单
        DynamicObject[] baseTransferDys = getBaseTransferByPersonId(personId);
        // A person may have several transfer-out bills; each is classified on its own, and all of
        // them add to the shared lists.
        if (baseTransferDys.length != 0) {
            for (DynamicObject transferDy : baseTransferDys) {
                auditStatus = transferDy.getString("auditstatus");
                startDate = transferDy.getDate("ptransferoutdate");
                billNo = transferDy.getString("billno");
                setSingleQuitAndTranResultMap(billNo, auditStatus, startDate, resultMap, wranList, errorList);
            }
        }
    }

    /**
     * 批量校验该合同是否已有续签、变更、终止、解除、员工调动的单据，已有单据在进行中或者已通过已撤销以外的状态
     */
    public static Map<String, Set<Object>> validateMoreEvent(Object[] laborIds,
                                                             Map<Object, Object> resultMsgMap,
                                                             String opValue) {
        // Insertion order keeps the keys as success, warn, error; all three are always present,
        // even when empty.
        Map<String, Set<Object>> resultMap = new LinkedHashMap<>();
        Set<Object> successSet = new HashSet<>();
        Set<Object> warnIdSet = new HashSet<>();
        Set<Object> errorIdSet = new HashSet<>();

        // Holds every requested id, so the ids that no bill touched can be moved into success at
        // the end.
        Set<Object> allSet = new HashSet<>(laborIds.length);
        for (int i = 0; i < laborIds.length; i++) {
            allSet.add(laborIds[i]);
        }

        // 校验续签主单据是否有单据申请
        DynamicObject[] renewLaborDys = getRenewByContractIds(laborIds);
        // The batch queries also select the link field (oldcon here, contract elsewhere) so each
        // row maps back to the selected contract id it belongs to.
        if (renewLaborDys.length != 0) {
            for (DynamicObject dy : renewLaborDys) {
                String auditStatus = dy.getString("auditstatus");
                Date startDate = dy.getDate("restartdate");
                // A contract may have several renewal bills; each one is classified, and one
                // blocking bill is enough to put the contract in the error set.
                Object contractId = dy.get("oldcon");
                String billNo = dy.getString("billno");
                if (HRStringUtils.equals(ResManager.loadKDString("续签", "HLCSEventUtil_0",
                        "hr-hlcs-formplugin", new Object[0]), opValue)
                        || HRStringUtils.equals(ResManager.loadKDString("意向征询",
                        "HLCSEventUtil_27", "hr-hlcs-formplugin", new Object[0]), opValue)) {
                    // Renewal and intent inquiry use the stricter renew classifier, in which code
                    // "A" is an error rather than a warning, as in the single-contract path.
                    setMoreRenewResultMap(contractId, auditStatus, startDate,
                            successSet, warnIdSet, errorIdSet, resultMsgMap, billNo);
                } else {
                    setMoreResultMap(contractId, auditStatus, startDate, successSet, warnIdSet, errorIdSet, resultMsgMap, billNo);
                }

            }
        }
        // 校验变更主单据是否有单据申请
        DynamicObject[] updateLaborDys = getUpdateByContractIds(laborIds);
        if (updateLaborDys.length != 0) {
            for (DynamicObject dy : updateLaborDys) {
                String auditStatus = dy.getString("auditstatus");
                Date startDate = dy.getDate("startdate");
                Object contractId = dy.get("contract.id");
                String billNo = dy.getString("billno");
                setMoreResultMap(contractId, auditStatus, startDate, successSet, warnIdSet, errorIdSet, resultMsgMap, billNo);
            }
        }
        // 校验解除主单据是否有单据申请
        DynamicObject[] dischargeLaborDys = getDischargeByContractIds(laborIds);
        if (dischargeLaborDys.length != 0) {
            for (DynamicObject dy : dischargeLaborDys) {
                String auditStatus = dy.getString("auditstatus");
                Date startDate = dy.getDate("date");
                Object contractId = dy.get("contract");
                String billNo = dy.getString("billno");
                setMoreResultMap(contractId, auditStatus, startDate, successSet, warnIdSet, errorIdSet, resultMsgMap, billNo);
            }
        }
        // 校验终止主单据是否有单据申请
        DynamicObject[] terminiateLaborDys = getTerminiateByContractIds(laborIds);
        if (terminiateLaborDys.length != 0) {
            for (DynamicObject dy : terminiateLaborDys) {
                String auditStatus = dy.getString("auditstatus");
                Date startDate = dy.getDate("date");
                Object contractId = dy.get("contract");
                String billNo = dy.getString("billno");
                setMoreResultMap(contractId, auditStatus, startDate, successSet, warnIdSet, errorIdSet, resultMsgMap, billNo);
            }
        }
        // 校验劳动合同是否有离职申请等
        DynamicObject[] laborByPersonDys = LaborContractServiceHelper.queryPersonByIds(laborIds);
        // Maps each person back to the contract selected for them. If two selected contracts share
        // a person, the later put wins, so quit and transfer hits are recorded only against that
        // contract.
        Map<Long, Object> personContractIdMap = new HashMap<>();
        List<Long> personIdList = new ArrayList<>();
        for (int i = 0; i < laborByPersonDys.length; i++) {
            DynamicObject personDy = laborByPersonDys[i].getDynamicObject("person");
            if (!ObjectUtils.isEmpty(personDy)) {
                Long personId = personDy.getLong("id");
                personContractIdMap.put(personId, laborByPersonDys[i].get("id"));
                personIdList.add(personId);
            }
        }
        // When no contract has a person this is skipped, which also avoids running "in" queries
        // with an empty list.
        if (personIdList.size() != 0) {
            DynamicObject[] quitApplyDys = getQuitApplyByPersonIds(personIdList);
            if (quitApplyDys.length != 0) {
                // The quit query filters on entry rows; validateMoreQuit walks every entry and
                // ignores persons that are not in the map.
                validateMoreQuit(quitApplyDys, personContractIdMap, successSet, warnIdSet, errorIdSet, resultMsgMap);
            }
            // 校验员工调动
            validateMoreTransfer(personIdList, personContractIdMap, successSet, warnIdSet, errorIdSet, resultMsgMap);
        }
        // An id flagged both ways ends up in error only. Success is then whatever is left.
        // Example: ids {1,2,3}, contract 1 has only an "A" change bill, contract 2 has an "A" and
        // a "B" bill, contract 3 has none: warn {1}, error {2}, success {3}.
        warnIdSet.removeAll(errorIdSet);
        allSet.removeAll(successSet);
        allSet.removeAll(warnIdSet);
        allSet.removeAll(errorIdSet);
        successSet.addAll(allSet);

        resultMap.put("success", successSet);
        resultMap.put("warn", warnIdSet);
        resultMap.put("error", errorIdSet);
        return resultMap;
    }

    // 校验离职类型
    private static void validateMoreQuit(DynamicObject[] quitApplyDys, Map<Long, Object> map,
                                         Set<Object> successSet, Set<Object> warnIdSet, Set<Object> errorIdSet,
                                         Map<Object, Object> resultMsgMap) {
        // The audit status, date and bill number belong to the whole quit bill, so every matching
        // person row in one bill is flagged with the same values.
        for (DynamicObject dy : quitApplyDys) {
            String auditStatus = dy.getString("auditstatus");
            Date startDate = dy.getDate("applydate");
            String billNo = dy.getString("billno");
            DynamicObjectCollection entryEntityCollection = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntityDy : entryEntityCollection) {
                Object contractId = map.get(entryEntityDy.getLong("person.id"));
                // Entry rows for persons outside the selection give a null lookup and are skipped;
                // rows with no person read as a zero id and miss as well.
                if (!ObjectUtils.isEmpty(contractId)) {
                    setQuitAndTransferMoreResultMap(contractId, auditStatus, startDate, successSet, warnIdSet,
                            errorIdSet, resultMsgMap, billNo);
                }
            }
        }
    }

    // 校验员工调动类型
    private static void validateMoreTransfer(List<Long> personIdList, Map<Long, Object> map, Set<Object> successSet, Set<Object> warnIdSet, Set<Object> errorIdSet, Map<Object, Object> resultMsgMap) {
        // 查询调出单
        DynamicObject[] baseTransferDys = getBaseTransferByPersonIds(personIdList);
        // Transfer-out bills carry the person directly, so each row maps straight to a contract
        // through the person map, with no entry rows to walk.
        if (baseTransferDys.length != 0) {
            for (DynamicObject dy : baseTransferDys) {
                String auditStatus = dy.getString("auditstatus");
                Date startDate = dy.getDate("ptransferoutdate");
                Object contractId = map.get(dy.getLong("person.id"));
                String billNo = dy.getString("billno");
                setQuitAndTransferMoreResultMap(contractId, auditStatus, startDate, successSet, warnIdSet,
                        errorIdSet, resultMsgMap, billNo);
            }
        }
    }

    private static void setSingleResultMap(String billNo, String auditStatus, Date startDate,
                                           Map<String, List<String>> resultMap, List<String> wranList, List<String> errorList) {
        // Classifier for change, discharge and termination bills, and for renewal bills when the
        // operation is neither renewal nor inquiry. Any code other than A, B, C, D or G is
        // ignored.
        if ("A".equals(auditStatus)) {
            wranList.add(billNo);
            resultMap.put("warn", wranList);
        } else if ("B".equals(auditStatus) || "G".equals(auditStatus) || "D".equals(auditStatus)) {
            errorList.add(billNo);
            resultMap.put("error", errorList);
        } else if ("C".equals(auditStatus)) {
            // Example: a "C" bill whose start date is tomorrow lands in error; one that started
            // today or earlier, or has no date, adds nothing.
            if (compareTwoDate(HRDateTimeUtils.truncateDate(new Date()),
                    HRDateTimeUtils.truncateDate(startDate))) {
                errorList.add(billNo);
                resultMap.put("error", errorList);
            }
        }
    }

    private static void setSingleRenewResultMap(String billNo, String auditStatus, Date startDate,
                                                Map<String, List<String>> resultMap,
                                                List<String> wranList, List<String> errorList) {
        // Renewal classifier: everything that would warn in setSingleResultMap is an error here,
        // so a pending renewal of any of these codes always blocks a new renewal or inquiry.
        if ("A".equals(auditStatus) || "B".equals(auditStatus)
                || "G".equals(auditStatus) || "D".equals(auditStatus)) {
            errorList.add(billNo);
            resultMap.put("error", errorList);
        } else if ("C".equals(auditStatus)) {
            if (compareTwoDate(HRDateTimeUtils.truncateDate(new Date()),
                    HRDateTimeUtils.truncateDate(startDate))) {
                errorList.add(billNo);
                resultMap.put("error", errorList);
            }
        }
    }

    private static void setSingleQuitAndTranResultMap(String billNo, String auditStatus, Date startDate,
                                                      Map<String, List<String>> resultMap, List<String> wranList, List<String> errorList) {
        // Quit and transfer classifier: only code "B" blocks; "A", "D", "G" and a "C" bill that
        // has not started yet give a warning that the user can confirm past.
        if ("G".equals(auditStatus) || "D".equals(auditStatus) || "A".equals(auditStatus)) {
            wranList.add(billNo);
            resultMap.put("warn", wranList);
        } else if ("C".equals(auditStatus)) {
            if (compareTwoDate(HRDateTimeUtils.truncateDate(new Date()),
                    HRDateTimeUtils.truncateDate(startDate))) {
                wranList.add(billNo);
                resultMap.put("warn", wranList);
            }
        } else if ("B".equals(auditStatus)) {
            errorList.add(billNo);
            resultMap.put("error", errorList);
        }
    }

    private static void setMoreResultMap(Object contractId, String auditStatus, Date startDate,
                                         Set<Object> successIdList, Set<Object> warnIdList,
                                         Set<Object> errorIdList, Map<Object, Object> resultMsgMap, String billNo) {
        // Batch form of setSingleResultMap. It records the contract id in a set and also maps
        // "wran:" or "error:" plus the bill number to that contract. A bill number seen again
        // overwrites its earlier entry.
        if ("A".equals(auditStatus)) {
            warnIdList.add(contractId);
            resultMsgMap.put("wran:" + billNo, contractId);
        } else if ("B".equals(auditStatus) || "G".equals(auditStatus) || "D".equals(auditStatus)) {
            errorIdList.add(contractId);
            resultMsgMap.put("error:" + billNo, contractId);
        } else if ("C".equals(auditStatus)) {
            if (compareTwoDate(HRDateTimeUtils.truncateDate(new Date()),
                    HRDateTimeUtils.truncateDate(startDate))) {
                errorIdList.add(contractId);
                resultMsgMap.put("error:" + billNo, contractId);
            }
        }
    }

    private static void setMoreRenewResultMap(Object contractId, String auditStatus, Date startDate,
                                              Set<Object> successIdList, Set<Object> warnIdList,
                                              Set<Object> errorIdList, Map<Object, Object> resultMsgMap,
                                              String billNo) {
        // Batch form of the renewal classifier. Codes A, B, D and G, and "C" bills that have not
        // started yet, all put the contract in error.
        if ("A".equals(auditStatus) || "B".equals(auditStatus)
                || "G".equals(auditStatus) || "D".equals(auditStatus)) {
            errorIdList.add(contractId);
            resultMsgMap.put("error:" + billNo, contractId);
        } else if ("C".equals(auditStatus)) {
            if (compareTwoDate(HRDateTimeUtils.truncateDate(new Date()),
                    HRDateTimeUtils.truncateDate(startDate))) {
                errorIdList.add(contractId);
                resultMsgMap.put("error:" + billNo, contractId);
            }
        }
    }

    private static void setQuitAndTransferMoreResultMap(Object contractId, String auditStatus,
                                                        Date startDate, Set<Object> successIdList, Set<Object> warnIdList,
                                                        Set<Object> errorIdList, Map<Object, Object> resultMsgMap, String billNo) {
        // Batch form of the quit and transfer classifier, with the same warn and error split as
        // setSingleQuitAndTranResultMap.
        if ("G".equals(auditStatus) || "D".equals(auditStatus) || "A".equals(auditStatus)) {
            warnIdList.add(contractId);
            resultMsgMap.put("wran:" + billNo, contractId);
        } else if ("C".equals(auditStatus)) {
            if (compareTwoDate(HRDateTimeUtils.truncateDate(new Date()),
                    HRDateTimeUtils.truncateDate(startDate))) {
                warnIdList.add(contractId);
                resultMsgMap.put("wran:" + billNo, contractId);
            }
        } else if ("B".equals(auditStatus)) {
            errorIdList.add(contractId);
            resultMsgMap.put("error:" + billNo, contractId);
        }
    }

    // 比较单据开始日期和当前操作日期大小
    private static boolean compareTwoDate(Date startDate, Date endDate) {
        boolean isEqual = false;
        if (ObjectUtils.isEmpty(startDate) || ObjectUtils.isEmpty(endDate)) {
            return isEqual;
        }
        // Called as (today, bill start), this returns true only when the bill starts after today.
        // The same day or an earlier day gives false, and a null argument gives false at
        // once. Example: a "C" bill starting tomorrow still counts; one that started yesterday
        // does not.
        long startDateTime = startDate.getTime();
        // Both arguments arrive already truncated to midnight, so only the calendar day matters
        // here, not the time of day.
        long endDateTime = endDate.getTime();
        if (startDateTime < endDateTime) {
            isEqual = true;
        }
        return isEqual;
    }

    // 续签基础数据查询
    private static DynamicObject[] getRenewByContractId(Object laborId) {
        // Single-contract renewal lookup. The renewal bill links to the contract through oldcon,
        // while the other contract bills use a field named contract.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        QFilter contractFilter = new QFilter("oldcon", "=", laborId);
        return helper.query("auditstatus,billno,restartdate", new QFilter[]{contractFilter});
    }

    // 续签基础数据查询
    private static DynamicObject[] getRenewByContractIds(Object[] laborIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        // The id array is copied into a list to serve as the value of the "in" filter.
        List<Object> idList = new ArrayList<>(laborIds.length);
        for (int i = 0; i < laborIds.length; i++) {
            idList.add(laborIds[i]);
        }
        QFilter qFilter = new QFilter("oldcon", "in", idList);
        return helper.query("oldcon,auditstatus,billno,restartdate", new QFilter[]{qFilter});
    }

    // 解除基础数据查询
    private static DynamicObject[] getDischargeByContractId(Object laborId) {
        // Discharge bills are matched on the contract field; their "date" is the value checked
        // against today for code "C".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_dissconsinglebill");
        QFilter contractFilter = new QFilter("contract", "=", laborId);
        return helper.query("auditstatus,billno,date", new QFilter[]{contractFilter});
    }

    // 解除基础数据查询
    private static DynamicObject[] getDischargeByContractIds(Object[] laborIds) {
        // Batch form of the discharge query; it also selects contract so each row can be matched
        // back to its contract id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_dissconsinglebill");
        List<Object> idList = new ArrayList<>(laborIds.length);
        for (int i = 0; i < laborIds.length; i++) {
            idList.add(laborIds[i]);
        }
        QFilter qFilter = new QFilter("contract", "in", idList);
        return helper.query("contract,auditstatus,billno,date",
                new QFilter[]{qFilter});
    }

    // 终止基础数据查询
    private static DynamicObject[] getTerminiateByContractId(Object laborId) {
        // Termination bills use the same field layout as discharge bills (contract, date) but come
        // from a different entity.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_termconsinglebill");
        QFilter contractFilter = new QFilter("contract", "=", laborId);
        return helper.query("auditstatus,billno,date", new QFilter[]{contractFilter});
    }

    // 终止基础数据查询
    private static DynamicObject[] getTerminiateByContractIds(Object[] laborIds) {
        // Batch form of the termination query, selecting contract as well, for the same
        // row-to-contract mapping.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_termconsinglebill");
        List<Object> idList = new ArrayList<>(laborIds.length);
        for (int i = 0; i < laborIds.length; i++) {
            idList.add(laborIds[i]);
        }
        QFilter qFilter = new QFilter("contract", "in", idList);
        return helper.query("contract,auditstatus,billno,date",
                new QFilter[]{qFilter});
    }

    // 变更基础数据查询
    private static DynamicObject[] getUpdateByContractId(Object laborId) {
        // Change bills carry startdate, the value tested against today when their code is "C".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        QFilter contractFilter = new QFilter("contract", "=", laborId);
        return helper.query("auditstatus,billno,startdate", new QFilter[]{contractFilter});
    }

    // 变更基础数据查询
    private static DynamicObject[] getUpdateByContractIds(Object[] laborIds) {
        // Batch form of the change query; validateMoreEvent reads the link back as contract.id.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        List<Object> idList = new ArrayList<>(laborIds.length);
        for (int i = 0; i < laborIds.length; i++) {
            idList.add(laborIds[i]);
        }
        QFilter qFilter = new QFilter("contract", "in", idList);
        return helper.query("contract,auditstatus,billno,startdate",
                new QFilter[]{qFilter});
    }

    // 离职申请基础数据查询
    private static DynamicObject[] getQuitApplyByPersonId(Object personId) {
        // Quit bills list persons in entry rows, so the filter goes through entryentity.person.id;
        // one bill matches if any entry row holds the person.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_quitapplybillsource");
        QFilter contractFilter = new QFilter("entryentity.person.id", "=", personId);
        return helper.query("auditstatus,billno,applydate", new QFilter[]{contractFilter});
    }

    // 离职申请基础数据查询
    private static DynamicObject[] getQuitApplyByPersonIds(List<Long> idList) {
        // Selects entryentity.person so validateMoreQuit can walk the entry rows and map each
        // person to a contract.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_quitapplybillsource");
        QFilter qFilter = new QFilter("entryentity.person.id", "in", idList);
        return helper.query("entryentity.person,auditstatus,billno,applydate",
                new QFilter[]{qFilter});
    }

    // 员工调动基础数据查询
    private static DynamicObject[] getBaseTransferByPersonId(Object personId) {
        // Transfer-out bills hold the person on the header, so no entry rows are involved.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_basetransferbill");
        QFilter contractFilter = new QFilter("person.id", "=", personId);
        return helper.query("auditstatus,billno,ptransferoutdate", new QFilter[]{contractFilter});
    }

    private static DynamicObject[] getTransferInByPersonId(Object personId) {
        // Queries the transfer-in bills of one person, with the transfer-in date.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_transferinbill");
        QFilter contractFilter = new QFilter("person.id", "=", personId);
        return helper.query("auditstatus,billno,ptransferindate", new QFilter[]{contractFilter});
    }

    // 员工调动基础数据查询
    private static DynamicObject[] getBaseTransferByPersonIds(List<Long> idList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_basetransferbill");
        QFilter qFilter = new QFilter("person.id", "in", idList);
        return helper.query("person,auditstatus,billno,ptransferoutdate",
                new QFilter[]{qFilter});
    }

    /**
     * Batch form of the transfer-in query over a list of person ids.
     */
    private static DynamicObject[] getTransferInByPersonIds(List<Long> idList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_transferinbill");
        QFilter qFilter = new QFilter("person.id", "in", idList);
        return helper.query("person,auditstatus,billno,ptransferindate",
                new QFilter[]{qFilter});
    }

    public static String setTypeByBillNo(String billNo) {
        // Only the part before the first "-" is used. Example: "TLC-0007" gives the termination
        // label, while TRA, TRO and TRI all give the transfer label.
        String[] billNoSplicts = billNo.split("-");
        String type = "";
        switch (billNoSplicts[0]) {
            case "RLC":
                type = ResManager.loadKDString("续签", "HLCSEventUtil_0",
                        "hr-hlcs-formplugin", new Object[0]);
                break;
            case "ULC":
                type = ResManager.loadKDString("变更", "HLCSEventUtil_1",
                        "hr-hlcs-formplugin", new Object[0]);
                break;
            case "TLC":
                type = ResManager.loadKDString("终止", "HLCSEventUtil_2",
                        "hr-hlcs-formplugin", new Object[0]);
                break;
            case "DLC":
                type = ResManager.loadKDString("解除", "HLCSEventUtil_3",
                        "hr-hlcs-formplugin", new Object[0]);
                break;
            case "LEA":
                type = ResManager.loadKDString("离职", "HLCSEventUtil_4",
                        "hr-hlcs-formplugin", new Object[0]);
                break;
            case "TRA":
            case "TRO":
            case "TRI":
                type = ResManager.loadKDString("调动", "HLCSEventUtil_5",
                        "hr-hlcs-formplugin", new Object[0]);
                break;
        }
        // An unknown prefix, or a bill number with no "-" whose whole value matches no case,
        // returns an empty string, so the message text then has no type word.
        return type;
    }

    /**
     * 劳动合同续签/变更单据列表弹框事件判断
     */
    public static void showRenewBill(String[] pageValue, boolean isBill, IListView listview,
                                     Object[] ids, IPageCache pageCache, ConfirmCallBackListener confirmCallBacks,
                                     List<Long> idList, boolean isShowPage, IFormPlugin plugin) {
        // Three paths: several rows go through the batch checks, one row goes to checkSingle, and
        // an empty selection only shows a tip.
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        if (selectedRows.size() > 1) {
            // A true value means the contract fails the status screen. Such ids skip the bill
            // queries and go straight to the modal's error list.
            Map<Object, Boolean> isCheckMap = checkContartStatus(ids, pageValue[2]);
            List<Object> notCheckList = new ArrayList<>();
            List<Object> checkList = new ArrayList<>();
            for (Map.Entry<Object, Boolean> entry : isCheckMap.entrySet()) {
                if (entry.getValue()) {
                    notCheckList.add(entry.getKey());
                } else {
                    checkList.add(entry.getKey());
                }
            }
            // Only contracts that passed the status screen are copied into an array for the bill
            // checks.
            Object[] selectedIds = new Object[checkList.size()];
            for (int i = 0; i < selectedIds.length; i++) {
                selectedIds[i] = checkList.get(i);
            }
            Map<Object, Object> resultMsgMap = new HashMap<>();
            Map<String, Set<Object>> resultMap = validateMoreEvent(selectedIds, resultMsgMap, pageValue[2]);
            // Continues straight to the target page only when no id failed the status screen and
            // no bill warns or blocks. The warn and error keys are always present, so get() never
            // returns null here.
            if (notCheckList.size() == 0 && resultMap.get("warn").size() == 0
                    && resultMap.get("error").size() == 0) {
                Set<Object> successSet = resultMap.get("success");
                Object[] successIds = successSet.toArray();
                // In this branch every checked id is in success, so the page opens for all of
                // them.
                showPage(successIds, isBill, pageValue[0], listview);
            } else {
                // Any problem opens the modal summary instead, passing the status failures and the
                // message map so it can list the reasons.
                showEventCardPage(pageValue, isBill, listview, selectedIds, notCheckList, resultMsgMap,
                        resultMap, plugin, isShowPage);
            }
        } else if (selectedRows.size() == 1) {
            // With exactly one selected row, the single path checks ids[0], so the caller must
            // keep ids in step with the selection.
            checkSingle(pageValue, isBill, listview, ids[0], pageCache, confirmCallBacks, idList, isShowPage);
        } else {
            listview.showTipNotification(ResManager.loadKDString("请选择一条数据", "HLCSEventUtil_6",
                    "hr-hlcs-formplugin", new Object[0]));
        }
    }

    // 劳动合同批量操作校验
    public static boolean checkBatch(String[] pageValue, boolean isBill, IFormView listview,
                                     DynamicObjectCollection billEntry, IFormPlugin plugin) {
        // The batch bill's entry rows hold the old contract in oldcon; reading it as a long means
        // an empty value arrives as zero.
        Object[] ids = new Object[billEntry.size()];
        for (int i = 0; i < billEntry.size(); i++) {
            ids[i] = billEntry.get(i).getLong("oldcon");
        }
        Map<Object, Boolean> isCheckMap = checkContartStatus(ids, pageValue[2]);
        List<Object> notCheckList = new ArrayList<>();
        List<Object> checkList = new ArrayList<>();

        for (Map.Entry<Object, Boolean> entry : isCheckMap.entrySet()) {
            if (entry.getValue()) {
                notCheckList.add(entry.getKey());
            } else {
                checkList.add(entry.getKey());
            }
        }
        Object[] selectedIds = new Object[checkList.size()];
        for (int i = 0; i < selectedIds.length; i++) {
            selectedIds[i] = checkList.get(i);
        }
        Map<Object, Object> resultMsgMap = new HashMap<>();
        Map<String, Set<Object>> resultMap = validateMoreEvent(selectedIds, resultMsgMap, pageValue[2]);
        // Returns true only when every contract passes both the status screen and the bill checks;
        // otherwise the modal opens and false tells the caller to stop.
        if (notCheckList.size() == 0 && resultMap.get("warn").size() == 0
                && resultMap.get("error").size() == 0) {
            return true;
        } else {
            // isShowPage false makes showEventCardPage pass isShowPage "false" to the modal.
            showEventCardPage(pageValue, isBill, listview, selectedIds, notCheckList, resultMsgMap,
                    resultMap, plugin, false);
            return false;
        }
    }

    /**
     * 劳动合同续签/变更单条操作方法判断
     */
    public static boolean checkSingle(String[] pageValue, boolean isBill, IFormView formView, Object contractId,
                                      IPageCache pageCache, ConfirmCallBackListener confirmCallBacks, List<Long> idList,
                                      boolean isShowPage) {
        // The map is keyed by the contract row's own id, so contractId must be of the same type
        // and value as that id for the lookup to match.
        Map<Object, Boolean> isCheck = checkContartStatus(new Object[]{contractId}, pageValue[2]);
        if (isCheck.get(contractId)) {
            // The rejection text depends on the operation: renewal and inquiry name in-effect or
            // overdue people, other operations name in-effect people only.
            if (HRStringUtils.equals(ResManager.loadKDString("续签", "HLCSEventUtil_0",
                    "hr-hlcs-formplugin", new Object[0]), pageValue[2]) ||
                    HRStringUtils.equals(ResManager.loadKDString("意向征询",
                            "HLCSEventUtil_27", "hr-hlcs-formplugin", new Object[0]), pageValue[2])) {
                formView.showErrorNotification(ResManager.loadKDString("请选择生效中或超期的人员！",
                        "HLCSEventUtil_7", "hr-hlcs-formplugin", new Object[0]));
            } else {
                formView.showErrorNotification(ResManager.loadKDString("请选择生效中的人员！",
                        "HLCSEventUtil_8", "hr-hlcs-formplugin", new Object[0]));
            }
            return false;
        }
        // 查询是否是流程中的不可发起其他事件单据
        Map<String, List<String>> resultMap = validateSingleEvent(contractId, false, pageValue[2]);
        List<String> errorList = resultMap.get("error");
        List<String> warnList = resultMap.get("warn");
        // The person name is looked up up front because both the error and the warning texts
        // include it.
        String name = DueContractServiceHelper.getPersonNameById(contractId);
        // Any key in the map means a warning or an error was found; with none, the target page may
        // open right away.
        if (resultMap.size() != 0) {
            String billNo = "";
            String opType = "";
            String formBillNo = "";
            // When the check runs from an open bill form, its own bill number is read so that bill
            // is not reported against itself.
            if (!isShowPage) {
                formBillNo = String.valueOf(formView.getModel().getValue("billno"));
            }

            // Only the first error bill is looked at. If it is the form's own bill, the method
            // goes on to warnings and can still return true.
            if (null != errorList && errorList.size() != 0) {
                billNo = errorList.get(0);
                // 不是当前单据才弹窗提示
                if (!HRStringUtils.equals(billNo, formBillNo)) {
                    opType = setTypeByBillNo(billNo);
                    if (HRStringUtils.equals(ResManager.loadKDString("续签", "HLCSEventUtil_0",
                            "hr-hlcs-formplugin", new Object[0]), pageValue[2]) ||
                            HRStringUtils.equals(ResManager.loadKDString("意向征询",
                                    "HLCSEventUtil_27", "hr-hlcs-formplugin", new Object[0]), pageValue[2])) {
                        // Writing into pageValue[2] changes the caller's array too, so later reads
                        // of the operation label by the caller see the combined renewal/inquiry
                        // text.
                        pageValue[2] = ResManager.loadKDString("续签/意向征询",
                                "HLCSEventUtil_9", "hr-hlcs-formplugin", new Object[0]);
                    }
                    // The message is built from separate localized pieces around the name, bill
                    // type, bill number and operation, so the word order is fixed by this
                    // concatenation.
                    formView.showErrorNotification(ResManager.loadKDString("检测到",
                            "HLCSEventUtil_10", "hr-hlcs-formplugin", new Object[0]) + name +
                            ResManager.loadKDString("已有进行中的", "HLCSEventUtil_11",
                                    "hr-hlcs-formplugin", new Object[0]) + opType +
                            ResManager.loadKDString("申请，单据编号为", "HLCSEventUtil_12",
                                    "hr-hlcs-formplugin", new Object[0]) +
                            billNo + ResManager.loadKDString("，不可发起合同", "HLCSEventUtil_13",
                                    "hr-hlcs-formplugin", new Object[0]) +
                            pageValue[2] +
                            ResManager.loadKDString("申请！", "HLCSEventUtil_14",
                                    "hr-hlcs-formplugin", new Object[0]));
                    return false;
                }
            }
            // Reached when there were no errors, or only the form's own bill was an error. Each
            // warning bill other than the form's own adds one line to the confirm text.
            if (null != warnList && warnList.size() != 0) {
                StringBuilder confirmTipBuffer = new StringBuilder();
                for (String billStr : warnList) {
                    if (HRStringUtils.equals(billStr, formBillNo)) {
                        continue;
                    }
                    opType = setTypeByBillNo(billStr);
                    String confirmTip = ResManager.loadKDString("检测到", "HLCSEventUtil_10",
                            "hr-hlcs-formplugin", new Object[0]) +
                            name
                            + ResManager.loadKDString("已有暂存状态的", "HLCSEventUtil_15",
                            "hr-hlcs-formplugin", new Object[0]) +
                            opType
                            + ResManager.loadKDString("申请单，单据编号为", "HLCSEventUtil_16",
                            "hr-hlcs-formplugin", new Object[0]) +
                            billStr + ";\r\n";
                    confirmTipBuffer.append(confirmTip);
                }

                String confirmTips = confirmTipBuffer.toString()
                        + ResManager.loadKDString("是否继续？", "HLCSEventUtil_17",
                        "hr-hlcs-formplugin", new Object[0]);
                // The page id, operation, isBill flag and contract id go into the page cache
                // before the dialog opens, so the handler of the answer can read them. The method
                // then returns false.
                pageCache.put("pageValue", pageValue[1]);
                pageCache.put("operationKey", pageValue[2]);
                pageCache.put("isBill", String.valueOf(isBill));
                pageCache.put("contractId", String.valueOf(contractId));
                // If every warning was the form's own bill, the dialog still opens with just the
                // "continue?" text.
                formView.showConfirm(confirmTips, MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBacks);
                return false;
            }
        } else {
            // The target page opens only when nothing was found and isShowPage is true; a
            // form-based caller gets true and goes on by itself.
            if (isShowPage) {
                showSinglePage(pageValue[1], contractId, name, pageValue[2], idList, formView);
            }
        }
        return true;
    }

    /**
     * 劳动合同续签/变更单据列表选择超过一条数据校验弹框提示
     */
    private static void showEventCardPage(String[] pageValue, boolean isBill, IFormView listview, Object[] ids,
                                          List<Object> notCheckList, Map<Object, Object> resultMsgMap,
                                          Map<String, Set<Object>> resultMap, IFormPlugin plugin, boolean isShowPage) {
        // The modal reads its input from custom params: the ids that were checked, the status
        // failures, the success, warn and error sets, and the bill-number message map.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hlcs_mulevent");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("contractid", ids);
        showParameter.setCustomParam("isbill", isBill);
        showParameter.setCustomParam("pagekey", pageValue[0]);
        showParameter.setCustomParam("operationlbl", pageValue[2]);
        showParameter.setCustomParam("checkMap", resultMap);
        showParameter.setCustomParam("errorList", notCheckList);
        showParameter.setCustomParam("resultMsgMap", resultMsgMap);
        // isShowPage is passed only when false; when the key is absent the modal sees no value for
        // it.
        if (!isShowPage) {
            showParameter.setCustomParam("isShowPage", "false");
        }

        // The plugin receives the close callback under the action id "hlcs_mulevent", so its close
        // handler must test that id.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hlcs_mulevent"));
        showParameter.setCaption(pageValue[2] +
                ResManager.loadKDString("确认", "HLCSEventUtil_18",
                        "hr-hlcs-formplugin", new Object[0]));
        listview.showForm(showParameter);
    }

    // 校验合同是否生效中的
    private static Map<Object, Boolean> checkContartStatus(Object[] contractIds, String opValue) {
        // Ids not found by the query get no entry. Callers that look up a missing id, such as
        // checkSingle, would get null.
        Map<Object, Boolean> resultMap = new HashMap<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        // Only person and status are selected; get("id") below relies on the primary key coming
        // back with the rows.
        QFilter qFilter = new QFilter("id", "in", contractIds);
        DynamicObject[] contractDys = helper.query("person,status", new QFilter[]{qFilter});
        for (DynamicObject contractDy : contractDys) {
            Object contractId = contractDy.get("id");
            // Operations other than renewal and inquiry pass a contract only when its status is
            // "1"; every other status, or none, is flagged true.
            if (!HRStringUtils.equals(ResManager.loadKDString("续签", "HLCSEventUtil_0",
                    "hr-hlcs-formplugin", new Object[0]), opValue) &&
                    !HRStringUtils.equals(ResManager.loadKDString("意向征询",
                            "HLCSEventUtil_27", "hr-hlcs-formplugin", new Object[0]), opValue)) {
                String status = contractDy.getString("status");
                if (!HRStringUtils.equals("1", status)) {
                    resultMap.put(contractId, true);
                } else {
                    resultMap.put(contractId, false);
                }
            } else {
                // For renewal and inquiry the decision depends on all of the person's contracts,
                // so this runs one more query for each selected contract.
                Long personId = contractDy.getLong("person.id");
                QFilter personFilter = new QFilter("person", "=", personId);
                DynamicObject[] personConDys =
                        helper.query("status,enddate", new QFilter[]{personFilter});
                // A person with exactly one contract always passes, whatever that contract's
                // status.
                if (personConDys.length == 1) {
                    resultMap.put(contractId, false);
                } else {
                    // dateTime tracks the latest end date seen, and maxEndDateId tracks the
                    // contract holding it.
                    Long dateTime = 0L;
                    Long maxEndDateId = 0L;
                    for (DynamicObject dy : personConDys) {
                        String status = dy.getString("status");
                        // The first contract with status "1" in query order wins outright, and the
                        // loop stops. The true written here is always replaced by the comparison
                        // below.
                        if (HRStringUtils.equals("1", status)) {
                            resultMap.put(contractId, true);
                            maxEndDateId = dy.getLong("id");
                            break;
                        }
                        Date endDate = dy.getDate("enddate");
                        // A missing end date counts as zero and so never wins. Ties keep the first
                        // contract seen, because the test is strict.
                        Long endDateTime = null == endDate ? 0L : endDate.getTime();
                        if (dateTime < endDateTime) {
                            dateTime = endDateTime;
                            maxEndDateId = dy.getLong("id");
                        }
                    }
                    // Only the chosen contract passes. Example: the person has contracts 10 and
                    // 11, neither with status "1", and 11 ends later; selecting 10 gives true
                    // (rejected), selecting 11 gives false.
                    if (!HRStringUtils.equals(String.valueOf(contractDy.get("id")),
                            String.valueOf(maxEndDateId))) {
                        resultMap.put(contractId, true);
                    } else {
                        resultMap.put(contractId, false);
                    }
                }
            }
        }
        return resultMap;
    }

    // 批量操作跳转至列表
    private static void showPage(Object[] ids, boolean isBill, String pageKey, IFormView view) {
        // Bill pages need BillShowParameter and other forms need FormShowParameter. Both get the
        // same params, the "list" marker and the contract ids, and open in a new main tab.
        if (isBill) {
            BillShowParameter formParameter = new BillShowParameter();
            formParameter.setFormId(pageKey);
            formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", ids);
            customParam.put("list", "list");
            formParameter.setCustomParams(customParam);
            // contractid is set after the bulk map, so it is present next to params and list.
            formParameter.setCustomParam("contractid", ids);
            view.showForm(formParameter);
        } else {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId(pageKey);
            formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", ids);
            customParam.put("list", "list");
            formParameter.setCustomParams(customParam);
            formParameter.setCustomParam("contractid", ids);
            view.showForm(formParameter);
        }
    }

    // 单条操作跳转至单据详情页
    public static void showSinglePage(String pageValue, Object contractId, String personName, String operationKey,
                                      List<Long> idList, IFormView view) {
        // Renewal-result pages open as a plain form and get contractid as a one-element array.
        // Every other page opens as a bill in edit mode and gets the bare id.
        if (pageValue.contains("hlcs_renewresult")) {
            FormShowParameter renewSingleBillParameter = new FormShowParameter();
            renewSingleBillParameter.setFormId(pageValue);
            renewSingleBillParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", idList);
            customParam.put("list", "list");
            customParam.put("contractid", new Object[]{contractId});
            renewSingleBillParameter.setCustomParams(customParam);
            // For renewal or inquiry the caption is a fixed renewal-inquiry title with no person
            // name; any other operation gets operation + request bill + person name.
            if (operationKey.contains(ResManager.loadKDString("续签", "HLCSEventUtil_0",
                    "hr-hlcs-formplugin", new Object[0])) ||
                    operationKey.contains(ResManager.loadKDString("意向征询",
                            "HLCSEventUtil_27", "hr-hlcs-formplugin", new Object[0]))) {
                renewSingleBillParameter.setCaption(ResManager.loadKDString("续签意向征询",
                        "HLCSEventUtil_56", "hr-hlcs-formplugin", new Object[0]));
            } else {
                renewSingleBillParameter.setCaption(operationKey
                        + ResManager.loadKDString("申请单",
                        "HLCSEventUtil_19", "hr-hlcs-formplugin", new Object[0]) + " - " + personName);
            }
            view.showForm(renewSingleBillParameter);
        } else {
            BillShowParameter renewSingleBillParameter = new BillShowParameter();
            renewSingleBillParameter.setFormId(pageValue);
            renewSingleBillParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // contractid is set before setCustomParams and set again inside the map, so it is
            // present whether or not that call replaces earlier params.
            renewSingleBillParameter.setCustomParam("contractid", contractId);
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("params", idList);
            customParam.put("list", "list");
            customParam.put("contractid", contractId);
            renewSingleBillParameter.setCustomParams(customParam);
            // Any operation text that contains the change label is replaced with the full labor
            // contract change label before the caption is built.
            if (operationKey.contains(ResManager.loadKDString("变更", "HLCSEventUtil_1",
                    "hr-hlcs-formplugin", new Object[0]))) {
                operationKey = ResManager.loadKDString("劳动合同变更", "HLCSEventUtil_20",
                        "hr-hlcs-formplugin", new Object[0]);
            }
            renewSingleBillParameter.setCaption(operationKey
                    + ResManager.loadKDString("申请单",
                    "HLCSEventUtil_19", "hr-hlcs-formplugin", new Object[0]) + " - " + personName);
            renewSingleBillParameter.setBillStatus(BillOperationStatus.EDIT);
            view.showForm(renewSingleBillParameter);
        }
    }

    /**
     * 员工主管业务单元负责人列表弹框事件判断
     */
    public static boolean checkBU(String buttonKey, IFormView view){
        // Only list views are checked; any other view, or a list with no selection, passes.
        if (!(view instanceof IListView)){
            return true;
        }
        IListView listView = (IListView) view;

        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if(null==selectedRows || selectedRows.size() < 1){
            return true;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // 查询所选合同对应的人事业务单元
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_contractinfoquery");
        // The HR business unit is read through the contract's linked employee file, one row per
        // matching contract.
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        QFilter[] qFilters = new QFilter[]{qFilter};
        DynamicObject[] relDy =
                help.queryOriginalArray("hers_ermanfile.org.name,hers_ermanfile.org.id", qFilters);

        Set<Long> idSet = new HashSet<>(relDy.length);
        Set<String> buNameSet = new HashSet<>(relDy.length);
        for (DynamicObject dco : relDy) {
            // 主管业务单元
            String buName = dco.getString("hers_ermanfile.org.name");
            // Units are grouped by name, and the ids are kept alongside for the single-unit case.
            buNameSet.add(buName);
            idSet.add(dco.getLong("hers_ermanfile.org.id"));
        }

        // 判断所选的员工是否在不同的业务单元下,劳动合同续签/变更/解除/终止 主单据
        if (buNameSet.size() > 1){
            // Mixed units block only the buttons listed here; an unknown button key leaves
            // operation empty, so the method returns true.
            String operation = "";
            switch (buttonKey){
                // 合同续签
                case "barrenew":
                case "tblrenew":
                    operation = ResManager.loadKDString("合同续签", "HLCSEventUtil_22", "hr-hlcs-formplugin", new Object[0]);
                    break;
                // 合同变更
                case "barchange":
                    operation = ResManager.loadKDString("合同变更", "HLCSEventUtil_21", "hr-hlcs-formplugin", new Object[0]);
                    break;
                // 合同解除
                case "bardischarge":
                    operation = ResManager.loadKDString("合同解除", "HLCSEventUtil_24", "hr-hlcs-formplugin", new Object[0]);
                    break;
                // 合同终止
                case "barterminiate":
                    operation = ResManager.loadKDString("合同终止", "HLCSEventUtil_23", "hr-hlcs-formplugin", new Object[0]);
                    break;
                // 合同续签意向征询
                case "barquery":
                case "tblquiry":
                    operation = ResManager.loadKDString("合同续签意向征询", "HLCSEventUtil_25", "hr-hlcs-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
            if (StringUtils.isNotEmpty(operation)){
                listView.showErrorNotification(MessageFormat.format(ResManager.loadKDString("只可向同一人事业务单元下的员工发起劳动{0}，请重新选择", "HLCSEventUtil_26", "hr-hlcs-formplugin", new Object[0]),operation));
                return false;
            }
        } else if (buNameSet.size() == 1) {
            // The unit id is stored in the list page's cache under mainBuId for setMainBuValue. If
            // distinct ids share one name, each is written in turn and the last one iterated
            // stays.
            for (Long mainBuId : idSet) {
                PageCache pageCache = new PageCache(view.getPageId());
                pageCache.put("mainBuId", mainBuId.toString());
            }
        }
        return true;
    }

    /**
     * 劳动合同单据申请取主管业务单元
     */
    public static void setMainBuValue(IFormView view, IDataModel model) {
        // Must run on a form opened from the list after checkBU, since it reads mainBuId from the
        // parent view's page cache. If the key is missing, org is left unchanged.
        String orgStr = "org";
        IFormView parentView = view.getParentView();
        PageCache pageCache = new PageCache(parentView.getPageId());
        String mainBuId = pageCache.get("mainBuId");
        if (HRStringUtils.isNotEmpty(mainBuId)){
            Long mainBu = Long.valueOf(mainBuId);
            model.setValue(orgStr, mainBu);
        }
    }

    public static FormShowParameter showConfirmBeforeSendMsg(ListSelectedRowCollection selectRow, String type) {
        List<Long> ids = new ArrayList<>();
        // 添加字段信息
        Map<String, Object> fieldCollection = new HashMap<>();
        // Defaults to the sign bill entity and its field layout; the type "renew" switches both to
        // the renewal bill.
        String queryEntity = "hlcs_signbillsingle";
        String renew = "renew";
        if (renew.equals(type)) {
            // 续签发送签订通知
            queryEntity = "hlcs_renewsinglebill";
            fieldCollection = getRenewSendMsgFieldMap();
        } else {
            // 发起签订通知
            fieldCollection = getNewSendMsgFieldMap();
        }

        for (ListSelectedRow row : selectRow) {
            // Primary keys are cast to Long, so the list must be keyed by long ids.
            Long id = (Long) row.getPrimaryKeyValue();
            ids.add(id);
        }
        // 对选中的id进行校验是否满足发送签订通知条件、更新错误id，以及提示信息
        Map<Long, String> errorMsgMap = new HashMap<>(selectRow.size());
        // Only success and error are filled; warn stays empty because this check has no warning
        // outcome, but the modal still expects the key.
        Map<String, Object> map = new HashMap<>(selectRow.size());
        Set<Long> successSet = new HashSet<>();
        Set<Long> errorSet = new HashSet<>();
        // 无警告数据，放一个空集合
        Set<Object> warnSet = new HashSet<>();

        // checkSendMsgIds starts every id as an error and moves the ones that qualify to success,
        // filling errorMsgMap for the rest.
        checkSendMsgIds(ids, successSet, errorSet, errorMsgMap, type);

        map.put("success", successSet);
        map.put("error", errorSet);
        map.put("warn", warnSet);

        // 创建一个新的页面
        FormShowParameter showParameter = new FormShowParameter();
        // 设置页面ID
        showParameter.setFormId("hlcs_mulevent");
        // 设置页面在窗口中的显示模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置标题
        showParameter.setCaption(ResManager.loadKDString("发送签订通知确认",
                "HLCSEventUtil_28", "hr-hlcs-formplugin", new Object[0]));
        // 选中的id
        showParameter.setCustomParam("contractid", ids);
        // 使用页面
        showParameter.setCustomParam("isbill", false);
        // 发起签订通知列表
        showParameter.setCustomParam("pagekey", "hlcs_signbillmulty");
        // 操作
        showParameter.setCustomParam("operationlbl",
                ResManager.loadKDString("签订通知", "HLCSEventUtil_29",
                        "hr-hlcs-formplugin", new Object[0]));
        // 选中满足条件的id及其错误提示信息
        showParameter.setCustomParam("checkMap", map);
        // 展示字段
        showParameter.setCustomParam("fieldMap", fieldCollection.get("fieldMap"));
        // fieldMap gives each column's label, while fieldList gives the column order, since a
        // HashMap keeps none.
        showParameter.setCustomParam("fieldList", fieldCollection.get("fieldList"));
        // 页面头部返回信息提示用语
        showParameter.setCustomParam("headTip", ResManager.loadKDString("人发送签订通知", "HLCSEventUtil_30",
                "hr-hlcs-formplugin", new Object[0]));
        showParameter.setCustomParam("successTip", ResManager.loadKDString("人符合条件，可发送签订通知",
                "HLCSEventUtil_31", "hr-hlcs-formplugin", new Object[0]));
        // 错误信息
        showParameter.setCustomParam("errorMsgMap", errorMsgMap);
        // 判断通过后需要查询的实体
        showParameter.setCustomParam("queryEntity", queryEntity);
        // 是否是发送签订通知流程
        showParameter.setCustomParam("isSendMsg", true);
        // The type is passed on so the modal can tell the renewal notice from the new-sign notice,
        // like the queryEntity param set just before.
        showParameter.setCustomParam("type", type);
        return showParameter;
    }

    /**
     * 获取续签页面的字段信息
     */
    private static Map<String, Object> getRenewSendMsgFieldMap() {
        // Columns for the renewal notice. Keys are field paths on the renewal bill, such as
        // person.name, vpartya, restartdate, reenddate and constatus.
        Map<String, Object> result = new HashMap<>(2);
        Map<String, String> fieldMap = new HashMap<>();
        List<String> fieldList = new ArrayList<>(16);
        fieldMap.put("person.name",
                ResManager.loadKDString("姓名", "HLCSEventUtil_34", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("person.number",
                ResManager.loadKDString("员工编号", "HLCSEventUtil_35", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("billno",
                ResManager.loadKDString("单据编号", "HLCSEventUtil_36", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("company.name",
                ResManager.loadKDString("公司", "HLCSEventUtil_37", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("adminorg.name",
                ResManager.loadKDString("部门", "HLCSEventUtil_38", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("position.name",
                ResManager.loadKDString("岗位", "HLCSEventUtil_39", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("vpartya", ResManager.loadKDString("甲方单位", "HLCSEventUtil_40",
                "hr-hlcs-formplugin", new Object[0]));
        fieldMap.put("restartdate",
                ResManager.loadKDString("续签合同开始日期", "HLCSEventUtil_41", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("reenddate",
                ResManager.loadKDString("续签合同结束日期", "HLCSEventUtil_42", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("signstatus",
                ResManager.loadKDString("签订状态", "HLCSEventUtil_43", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("auditstatus",
                ResManager.loadKDString("审批状态", "HLCSEventUtil_44", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("constatus",
                ResManager.loadKDString("合同状态", "HLCSEventUtil_45", "hr-hlcs-formplugin",
                        new Object[0]));
        // Display order of the twelve renewal columns; each entry must also be a key in fieldMap
        // to get a label.
        fieldList.add("person.name");
        fieldList.add("person.number");
        fieldList.add("billno");
        fieldList.add("company.name");
        fieldList.add("adminorg.name");
        fieldList.add("position.name");
        fieldList.add("vpartya");
        fieldList.add("restartdate");
        fieldList.add("reenddate");
        fieldList.add("signstatus");
        fieldList.add("auditstatus");
        fieldList.add("constatus");
        result.put("fieldMap", fieldMap);
        result.put("fieldList", fieldList);
        return result;
    }

    /**
     * 获取发起签订通知页面的字段信息
     */
    private static Map<String, Object> getNewSendMsgFieldMap() {
        // Columns for the new-sign notice. This entity uses flat personname/personnumber fields
        // and contractstatus instead of the renewal bill's paths.
        Map<String, Object> result = new HashMap<>(2);
        Map<String, String> fieldMap = new HashMap<>();
        List<String> fieldList = new ArrayList<>(16);
        fieldMap.put("personname",
                ResManager.loadKDString("姓名", "HLCSEventUtil_34", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("personnumber",
                ResManager.loadKDString("员工编号", "HLCSEventUtil_35", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("billno",
                ResManager.loadKDString("单据编号", "HLCSEventUtil_36", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("company.name",
                ResManager.loadKDString("公司", "HLCSEventUtil_37", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("adminorg.name",
                ResManager.loadKDString("部门", "HLCSEventUtil_38", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("position.name",
                ResManager.loadKDString("岗位", "HLCSEventUtil_39", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("isentry",
                ResManager.loadKDString("是否已入职", "HLCSEventUtil_46", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("preentrydate",
                ResManager.loadKDString("入职日期", "HLCSEventUtil_47", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("signrule.partya.name", ResManager.loadKDString("甲方单位", "HLCSEventUtil_48",
                "hr-hlcs-formplugin", new Object[0]));
        fieldMap.put("startdate",
                ResManager.loadKDString("合同开始日期", "HLCSEventUtil_49", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("enddate",
                ResManager.loadKDString("合同结束日期", "HLCSEventUtil_50", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("signstatus",
                ResManager.loadKDString("签订状态", "HLCSEventUtil_43", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("auditstatus",
                ResManager.loadKDString("审批状态", "HLCSEventUtil_44", "hr-hlcs-formplugin",
                        new Object[0]));
        fieldMap.put("contractstatus",
                ResManager.loadKDString("合同状态", "HLCSEventUtil_45", "hr-hlcs-formplugin",
                        new Object[0]));
        // Display order of the fourteen new-sign columns, matching the keys of fieldMap above.
        fieldList.add("personname");
        fieldList.add("personnumber");
        fieldList.add("billno");
        fieldList.add("company.name");
        fieldList.add("adminorg.name");
        fieldList.add("position.name");
        fieldList.add("isentry");
        fieldList.add("preentrydate");
        fieldList.add("signrule.partya.name");
        fieldList.add("startdate");
        fieldList.add("enddate");
        fieldList.add("signstatus");
        fieldList.add("auditstatus");
        fieldList.add("contractstatus");
        result.put("fieldMap", fieldMap);
        result.put("fieldList", fieldList);
        return result;
    }

    private static void checkSendMsgIds(List<Long> idSet, Set<Long> successSet, Set<Long> errorSet,
                                        Map<Long, String> errorMsgMap, String type) {
        // Every id starts in errorSet, so ids that no longer exist, or match no filter, stay
        // errors.
        errorSet.addAll(idSet);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
        String renew = "renew";
        if (renew.equals(type)) {
            hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        }
        // 已审批且未签署劳动合同的已入职人员
        QFilter idFilter = new QFilter("id", "in", idSet);
        // Only new-sign bills require isentry true; renewal bills are filtered on audit and sign
        // status only.
        if (!renew.equals(type)) {
            QFilter entryFilter = new QFilter("isentry", "=", true);
            idFilter.and(entryFilter);
        }
        // A bill qualifies only with audit status "C" and sign status "1", on top of the id filter
        // and, for new-sign bills, the entry flag.
        QFilter auditStatusFilter = new QFilter("auditstatus", "=", "C");
        QFilter signStatusFilter = new QFilter("signstatus", "=", "1");
        idFilter.and(auditStatusFilter).and(signStatusFilter);
        QFilter[] filters = {idFilter};
        DynamicObject[] bills = hrBaseServiceHelper.query(filters);
        // Each returned bill is moved from error to success, so an id never ends up in both sets.
        if ((null != bills) && (bills.length > 0)) {
            for (DynamicObject dy : bills) {
                successSet.add(dy.getLong("id"));
                errorSet.remove(dy.getLong("id"));
            }
        }

        // All remaining errors get the same message, which depends only on the type.
        String errorMsg = ResManager.loadKDString("只可向审批通过且未签订劳动合同的已入职人员发送签订通知", "HLCSEventUtil_32",
                "hr-hlcs-formplugin", new Object[0]);
        // 续签 添加错误信息
        if (renew.equals(type)) {
            errorMsg = ResManager.loadKDString("只能向审批通过且未续签劳动合同的人员发送签订通知", "HLCSEventUtil_33",
                    "hr-hlcs-formplugin", new Object[0]);
        }
        for (Long id : errorSet) {
            errorMsgMap.put(id, errorMsg);
        }
    }

    /**
     * 检查个人是否在未终止的劳动合同中
     * @param personId 人员id
     * @param helper 查询辅助类
     * @return 人员及其未终止合同的map
     */
    public static Map<String,String> getBillNoAndPersonNameIfExists(Long personId, HRBaseServiceHelper helper) {
        // Returns an empty map when nothing matches; callers can test for the billno key.
        Map<String,String> resultMap = new HashMap<>(2);
        QFilter idFilter = new QFilter("person.id", "=", personId);
        // Matches bills whose code is A, B, D or G, or bills with code "C" whose constatus is "0".
        List<String> statusList = new ArrayList<>(4);
        statusList.add("A");
        statusList.add("B");
        statusList.add("D");
        statusList.add("G");
        QFilter statusFilter = new QFilter("auditstatus", "in", statusList);
        QFilter passFilter = new QFilter("auditstatus", "=", "C");
        QFilter expireFilter = new QFilter("constatus", "=", "0");
        passFilter.and(expireFilter);
        // passFilter is combined with its constatus condition before being ORed in, so the "0"
        // test applies only to code "C" bills.
        statusFilter.or(passFilter);
        // The entity comes from the caller's helper. Only the first row is reported, even when
        // several match.
        DynamicObject[] contracts = helper.query("billno,person.name", new QFilter[]{idFilter, statusFilter});
        // billno and name are read from that first row only.
        if (null != contracts && contracts.length > 0) {
            DynamicObject contract = contracts[0];
            resultMap.put("billno",contract.getString("billno"));
            resultMap.put("name",contract.getString("person.name"));
        }
        return resultMap;
    }

    /**
     * 单人合同事务操作
     * @param oldcontractno  合同id
     * @param person 人员
     * @param oldBillNo 旧单据编号
     * @param pageTypeStr 页面类型
     * @param view 视图
     * @param showConfirm 确认
     * @return 是否校验通过
     */
    public static boolean singleTransactionCheck(Long oldcontractno, DynamicObject person, String oldBillNo,
                                                 String pageTypeStr, IFormView view, boolean showConfirm) {
        // 人员id
        long personId = person.getLong("id");
        // 查询该员工是否为员工档案管理的在职员工
        Map<Long, Object> erFile =
                ERFileAndContractRelService.getInstance().getERFileRel(Collections.singletonList(personId));
        // An empty relation map means no employee file link was found for the person, and the
        // method stops with an error.
        if (erFile.size() < 1) {
            view.showErrorNotification(ResManager.loadKDString("检测到该员工已离职，无法继续当前操作",
                    "HLCSEventUtil_55", "hr-hlcs-formplugin", new Object[0]));
            return false;
        }
        // The operation label is passed as opValue, so renewal and inquiry get the stricter
        // renewal rules.
        Map<String, List<String>> checkResult = validateSingleEvent(oldcontractno, false, pageTypeStr);
        List<String> errorList = checkResult.get("error");
        // 不可发起单据编号
        if (null != errorList && errorList.size() > 0) {
            int size = errorList.size();
            for (int i = 0; i < size; i++) {
                // An error bill is skipped only when oldBillNo is non-empty and equal to it. With
                // no current bill number, the first error blocks.
                String errorBillNo = errorList.get(i);
                // 若不是当前单据，提示不可发起其他合同事务操作
                if (!HRStringUtils.isNotEmpty(oldBillNo) || !HRStringUtils.equals(errorBillNo, oldBillNo)) {
                    String opType = setTypeByBillNo(errorBillNo);
                    String errorMsg =
                            String.format(ResManager.loadKDString("检测到%s已有进行中的%s申请，单据编号为%s，不可发起合同%s申请",
                                    "HLCSEventUtil_51", "hr-hlcs-formplugin",
                                    new Object[0]), person.getString("name"), opType, errorBillNo, pageTypeStr);
                    view.showErrorNotification(errorMsg);
                    return false;
                }
            }
        }
        // 存在暂存状态的合同事务操作
        List<String> warnList = checkResult.get("warn");
        if (null != warnList && warnList.size() > 0) {
            StringBuilder warnMessage = new StringBuilder();
            for (String warnBillNo : warnList) {
                // 不是当前单据才提示
                if (HRStringUtils.isNotEmpty(oldBillNo) && HRStringUtils.equals(warnBillNo, oldBillNo)) {
                    // The current bill is never reported against itself.
                    continue;
                }
                // 不需要给出提示的情况
                if (!showConfirm) {
                    // With showConfirm false every warning is skipped, so nothing is shown and the
                    // method returns true.
                    continue;
                }

                String opType = setTypeByBillNo(warnBillNo);
                String errorMsg =
                        String.format(ResManager.loadKDString("检测到%s已有暂存的%s申请，单据编号为%s\r\n",
                                "HLCSEventUtil_52", "hr-hlcs-formplugin",
                                new Object[0]), person.getString("name"), opType, warnBillNo);
                warnMessage.append(errorMsg);
            }
            // Warnings are shown as one plain message with one line per bill; they never make the
            // method return false.
            if (warnMessage.length() > 0) {
                view.showMessage(warnMessage.toString());
            }
        }
        // True means no blocking bill other than the current one was found, whether or not
        // warnings were shown.
        return true;
    }

    /**
     * 删除、弃审校验
     * @param view 视图
     * @param ids 待检查的ids
     * @param entity 实体
     * @param errorMsg 校验不通过的提示信息
     * @return 是否校验不通过 true为需要拦截；false为不需要拦截
     */
    public static boolean deleteAndDiscardCheck(IFormView view,List<Long> ids,String entity, String errorMsg) {
        // The lambda cannot assign a local variable, so the flag lives in an AtomicBoolean.
        AtomicBoolean checkResult = new AtomicBoolean(false);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entity);
        // Ids that match no bill add nothing, so an id that is not found never blocks.
        QFilter filter = new QFilter("id", "in", ids);
        QFilter[] filters = {filter};
        // 只有暂存的单据才可删除
        DynamicObject[] signBills = hrBaseServiceHelper.query("auditstatus", filters);
        // findAny yields at most one bill, so the notification is shown at most once. Any status
        // other than "A" blocks.
        Arrays.stream(signBills).parallel()
                .filter(bill -> !HRStringUtils.equals(bill.getString("auditstatus"), "A"))
                .findAny().ifPresent(bill -> {
            view.showErrorNotification(errorMsg);
            checkResult.set(true);
        });
        // True means the caller should stop the delete or discard; false means every found bill
        // had status "A".
        return checkResult.get();
    }

}
