package com.talrifen.model;

import java.util.List;

/**
 * Result of a create, update or save: the update status, the record ids and the workflow
 * transactions to present next.
 */
public class UpdateRecordResponse extends ServiceBase {

    private String recordid;
    private String dbRecordid;
    private String updateStatus;
    private List<Transaction> transactionsList;
    // Not sent by the server; the client copies the request's token here.
    private String updateToken;

    public String getRecordid() {
        return recordid;
    }

    public String getDbRecordid() {
        return dbRecordid;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public List<Transaction> getTransactionsList() {
        return transactionsList;
    }

    public void setUpdateToken(String updateToken) {
        this.updateToken = updateToken;
    }

    /**
     * One workflow step: an INTERACTION message to acknowledge, or an INPUT/TASK choice among
     * inputs.
     */
    public static class Transaction {

        private String type;
        private String wfTransactionId;
        private String title;
        private String message;
        private List<Input> inputsList;

        public String getType() {
            return type;
        }

        public String getWfTransactionId() {
            return wfTransactionId;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public List<Input> getInputsList() {
            return inputsList;
        }

        /**
         * One selectable workflow action: its id, display name and ordering sequence.
         */
        public static class Input {

            private String actionId;
            private String name;
            private Integer sequence;

            public String getActionId() {
                return actionId;
            }

            public String getName() {
                return name;
            }

            public Integer getSequence() {
                return sequence;
            }
        }
    }
}
