/*
 * Reply to a timer-start call, published to startTimerResponse in CreateOrUpdateViewModel. That
 * happens only after WSResponse judges it a success, using the ServiceBase fields this class
 * inherits.
 */
package com.talrifen.service.dto;

import com.talrifen.model.ServiceBase;
import com.talrifen.model.UpdateRecordResponse;

import java.util.List;

public class TimerResponse extends ServiceBase {

  private String dbRecordid;
  private String updateStatus;
  private String assignedRole;
  /**
   * Reuses the transaction type nested in UpdateRecordResponse, so any change to that type also
   * changes the shape of this reply.
   */
  private List<UpdateRecordResponse.Transaction> transactionsList;

  public String getDbRecordid() {
    return dbRecordid;
  }

  public void setDbRecordid(String dbRecordid) {
    this.dbRecordid = dbRecordid;
  }

  public String getUpdateStatus() {
    return updateStatus;
  }

  public void setUpdateStatus(String updateStatus) {
    this.updateStatus = updateStatus;
  }

  public String getAssignedRole() {
    return assignedRole;
  }

  public void setAssignedRole(String assignedRole) {
    this.assignedRole = assignedRole;
  }

  public List<UpdateRecordResponse.Transaction> getTransactionsList() {
    return transactionsList;
  }

  public void setTransactionsList(List<UpdateRecordResponse.Transaction> transactionsList) {
    this.transactionsList = transactionsList;
  }
}
