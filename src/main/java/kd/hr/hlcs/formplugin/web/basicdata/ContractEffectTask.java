/*
 * A scheduled job that brings pending labor contracts into force once their start day arrives. It
 * loads every contract with status 0 and picks those starting today or earlier. In one transaction
 * it then sets them to status 1, marks the contracts they replace (sourcecontract) as status -3,
 * and sets constatus 1 on the renewal bills that produced them. getDueLaborContracts must run
 * before updateNewContract, because it reads newstatus to find renewal bills and updateNewContract
 * then overwrites that field.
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

public class ContractEffectTask extends AbstractTask {

    private Log logger = LogFactory.getLog(ContractEffectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // All updates share this transaction. On any exception the error message is logged and the
        // transaction is marked for rollback, and execute then returns without throwing.
        TXHandle txHandle = TX.required();
        try {
            //获取待生效的劳动合同
            DynamicObject[] effectLaborContractDys = LaborContractServiceHelper.queryAllConstractByStatus("0");
            List<Long> renewList = new ArrayList<>();
            List<DynamicObject> dueList = getDueLaborContracts(effectLaborContractDys, renewList);
            // Nothing is written when no pending contract is due.
            if (effectLaborContractDys.length > 0 && dueList.size() > 0) {
                //更新到期生效劳动合同的状态
                updateNewContract(dueList);
                //获取到期生效劳动合同的原合同ID集合
                List<Long> oldConstractNumberList = getOldNumberByList(dueList);
                //更新原合同的状态为终止状态
                if (oldConstractNumberList.size() > 0) {
                    DynamicObject[] oldConstractDys = LaborContractServiceHelper.queryContractByIdList(
                            oldConstractNumberList);
                    if (oldConstractDys.length > 0) {
                        updateOldContract(oldConstractDys);
                    }
                }
                //修改续签单的签单状态
                if (renewList.size() > 0) {
                    updateBillConStatus("hlcs_renewsinglebill", renewList);
                }
            }
        } catch (Exception error) {
            logger.error("ContractEffectTask.execute(..) error:" + error.getMessage());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    //获取到期生效的合同
    private List<DynamicObject> getDueLaborContracts(DynamicObject[] dys, List<Long> renewList) {
        // Filters the given contracts by start day. As a side output, it collects into renewList
        // the source bill ids of due contracts whose newstatus is 2. A zero or missing sourcebill
        // is skipped, but that contract still counts as due.
        List<DynamicObject> dueList = new ArrayList<>();
        for (DynamicObject dy : dys) {
            Date startDate = dy.getDate("startdate");
            // Both sides are truncated to the day, so a contract starting later today is already
            // due, while one starting tomorrow waits for a later run.
            if (compareTwoDate(HRDateTimeUtils.truncateDate(startDate), HRDateTimeUtils.truncateDate(new Date()))) {
                dueList.add(dy);
                //获取劳动合同类型
                String newStatus = dy.getString("newstatus");
                Long sourceBillId = dy.getLong("sourcebill");
                if (ObjectUtils.isEmpty(sourceBillId) || 0 == sourceBillId) {
                    continue;
                }
                switch(newStatus){
                    case "2":
                        //续订合同
                        renewList.add(sourceBillId);
                        break;
                    default:
                        break;
                }
            }
        }
        return dueList;
    }

    /**
     * Returns true when the first date is at or before the second, not only when the two are
     * equal.
     */
    private boolean compareTwoDate(Date startDate, Date endDate) {
        boolean isEqual = false;
        long startDateTime = startDate.getTime();
        long endDateTime = endDate.getTime();
        if (startDateTime <= endDateTime) {
            isEqual = true;
        }
        return isEqual;
    }

    private void updateNewContract(List<DynamicObject> dueList) {
        DynamicObject[] dys = new DynamicObject[dueList.size()];
        for (int i = 0; i < dueList.size(); i++) {
            DynamicObject dy = dueList.get(i);
            dy.set("status", "1");
            String sourceState = dy.getString("sourcestate");
            // As the contract comes into force, newstatus takes the value saved in sourcestate.
            dy.set("newstatus", sourceState);
            dys[i] = dy;
        }
        LaborContractServiceHelper.updateNewContract(dys);
    }

    private List<Long> getOldNumberByList(List<DynamicObject> dueList) {
        List<Long> oldNumberList = new ArrayList<>();
        for (DynamicObject dy : dueList) {
            Long oldNumber = dy.getLong("sourcecontract");
            // A value of 0 means there is no predecessor contract. Such entries are left out, so
            // the old-contract query gets only real ids.
            if (0 != oldNumber) {
                oldNumberList.add(oldNumber);
            }
        }
        return oldNumberList;
    }

    /**
     * Old contracts are saved with status -3 through the same service call used for the new ones.
     */
    private void updateOldContract(DynamicObject[] oldDys) {
        for (DynamicObject dy : oldDys) {
            dy.set("status", "-3");
        }
        LaborContractServiceHelper.updateNewContract(oldDys);
    }

    /**
     * Loads only the constatus field of the bills with the given ids in entity pageId, sets it to
     * 1 and saves them. Ids that match no bill are simply not returned by the in filter.
     */
    private void updateBillConStatus(String pageId, List<Long> idList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(pageId);
        QFilter qfFilter = new QFilter("id", "in", idList);
        DynamicObject[] dys = helper.query("constatus", new QFilter[]{qfFilter});
        for (DynamicObject dy : dys) {
            dy.set("constatus", "1");
        }
        helper.update(dys);
    }
}
