/*
 * A scheduled job that ends labor contracts in force once their relieve date or end date has
 * arrived. It loads every contract with status 1, marks the due ones status -3 and saves them. It
 * then sets status 2 on the current-contract and contract-history records of those contracts'
 * persons, and sets constatus -3 on the termination or dissolution bills that produced them.
 * getDueLaborContracts sets the status itself and sorts source bill ids into the two bill lists by
 * newstatus, so the later steps only persist what it decided.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hlcs.business.service.helper.LaborContractServiceHelper;

public class ContractLoseTask extends AbstractTask {

    private Log logger = LogFactory.getLog(ContractLoseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Any exception rolls back every change made in this run and is thrown on to the scheduler.
        TXHandle txHandle = TX.required();
        try {
            //获取已生效的劳动合同
            DynamicObject[] effectLaborContractDys = LaborContractServiceHelper.queryAllConstractByStatus("1");
            List<Long> dischargeList = new ArrayList<>();
            List<Long> terminiateList = new ArrayList<>();
            List<DynamicObject> dueList = getDueLaborContracts(effectLaborContractDys, terminiateList, dischargeList);
            // Person records are touched only when at least one contract is due.
            if (effectLaborContractDys.length > 0 && dueList.size() > 0) {
                //更新到期失效劳动合同的状态
                updateNewContract(dueList);
                updateEmpContractInfoStatus(dueList);
            }
            // The bill lists can be non-empty only when some contract was due, since
            // getDueLaborContracts fills them from due contracts alone.
            if (terminiateList.size() > 0) {
                //终止合同单
                updateBillConStatus("hlcs_termconsinglebill", terminiateList);
            }
            if (dischargeList.size() > 0) {
                //解除合同单
                updateBillConStatus("hlcs_dissconsinglebill", dischargeList);
            }
        } catch (Exception error) {
            logger.error("ContractLoseTask.execute(..) error:" + error.getMessage(), error);
            txHandle.markRollback();
            throw error;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 更新人员合同信息的状态
     */
    private void updateEmpContractInfoStatus(List<DynamicObject> dueList) {
        if (dueList == null || dueList.size() < 1) {
            return;
        }

        // A person with several due contracts appears several times in this list; the in filter
        // still matches each record once.
        List<Long> personIds = new ArrayList<>(dueList.size());
        for (DynamicObject dy : dueList) {
            Long personId = dy.getLong("person.id");
            personIds.add(personId);
        }

        //1、人员当前合同信息表
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_empcontract");
        // Every record of these persons is updated, not only the one tied to the ending contract.
        // The same filter is reused for the history entity.
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        DynamicObject[] contractDys = help.query("id,status", new QFilter[]{personFilter});
        // If these persons have no current-contract records, the method returns here and the
        // history records are left unchanged too.
        if (contractDys == null || contractDys.length < 1) {
            return;
        }
        for (DynamicObject dy : contractDys) {
            dy.set("status", "2");
        }
        help.update(contractDys);
        //2、人员当前合同历史

        help = new HRBaseServiceHelper("hers_empcontracthis");
        DynamicObject[] contractHisDys = help.query("id,status", new QFilter[]{personFilter});
        if (contractHisDys == null || contractHisDys.length < 1) {
            return;
        }
        for (DynamicObject dy : contractHisDys) {
            dy.set("status", "2");
        }
        help.update(contractHisDys);

    }

    //获取到期失效的合同
    private List<DynamicObject> getDueLaborContracts(DynamicObject[] dys, List<Long> terminiateList,
                                                     List<Long> dischargeList) {
        // The relieve date is checked first. A contract whose relieve day has passed takes that
        // branch even if its end date has also passed, and only that branch reports source bills.
        // Example: relieve date yesterday, newstatus 4, sourcebill 123 gives status -3, the
        // contract is due, and 123 goes into terminiateList; newstatus 5 would put it in
        // dischargeList instead.
        List<DynamicObject> dueList = new ArrayList<>();
        for (DynamicObject dy : dys) {
            Date endDate = dy.getDate("enddate");
            // Contracts with neither an end date nor a relieve date are skipped.
            if (ObjectUtils.isEmpty(endDate) && ObjectUtils.isEmpty(dy.getDate("relievedate"))) {
                //无结束日期且无解除日期的合同不处理
                continue;
            }

            Date dischargeDate = dy.getDate("relievedate");
            if (!ObjectUtils.isEmpty(dischargeDate)
                    && compareTwoDate(HRDateTimeUtils.truncateDate(dischargeDate), HRDateTimeUtils.truncateDate(new Date()))) {
                //解除日期已到：更新自身状态到终止，并记录源单据
                dy.set("status", "-3");
                dueList.add(dy);
                //获取劳动合同类型
                String newStatus = dy.getString("newstatus");
                Long sourceBillId = dy.getLong("sourcebill");
                if (ObjectUtils.isEmpty(sourceBillId) || 0 == sourceBillId) {
                    continue;
                }
                switch (newStatus) {
                    case "4":
                        terminiateList.add(sourceBillId);
                        break;
                    case "5":
                        dischargeList.add(sourceBillId);
                        break;
                    default:
                        break;
                }
            } else if (!ObjectUtils.isEmpty(endDate)
                    && compareTwoDate(HRDateTimeUtils.truncateDate(endDate), HRDateTimeUtils.truncateDate(new Date()))) {
                //结束日期已到：更新自身状态到终止
                dy.set("status", "-3");
                // An end date that has arrived, with no due relieve date, ends the contract but
                // updates no bill.
                dueList.add(dy);
            }
        }
        return dueList;
    }

    /**
     * Returns true when the first date is at or before the second. With both truncated to the day,
     * an end date of today already counts as reached.
     */
    private boolean compareTwoDate(Date endDate, Date nowDate) {
        boolean isEqual = false;
        long endDateTime = endDate.getTime();
        long nowDateTime = nowDate.getTime();
        if (endDateTime <= nowDateTime) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * Only copies the list into an array; the -3 status was already set in getDueLaborContracts.
     */
    private void updateNewContract(List<DynamicObject> dueList) {
        DynamicObject[] dys = new DynamicObject[dueList.size()];
        for (int i = 0; i < dueList.size(); i++) {
            DynamicObject dy = dueList.get(i);
            dys[i] = dy;
        }
        LaborContractServiceHelper.updateNewContract(dys);
    }

    /**
     * Works like the effect task's version but writes constatus -3, for the bill ids gathered from
     * due contracts.
     */
    private void updateBillConStatus(String pageId, List<Long> idList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(pageId);
        QFilter qfFilter = new QFilter("id", "in", idList);
        DynamicObject[] dys = helper.query("constatus", new QFilter[]{qfFilter});
        for (DynamicObject dy : dys) {
            dy.set("constatus", "-3");
        }
        helper.update(dys);
    }
}
