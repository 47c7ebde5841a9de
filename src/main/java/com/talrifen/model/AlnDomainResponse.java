package com.talrifen.model;

import java.util.List;

/**
 * Response of the ALN-domain lookup: the allowed alphanumeric values.
 */
public class AlnDomainResponse extends ServiceBase {

    private List<AlndDomain> alndomainList;

    public List<AlndDomain> getAlndomainList() {
        return alndomainList;
    }

    public void setAlndomainList(List<AlndDomain> alndomainList) {
        this.alndomainList = alndomainList;
    }

    /**
     * One ALN domain value.
     */
    public static class AlndDomain {

        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
