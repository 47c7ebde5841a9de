/*
 * Provides a form field whose value is picked through a chain of full-screen dialogs, one per
 * filter column plus a final lookup screen, each filled from the table-domain web service. Tapping
 * or focusing the read-only text box resets the step index and opens the first dialog. Picking a
 * value on a filter step stores it on that FilterField, saves the current list on itemsStack and
 * opens the next dialog on top. Each step's request is rebuilt from the form's attribute values,
 * the values already chosen and the current step's column. On the lookup screen, picking a row
 * writes its text into the model and cancels every open dialog, while closing a single dialog
 * steps back and restores the list beneath.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.github.solvavik.nexusdialog.FormController;
import com.github.solvavik.nexusdialog.FormElementController;
import com.github.solvavik.nexusdialog.FormModel;
import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.model.CreateAttributesResponse.Attribute;
import com.talrifen.model.CreateAttributesResponse.Attribute.FilterField;
import com.talrifen.model.CreateAttributesResponse.Attribute.LookUpField;
import com.talrifen.model.TableDomainRequest;
import com.talrifen.model.TableDomainRequest.FilterValue;
import com.talrifen.model.TableDomainResponse;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.views.MaximobileDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TableDomainController extends LabeledFieldController {
    /* package */ ListView listView;
    /* package */ ProgressBar progressBar;
    /**
     * Minimum length a search string needs before the IME search action calls the service in
     * search mode; it stays 0 until setMinSearchCount is called, so any length passes.
     */
    private int minSearchCount;
    /**
     * Length limit put on the search box on the lookup screen in search mode.
     */
    private int maxInputSize;
    private TextView searchWsTv;
    /**
     * Plain string values returned for a filter step, kept sorted; filteredItems is the shown
     * subset and is the very list backing the ArrayAdapter.
     */
    private List<String> items;
    /**
     * Lookup rows, each mapping a LookUpField to the value at the same position in the row list
     * the service returned.
     */
    private List<HashMap<LookUpField, Object>> itemsLookup;
    /**
     * Selectable text of each adapter row in display order, rebuilt together with the rows so that
     * a clicked position indexes the right value.
     */
    private List<String> lookupStrings;
    private List<String> filteredItems;
    private List<HashMap<LookUpField , Object>> filteredItemsLookup;
    private LookUpListAdapter lookUpListAdapter;
    private Context context;
    private String labelText;
    private boolean isRequired;
    private boolean isEnabled;
    private String name;
    private TableDomainRequest tableDomainRequest;
    private ArrayAdapter<String> itemsAdapter;
    /**
     * Sorted filter steps plus the synthetic lookup step appended by the constructor, so the last
     * index is the lookup screen.
     */
    private List<FilterField> filterFields;
    private String defaultValue;
    private List<LookUpField> lookupFields;
    /**
     * When true, the lookup screen waits for a search string before calling the service; when
     * false, it loads every row at once and filters them in memory.
     */
    private boolean isSearch;
    private FormController formController;
    /**
     * Fixed id given to the field's EditText so that getEditText can find it again inside the
     * controller's view.
     */
    private static final int EDIT_TEXT_ID = 1001;
    /**
     * One dialog per step, with the oldest at the bottom; clearing the field or picking a final
     * value cancels all of them.
     */
    private Stack<Dialog> openedDialogs;
    /**
     * Index into filterFields of the step shown by the top dialog; it equals filterFields.size()-1
     * on the lookup screen.
     */
    private int currFilterIndex;
    /**
     * Item list of each earlier step, pushed when a value is picked there so that goBack can
     * restore the list of the dialog beneath.
     */
    private Stack<List<String>> itemsStack;
    /**
     * A value of 1 shows the scan button on the lookup screen; any other value hides it.
     */
    private int isScannable = 0;
    private boolean openScanLayout;
    /**
     * Static so that the static activityResult can write a scanned code into the search box of the
     * most recently opened dialog.
     */
    static EditText searchEt;
    private LookUpField selectableLookup;
    /**
     * Set by activityResult just before it changes the text, telling the search box's TextWatcher
     * that the change came from a scan.
     */
    static boolean isBarcodeRead;

    public TableDomainController(Context context, String name, String labelText,
                                 boolean isRequired, boolean isEnabled, TableDomainRequest tableDomainRequest,
                                 List<FilterField> filterFields, List<LookUpField> lookupFields, String defaultValue, boolean isSearch, FormController formController, Integer... isScannable) {
        super(context, name, labelText, isRequired, isEnabled);

        openScanLayout = false;

        this.tableDomainRequest = tableDomainRequest;
        this.filterFields = filterFields;

        this.defaultValue = defaultValue;

        this.lookupFields = lookupFields;

        this.isSearch = isSearch;

        this.formController = formController;

        this.name = name;
        this.context = context;
        this.labelText = labelText;
        this.isRequired = isRequired;
        this.isEnabled = isEnabled;

        // Varargs is an empty array, not null, when no value is passed; the field is then not
        // scannable.
        if (isScannable != null && isScannable.length > 0) {
            this.isScannable = isScannable[0];
        }

        // Sorting fixes the order of lookupFields, which tableDomainProcess relies on when it maps
        // each returned column to a LookUpField by position; both lists the caller passed in are
        // sorted in place.
        Collections.sort(this.filterFields);
        Collections.sort(this.lookupFields);

        // When several lookup fields are selectable, the last one in sorted order is kept. At
        // least one must be selectable, because selectableLookup is dereferenced right below.
        for (LookUpField lookUpField : lookupFields) {
            if (lookUpField.isSelectable()) {
                this.selectableLookup = lookUpField;
            }
        }

        // A synthetic final step named after the selectable column becomes the lookup screen. For
        // example, filter fields A and B become [A, B, step], and the lookup screen is index 2.
        // The add extends the caller's own list.
        FilterField lookupStep = new FilterField();
        lookupStep.setColumnName(this.selectableLookup.getDisplayName());
        lookupStep.setDisplayName(this.selectableLookup.getDisplayName());

        this.filterFields.add(lookupStep);

        currFilterIndex = 0;

        openedDialogs = new Stack<Dialog>();

        this.isSearch = isSearch;

        itemsStack = new Stack<List<String>>();
    }

    /**
     * The flag must be set before setText, because setText runs the search box's TextWatcher at
     * once, and that watcher's scan branch only loads from the service while isBarcodeRead is
     * true. searchEt must already have been set by an opened dialog.
     */
    public static void activityResult(Intent data) {
        String contents = data.getStringExtra("SCAN_RESULT");
        isBarcodeRead = true;
        searchEt.setText(contents);
    }

    public void setMinSearchCount(int minSearchCount) {
        this.minSearchCount = minSearchCount;
    }

    public void setMaxInputSize(int maxInputSize) {
        this.maxInputSize = maxInputSize;
    }

    @Override
    protected View createFieldView() {
        final EditText editText = new EditText(getContext());
        editText.setId(EDIT_TEXT_ID);
        editText.setSingleLine(true);
        if (!TextUtils.isEmpty(this.defaultValue)) {
            editText.setText(this.defaultValue);
        }

        if (isEnabled)
            editText.setHint(getContext().getString(
                    R.string.select));

        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Without a key listener the box takes no typed input, so values arrive only through the
        // dialogs.
        editText.setKeyListener(null);
        editText.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // This runs after the default text is set and overwrites it with the model's value, or
        // with an empty string when the model holds null.
        refresh(editText);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every open starts again at the first filter step, because goBack may have left
                // the index at -1 or at a later step.
                currFilterIndex = 0;
                showFullScreenDialog(getContext(), editText, isScannable);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only gaining focus opens the dialog; losing focus does nothing.
                if (b) {
                    currFilterIndex = 0;
                    showFullScreenDialog(getContext(), editText, isScannable);
                }
            }
        });

        editText.setEnabled(isEnabled);
        if (this.isEnabled) {
            editText.setTextColor(getContext().getResources().getColor(R.color.detailvalblue));
        } else {
            editText.setTextColor(getContext().getResources().getColor(R.color.lightgray));
        }

        return editText;
    }

    /**
     * A row is kept as soon as any of its searchable columns contains the text, ignoring case, so
     * a row matching in two columns appears only once. For example, "pum" keeps a row whose
     * searchable column holds "Pump 4". Empty text restores every row. With no lookup adapter yet,
     * plain string filtering is used instead.
     */
    private void localLookupSearch(String text) {
        if (lookUpListAdapter == null) {
            localFilterFieldSearch(text);
            return;
        }
        // filteredItemsLookup is the list LookUpListAdapter reads, and its overridden
        // notifyDataSetChanged rebuilds the rows and lookupStrings from it.
        filteredItemsLookup.clear();
        if (text.length() > 0) {
            for (HashMap<LookUpField, Object> item : itemsLookup) {
                Set<LookUpField> keySet = item.keySet();

                for (LookUpField lookUpField : keySet) {
                    if (lookUpField.isSearchable() && item.get(lookUpField) != null) {
                        if (item.get(lookUpField).toString().toLowerCase().contains(text.toLowerCase())) {
                            filteredItemsLookup.add(item);
                            break;
                        }
                    }
                }
            }
        } else {
            filteredItemsLookup.addAll(itemsLookup);
        }

        lookUpListAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until a string list has been shown, because filteredItems is null until then.
     * Empty text restores every item.
     */
    private void localFilterFieldSearch(String text) {
        if (filteredItems != null) {
            filteredItems.clear();
            if (text.length() > 0) {
                for (String item : items) {
                    // Only the item is lower-cased here; callers pass text that is already trimmed
                    // and lower-cased. For example, "ab" keeps "CAB-01".
                    if (item.toLowerCase(Locale.getDefault()).contains(text)) {
                        filteredItems.add(item);
                    }
                }
            } else {
                filteredItems.addAll(items);
            }
            // filteredItems is the adapter's backing list, so changing it in place and then
            // notifying updates the visible rows.
            itemsAdapter.notifyDataSetChanged();
        }
    }

    private void showFullScreenDialog(final Context context, final EditText editText, int isScannable) {
        // Each call builds a new dialog for the current step, which is pushed onto openedDialogs
        // at the end and shown above any earlier step.
        final Dialog dialog = new Dialog(context, R.style.AppTheme);
        dialog.setContentView(R.layout.dialog_tabledomain);

        progressBar = dialog.findViewById(R.id.progressBar);

        searchEt = dialog.findViewById(R.id.search);

        Button clearButton = dialog.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing writes an empty value to the model and cancels every open dialog,
                // oldest first, then replaces the stack with a new empty one.
                TableDomainController.this.getModel().setValue(TableDomainController.this.getName(), "");
                for (int i=0; i<openedDialogs.size(); i++) {
                    Dialog dialog = openedDialogs.get(i);
                    dialog.cancel();
                }
                openedDialogs.clear();
                openedDialogs = new Stack<Dialog>();

            }
        });

        LinearLayout scanButtonLayout = dialog.findViewById(R.id.scanButtonLayout);

        scanButtonLayout.setVisibility(View.GONE);

        // The scan button appears only when the scannable flag is 1 and the dialog is the lookup
        // screen.
        if (isScannable == 1 && isAtLookupScreen()) {
            scanButtonLayout.setVisibility(View.VISIBLE);
        } else {
            scanButtonLayout.setVisibility(View.GONE);
        }

        scanButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new BarcodeController built with this field's settings only starts the scanner
                // and is not kept afterwards.
                BarcodeController barcodeController = new BarcodeController(context, name, labelText, isRequired, isEnabled);
                barcodeController.openBarcodeScanner();
            }
        });

        searchEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Trimmed and lower-cased in the default locale, matching how
                // localFilterFieldSearch lower-cases its items.
                String text = s.toString().trim().toLowerCase(Locale.getDefault());

                // In list mode on the lookup screen, rows are filtered in memory. Elsewhere, once
                // a string list is loaded, strings are filtered, except on the lookup screen in
                // search mode. Otherwise only a scanned code triggers a service search,
                // upper-cased like an IME search. For example, typing "ab" in search mode on the
                // lookup screen matches none of these, so nothing happens until the search key is
                // pressed.
                if (!isSearch && isAtLookupScreen()) {
                    localLookupSearch(text);
                } else if (!(filteredItems == null || (isSearch && isAtLookupScreen()) || items == null))  {
                    localFilterFieldSearch(text);
                } else if (isBarcodeRead) {
                    // The flag is reset before loading, so that later edits are not treated as
                    // scans.
                    isBarcodeRead = false;
                    loadFields(editText, listView, s.toString().trim().toUpperCase(Locale.ENGLISH));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // On the lookup screen this is the synthetic step, so the title shows the selectable
        // column's display name.
        FilterField filterField = filterFields.get(currFilterIndex);

        final TextView title = dialog.findViewById(R.id.title);
        title.setText(filterField.getDisplayName());
        title.setTypeface(Utils.loadFontTypeface(getContext(),"fonts/Roboto-Regular.ttf"));

        Button backBtn = dialog.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling fires the dismiss listener below, which runs goBack to pop this
                // dialog and restore the list beneath.
                dialog.cancel();
                openScanLayout = false;
            }
        });

        listView = dialog.findViewById(R.id.list);

        searchWsTv = dialog.findViewById(R.id.searchws);
        searchWsTv.setVisibility(View.GONE);
        searchWsTv.setTypeface(Utils.loadFontTypeface(getContext(),"fonts/Roboto-Thin.ttf"));

        if (isAtLookupScreen()) {
            // The hint uses the first searchable lookup column's display name, or just the search
            // word when no column is searchable.
            String hintText = "";
            for (LookUpField lookUpField : lookupFields) {
                if (lookUpField.isSearchable()) {
                    hintText = lookUpField.getDisplayName();
                    break;
                }
            }

            searchEt.setHint(hintText + " " + getContext().getString(R.string.search));

            // Search mode limits the input length, shows the searchWsTv message area and loads
            // nothing until a search is sent; list mode fetches every row now, with a null search
            // string, for in-memory filtering.
            if (isSearch) {
                InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxInputSize);
                InputFilter[] filters = new InputFilter[1];
                filters[0] = lengthFilter;
                searchEt.setFilters(filters);

                searchWsTv.setVisibility(View.VISIBLE);

            } else {
                loadFields(editText, listView, null);
            }
            searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Upper-cased with the English locale before sending. For example, with
                        // minSearchCount 3, "ab" shows a toast while "abc" sends "ABC". In list
                        // mode the key only hides the keyboard.
                        String searchString = v.getText().toString().toUpperCase(Locale.ENGLISH);

                        if (isSearch) {
                            if (searchString.length() < minSearchCount) {
                                Toast.makeText(getContext(), getContext()
                                        .getString(R.string.needsmorecharacter,
                                                minSearchCount), Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                loadFields(editText, listView, searchString);
                            }
                        }
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
                        // Returning true marks the search action as handled once the keyboard is
                        // hidden.
                        return true;
                    }

                    return false;
                }
            });
        } else {
            // On filter steps the search key only hides the keyboard, since typed text is already
            // filtered by the TextWatcher.
            searchEt.setHint(filterField.getDisplayName() + " " + getContext().getString(R.string.search));

            searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            // The values for the current filter column are requested as soon as the dialog opens.
            loadFields(editText, listView, null);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Every dismissal, whether through the back button, the clear button or a final
                // pick, passes through goBack.
                TableDomainController.this.goBack(dialog);
            }
        });

        // Pushed after setup, so that goBack's pop removes this dialog.
        openedDialogs.push(dialog);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialog.show();
    }

    /**
     * Pops the closing dialog, restores the previous step's saved list into the dialog now on top
     * and empties that dialog's search box. When the first dialog closes, peek finds the stack
     * empty and throws EmptyStackException, which is caught and logged before itemsStack is
     * touched.
     */
    private void goBack(Dialog dialog) {
        dialog.cancel();
        openScanLayout = false;

        try {
            openedDialogs.pop();

            Dialog topDialog = openedDialogs.peek();

            items = itemsStack.pop();

            filteredItems = new ArrayList<String>(items);

            ListView listView = topDialog.findViewById(R.id.list);
            setListViewItemsAdapter(listView);

            EditText search = topDialog.findViewById(R.id.search);
            search.setText("");

            itemsAdapter.notifyDataSetChanged();

        } catch (EmptyStackException e) {
            Log.w("TableDomainController", "EmptyStackException");
        }

        // This also runs when no dialog remains, leaving the index at -1 until the next open
        // resets it to 0.
        currFilterIndex--;
    }

    private void setListViewItemsAdapter(ListView listView) {
        // The adapter holds this same list, so later in-place filtering shows up after
        // notifyDataSetChanged.
        filteredItems = new ArrayList<String>(items);

        itemsAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_dropdown_item_1line, filteredItems) {
            @Override
            public String getItem(int position) {
                // A position past the filtered list yields an empty string instead of throwing.
                if (filteredItems != null && filteredItems.size() > position) {
                    return filteredItems.get(position);
                }

                return "";
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Every row gets a fixed height of 44dp.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(44, getContext()));
                view.setLayoutParams(params);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(getContext().getResources().getColor(R.color.black));
                textView.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                return view;
            }
        };

        listView.setAdapter(itemsAdapter);
    }

    private void loadFields(EditText editText, ListView listView, String searchText) {
        // A null searchText asks for the full list for the current step; otherwise the typed or
        // scanned string is sent as a search.
        TableDomainRequest tableDomainRequest = prepareTableDomainRequestObject(searchText);

        // Bring data from WS
        loadTableDomains(tableDomainRequest, editText);
    }

    private boolean isAtLookupScreen() {
        // True only on the synthetic last step; for example, with three entries in filterFields,
        // only at index 2.
        return currFilterIndex == filterFields.size()-1;
    }

    private EditText getEditText() {
        // Found by the fixed id set in createFieldView.
        return getView().findViewById(EDIT_TEXT_ID);
    }

    private void refresh(EditText editText) {
        // The model value for this field must be a String or null, because of the cast.
        String value = (String) getModel().getValue(getName());
        editText.setText(value == null ? "" : value);
    }

    @Override
    public void refresh() {
        refresh(getEditText());
    }

    public void showProgressBar() {
        // progressBar stays null until the first dialog has been opened, hence the check.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Results arrive asynchronously on the callback and are written into the current listView,
     * searchWsTv and editText. A late response therefore updates whatever dialog is on top at that
     * moment.
     */
    private void loadTableDomains(final TableDomainRequest tableDomainRequest, final EditText editText) {

        String authKey = Utils.getAuthHeaderVal();
        showProgressBar();
        MaximobileApplication
                .get()
                .getMaximobileService()
                .tableDomains(authKey,
                        tableDomainRequest)
                .enqueue(new Callback<TableDomainResponse>() {

                    @Override
                    public void onResponse(
                            Call<TableDomainResponse> call,
                            Response<TableDomainResponse> response) {
                        // The bar is hidden on every outcome, including failure below.
                        hideProgressBar();

                        // Only an HTTP success whose WSResponse also reports success reaches
                        // tableDomainProcess; a service-level error, an HTTP error or a network
                        // failure each show the WSResponse error message in a dialog.
                        if (response.isSuccessful()) {
                            WSResponse wsResponse = new WSResponse(
                                    tableDomainRequest,
                                    response.body());

                            if (wsResponse.isSuccess()) {
                                tableDomainProcess(response.body(), editText);
                            } else {
                                new MaximobileDialog(getContext(), false,
                                        wsResponse.getErrorMessage());
                            }
                        } else {
                            WSResponse wsResponse = new WSResponse(
                                    tableDomainRequest,
                                    response);

                            new MaximobileDialog(getContext(), false,
                                    wsResponse.getErrorMessage());
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<TableDomainResponse> call,
                            Throwable throwable) {
                        hideProgressBar();

                        WSResponse wsResponse = new WSResponse(
                                tableDomainRequest, throwable);

                        new MaximobileDialog(getContext(), false,
                                wsResponse.getErrorMessage());
                    }

                });
    }

    private TableDomainRequest prepareTableDomainRequestObject(String searchText) {
        // Mutates and returns the request object passed to the constructor, so each call
        // overwrites the previous filter values, attribute list, filter column and search string.
        tableDomainRequest.getFilterValues().clear();

        List<Attribute> attributeListTmp = new ArrayList<Attribute>();

        // Collects every Attribute stored in any element's model under "create_attribute_" plus
        // that element's name, across all sections, in section and element order.
        for (int i = 0; i < formController.getSections().size(); i++) {
            for (int j=0; j< formController.getSections().get(i).getElements().size(); j++) {
                FormElementController element = formController.getSections().get(i).getElements().get(j);
                FormModel model = element.getModel();

                if (model != null) {
                    Attribute attribute = (Attribute) model.getValue("create_attribute_" + element.getName());

                    if (attribute != null) {
                        attributeListTmp.add(attribute);
                    }
                }
            }
        }


        ArrayList<Attribute> attributeList = new ArrayList<Attribute>();

        for (Attribute attribute : attributeListTmp) {
            // A CLASSSTRUCTUREID attribute is sent as a field-by-field copy whose attributeValue
            // is its class structure id as a string, so the attribute held in the model keeps its
            // own value; its filter and lookup lists are copied into new lists.
            if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                // Send a copy whose value is the class structure id
                Attribute attr = new Attribute();

                attr.setApp(attribute.getApp());
                attr.setAttributeId(attribute.getAttributeId());
                attr.setAttributeLabel(attribute.getAttributeLabel());
                attr.setAttributeName(attribute.getAttributeName());

                attr.setAttributeValue(String.valueOf(attribute.getClassstructureid()));
                attr.setDataType(attribute.getDataType());
                attr.setDateRestrict(attribute.getDateRestrict());

                if (attribute.getFilterFields() != null) {
                    attr.setFilterFields(new ArrayList<FilterField>(attribute.getFilterFields()));
                }
                attr.setHasAffect(attribute.getHasAffect());
                attr.setIsActive(attribute.getIsActive());
                attr.setIsBarkod(attribute.getIsBarkod());
                attr.setIsHidden(attribute.getIsHidden());
                attr.setIsReadonly(attribute.getIsReadonly());
                attr.setIsRequired(attribute.getIsRequired());
                attr.setLastModifiedDate(attribute.getLastModifiedDate());
                attr.setLookupDomainId(attribute.getLookupDomainId());
                if (attribute.getLookupFields() != null) {
                    attr.setLookupFields(new ArrayList<LookUpField>(attribute.getLookupFields()));
                }
                attr.setLookupType(attribute.getLookupType());
                attr.setMainTbName(attribute.getMainTbName());
                attr.setMaxInputSize(attribute.getMaxInputSize());
                attr.setMinSearchCharCount(attribute.getMinSearchCharCount());
                attr.setScale(attribute.getScale());
                attr.setSearchOrList(attribute.getSearchOrList());
                attr.setSequence(attribute.getSequence());
                attr.setUpdated(attribute.getUpdated());
                attr.setSpec(attribute.getSpec());
                attr.setClassstructureid(attribute.getClassstructureid());

                attributeList.add(attr);
            } else {
                attributeList.add(attribute);
            }
        }

        tableDomainRequest.setAttributeList(attributeList);

        // Adds one FilterValue per step already passed, carrying the value picked there. For
        // example, with [A, B, step] and currFilterIndex 2, the values picked for A and B are both
        // sent.
        for (int i=0; i<currFilterIndex && i != filterFields.size()-1; i++ ) {
            FilterValue filterValue = new FilterValue();
            filterValue.setColumnName(filterFields.get(i).getColumnName());
            filterValue.setValue(filterFields.get(i).getValue());
            tableDomainRequest.getFilterValues().add(filterValue);
        }

        // On a filter step the current column is named, upper-cased; for example, index 1 names
        // column B. On the lookup screen the name is set to null.
        if (currFilterIndex < filterFields.size()-1) {
            tableDomainRequest.setFilterAttributename(filterFields.get(currFilterIndex).getColumnName().toUpperCase(Locale.ENGLISH));
        } else {
            tableDomainRequest.setFilterAttributename(null);
        }

        tableDomainRequest.setSearchString(searchText);

        return tableDomainRequest;
    }

    private void tableDomainProcess(TableDomainResponse tableDomainResponse, final EditText editText) {
        boolean isLookUp = false;

        if (tableDomainResponse == null) {
            new MaximobileDialog(getContext(), false, getContext().getString(R.string.info),
                    getContext().getString(R.string.service_error_occured));
        } else if (tableDomainResponse != null) {
            // Each returned entry is either a list, read as a lookup row, or a string, read as a
            // filter value; entries of any other type are skipped.
            if (Utils.isNotEmpty(tableDomainResponse.getTableDomainList())) {
                items = new ArrayList<String>();
                itemsLookup = new ArrayList<HashMap<LookUpField, Object>>();

                for (Object object : tableDomainResponse.getTableDomainList()) {
                    if (object instanceof List) {
                        HashMap<LookUpField, Object> lookUpHashMap = new HashMap<LookUpField, Object>();

                        List<Object> objectList = (List<Object>) object;

                        for (int j=0; j<objectList.size(); j++) {
                            // Columns are mapped to lookupFields by position, in their sorted
                            // order. For example, with sorted fields [code, description], the row
                            // ["P-1", "Pump"] gives code→"P-1" and description→"Pump".
                            lookUpHashMap.put(lookupFields.get(j), objectList.get(j));
                        }

                        itemsLookup.add(lookUpHashMap);
                    } else if (object instanceof String) {
                        items.add((String) object);
                    }
                }

                // Filled before any adapter is built, because LookUpListAdapter's constructor
                // reads filteredItemsLookup.
                filteredItemsLookup = new ArrayList<HashMap<LookUpField, Object>>(itemsLookup);

                // Strings take precedence: when any strings came back they are sorted and shown,
                // and lookup rows are used only when there are none. isLookUp records which
                // adapter the click handler must read from.
                if (Utils.isNotEmpty(items)) {
                    Collections.sort(items);
                    setListViewItemsAdapter(listView);
                } else {
                    if (itemsLookup.size() != 0) {
                        isLookUp = true;
                        lookUpListAdapter = new LookUpListAdapter();
                        listView.setAdapter(lookUpListAdapter);
                    }
                }

                // In search mode on the lookup screen, the message area is hidden once rows arrive
                // and shown when none came back.
                if (isAtLookupScreen() && isSearch) {
                    if (itemsLookup.size() != 0) {
                        searchWsTv.setVisibility(View.GONE);
                    } else {
                        searchWsTv.setVisibility(View.VISIBLE);
                    }
                }

                final boolean finalIsLookUp = isLookUp;

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        if (isAtLookupScreen()) {
                            if (finalIsLookUp) {
                                // lookupStrings follows the row adapter's sorted and filtered
                                // display order, so the clicked position picks the matching
                                // selectable text.
                                editText.setText(lookupStrings.get(position));
                            } else {
                                editText.setText(filteredItems.get(position));
                            }

                            // The chosen text becomes the field's model value, and then every
                            // dialog in the chain is cancelled.
                            TableDomainController.this.getModel().setValue(TableDomainController.this.getName(), editText.getText().toString());

                            for (int i=0; i<openedDialogs.size(); i++) {
                                Dialog dialog = openedDialogs.get(i);
                                dialog.cancel();
                            }
                            openedDialogs.clear();
                            openedDialogs = new Stack<Dialog>();
                        } else {
                            // The current list is saved before the next step's response replaces
                            // items, so that goBack can restore it.
                            itemsStack.push(items);

                            FilterField filterField = filterFields.get(currFilterIndex);
                            String text = filteredItems.get(position);
                            // The picked value stays on this FilterField and is sent as a filter
                            // value by every later request until another pick replaces it.
                            filterField.setValue(text);
                            currFilterIndex++;

                            showFullScreenDialog(getContext(), editText, isScannable);
                        }
                    }
                });

            } else {
                // An empty result on the lookup screen shows a no-result message, which differs
                // between search and list mode, and an empty row adapter; on a filter step the
                // empty response changes nothing.
                if (isAtLookupScreen() && isSearch) {
                    openScanLayout = false;
                    searchWsTv.setVisibility(View.VISIBLE);
                    searchWsTv.setText(getContext().getResources().getString(R.string.no_result_search));
                    items = new ArrayList<String>();
                    itemsLookup = new ArrayList<HashMap<LookUpField, Object>>();
                    filteredItemsLookup = new ArrayList<HashMap<LookUpField, Object>>(itemsLookup);

                    // This adapter is not stored in lookUpListAdapter, and building it empties
                    // lookupStrings.
                    listView.setAdapter(new LookUpListAdapter());
                } else if (isAtLookupScreen()) {
                    openScanLayout = false;
                    searchWsTv.setVisibility(View.VISIBLE);
                    searchWsTv.setText(getContext().getResources().getString(R.string.no_result_choose));
                    items = new ArrayList<String>();
                    itemsLookup = new ArrayList<HashMap<LookUpField, Object>>();
                    filteredItemsLookup = new ArrayList<HashMap<LookUpField, Object>>(itemsLookup);

                    listView.setAdapter(new LookUpListAdapter());
                }
            }
        }
    }

    /**
     * Shows filteredItemsLookup as two-line rows sorted by their selectable text and rebuilds them
     * on every notifyDataSetChanged.
     */
    class LookUpListAdapter extends BaseAdapter {
        private List<Row> rows;

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows compare by selectedText only, and null texts are stored as empty strings, so
         * neither sorting nor display meets a null.
         */
        class Row implements Comparable<Row> {
            String searchableText;
            String selectedText;

            public Row(String searchableText, String selectedText) {
                if (searchableText == null) {
                    this.searchableText = "";
                } else {
                    this.searchableText = searchableText;
                }

                if (selectedText == null) {
                    this.selectedText = "";
                } else {
                    this.selectedText = selectedText;
                }
            };

            @Override
            public int compareTo(@NonNull Row o) {
                return this.selectedText.compareTo(o.selectedText);
            }
        }

        public LookUpListAdapter() {
            createDataSet();
        }

        /**
         * For each lookup row, the selectable column's value becomes selectedText and a
         * non-selectable column's value becomes searchableText. When there are several
         * non-selectable columns, which one is used depends on HashMap iteration order, and the
         * loop stops once both texts are non-null. For example, {code: "P-1" (selectable), desc:
         * "Pump"} gives Row("Pump", "P-1").
         */
        private void createDataSet() {
            rows = new ArrayList<>();

            for (int i=0; i<filteredItemsLookup.size(); i++) {
                HashMap<LookUpField, Object> lookupRow = filteredItemsLookup.get(i);
                Set<LookUpField> keySet = lookupRow.keySet();

                String selectedText = null;
                String searchableText = null;

                for (LookUpField lookUpField : keySet) {
                    if (lookUpField.isSelectable()) {
                        selectedText = lookupRow.get(lookUpField) != null ? lookupRow.get(lookUpField).toString() : null;
                    } else {
                        searchableText = lookupRow.get(lookUpField) != null ? lookupRow.get(lookUpField).toString() : null;
                    }

                    if (selectedText != null && searchableText != null) {
                        break;
                    }
                }

                rows.add(new Row(searchableText, selectedText));
            }

            Collections.sort(rows);

            // Built from the rows after sorting, so each index matches the position of the row
            // shown in the list.
            lookupStrings = new ArrayList<>();

            for (Row row : rows) {
                lookupStrings.add(row.selectedText);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new layout is built on every call; the recycled view argument is not reused.
            Row row = (Row) getItem(i);

            LinearLayout linearLayout = new LinearLayout(viewGroup.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            linearLayout.setPadding(Utils.dpToPx(10, viewGroup.getContext()), 0, 0, 0);

            TextView upperTextView = new TextView(viewGroup.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            upperTextView.setLayoutParams(params);
            // The upper line shows the selectable text at 15sp, and the lower line shows the other
            // column at 12sp.
            upperTextView.setText(row.selectedText);
            upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            upperTextView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.black));
            upperTextView.setTypeface(Utils.loadFontTypeface(viewGroup.getContext(), "fonts/Roboto-Light.ttf"));
            linearLayout.addView(upperTextView);

            TextView lowerTextView = new TextView(viewGroup.getContext());
            lowerTextView.setLayoutParams(params);
            lowerTextView.setText(row.searchableText);
            lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            lowerTextView.setTextColor(viewGroup.getContext().getResources().getColor(R.color.black));
            lowerTextView.setTypeface(Utils.loadFontTypeface(viewGroup.getContext(), "fonts/Roboto-Light.ttf"));
            linearLayout.addView(lowerTextView);

            return linearLayout;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rows are rebuilt from filteredItemsLookup before notifying, so that in-place
            // filtering by localLookupSearch becomes visible.
            createDataSet();
            super.notifyDataSetChanged();
        }
    }
}
