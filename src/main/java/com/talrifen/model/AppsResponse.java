package com.talrifen.model;

import java.util.List;

/**
 * Response of the apps call: the applications (modules) the user may open.
 */
public class AppsResponse extends ServiceBase {

    private List<App> appList;

    public List<App> getAppList() {
        return appList;
    }

    public void setAppList(List<App> appList) {
        this.appList = appList;
    }
}
