/*
 * Keeps the field's text, the model value and a selection dialog in step. A tap opens the dialog,
 * each change of the search text filters the data source into the shown lists, and choosing or
 * clearing writes the model, whose change refreshes the field. Subclasses can override search to
 * load items elsewhere and pass them to showItems.
 */
package com.github.solvavik.nexusdialog.controllers;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrifen.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single-choice field: a tap opens a full-screen list of the data source's items, with their
 * descriptions below them, that the search box narrows down. The chosen item is the model value;
 * "clear" empties it.
 */
public class SearchableSelectionController extends LabeledFieldController {

    private static final int EDIT_TEXT_ID = 1001;
    private final String placeholder;
    private SelectionDataSource dataSource;
    private Dialog selectionDialog;
    private ArrayAdapter<String> adapter;
    /**
     * The adapter reads this list directly, so showItems changes its contents rather than
     * replacing it; shownSubItems runs beside it at the same index.
     */
    private final List<String> shownItems = new ArrayList<>();
    private final List<String> shownSubItems = new ArrayList<>();

    /**
     * The items to choose from and a description for each, at the same index.
     */
    public interface SelectionDataSource {
        List<String> getItems();

        List<String> getSubItems();
    }

    public SearchableSelectionController(Context context, String name, String labelText, boolean isRequired, boolean isEnabled,
                                         String placeholder, SelectionDataSource dataSource) {
        super(context, name, labelText, isRequired, isEnabled);
        this.placeholder = placeholder;
        this.dataSource = dataSource;
    }

    protected SelectionDataSource getDataSource() {
        return dataSource;
    }

    protected void setDataSource(SelectionDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    protected View createFieldView() {
        EditText editText = pickerField(EDIT_TEXT_ID, InputType.TYPE_CLASS_TEXT, placeholder != null ? placeholder : getContext().getString(R.string.select), this::showSelectionDialog);
        refresh(editText);
        return editText;
    }

    protected void showSelectionDialog() {
        // Click and focus can come together; only one dialog is opened.
        if (selectionDialog != null) {
            return;
        }
        // A new dialog, adapter and search watcher are made on each open.
        selectionDialog = new Dialog(getContext(), R.style.AppTheme);
        selectionDialog.setContentView(R.layout.dialog_tabledomain);
        ((TextView) selectionDialog.findViewById(R.id.title)).setText(getLabel());
        selectionDialog.findViewById(R.id.scanButtonLayout).setVisibility(View.GONE);
        selectionDialog.findViewById(R.id.back).setOnClickListener(v -> selectionDialog.cancel());
        // Clearing stores the empty string rather than null, so the model sees a change from any
        // chosen value, and the required check treats it as empty.
        selectionDialog.findViewById(R.id.clearButton).setOnClickListener(v -> select(""));

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, shownItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView subText = row.findViewById(android.R.id.text2);
                // Guards rows whose description list is shorter than the item list.
                String subItem = position < shownSubItems.size() ? shownSubItems.get(position) : null;
                subText.setText(subItem);
                subText.setVisibility(subItem == null || subItem.isEmpty() ? View.GONE : View.VISIBLE);
                return row;
            }
        };
        ListView listView = selectionDialog.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // position indexes the filtered list, so the item picked is the one shown in that row.
        listView.setOnItemClickListener((parent, view, position, id) -> select(shownItems.get(position)));

        EditText searchField = selectionDialog.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        // Clearing the reference on dismiss lets the next tap open a new dialog.
        selectionDialog.setOnDismissListener(dialog -> selectionDialog = null);
        selectionDialog.show();
        // For this class's search, the empty text matches every item, so the dialog opens with the
        // whole list.
        search("");
    }

    /**
     * Shows the items that contain the text, ignoring case.
     */
    protected void search(String text) {
        List<String> items = new ArrayList<>();
        List<String> subItems = new ArrayList<>();
        // dataSource must be set here. AlnSearchableSelectionController sets it before opening,
        // and AutoCompleteSearchableSelectionController overrides this method.
        List<String> allItems = dataSource.getItems();
        List<String> allSubItems = dataSource.getSubItems();
        for (int i = 0; i < allItems.size(); i++) {
            // Both sides are lower-cased with the device locale, so the text "ab" matches "Cabin"
            // at any position.
            if (allItems.get(i).toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                items.add(allItems.get(i));
                // A missing or short description list gives null, which the row hides, and items
                // and descriptions keep matching indexes.
                subItems.add(allSubItems != null && i < allSubItems.size() ? allSubItems.get(i) : null);
            }
        }
        showItems(items, subItems);
    }

    protected void showItems(List<String> items, List<String> subItems) {
        // Results that arrive after the dialog closed are dropped, such as a late autocomplete
        // answer.
        if (selectionDialog == null) {
            return;
        }
        shownItems.clear();
        shownItems.addAll(items);
        shownSubItems.clear();
        shownSubItems.addAll(subItems);
        adapter.notifyDataSetChanged();
    }

    private void select(String value) {
        getModel().setValue(getName(), value);
        // The dismiss listener then clears selectionDialog for the next tap.
        selectionDialog.dismiss();
    }

    private void refresh(EditText editText) {
        Object value = getModel().getValue(getName());
        editText.setText(value == null ? "" : value.toString());
    }

    @Override
    public void refresh() {
        // getView builds the view if needed, but the form controller calls refresh only once the
        // view exists.
        refresh((EditText) getView().findViewById(EDIT_TEXT_ID));
    }
}
