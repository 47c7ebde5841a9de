/*
 * Lets the user pick one entry from a class-structure tree fetched from the server. Tapping or
 * focusing the read-only field sends a ClassStructureRequest built from the attribute, and a
 * successful response opens a full-screen, searchable list of the top level. Picking an item with
 * children fetches them and stacks a new dialog, pushing the previous level onto itemsStack and
 * the dialog onto openedDialogs; closing a dialog pops both and rebinds the parent's list. Picking
 * a leaf writes its title and id into the model and cancels the opened dialogs. items,
 * filteredItems and adapter are shared by all levels and describe the topmost dialog.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.R;
import com.talrifen.model.ClassStructureRequest;
import com.talrifen.model.ClassStructureResponse;
import com.talrifen.model.CreateAttributesResponse;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.views.MaximobileDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ClassStructureController extends LabeledFieldController {

    /**
     * Fixed view id for the text field, so getEditText can find it again inside the controller's
     * view when refresh() runs.
     */
    private static final int EDIT_TEXT_ID = 0x3E9;
    private final CreateAttributesResponse.Attribute attribute;
    private final String defaultValue;
    /**
     * The level currently shown: the root list from the response, or the child list of the item
     * last opened; it can be null when a level had no child list.
     */
    private List<ClassStructureResponse.ClassItem> items;
    /**
     * Adapter of the topmost dialog's list; it is replaced each time a dialog is built or goBack
     * returns to a parent.
     */
    private ListAdapter adapter;
    private List<String> titleListOfItems;
    /**
     * One saved parent level per dialog above the root, so goBack can restore the list that was
     * showing before a drill-down.
     */
    private Stack<List<ClassStructureResponse.ClassItem>> itemsStack;
    /**
     * Dialogs in opening order, root first; the top is the visible one and the entry below it is
     * the parent that goBack rebinds.
     */
    private Stack<Dialog> openedDialogs;
    private String appName;
    /**
     * Subset of items matching the search text; the adapter reads this list, so refilling or
     * replacing it and then notifying the adapter is what changes the rows.
     */
    private List<ClassStructureResponse.ClassItem> filteredItems;
    private String labelText;
    /**
     * Copy of isEditable; it decides the hint, the enabled state and the text color of the field.
     */
    private boolean isEnabled;
    private boolean isLocal;
    private boolean isRequired;

    /**
     * Keeps its own copies of the mandatory and editable flags and starts both navigation stacks
     * empty, so the first dialog opens with no parent level.
     */
    public ClassStructureController(Context context, String labelId, String label, boolean isMandatory, boolean isEditable, String appName, String defaultValue, CreateAttributesResponse.Attribute attribute, boolean isLocal) {
        super(context, labelId, label, isMandatory, isEditable);
        this.appName = appName;
        this.defaultValue = defaultValue;
        itemsStack = new Stack<>();
        openedDialogs = new Stack<>();
        this.attribute = attribute;
        labelText = label;
        this.isRequired = isMandatory;
        this.isEnabled = isEditable;
        this.isLocal = isLocal;
    }

    @Override
    protected View createFieldView() {
        final EditText domainLookupEt = new EditText(getContext());
        domainLookupEt.setId(EDIT_TEXT_ID);
        domainLookupEt.setSingleLine(true);
        if (isEnabled)
            domainLookupEt.setHint(getContext().getString(R.string.select));
        if (!TextUtils.isEmpty(defaultValue))
            domainLookupEt.setText(defaultValue);
        domainLookupEt.setInputType(InputType.TYPE_CLASS_TEXT);
        // With no key listener the keyboard cannot change the text; the value comes only from
        // picking a leaf in the dialog or from the model.
        domainLookupEt.setKeyListener(null);
        domainLookupEt.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
        domainLookupEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        refresh(domainLookupEt);
        // A click and gaining focus both call loadClassStructure, so each opening sends a new
        // request and rebuilds the tree from the root.
        domainLookupEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadClassStructure(domainLookupEt);
            }
        });

        domainLookupEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loadClassStructure(domainLookupEt);
                }
            }
        });
        // A disabled field receives neither clicks nor focus, so the picker cannot be opened.
        domainLookupEt.setEnabled(isEnabled);
        if (isEnabled)
            domainLookupEt.setTextColor(getContext().getResources().getColor(R.color.detailvalblue));
        else
            domainLookupEt.setTextColor(getContext().getResources().getColor(R.color.lightgray));

        return domainLookupEt;
    }

    /**
     * Builds one level of the picker as a full-screen dialog over the current items; headerLabel
     * is the parent item's title, or null for the root, where the field label is used instead.
     */
    private void showFullScreenDialog(final Context context, final EditText domainLookupEt, final String headerLabel) {

        final Dialog dialog = new Dialog(context, R.style.AppTheme);
        dialog.setContentView(R.layout.dialog_tabledomain);

        EditText searchEt = dialog.findViewById(R.id.search);
        searchEt.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Before the first response items is null and there is nothing to filter.
                if (items == null)
                    return;

                // Matching is a case-insensitive substring test on titles. The emptiness check
                // uses the untrimmed text, so input of only spaces trims to "" and, since every
                // title contains "", lists all items.
                String text = editable.toString().trim().toLowerCase(Locale.getDefault());
                filteredItems.clear();
                if (editable.length() > 0) {
                    for (ClassStructureResponse.ClassItem item : items)
                        if (item.getTitle().toLowerCase(Locale.getDefault()).contains(text))
                            filteredItems.add(item);
                } else
                    filteredItems.addAll(items);

                // Titles are rebuilt for the filtered rows, while the adapter itself reads
                // filteredItems.
                titleListOfItems = titleListOfItems(filteredItems);
                adapter.notifyDataSetChanged();
            }
        });
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean ret = false;
                // The search key only hides the keyboard and reports the action as handled;
                // filtering already happened as the text changed.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
                    ret = true;
                }
                return ret;
            }
        });
        TextView dialogTitle = dialog.findViewById(R.id.title);
        if (headerLabel == null)
            dialogTitle.setText(getLabel());
        else dialogTitle.setText(headerLabel);
        searchEt.setHint(dialogTitle.getText().toString() + " " + getContext().getString(R.string.search));
        dialogTitle.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Regular.ttf"));
        dialogTitle.setTextColor(getContext().getResources().getColor(R.color.white));
        Button back = dialog.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling dismisses the dialog, and its dismiss listener runs goBack to restore
                // the parent level.
                dialog.cancel();
            }
        });
        ListView listView = dialog.findViewById(R.id.list);
        // A level whose child list came back null opens empty, so the stacks stay in step.
        filteredItems = items != null ? new ArrayList<>(items) : new ArrayList<>();
        titleListOfItems = titleListOfItems(filteredItems);
        setListAdapter(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredItems, not items, because the list shows the
                // filtered rows.
                final ClassStructureResponse.ClassItem item = filteredItems.get(position);
                if (item.isHaschildren()) {
                    // The level switch is put in a runnable handed to fetchChildren together with
                    // a Handler created on this thread, instead of being done here.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Pushing the current level before switching lets goBack return to it;
                            // the new dialog is pushed onto openedDialogs inside
                            // showFullScreenDialog, which keeps the two stacks paired.
                            itemsStack.push(items);
                            items = item.getChilds();
                            if (items != null) {
                                // Children are sorted by ClassItem's natural ordering before
                                // display, while the root list keeps the order of the response.
                                Collections.sort(items);
                                filteredItems = new ArrayList<>(items);
                            }

                            showFullScreenDialog(context, domainLookupEt, item.getTitle());
                        }
                    };

                    item.fetchChildren(appName, handler, attribute, runnable);
                } else {

                    // A leaf ends the selection: the field shows the title, and the model gets the
                    // class structure id under the name plus "_id" and the title under the name
                    // itself; a field named "class" stores "class_id" and "class".
                    domainLookupEt.setText(item.getTitle());
                    getModel().setValue(getName() + "_id", item.getClassstructureid());
                    getModel().setValue(getName(), item.getTitle());

                    // Cancels each dialog in openedDialogs, root first, so the whole drill-down
                    // closes after a leaf is picked.
                    for (int i = 0; i < openedDialogs.size(); i++) {
                        Dialog dialog = openedDialogs.get(i);
                        dialog.cancel();
                    }
                }
            }
        });
        // Keeps the keyboard closed when the dialog opens, so the list stays visible until the
        // user taps the search field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                goBack(dialog);
            }
        });

        // Registered before show, so the dialog is on the stack when its dismiss listener later
        // pops it in goBack.
        openedDialogs.add(dialog);
        dialog.show();
    }

    /**
     * A new adapter per list view; because the field is shared, the latest call decides which list
     * the search watcher's notifyDataSetChanged reaches.
     */
    private void setListAdapter(ListView listView) {
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Runs from each dialog's dismiss listener. With root and one child open, openedDialogs is
     * [root, child] and itemsStack is [rootItems]; closing the child pops it, peeks root, restores
     * items to rootItems and rebinds the root list. Closing the root pops it, then peek throws
     * EmptyStackException, which is caught before itemsStack is touched.
     */
    private void goBack(Dialog dialog) {
        dialog.cancel();
        try {
            openedDialogs.pop();
            Dialog parentDialog = openedDialogs.peek();
            items = itemsStack.pop();
            filteredItems = new ArrayList<>(items);
            titleListOfItems = titleListOfItems(filteredItems);
            ListView listView = parentDialog.findViewById(R.id.list);
            setListAdapter(listView);
            EditText searchEt = parentDialog.findViewById(R.id.search);
            // Clearing the parent's search text fires its watcher, which refills filteredItems
            // from the restored items.
            searchEt.setText("");
            adapter.notifyDataSetChanged();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses one list instance: it is cleared, refilled with the titles of the given items in
     * order, and the same instance is returned.
     */
    private List<String> titleListOfItems(List<ClassStructureResponse.ClassItem> list) {
        if (titleListOfItems == null)
            titleListOfItems = new ArrayList<>();
        titleListOfItems.clear();
        for (ClassStructureResponse.ClassItem item : list)
            titleListOfItems.add(item.getTitle());
        return titleListOfItems;
    }

    private EditText getEditText() {
        return getView().findViewById(EDIT_TEXT_ID);
    }

    /**
     * The model value under the field name is the source of the text; a missing value shows an
     * empty field.
     */
    private void refresh(EditText et) {
        String value = (String) getModel().getValue(getName());
        et.setText(value != null ? value : "");
    }

    /**
     * Needs the field view to exist, since the text field is looked up by EDIT_TEXT_ID in
     * getView().
     */
    @Override
    public void refresh() {
        refresh(getEditText());
    }


    private void loadClassStructure(final EditText domainLookupEt) {
        String token = Utils.getAuthHeaderVal();
        ClassStructureRequest request = getClassStructureRequest();
        Call<ClassStructureResponse> call = MaximobileApplication.get().getMaximobileService().classStructures(token, request);
        call.enqueue(new Callback<ClassStructureResponse>() {

            @Override
            public void onResponse(Call<ClassStructureResponse> call, Response<ClassStructureResponse> response) {
                // A null response or an HTTP error is reported through a WSResponse built from the
                // raw response; a successful HTTP reply can still carry an error, which is checked
                // next from the body.
                if (response == null || !response.isSuccessful()) {
                    WSResponse result = new WSResponse(request, response);
                    new MaximobileDialog(getContext(),
                            false, result.getErrorMessage());
                    return;
                }
                WSResponse result = new WSResponse(request, response.body());
                if (result.isSuccess()) {
                    classStructureProcess(response.body(), domainLookupEt);
                } else {
                    new MaximobileDialog(getContext(),
                            false, result.getErrorMessage());
                }
            }

            @Override
            public void onFailure(Call<ClassStructureResponse> call, Throwable throwable) {
                // Retrofit calls onFailure when the request could not be carried out or its
                // response could not be processed; the user sees the error message and no dialog
                // opens.
                WSResponse result = new WSResponse(request, throwable);
                new MaximobileDialog(getContext(),
                        false, result.getErrorMessage());
            }
        });
    }


    /**
     * Only response code "2000" opens the root dialog, with a null headerLabel so the field label
     * becomes the title; other codes and a null body do nothing.
     */
    private void classStructureProcess(ClassStructureResponse response, EditText domainLookupEt) {
        if (response == null)
            return;
        if (response.getResponseCode().equals("2000")) {
            items = response.getClassItemList();
            showFullScreenDialog(getContext(), domainLookupEt, null);
        }
    }

    /**
     * Builds the root-level request: the parent id is null, and the app name and session id come
     * from the controller and the User instance. For the CLASSSTRUCTUREID attribute it sends a
     * field-by-field copy, so the controller's own attribute is not changed; the filter and lookup
     * lists go into new ArrayLists. Any other attribute is sent as it is.
     */
    private ClassStructureRequest getClassStructureRequest() {

        ArrayList<CreateAttributesResponse.Attribute> attributeList = new ArrayList<>();
        if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
            CreateAttributesResponse.Attribute copy;
            copy = new CreateAttributesResponse.Attribute();
            copy.setApp(attribute.getApp());
            copy.setAttributeId(attribute.getAttributeId());
            copy.setAttributeLabel(attribute.getAttributeLabel());
            copy.setAttributeName(attribute.getAttributeName());
            // The copy carries the attribute's class structure id as its value in text form, for
            // example an id of 42 is sent as "42", and its classification id is cleared.
            copy.setAttributeValue(String.valueOf(attribute.getClassstructureid()));
            copy.setDataType(attribute.getDataType());
            copy.setDateRestrict(attribute.getDateRestrict());
            if (attribute.getFilterFields() != null && attribute.getFilterFields() != null) {
                copy.setFilterFields(new ArrayList<>(attribute.getFilterFields()));
            }
            copy.setHasAffect(attribute.getHasAffect());
            copy.setIsActive(attribute.getIsActive());
            copy.setIsBarkod(attribute.getIsBarkod());
            copy.setIsHidden(attribute.getIsHidden());
            copy.setIsReadonly(attribute.getIsReadonly());
            copy.setIsRequired(attribute.getIsRequired());
            copy.setLastModifiedDate(attribute.getLastModifiedDate());
            copy.setLookupDomainId(attribute.getLookupDomainId());
            if (attribute.getLookupFields() != null && attribute.getLookupFields() != null) {
                copy.setLookupFields(new ArrayList<>(attribute.getLookupFields()));
            }
            copy.setLookupType(attribute.getLookupType());
            copy.setMainTbName(attribute.getMainTbName());
            copy.setMaxInputSize(attribute.getMaxInputSize());
            copy.setMinSearchCharCount(attribute.getMinSearchCharCount());
            copy.setScale(attribute.getScale());
            copy.setSearchOrList(attribute.getSearchOrList());
            copy.setSequence(attribute.getSequence());
            copy.setUpdated(attribute.getUpdated());
            copy.setSpec(attribute.getSpec());
            copy.setClassstructureid(attribute.getClassstructureid());

            copy.setClassificationId(null);

            attributeList.add(copy);
        } else {
            attributeList.add(attribute);
        }

        ClassStructureRequest request = new ClassStructureRequest();
        request.setApp(appName);
        request.setAttributeList(attributeList);
        request.setParentClassstructureId(null);
        request.setSessionId(User.getInstance().getSessionId());
        return request;
    }

    /**
     * Adapter over filteredItems; getItemId returns the row position.
     */
    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the holder kept in the view tag; the arrow shows only for
         * items with children, marking rows that open a further level.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            ClassStructureResponse.ClassItem item = (ClassStructureResponse.ClassItem) getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.item_classstructure, parent, false);
                holder = new ListViewHolder();
                holder.itemTv = convertView.findViewById(R.id.item);
                holder.itemTv.setTypeface(Utils.loadFontTypeface(getContext(), "fonts/Roboto-Light.ttf"));
                holder.arrowIv = convertView.findViewById(R.id.childiv);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            holder.itemTv.setText(item.getTitle());
            if (item.isHaschildren())
                holder.arrowIv.setVisibility(View.VISIBLE);
            else holder.arrowIv.setVisibility(View.GONE);
            return convertView;
        }
    }

    class ListViewHolder {
        TextView itemTv;
        ImageView arrowIv;
    }

}
