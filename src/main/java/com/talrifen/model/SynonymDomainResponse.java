package com.talrifen.model;

import java.util.List;

/**
 * Response of the synonym-domain lookup (e.g. the statuses a record may take).
 */
public class SynonymDomainResponse extends ServiceBase {

    private List<SynonymDomain> synonymDomainList;

    public List<SynonymDomain> getSynonymDomainList() {
        return synonymDomainList;
    }

    public void setSynonymDomainList(List<SynonymDomain> synonymDomainList) {
        this.synonymDomainList = synonymDomainList;
    }

    /**
     * One synonym-domain entry: stored value, display description and its id.
     */
    public static class SynonymDomain implements Comparable<SynonymDomain> {

        private String value;
        private String description;
        private Integer synonymdomainid;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Integer getSynonymdomainid() {
            return synonymdomainid;
        }

        public void setSynonymdomainid(Integer synonymdomainid) {
            this.synonymdomainid = synonymdomainid;
        }

        // Natural order is by value (nulls first): most callers sort the list and then show
        // getValue() as the choices, so the choices appear alphabetically.
        @Override
        public int compareTo(SynonymDomain other) {
            if (value == null) {
                return other.value == null ? 0 : -1;
            }
            return other.value == null ? 1 : value.compareTo(other.value);
        }
    }
}
