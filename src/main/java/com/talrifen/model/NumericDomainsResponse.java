/*
 * Response carrying a list of numeric domain entries on top of the common service fields. Each
 * entry pairs a domainid and an Integer value with an id and a description.
 */
package com.talrifen.model;

import java.util.List;

public class NumericDomainsResponse extends ServiceBase {
    private List<NumericDomain> numericDomainList;

    public List<NumericDomain> getNumericDomainList() {
        return numericDomainList;
    }

    public void setNumericDomainList(List<NumericDomain> numericDomainList) {
        this.numericDomainList = numericDomainList;
    }

    /**
     * Static nested, so an entry can be created without an enclosing NumericDomainsResponse, as a
     * deserializer needs for list items.
     */
    public static class NumericDomain {
        private String domainid;
        /**
         * value and numericdomainid are boxed Integers, so a missing value reads back as null
         * rather than 0, and unboxing it would throw.
         */
        private Integer value;
        private Integer numericdomainid;
        private String description;

        public String getDomainid() {
            return domainid;
        }

        public void setDomainid(String domainid) {
            this.domainid = domainid;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        public Integer getNumericdomainid() {
            return numericdomainid;
        }

        public void setNumericdomainid(Integer numericdomainid) {
            this.numericdomainid = numericdomainid;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
