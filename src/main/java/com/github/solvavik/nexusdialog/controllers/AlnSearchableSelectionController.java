/*
 * Loads the selection list only when the field is first opened. The first tap with no data source
 * fetches the domain's values on a background thread. It then installs them as the data source and
 * opens the parent's dialog, so later taps go straight to the dialog.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.talrifen.model.AlnDomainResponse;
import com.talrifen.util.WSHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice field over an ALN value list: the list of the domain is loaded from the server
 * the first time the field is tapped.
 */
public class AlnSearchableSelectionController extends SearchableSelectionController {

    private final String domainId;
    /**
     * True while the fetch runs, so taps during loading start no second request; it is cleared
     * before the dialog opens.
     */
    private boolean loading;

    public interface SelectionDataSource extends SearchableSelectionController.SelectionDataSource {
    }

    public AlnSearchableSelectionController(String domainId, Context context, String name, String labelText,
                                            boolean isRequired, boolean isEnabled, String placeholder) {
        super(context, name, labelText, isRequired, isEnabled, placeholder, null);
        this.domainId = domainId;
    }

    @Override
    protected void showSelectionDialog() {
        if (getDataSource() != null) {
            super.showSelectionDialog();
        } else if (!loading) {
            loading = true;
            new AsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(Void... params) {
                    List<String> values = new ArrayList<>();
                    try {
                        AlnDomainResponse response = WSHelper.getInstance().alnDomains(domainId);
                        if (response != null && response.getAlndomainList() != null) {
                            for (AlnDomainResponse.AlndDomain domain : response.getAlndomainList()) {
                                values.add(domain.getValue());
                            }
                        }
                    } catch (WSHelper.AuthException e) {
                        // An auth failure leaves the list empty, and the dialog still opens, with
                        // nothing to choose.
                        e.printStackTrace();
                    }
                    return values;
                }

                @Override
                protected void onPostExecute(final List<String> values) {
                    loading = false;
                    setDataSource(new SelectionDataSource() {
                        @Override
                        public List<String> getItems() {
                            return values;
                        }

                        @Override
                        public List<String> getSubItems() {
                            // An empty description list makes search give null descriptions, which
                            // the rows hide.
                            return new ArrayList<>();
                        }
                    });
                    // Opens the list with the loaded values. The data source is kept even when the
                    // list came back empty, so the server is asked only once per field.
                    AlnSearchableSelectionController.super.showSelectionDialog();
                }
            }.execute();
        }
    }
}
