/*
 * Presents a read-only text field that opens a full-screen searchable list when tapped or focused,
 * with the list entries fetched from a synonym domain web service. The first tap finds no items,
 * so showSelectionDialog shows a progress indicator and calls loadSynonymData. That request posts
 * the attribute's app, domain id and value, plus the converted parent attributes. On a good reply,
 * synonymDomainProcess stores values and descriptions as two parallel lists and calls
 * showSelectionDialog again, which then builds the dialog. Picking a row writes the value to the
 * form model under this field's name and into the text field, while the clear button writes an
 * empty string.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.talrifen.model.SynonymDomainRequest;
import com.talrifen.model.SynonymDomainResponse;
import com.talrifen.model.UpdateRecordRequest;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.views.MaximobileDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SelectionController displays a popup dialog with a list of item options for user to select and a search edit box
 * for partial search feature.
 */
public class SynonymDomainSearchableSelectionController extends LabeledFieldController {
    // Define a large number to work well as a resource id
    private static final int EDIT_TEXT_ID = 1001;

    private final String placeholder;
    private boolean isFreeFormTextAllowed = true;
    /**
     * Non-null while a dialog is open. The null check stops click and focus from stacking two
     * dialogs, and the dismiss listener resets it so the next tap builds a fresh dialog from the
     * current items.
     */
    private Dialog selectionDialog = null;
    /**
     * Kept in a field so synonymDomainProcess can reopen the dialog for this text field after the
     * asynchronous reply.
     */
    EditText editText;
    private CreateAttributesResponse.Attribute attribute;
    /**
     * Created lazily on the first fetch, cancelled when the call ends, and set back to null by
     * synonymDomainProcess.
     */
    private ProgressDialog loadingIndicator;

    private SelectionDataSource dataSource;
    /**
     * Values and descriptions are parallel lists, so subItems.get(i) describes items.get(i). items
     * stays null until a non-empty reply arrives, and that null is what makes showSelectionDialog
     * fetch instead of show.
     */
    private List<String> items = null;
    private List<String> subItems = null;
    /**
     * Set once the service has answered, so a non-null but empty items list still opens the
     * dialog.
     */
    private boolean isWsFinished = false;
    /**
     * Kept as given rather than copied and converted on every fetch, so changes made to this list
     * before a tap go out with that request.
     */
    private List<CreateAttributesResponse.Attribute> parentAttributeList;

    /**
     * Constructs a new SelectionController whose items are loaded from the synonym domain service,
     * as well as a text label that gets displayed to the left of the field.
     * @param context the context of this controller
     * @param name the name that uniquely identifies this field in the form
     * @param label the text that describes this field
     */
    public SynonymDomainSearchableSelectionController(CreateAttributesResponse.Attribute attribute, Context context, String name, String label,
                                                      boolean required, boolean isEnabled, String placeholder, List<CreateAttributesResponse.Attribute> selectedAttributeList) {
        super(context, name, label, required, isEnabled);
        this.placeholder = placeholder;
        this.attribute = attribute;
        this.parentAttributeList = selectedAttributeList;
    }


    /**
     * @return if user can provide free form text that is not part of the selection list
     */
    public boolean isFreeFormTextAllowed() {
        return isFreeFormTextAllowed;
    }

    public void setFreeFormTextAllowed(boolean freeFormTextAllowed) {
        isFreeFormTextAllowed = freeFormTextAllowed;
    }

