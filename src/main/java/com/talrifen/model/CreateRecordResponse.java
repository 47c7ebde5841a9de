/*
 * Service response for creating a record. It holds the new record's id as text, a creation status,
 * the assigned role and a separate numeric database id, on top of the response code inherited from
 * ServiceBase.
 */
package com.talrifen.model;

public class CreateRecordResponse extends ServiceBase {

	private String recordid;
	private String createStatus;
	private String assignedRole;
    /**
     * dbRecordid is an Integer and stays null when the response has none.
     */
    private Integer dbRecordid;

    public String getRecordid() {
		return recordid;
	}

	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}

	public String getCreateStatus() {
		return createStatus;
	}

	public void setCreateStatus(String createStatus) {
		this.createStatus = createStatus;
	}

	public String getAssignedRole() {
		return assignedRole;
	}

	public void setAssignedRole(String assignedRole) {
		this.assignedRole = assignedRole;
	}

    public Integer getDbRecordid() {
        return dbRecordid;
    }

    public void setDbRecordid(Integer dbRecordid) {
        this.dbRecordid = dbRecordid;
    }
}
