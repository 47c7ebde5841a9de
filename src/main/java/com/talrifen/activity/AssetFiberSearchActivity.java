/*
 * Screen for searching asset records by free-text fields plus status and item-number picks, with
 * matches shown in a list below the form. onCreate runs three steps in order: inits binds the
 * views, bindList fills the fixed choice lists that the picker dialog reads, and actions attaches
 * the click handlers that use both. The search button copies every field into an
 * AssetFiberSearchModel and passes it to WSHelper. The callback either fills the RecyclerView and
 * shows the search-again menu item, or shows the no-record panel. A barcode scan comes back
 * through onActivityResult and fills the asset number field; the form can be reset from a button
 * or from the menu.
 */
package com.talrifen.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.talrifen.adapter.FiberSearchResultAdapter;
import com.talrifen.model.AssetFiberSearchModel;
import com.talrifen.model.RecordListResponse;
import com.talrifen.util.ICommonSuccess;
import com.talrifen.util.WSHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class AssetFiberSearchActivity extends AppCompatActivity {

    /**
     * Status and item number are TextViews set only through openChoiceDialog or the clear paths,
     * never typed. Scan, search and clear are TextViews used as buttons.
     */
    TextView statusTv, scanButton, searchButton, itemNumTv, clearButton;

    RecyclerView recyclerView;
    /**
     * Replaced as a whole in bindList; the status dialog shows whatever this array holds when it
     * opens.
     */
    String[] statusChoices = new String[10];
    String[][] itemNumArray = new String[10][10];
    /**
     * One map per item-number pair, keyed line1 for the code and line2 for the description.
     * SimpleAdapter in openChoiceDialog binds these keys to each row's two text views, and the
     * click handler finds the tapped row again by map equality.
     */
    ArrayList<HashMap<String, String>> itemNumRows = new ArrayList<HashMap<String, String>>();
    ArrayList<AssetFiberSearchModel> assetList = new ArrayList<>();
    EditText assetNumEt, cityEt, townEt, addressEt, locationEt, nameEt, surnameEt;
    LinearLayout searchLayout, inputLayout, noRecordlay, assetLinearLayout;
    /**
     * Assigned on each search tap and dismissed in both branches of the WSHelper callback.
     */
    ProgressDialog progressDialog;
    NestedScrollView assetScrollView;
    /**
     * Null until onCreateOptionsMenu runs. The search callback and the search_again handler both
     * call setVisible on it.
     */
    MenuItem searchAgain;

    /**
     * Closes the soft keyboard using the window token of whichever view has focus; if nothing has
     * focus it does nothing.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Binds every view the other methods use, so it must run before actions() and before any
     * handler can fire. The results list starts hidden and becomes visible only after a successful
     * search.
     */
    public void inits() {
        assetNumEt = findViewById(R.id.assetNumEt);
        locationEt = findViewById(R.id.assetLocationEt);
        nameEt = findViewById(R.id.assetNameEt);
        surnameEt = findViewById(R.id.assetSurnameEt);
        cityEt = findViewById(R.id.assetCityEt);
        townEt = findViewById(R.id.assetTownEt);
        addressEt = findViewById(R.id.assetAddressEt);
        itemNumTv = findViewById(R.id.assetItemNumTv);
        statusTv = findViewById(R.id.assetStatusTv);
        noRecordlay = findViewById(R.id.assetNorecordlay);
        searchLayout = findViewById(R.id.assetSearchLayout);
        inputLayout = findViewById(R.id.assetInputLayout);
        assetLinearLayout = findViewById(R.id.assetLinearLayout);
        assetScrollView = findViewById(R.id.assetParentView);
        clearButton = findViewById(R.id.assetClearButton);
        searchButton = findViewById(R.id.assetSearchButton);
        recyclerView = findViewById(R.id.assetDemandlw);
        recyclerView.setVisibility(View.GONE);
        scanButton = findViewById(R.id.aasetScanButton);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        AssetFiberSearchActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Asks the input method to show for the asset number and location fields. SHOW_IMPLICIT
        // marks this as an implicit request rather than an explicit user action.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(assetNumEt, InputMethodManager.SHOW_IMPLICIT);
        imm.showSoftInput(locationEt, InputMethodManager.SHOW_IMPLICIT);

        // Runs once, after the first layout pass, when view sizes are known. The listener removes
        // itself first so later relayouts do not repeat the work, then sets the results list
        // height to the display height in pixels read above.
        assetLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                assetLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) searchLayout.getLayoutParams();
                recyclerView.getLayoutParams().height = height;
                int toolbarHeight = getSupportActionBar().getHeight();
                int searchViewHeight = searchLayout.getHeight();
            }
        });
    }

    /**
     * Drops focus from all seven text inputs and then hides the keyboard, so a picker dialog opens
     * without an input field keeping the keyboard up.
     */
    public void clearFocus(){
        nameEt.clearFocus();
        surnameEt.clearFocus();
        assetNumEt.clearFocus();
        cityEt.clearFocus();
        townEt.clearFocus();
        addressEt.clearFocus();
        locationEt.clearFocus();
        hideKeyboard();
    }

    /**
     * Receives the scan started from scanButton. Only a result with IntentIntegrator's request
     * code and RESULT_OK writes the SCAN_RESULT extra into assetNumEt; a cancelled scan leaves the
     * field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                assetNumEt.setText(contents);
            }
        }
    }

    /**
     * Attaches every click handler. It reads fields set by inits, so onCreate must call it after
     * inits and bindList.
     */
    public void actions() {

        // Both picker fields clear focus first, then pass a type string that openChoiceDialog
        // compares exactly: "status" or "itemNum".
        statusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
                openChoiceDialog("status");
            }
        });

        itemNumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
                openChoiceDialog("itemNum");
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the scan with the portrait capture screen and orientation left
                // unlocked. The result comes back through onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(AssetFiberSearchActivity.this);
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        });

        // Resets the form. It scrolls to the top, moves focus to the container layout so that no
        // input keeps it, then empties all seven inputs and both picker values. The results list
        // and the search-again item are left as they are.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                assetScrollView.clearFocus();
                assetScrollView.fullScroll(ScrollView.FOCUS_UP);
                // Making the scroll view and container focusable in touch mode is what lets
                // requestFocus below pull focus away from the text inputs.
                assetScrollView.setFocusableInTouchMode(true);
                assetLinearLayout.setFocusableInTouchMode(true);
                assetLinearLayout.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(assetNumEt, InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(locationEt, InputMethodManager.SHOW_IMPLICIT);
                assetNumEt.setText("");
                addressEt.setText("");
                locationEt.setText("");
                nameEt.setText("");
                surnameEt.setText("");
                cityEt.setText("");
                townEt.setText("");
                statusTv.setText("");
                itemNumTv.setText("");
            }
        });

        // Hides any earlier results and shows a blocking, indeterminate progress dialog before the
        // request starts; the callback below dismisses it.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                assetScrollView.clearFocus();
                recyclerView.setVisibility(View.GONE);
                progressDialog = ProgressDialog.show(AssetFiberSearchActivity.this, null, getString(R.string.wait), true);
                AssetFiberSearchModel assetFiberSearchModel = new AssetFiberSearchModel();
                // Each text input maps to one model setter, and a blank input is stored as the
                // empty string. For example, a blank city with a town of "X" sends city "" and
                // town "X".
                if (TextUtils.isEmpty(assetNumEt.getText().toString())) {
                    assetFiberSearchModel.setAssetNum("");
                } else {
                    assetFiberSearchModel.setAssetNum(assetNumEt.getText().toString());
                }
                if (TextUtils.isEmpty(locationEt.getText().toString())) {
                    assetFiberSearchModel.setLocation("");
                } else {
                    assetFiberSearchModel.setLocation(locationEt.getText().toString());
                }
                if (TextUtils.isEmpty(nameEt.getText().toString())) {
                    assetFiberSearchModel.setName("");
                } else {
                    assetFiberSearchModel.setName(nameEt.getText().toString());
                }
                if (TextUtils.isEmpty(surnameEt.getText().toString())) {
                    assetFiberSearchModel.setSurname("");
                } else {
                    assetFiberSearchModel.setSurname(surnameEt.getText().toString());
                }
                if (TextUtils.isEmpty(cityEt.getText().toString())) {
                    assetFiberSearchModel.setCity("");
                } else {
                    assetFiberSearchModel.setCity(cityEt.getText().toString());
                }
                if (TextUtils.isEmpty(townEt.getText().toString())) {
                    assetFiberSearchModel.setTown("");
                } else {
                    assetFiberSearchModel.setTown(townEt.getText().toString());
                }
                if (TextUtils.isEmpty(addressEt.getText().toString())) {
                    assetFiberSearchModel.setAddress("");
                } else {
                    assetFiberSearchModel.setAddress(addressEt.getText().toString());
                }
                // Picker values are copied exactly as displayed. A picker cleared through its
                // dialog or the clear button sends "".
                assetFiberSearchModel.setItemNum(itemNumTv.getText().toString());
                assetFiberSearchModel.setStatus(statusTv.getText().toString());
                try {
                    // The callback's applied flag picks the branch. On success, params[0] is cast
                    // to RecordListResponse, and its record list and attribute names feed
                    // FiberSearchResultAdapter.
                    WSHelper.assetFiberSearchRequest(AssetFiberSearchActivity.this, assetFiberSearchModel, new ICommonSuccess() {
                        @Override
                        public void onResponse(boolean applied, Object... params) throws ParseException {
                            if (applied) {
                                progressDialog.dismiss();
                                RecordListResponse recordListResponse = (RecordListResponse) params[0];

                                // A new vertical layout manager and a new adapter are installed on
                                // each successful search, replacing any earlier results.
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AssetFiberSearchActivity.this);
                                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(linearLayoutManager);
                                recyclerView.setAdapter(new FiberSearchResultAdapter(AssetFiberSearchActivity.this,recordListResponse.getRecordList(),recordListResponse.getAttributeName()));
                                recyclerView.setVisibility(View.VISIBLE);
                                searchAgain.setVisible(true);
                                // After a 500 ms delay, following the list becoming visible, the
                                // scroll view smoothly brings the search layout's top edge into
                                // view.
                                assetScrollView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        assetScrollView.smoothScrollTo(0, searchLayout.getTop());
                                    }
                                },500);
                                noRecordlay.setVisibility(View.GONE);
                            } else {
                                // When applied is false, the progress dialog is still dismissed
                                // and the no-record panel is shown. The scroll runs through post
                                // so that it reads the panel's bottom position after layout.
                                progressDialog.dismiss();
                                noRecordlay.setVisibility(View.VISIBLE);
                                assetScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        assetScrollView.scrollTo(0, noRecordlay.getBottom());
                                    }
                                });
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A JSONException raised while building the request is only printed; no
                    // message is shown on screen.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asset_fiber_search);

        SpannableString title = new SpannableString("                ASSET");
        // The span covers the whole title, from 0 to its length, with exclusive bounds, so the
        // Roboto Light font applies to exactly that text.
        TypefaceSpan typefaceSpan = new TypefaceSpan(this, "fonts/Roboto-Light.ttf");
        title.setSpan(typefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inits();
        bindList();
        actions();
    }

    /**
     * Fills the fixed choices that the picker dialog shows. itemNumRows is appended to and never
     * cleared, so calling this a second time would list each item number twice.
     */
    public void bindList(){
        statusChoices = new String[]{"ACTIVE", "CANCELLED", "DELETED", "DISPOSAL", "INACTIVE", "NOT READY", "OPERATING", "REPAIR", "RETURN"};

        itemNumArray = new String[][]{
                {"AIR5750",
                        "NOTONT Air5750 "},
                {"53034623",
                        "NOTONT HUAWEI HG658C"},
                {"3FE56089BA",
                        "L2ONT KIT-G-010G-A GPON indoor 1GE SC/APC EU"},
                {"3FE55925AA",
                        "L3ONT KIT-G-240W-A (EU plug)"},
                {"3FE46256AAAA",
                        "L3ONT KIT-G-240W-C (AC li)"},
                {"3FE47052EA",
                        "3FE47052EA"}
        };

        // Each pair becomes one row map. Index 0 is the code, shown as line1 and later copied into
        // itemNumTv; index 1 is the description, shown as line2.
        for (int i = 0; i < itemNumArray.length; i++) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("line1", itemNumArray[i][0]);
            row.put("line2", itemNumArray[i][1]);
            itemNumRows.add(row);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_fiber, menu);
        // Keeps a handle to the search-again item and hides it until a search succeeds. Returning
        // true displays the menu.
        searchAgain = menu.findItem(R.id.search_again);
        searchAgain.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow behaves like the back button.
            onBackPressed();
            return true;
        }

        // Undoes a finished search: empties every input, hides the results list, makes the search
        // and input sections visible, then hides this menu item again. It does not return early,
        // so the item is still passed to super.
        if (id == R.id.search_again) {
            hideKeyboard();
            assetScrollView.clearFocus();
            recyclerView.setVisibility(View.GONE);
            assetNumEt.setText("");
            addressEt.setText("");
            locationEt.setText("");
            nameEt.setText("");
            surnameEt.setText("");
            cityEt.setText("");
            townEt.setText("");
            statusTv.setText("");
            itemNumTv.setText("");
            assetLinearLayout.requestFocus();
            recyclerView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.VISIBLE);
            searchAgain.setVisible(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a single-choice dialog. type "status" fills statusTv from statusChoices; "itemNum"
     * fills itemNumTv from itemNumRows. Any other type gets an empty list, and its clear button
     * clears itemNumTv.
     */
    private AlertDialog openChoiceDialog(final String type){
        final AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;
        // On Lollipop and later the dialog uses the platform Material light dialog theme without
        // an action bar; older versions get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            dialogBuilder = new AlertDialog.Builder(this);
        }

        LayoutInflater inflater  = LayoutInflater.from(this);
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = inflater.inflate(R.layout.fiber_select_dialog, null);

        ListView listView = dialogView.findViewById(R.id.items);
        Button clearButton = dialogView.findViewById(R.id.clearButton);
        TextView dialogTitleTv = dialogView.findViewById(R.id.dialogTitleTv);

        if(type.equals("status")){
            dialogTitleTv.setText(R.string.status);
            ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this, R.layout.dialog_single_choice_item, statusChoices);
            listView.setAdapter(statusAdapter);
        }else if(type.equals("itemNum")){
            dialogTitleTv.setText(R.string.textfield_placeholder_item_num);
            // SimpleAdapter copies each row's line1 and line2 into line_a and line_b, so list
            // positions follow the order of itemNumRows.
            SimpleAdapter simpleAdapter = new SimpleAdapter(AssetFiberSearchActivity.this, itemNumRows, R.layout.asset_fiber_item_num_view,
                    new String[] {"line1","line2"},
                    new int[] {R.id.line_a, R.id.line_b});
            listView.setAdapter(simpleAdapter);
        }

        dialogBuilder.setView(dialogView);
        // The dialog is created before the listeners below are attached because both listeners
        // capture it in order to dismiss it.
        dialog = dialogBuilder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(type.equals("status")){
                    // The status list holds plain strings, so the chosen item is written directly,
                    // converted to text by the "" + concatenation.
                    statusTv.setText("" + parent.getItemAtPosition(position));
                }else if(type.equals("itemNum")){
                    // For item numbers the adapter returns the HashMap at that position. The loop
                    // finds the equal map and writes only its line1 code into itemNumTv; for
                    // example, tapping the first row writes "AIR5750".
                    for (HashMap<String, String> map : itemNumRows) {
                        if (map.equals(parent.getItemAtPosition(position))) {
                            itemNumTv.setText("" + map.get("line1"));
                        }
                    }
                }
               // Any tap on an item closes the dialog after its value is written.
               dialog.dismiss();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("status".equals(type)){
                    statusTv.setText("");
                }else{
                    itemNumTv.setText("");
                }
                dialog.dismiss();
            }
        });

        // The dialog is shown before it is returned; the callers in actions() ignore the return
        // value.
        dialog.show();
        return dialog;

    }
}
