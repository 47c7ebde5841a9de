/*
 * Offers a read-only text field whose value is picked from a server-provided list of numeric
 * domain values, each with an optional description. Tapping or focusing the field sends a request
 * to one of two endpoints, chosen by isNumRange. A successful response is turned into a
 * SearchableDataSource and handed to a LoadItemsTask, which copies its lists into the shared items
 * and subItems fields on the main thread. showSelectionDialog reads those fields to build a
 * searchable list dialog. Choosing an entry, or clearing, writes the value into the form model
 * under this field's name and into the text field.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.solvavik.nexusdialog.utils.MessageUtil;
import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.NumericDomainsResponse;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.service.request.AttributeRequest;
import com.talrifen.views.MaximobileDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NumericDomainSearchableSelectionController extends LabeledFieldController {
    /**
     * Id given to the created EditText so that getEditText, and through it refresh(), can find the
     * field again inside getView().
     */
    private static final int EDIT_TEXT_ID = 1001;
    private final String placeholder;
    /**
     * Supplies the lookup domain id sent with every fetch; its other data is not read here.
     */
    private CreateAttributesResponse.Attribute attribute;
    private boolean isNumRange;
    private SelectionDataSource dataSource;
    /**
     * A new task is created for every successful fetch, so this always refers to the most recent
     * load.
     */
    private LoadItemsTask loadItemsTask;
    private boolean isFreeFormTextAllowed = true;
    /**
     * Created lazily the first time a dialog is requested before any items exist, and set back to
     * null by onPostExecute after it dismisses it.
     */
    private ProgressDialog loadingIndicator;
    /**
     * Non-null only while a selection dialog exists; while it is set, further calls to
     * showSelectionDialog do nothing.
     */
    private Dialog selectionDialog = null;
    /**
     * Stays null until the first LoadItemsTask finishes; showSelectionDialog treats null as "not
     * loaded yet".
     */
    private List<String> items = null;
    /**
     * Descriptions kept parallel to items by index; they are filled from the same task result at
     * the same moment.
     */
    private List<String> subItems = null;

    public NumericDomainSearchableSelectionController(CreateAttributesResponse.Attribute attribute, Context context, String name, String label, boolean isRequired, boolean isEnabled, String placeholder, boolean isNumRange) {
        super(context, name, label, isRequired, isEnabled);
        this.placeholder = placeholder;
        this.attribute = attribute;
        this.isNumRange = isNumRange;
    }

    public boolean isFreeFormTextAllowed() {
        return isFreeFormTextAllowed;
    }

    public void setFreeFormTextAllowed(boolean isFreeFormTextAllowed) {
        this.isFreeFormTextAllowed = isFreeFormTextAllowed;
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(EDIT_TEXT_ID);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Without a key listener the user cannot type, so the text changes only through a dialog
        // pick, the clear button or refresh().
        editText.setKeyListener(null);
        // The hint is set only on an enabled field, so a disabled empty field shows nothing; the
        // placeholder takes priority over the generic select text.
        if (isEnabled) {
            if (placeholder != null) {
                editText.setHint(placeholder);
            } else {
                editText.setHint(getContext().getString(R.string.select));
            }
        }
        editText.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        // Shows the value already stored in the model before any listener is attached.
        refresh(editText);

        // the domain values are fetched and the selection dialog shown on both click and focus
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNumericDomainData(attribute.getLookupDomainId(), isNumRange, editText );
            }
        });

        // Gaining focus starts the same fetch as a click, so the list also opens when the field is
        // reached without a tap.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loadNumericDomainData(attribute.getLookupDomainId(), isNumRange, editText );
                }
            }
        });
        editText.setEnabled(isEnabled);
        if (isEnabled) {
            editText.setTextColor(getContext().getResources().getColor(R.color.detailvalblue));
        }else {
            editText.setTextColor(getContext().getResources().getColor(R.color.lightgray));
        }
        return editText;
    }

    /**
     * Returns true as soon as one entry is neither null nor empty; for an empty list, or one
     * holding only null or "" entries, it returns false.
     */
    private boolean containsData(List<String> list) {
        for (String item : list) {
            if (!TextUtils.isEmpty(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first branch runs only while items is null and shows a progress indicator instead of a
     * list. The second branch builds and shows the dialog only when none exists, so a call made
     * while a dialog is open does nothing.
     */
    private void showSelectionDialog(final Context context, final EditText editText) {
        // no items were loaded yet: show a loading indicator until the loading is done
        if (items == null) {
            loadItemsTask.runTaskOnFinished(new Runnable() {
                public void run() {
                }
            });

            // The indicator is reused if it is still present, so repeated calls before loading
            // ends do not stack several of them.
            if (loadingIndicator == null) {
                loadingIndicator = MessageUtil.newProgressIndicator(getContext().getString(R.string.loading), context);
                loadingIndicator.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // If the user dismisses the indicator, the pending callback is dropped and
                        // the finished task runs nothing extra.
                        loadItemsTask.runTaskOnFinished(null);
                    }
                });
            }
            loadingIndicator.show();
        } else if (selectionDialog == null) {
            selectionDialog = new Dialog(context, R.style.AppTheme);
            selectionDialog.setContentView(R.layout.dialog_tabledomain);
            final EditText searchField = selectionDialog.findViewById(R.id.search);
            Button clearButton = selectionDialog.findViewById(R.id.clearButton);
            TextView title = selectionDialog.findViewById(R.id.title);
            Button cancelButton = selectionDialog.findViewById(R.id.back);
            // cancel() also dismisses the dialog, so the dismiss listener below still resets
            // selectionDialog.
            cancelButton.setOnClickListener(v -> selectionDialog.cancel());
            ListView listView = selectionDialog.findViewById(R.id.list);
            title.setText(getLabel());
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing stores an empty string rather than null in the model; refresh()
                    // shows both the same way.
                    getModel().setValue(getName(), "");
                    editText.setText("");
                    selectionDialog.dismiss();
                }
            });

            // The adapter works on these copies, so filtering never changes the loaded items and
            // subItems lists.
            final List<String> filteredValues = new ArrayList<String>(items);
            final List<String> filteredDescValues = new ArrayList<String>(subItems);
            int resourceId = android.R.layout.simple_list_item_1;
            // A two-line layout is used only when at least one description has text; otherwise the
            // one-line layout has no text2 view and descriptions are not drawn.
            if (Utils.isNotEmpty(subItems) && containsData(subItems)) {
                resourceId = android.R.layout.simple_list_item_2;
            }
            final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, resourceId, android.R.id.text1, filteredValues) {

                // An index past the filtered list yields "" instead of throwing.
                public String getItem(int i) {
                    if (filteredValues != null && filteredValues.size() > i) {
                        return filteredValues.get(i);
                    }
                    return "";
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView1 = view.findViewById(android.R.id.text1);
                    TextView textView2 = view.findViewById(android.R.id.text2);
                    textView1.setTextColor(getContext().getResources().getColor(R.color.black));
                    textView1.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));

                    // text2 exists only in the two-line layout; its text is taken from the
                    // filtered descriptions at the same position as the value.
                    if (textView2 != null) {
                        textView2.setVisibility(View.VISIBLE);
                        textView2.setTextColor(getContext().getResources().getColor(R.color.black));
                        textView2.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
                        textView2.setText(filteredDescValues.get(position));
                    }
                    return view;
                }
            };

            searchField.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
            searchField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    // The search is case-insensitive and ignores surrounding spaces. For example,
                    // typing " 12" keeps "120" and "312" but drops "21".
                    String constraint = s.toString().trim().toLowerCase(Locale.getDefault());
                    filteredValues.clear();
                    filteredDescValues.clear();

                    // The check uses the untrimmed text, so input made only of spaces gives an
                    // empty constraint, which every item contains.
                    if (s.length() > 0) {
                        int idx = 0;
                        // idx follows the position in the full items list, so each kept value is
                        // paired with the description at its original index.
                        for (String item : items) {
                            if (item.toLowerCase(Locale.getDefault()).contains(constraint)) {
                                filteredValues.add(item);
                                if (idx < subItems.size()) {
                                    filteredDescValues.add(subItems.get(idx));
                                }
                            }
                            idx++;
                        }
                    } else {
                        // An empty search box restores the full lists in their original order.
                        filteredValues.addAll(items);
                        filteredDescValues.addAll(subItems);
                    }
                    itemsAdapter.notifyDataSetChanged();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The search key only hides the keyboard; filtering has already happened as
                    // the text changed.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            listView.setAdapter(itemsAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // The item is read from the adapter, so position refers to the filtered list,
                    // not the full one.
                    String item = itemsAdapter.getItem(position);
                    getModel().setValue(getName(), item);
                    editText.setText(item);
                    selectionDialog.dismiss();
                }
            });
            // Resetting the field lets the next fetch build a fresh dialog that reflects the
            // current items.
            selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    selectionDialog = null;
                }
            });

            // Keeps the keyboard closed when the dialog opens, so the list is visible until the
            // user taps the search box.
            selectionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            selectionDialog.show();
        }
    }

    public EditText getEditText() {
        return getView().findViewById(EDIT_TEXT_ID);
    }

    private void refresh(EditText editText) {
        // Expects the model to hold a String, or null, under this field's name; null is shown as
        // an empty field.
        String value = (String) getModel().getValue(getName());
        if (value == null) {
            value = "";
        }
        editText.setText(value);
    }

    @Override
    public void refresh() {
        refresh(getEditText());
    }

    /**
     * Sends an asynchronous request for the domain's values. On Android, Retrofit calls the
     * callbacks on the main thread, where they either pass the body on to numericDomainProcess or
     * show an error dialog. Nothing is cached, so every click or focus gain sends a new request.
     */
    private void loadNumericDomainData(String domainid, boolean isNumRange, EditText editText) {

        String authorization = Utils.getAuthHeaderVal();
        AttributeRequest request = new AttributeRequest();
        request.setDomainid(domainid);
        // isNumRange chooses the range endpoint over the plain one. Both feed the same processing.
        // On HTTP failure the range branch shows the raw response message.
        if(!isNumRange) {
            Call<NumericDomainsResponse> call = MaximobileApplication.get().getMaximobileService().numericDomains(authorization, request);
            call.enqueue(new Callback<NumericDomainsResponse>() {
                @Override
                public void onResponse(Call<NumericDomainsResponse> call, Response<NumericDomainsResponse> response) {
                    // A response counts as usable only if the HTTP call succeeded and the wrapped
                    // body also reports success.
                    if (response != null && response.isSuccessful()) {
                        final WSResponse wsResponse = new WSResponse(request, response.body());
                        if (wsResponse.isSuccess()) {
                            numericDomainProcess(response.body(), editText);
                        } else {
                            new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                        }
                    } else {
                        // For an HTTP error, the error text is derived from the whole Response.
                        WSResponse wsResponse = new WSResponse(request, response);
                        new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                    }
                }

                @Override
                public void onFailure(Call<NumericDomainsResponse> call, Throwable t) {
                    // Network or conversion failures show an error dialog built from the
                    // exception; no dialog is shown for the list.
                    WSResponse wsResponse = new WSResponse(request, t);
                    new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                }
            });
        }
     else {
            Call<NumericDomainsResponse> call = MaximobileApplication.get().getMaximobileService().numericRangeDomains(authorization, request);
            call.enqueue(new Callback<NumericDomainsResponse>() {
                @Override
                public void onResponse(Call<NumericDomainsResponse> call, Response<NumericDomainsResponse> response) {
                    if (response != null && response.isSuccessful()) {
                        final WSResponse wsResponse = new WSResponse(request, response.body());
                        if (wsResponse.isSuccess()) {
                            numericDomainProcess(response.body(), editText);
                        } else {
                            new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                        }
                    } else {
                        new MaximobileDialog(getContext(), false, response.message());

                    }
                }

                @Override
                public void onFailure(Call<NumericDomainsResponse> call, Throwable t) {
                    WSResponse wsResponse = new WSResponse(request, t);
                    new MaximobileDialog(getContext(), false, wsResponse.getErrorMessage());
                }
            });
        }
    }

    /**
     * A null or empty domain list ends here silently: no data source, task or dialog is created,
     * and no message is shown.
     */
    private void numericDomainProcess(NumericDomainsResponse response, EditText editText) {
        if (response.getNumericDomainList() != null && response.getNumericDomainList().size() > 0) {
            List<String> values = new ArrayList<String>();
            List<String> descriptions = new ArrayList<String>();

            attribute.getAttributeName();
            for (NumericDomainsResponse.NumericDomain numericDomain : response.getNumericDomainList()) {
                // String concatenation turns each value into its text form; descriptions are added
                // unchanged at the same index.
                values.add(numericDomain.getValue() + "");
                descriptions.add(numericDomain.getDescription());
            }

            dataSource = new SearchableDataSource(values, descriptions);

            // On the first load, showSelectionDialog still finds items null because onPostExecute
            // has not run yet, so it shows the loading indicator. After items have been set once,
            // it builds the dialog directly from the lists already held.
            loadItemsTask = new LoadItemsTask();
            loadItemsTask.execute();
            showSelectionDialog(getContext(), editText);
        }
    }

    /**
     * An asynchronous task to load the items in the background
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, SelectionDataSource> {
        /**
         * Set through runTaskOnFinished and run after the items have been stored; null means
         * nothing is run.
         */
        Runnable doneRunnable;

        @Override
        protected SelectionDataSource doInBackground(Void... params) {
            // No work is done off the main thread; the prepared data source is simply passed
            // through to onPostExecute.
            return dataSource;
        }

        @Override
        protected void onPostExecute(SelectionDataSource source) {
            if (loadingIndicator != null) {
                loadingIndicator.dismiss();
                loadingIndicator = null;
            }

            // Runs on the main thread, so the fields read by showSelectionDialog are updated there
            // after the indicator is dismissed.
            items = source.getItems();
            subItems = source.getSubItems();
            if (doneRunnable != null) {
                doneRunnable.run();
            }
        }

        protected void runTaskOnFinished(Runnable runnable) {
            this.doneRunnable = runnable;
        }
    }

    /**
     * Holds the two parallel lists as given, with no copying or checks.
     */
    class SearchableDataSource implements SelectionDataSource {
        private List<String> items;
        private List<String> subItems;

        public SearchableDataSource(List<String> items, List<String> subItems) {
            this.items = items;
            this.subItems = subItems;
        }

        public List<String> getItems() {
            return items;
        }

        public List<String> getSubItems() {
            return subItems;
        }
    }

    /**
     * Datasource for selection choices to be displayed in the dialog menu
     */
    public static interface SelectionDataSource {
        /**
         * Returns the list of choices to be displayed in the dialog menu
         */
        List<String> getItems();

        /**
         * Returns the list of sub choices to be displayed in the dialog menu
         */
        List<String> getSubItems();
    }
}
