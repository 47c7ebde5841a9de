/*
 * Holds one application's settings (its name, main table, create/route/save flags, change-status
 * settings, timer flag, document choices and search attributes) and turns them into per-record
 * route and update answers. getRouteStatus and getUpdateStatus combine the canRoute, canSave and
 * changeStatusBased flags with a record's workflow flag and the list type being shown. Most
 * setters return this so values can be chained, but setHasTimer, setCanSave, setAttributeName and
 * setChangeStatusAttributeName return void and end a chain.
 */
package com.talrifen.model;

import java.io.Serializable;
import java.util.List;

public class App implements Serializable
{

    private String app;
    private String assingCount;
    private Boolean canCreate;
    private Boolean canRoute;
    private Boolean canSave;
    private Boolean changeStatusBased;
    private String changeStatusDomainId;
    private String description;
    private String mainTbName;
    private String attributeName;
    private List<DocChooseModel> docs;
    private String changeStatusAttributeName;
    private Boolean hasTimer;
    private List<AttributeListModel> searchAttributeList;

    public List<AttributeListModel> getSearchAttributeList()
    {
        return searchAttributeList;
    }

    public App setSearchAttributeList(List<AttributeListModel> searchAttributeList)
    {
        this.searchAttributeList = searchAttributeList;
        return this;
    }

    public Boolean getHasTimer()
    {
        return hasTimer;
    }

    public void setHasTimer(Boolean hasTimer)
    {
        this.hasTimer = hasTimer;
    }

    public Boolean getCanSave()
    {
        // A null flag reads as false, so callers never get null here; getUpdateStatus applies the
        // same default when it reads the field directly.
        return canSave == null ? false : canSave;
    }

    public void setCanSave(Boolean canSave)
    {
        this.canSave = canSave;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public void setAttributeName(String attributeName)
    {
        this.attributeName = attributeName;
    }

    public String getChangeStatusAttributeName()
    {
        return changeStatusAttributeName;
    }

    public void setChangeStatusAttributeName(String changeStatusAttributeName)
    {
        this.changeStatusAttributeName = changeStatusAttributeName;
    }

    public String getApp() {
        return app;
    }

    public App setApp(String app) {
        this.app = app;
        return this;
    }

    public String getAssingCount() {
        return assingCount;
    }

    public App setAssingCount(String assingCount) {
        this.assingCount = assingCount;
        return this;
    }

    public Boolean getCanCreate() {
        // Unlike getCanSave and getCanRoute, a null canCreate is returned as null.
        return canCreate;
    }

    public App setCanCreate(Boolean canCreate) {
        this.canCreate = canCreate;
        return this;
    }

    public Boolean getCanRoute() {
        // Null reads as false, so getCanRoute never returns null and the null checks on it in
        // getRouteStatus and getUpdateStatus always take their first branch.
        return canRoute == null ? false : canRoute;
    }

    public App setCanRoute(Boolean canRoute) {
        this.canRoute = canRoute;
        return this;
    }

    public Boolean getRouteStatus(RecordListResponse.Record record, String listType)
    {
        // A record counts as in workflow only when getIsInWorkflow is exactly 1; null or any other
        // value means not in workflow.
        Boolean inWorkflow = record.getIsInWorkflow() != null && record.getIsInWorkflow() == 1;
        boolean routeWF = getCanRoute() != null ? getCanRoute() : false;

        // With no list type, the app-wide route flag alone decides, whatever the record's workflow
        // state.
        if (listType == null)
        {
            return routeWF;
        }
        else
        {
            // Routing is allowed for in-workflow records on the MY_ASSIGNMENTS list and for
            // out-of-workflow records on MY_REQUESTS; any other list type gives false. Example:
            // canRoute true, isInWorkflow 1 and listType MY_REQUESTS gives false.
            return inWorkflow && listType.equals("MY_ASSIGNMENTS") && routeWF ||
                    !inWorkflow && listType.equals("MY_REQUESTS") && routeWF;
        }
    }

    public Boolean getUpdateStatus(RecordListResponse.Record record, String listType)
    {
        Boolean inWorkflow = record.getIsInWorkflow() != null && record.getIsInWorkflow() == 1;
        boolean canRoute = getCanRoute() != null ? getCanRoute() : false;
        boolean changeStatusB = changeStatusBased != null ? changeStatusBased : false;
        boolean canSaveC = canSave != null ? canSave : false;
        // The return value ORs in changeStatusB and canSaveC anyway, so routeWF only adds the
        // canRoute cases. Example: canRoute true, the other two false and listType null gives
        // true; listType MY_ASSIGNMENTS with isInWorkflow 0 gives false.
        boolean routeWF =  listType == null && (canRoute || changeStatusB || canSaveC) ||
                inWorkflow && "MY_ASSIGNMENTS".equals(listType) && canRoute ||
                !inWorkflow && "MY_REQUESTS".equals(listType) && canRoute;
        return changeStatusB || canSaveC || routeWF;
    }

    public Boolean getChangeStatusBased() {
        return changeStatusBased;
    }

    public App setChangeStatusBased(Boolean changeStatusBased) {
        this.changeStatusBased = changeStatusBased;
        return this;
    }

    public String getChangeStatusDomainId() {
        return changeStatusDomainId;
    }

    public App setChangeStatusDomainId(String changeStatusDomainId) {
        this.changeStatusDomainId = changeStatusDomainId;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public App setDescription(String description) {
        this.description = description;
        return this;
    }

    public List<DocChooseModel> getDocs()
    {
        return docs;
    }

    public App setDocs(List<DocChooseModel> docs)
    {
        this.docs = docs;
        return this;
    }

    public String getMainTbName() {
        return mainTbName;
    }

    public App setMainTbName(String mainTbName) {
        this.mainTbName = mainTbName;
        return this;
    }
}
