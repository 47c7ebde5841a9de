/*
 * Generic response adding one List<T> to what ServiceBase holds; T is chosen where the type is
 * used.
 */
package com.talrifen.model;

import java.util.List;

public class TableDomainResponse<T> extends ServiceBase {
    private List<T> tableDomainList;

    public List<T> getTableDomainList() {
        return tableDomainList;
    }

    public void setTableDomainList(List<T> tableDomainList) {
        this.tableDomainList = tableDomainList;
    }
}