    @Override
    protected View createFieldView() {
        editText = new EditText(getContext());
        editText.setId(EDIT_TEXT_ID);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // With no key listener the text cannot be typed, so the value only changes through the
        // dialog.
        editText.setKeyListener(null);
        // Disabled fields get no hint, which leaves them blank when the model holds no value.
        if (isEnabled) {
            if(placeholder!=null)
                editText.setHint(placeholder);
            else
                editText.setHint(getContext().getString(R.string.select));
        }
        editText.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Shows the model's current value before any listener is attached.
        refresh(editText);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionDialog(getContext(), editText);
            }
        });

        // Focus opens the dialog as well as a click. When a dialog already exists, the second call
        // does nothing because of the selectionDialog null check.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showSelectionDialog(getContext(), editText);
                }
            }
        });

        editText.setEnabled(isEnabled);
        if (isEnabled) {
            editText.setTextColor(getContext().getResources().getColor(R.color.detailvalblue));
        } else {
            editText.setTextColor(getContext().getResources().getColor(R.color.lightgray));
        }
        return editText;
    }


    /**
     * Returns true if at least one entry is non-null and non-empty; an empty list, or one holding
     * only null or empty entries, gives false. The result decides whether rows use the two-line
     * layout.
     */
    private boolean containsData(List<String> list){
        for (String item : list){
            if (!TextUtils.isEmpty(item)){
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the list only when items exist and are non-empty, or when the service has already
     * answered. Otherwise it starts a fetch, and synonymDomainProcess calls back here once items
     * arrive.
     */
    private void showSelectionDialog(final Context context, final EditText editText) {
        // Items not loaded yet: fetch them first, the dialog is shown once they arrive
        if(items != null && (items.size() > 0 || isWsFinished)) {
            // Show dialog
            if (this.selectionDialog == null) {
                // The layout supplies the search box, the clear and back buttons, the title and
                // the list.
                this.selectionDialog = new Dialog(context, R.style.AppTheme);
                this.selectionDialog.setContentView(R.layout.dialog_tabledomain);
                final EditText searchField = this.selectionDialog.findViewById(R.id.search);
                final Button clearButton = this.selectionDialog.findViewById(R.id.clearButton);
                final TextView title = this.selectionDialog.findViewById(R.id.title);
                final ListView listView = this.selectionDialog.findViewById(R.id.list);
                final Button backButton = this.selectionDialog.findViewById(R.id.back);

                // Cancelling also dismisses, so the dismiss listener below still clears
                // selectionDialog.
                backButton.setOnClickListener(view -> selectionDialog.cancel());

                title.setText(getLabel());

                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing stores an empty string rather than null, and refresh shows that
                        // as empty text.
                        getModel().setValue(getName(), "");
                        editText.setText("");
                        selectionDialog.dismiss();
                    }
                });
                // These copies are rewritten in place by the search filter and bound to the
                // adapter, while items and subItems keep the full lists to filter from.
                final List<String> filteredItems = new ArrayList<>(this.items);
                final List<String> filteredSubItems = new ArrayList<>(subItems);
                // Example: descriptions ["", "Main pump"] contain data, so rows use
                // simple_list_item_2 with a second line. Descriptions that are all empty keep the
                // single-line layout, whose rows have no text2.
                int rowLayoutId = android.R.layout.simple_list_item_1;
                if (Utils.isNotEmpty(subItems)){
                    if (containsData(subItems)) rowLayoutId = android.R.layout.simple_list_item_2;
                }
                final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, rowLayoutId, android.R.id.text1, filteredItems) {
                    @Override
                    public String getItem(int position) {
                        // Returns an empty string for a position past the filtered list instead of
                        // throwing.
                        return filteredItems != null && filteredItems.size() > position ? filteredItems.get(position) : "";
                    }
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text1 = view.findViewById(android.R.id.text1);
                        TextView text2 = view.findViewById(android.R.id.text2);

                        text1.setTextColor(getContext().getResources().getColor(R.color.black));
                        text1.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));

                        // text2 exists only in the two-line layout. Its text comes from
                        // filteredSubItems at the same position, which the filter keeps aligned
                        // with filteredItems.
                        if (text2 != null){
                            text2.setVisibility(View.VISIBLE);
                            text2.setTextColor(getContext().getResources().getColor(R.color.black));
                            text2.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
                            text2.setText(filteredSubItems.get(position));
                        }
                        return view;
                    }

                };

                searchField.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
                searchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Matching is a case-insensitive substring test in the default locale. The
                        // filter text is trimmed, but the emptiness check below runs on the raw
                        // text.
                        String filterText = s.toString().trim().toLowerCase(Locale.getDefault());
                        filteredItems.clear();
                        filteredSubItems.clear();
                        if (s.length() > 0) {
                            // index tracks the position in items so each match picks up the
                            // description at the same position. Example: with items [Pump, Valve],
                            // typing "UM" gives the filter "um", which only "pump" contains, so
                            // filteredItems becomes [Pump] and filteredSubItems holds description
                            // 0.
                            int index = 0;
                            for (String item : items) {
                                if (item.toLowerCase(Locale.getDefault()).contains(filterText)) {
                                    filteredItems.add(item);
                                    // Keeps the loop from reading past a description list that is
                                    // shorter than items.
                                    if(index < subItems.size())
                                        filteredSubItems.add(subItems.get(index));
                                }
                                index++;
                            }
                        } else { // get all items
                            filteredItems.addAll(items);
                            filteredSubItems.addAll(subItems);
                        }
                        // The adapter holds filteredItems by reference, so notifying it is enough
                        // to redraw the rows.
                        itemsAdapter.notifyDataSetChanged();
                    }
                });

                searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean ret = false;
                        // The search key only hides the soft keyboard, because filtering already
                        // ran as the text changed.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                            ret = true;
                        }
                        return ret;
                    }
                });

                listView.setAdapter(itemsAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads from the filtered list, so the position maps to the row the user
                        // saw after searching.
                        String selectedItem = itemsAdapter.getItem(position);
                        getModel().setValue(getName(), selectedItem);
                        editText.setText(selectedItem);
                        selectionDialog.dismiss();
                    }
                });
                selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Releasing the reference here lets the next tap or focus build a new
                        // dialog.
                        selectionDialog = null;
                    }
                });
                // Keeps the soft keyboard closed when the dialog opens.
                selectionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                selectionDialog.show();
            }
        }else {
            // The indicator is created once and reused until synonymDomainProcess dismisses it and
            // clears it.
            if (loadingIndicator == null) {
                loadingIndicator = MessageUtil.newProgressIndicator(context.getString(R.string.loading), context);
            }
            // Each tap or focus while items is still null starts another request.
            loadSynonymData();
        }
    }

    public EditText getEditText() {
        // Looks the field up by id inside the controller's view, so this only works once
        // createFieldView has built that view.
        return getView().findViewById(EDIT_TEXT_ID);
    }

    private void refresh(EditText editText) {
        // The model value is cast to String, and null shows as empty text.
        String dataSetValue = (String) getModel().getValue(getName());
        editText.setText(dataSetValue == null ? "" : dataSetValue);
    }

    @Override
    public void refresh() {
        this.refresh(getEditText());
    }

    // This interface is used to populate the dialog details
    public interface SelectionDataSource {
        List<String> getItems();
        List<String> getSubItems();
    }

    // Basic implementation of SelectionDataSource to convert a list of choices to the format needed
    class SearchableDataSource implements SelectionDataSource {
        private List<String> items;
        private List<String> subItems;

        /**
         * Holds both lists as given, without copying.
         */
        public SearchableDataSource(List<String> items, List<String> subItems) {
            this.items = items;
            this.subItems = subItems;
        }

        @Override
        public List<String> getItems() {
            return items;
        }

        @Override
        public List<String> getSubItems() {
            return subItems;
        }
    }


    //load from Ws
    private void loadSynonymData(){
        // The auth header, session id and user id are read when the request is built, so each
        // fetch uses the current login state.
        final String authorization = Utils.getAuthHeaderVal();

        final SynonymDomainRequest synonymDomainRequest = new SynonymDomainRequest();
        synonymDomainRequest.setApp(attribute.getApp());
        synonymDomainRequest.setDomainid(attribute.getLookupDomainId());
        synonymDomainRequest.setSessionId(User.getInstance().getSessionId());
        synonymDomainRequest.setUserid(User.getInstance().getUserid());
        synonymDomainRequest.setAttributeValue(attribute.getAttributeValue());
        // Parent attributes are sent in the request's attribute type; see convertAttributeList.
        synonymDomainRequest.setAttributeList(convertAttributeList(parentAttributeList));

        // Relies on showSelectionDialog having created the indicator before calling here.
        loadingIndicator.show();
        // enqueue runs the call asynchronously, and Retrofit delivers the callbacks on the Android
        // main thread, so they can update views directly.
        MaximobileApplication.get().getMaximobileService().synonymDomainsForController(authorization, synonymDomainRequest).enqueue(new Callback<SynonymDomainResponse>() {
            @Override
            public void onResponse(Call<SynonymDomainResponse> call, Response<SynonymDomainResponse> response) {
                // The indicator is cancelled on every outcome, so it never stays on screen after
                // the call ends.
                if(loadingIndicator != null){
                    loadingIndicator.cancel();
                }
                // A successful HTTP reply can still carry a service-level error, which the
                // WSResponse check separates out before processing. Either kind of error is passed
                // to a MaximobileDialog.
                if (response.isSuccessful()){
                    WSResponse wsResult = new WSResponse(synonymDomainRequest, response.body());
                    if (wsResult.isSuccess()){
                        synonymDomainProcess(response.body());
                    }else{
                        new MaximobileDialog(getContext(), false, wsResult.getErrorMessage());
                    }
                }else{
                    WSResponse wsResult = new WSResponse(synonymDomainRequest, response);
                    new MaximobileDialog(getContext(), false, wsResult.getErrorMessage());
                }
            }

            @Override
            public void onFailure(Call<SynonymDomainResponse> call, Throwable t) {
                if(loadingIndicator != null){
                    loadingIndicator.cancel();
                }
                // Network and conversion failures build the error message from the Throwable.
                new MaximobileDialog(getContext(), false, new WSResponse(synonymDomainRequest, t).getErrorMessage());
            }});
    }

    private void synonymDomainProcess(SynonymDomainResponse wsResponse){
        // A "401" response code marks the call as finished without touching items, so no dialog
        // opens from this reply.
        if(wsResponse!=null && "401".equals(wsResponse.getResponseCode())){
            isWsFinished = true;
        }else
        if(wsResponse!=null && wsResponse.getSynonymDomainList() != null && wsResponse.getSynonymDomainList().size() > 0){
            List<String> items = new ArrayList<>();
            List<String> subItems = new ArrayList<>();
            for (SynonymDomainResponse.SynonymDomain synonymDomain : wsResponse.getSynonymDomainList()){
                items.add(synonymDomain.getValue());
                subItems.add(synonymDomain.getDescription());
            }
            dataSource = new SearchableDataSource(items, subItems);
            this.items = items;
            this.subItems = subItems;
            isWsFinished = true;
            showSelectionDialog(getContext(), editText);
        }

        // Dropping the reference makes the next fetch create a fresh indicator.
        if (loadingIndicator != null){
            loadingIndicator.dismiss();
            loadingIndicator = null;
        }

    }

    /**
     * Copies the name, value, data type and spec of each attribute into the request's attribute
     * type. An empty list gives an empty result, and a null list fails at the loop.
     */
    private List<UpdateRecordRequest.Attribute> convertAttributeList(List<CreateAttributesResponse.Attribute> list){
        List<UpdateRecordRequest.Attribute> result = new ArrayList<>();
        for (CreateAttributesResponse.Attribute attribute : list){
            UpdateRecordRequest.Attribute newAtt = new UpdateRecordRequest.Attribute();
            newAtt.setAttributeName(attribute.getAttributeName());
            newAtt.setAttributeValue(attribute.getAttributeValue());
            newAtt.setDataType(attribute.getDataType());
            newAtt.setSpec(attribute.getSpec());
            result.add(newAtt);
        }
        return result;
    }
}
