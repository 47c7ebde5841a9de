/*
 * Presents a search form for fiber and radio service requests, sends the filled fields to the
 * remote record-list service and shows the returned records in a list. onCreate wires each input:
 * the status and request-type fields open a single-choice dialog built by openChoiceDialog, the
 * date field opens a date picker, and the search button builds a FiberRecordListRequest and
 * enqueues it asynchronously. The response callback sorts the records by descending numeric id,
 * swaps the form for the result list and reveals the searchAgain menu item. onOptionsItemSelected
 * uses that item to bring the form back. The request-type field holds a short choice that is
 * mapped to its full name before sending, and it also decides which status list the status dialog
 * offers.
 */
package com.talrifen.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.MaximobileApplication;
import com.talrifen.adapter.FiberSearchResultAdapter;
import com.talrifen.model.FiberRecordListRequest;
import com.talrifen.model.RecordListResponse;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.views.MaximobileDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the views found in onCreate plus fixed choice arrays. The view fields stay null until
 * onCreate has run.
 */
public class FiberSearchActivity extends AppCompatActivity {
    AppCompatEditText redFiberId;
    AppCompatEditText customerName;
    AppCompatEditText requestTypeSpinner;
    AppCompatEditText statusSpinner;
    AppCompatEditText customerAddress;
    RecyclerView recyclerView;
    RelativeLayout searchLayout;
    LinearLayout inputLayout;
    ScrollView parentView;
    AppCompatTextView searchBtn;
    AppCompatEditText dateText;
    ProgressDialog progressDialog;
    /**
     * Status choices offered when the request type is "Fiber". This list is also the first part of
     * the combined list shown when no request type is chosen.
     */
    String[] statusArrRedFiber = new String[] { "GÜZERGAH KEŞİF", "FİBER PLANLAMA", "NW KONFİGÜRASYON", "MOBİL NW KONFİGÜRASYON", "FİBER İMALAT", "CİHAZ KURULUMUNA HAZIR", "TALEP İPTAL EDİLDİ"};
    /**
     * Status choices for any request type other than "Fiber". Several entries also appear in the
     * fiber list, so the combined list contains duplicates.
     */
    String[] statusArrRedRadio = new String[] { "RL SAHA KEŞİF", "MOBİL NW KONFİGÜRASYON", "RL CIHAZ KURULUM", "CİHAZ KURULUMUNA HAZIR", "TALEP İPTAL EDİLDİ"};
    /**
     * Full request-type names sent to the service. Each one contains the short entry of
     * requestTypeChoices at the same index.
     */
    String[] requestTypeArr = new String[] { "Red Fiber", "Red Radio"};
    /**
     * Short labels shown in the request-type dialog and stored in the request-type field.
     * openChoiceDialog compares the field against "Fiber" exactly.
     */
    String[] requestTypeChoices = new String[] { "Fiber", "Radio"};
    AppCompatTextView clearBtn;
    LinearLayout norecordlay;
    /**
     * Assigned in onCreateOptionsMenu. It stays hidden while the form shows and becomes visible
     * once results are listed.
     */
    MenuItem searchAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiber_search);
        SpannableString title = new SpannableString(getString(R.string.title_fiber_search));
        // Applies the light font across the whole title, from index 0 to its length.
        title.setSpan(new TypefaceSpan(this, "fonts/Roboto-Light.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchLayout = findViewById(R.id.search_layout);
        inputLayout = findViewById(R.id.input_layout);
        parentView = findViewById(R.id.parentView);
        recyclerView = findViewById(R.id.demandlw);
        norecordlay = findViewById(R.id.norecordlay);
        customerAddress = findViewById(R.id.customerAddress);
        customerName = findViewById(R.id.customerName);
        redFiberId = findViewById(R.id.redFiberId);
        statusSpinner = findViewById(R.id.status);
        requestTypeSpinner = findViewById(R.id.requestType);
        searchBtn = findViewById(R.id.search_btn);
        clearBtn = findViewById(R.id.clear_btn);
        dateText = findViewById(R.id.dateText);
        // The result list starts hidden; only a successful search that returns records makes it
        // visible.
        recyclerView.setVisibility(View.GONE);
        // The status and request-type fields act as pickers: a click opens a choice dialog that
        // writes the picked value back into the field.
        statusSpinner.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChoiceDialog("status");
                    }
                });
        requestTypeSpinner.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChoiceDialog("requestType");
                    }
                });
        dateText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's date, and the same Calendar is reused in
                        // onDateSet to build the chosen date.
                        final Calendar calendar = Calendar.getInstance();
                        int mYear = calendar.get(Calendar.YEAR); // current year
                        int mMonth = calendar.get(Calendar.MONTH); // current month
                        int mDay = calendar.get(Calendar.DAY_OF_MONTH); // current day
                        // date picker dialog
                        DatePickerDialog picker = new DatePickerDialog(FiberSearchActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        SimpleDateFormat dateFormat
                                                = new SimpleDateFormat(
                                                "dd.MM.yyyy");
                                        // DatePicker months are zero-based like Calendar's, so
                                        // monthOfYear passes straight through. For example, day 5
                                        // with month index 2 formats as "05." then "03." then the
                                        // four-digit year.
                                        calendar.set(year, monthOfYear, dayOfMonth);
                                        String myDate = dateFormat.format(calendar.getTime());
                                        dateText.setText(myDate);
                                    }
                                }, mYear, mMonth, mDay);
                        picker.show();
                        picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                       @Override
                                                       public void onCancel(DialogInterface dialog) {
                                                           dialog.dismiss();
                                                       }
                                                   });
                    }
                });

        searchBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows a wait dialog, which both callbacks later cancel, and hides the
                        // soft keyboard.
                        progressDialog = ProgressDialog.show(FiberSearchActivity.this, getString(R.string.wait),getString(R.string.wait), true);
                        Utils.setKeyboardVisibility(FiberSearchActivity.this, false);

                        // Every field is read as text and sent unchanged; an empty field goes out
                        // as an empty string.
                        String address = customerAddress.getText().toString();
                        String name = customerName.getText().toString();
                        String redFiberIdValue = redFiberId.getText().toString();
                        String status = statusSpinner.getText().toString();
                        String chosenRequestType = requestTypeSpinner.getText().toString();

                        // Maps the short choice to its full name by substring match: "Fiber"
                        // matches only "Red Fiber" and "Radio" only "Red Radio". An empty choice
                        // leaves an empty string, and if several entries matched, the last one
                        // would win.
                        String fullRequestType = "";
                        if(!TextUtils.isEmpty(chosenRequestType)) {
                            for(String requestType: requestTypeArr) {
                                if(requestType.contains(chosenRequestType)) {
                                    fullRequestType = requestType;
                                }
                            }
                        }
                        String dateVal = dateText.getText().toString();

                        // Line breaks are stripped because HTTP header values must not contain
                        // them.
                        final String authHeader = Utils.getAuthHeaderVal().replace("\n", "")
                                .replace("\r", "");
                        // Combines the form values with the current user's id, session id and the
                        // current app.
                        final FiberRecordListRequest request = new FiberRecordListRequest()
                                .setMusteriAdresi(address)
                                .setHizmetTalepTipi(fullRequestType)
                                .setApp( MaximobileApplication.get().getCurrentApp().getApp() )
                                .setRedFiberId( redFiberIdValue )
                                .setStatus( status )
                                .setMusteriIsmi(name)
                                .setUserid(User.getInstance().getUserid())
                                .setSessionId(User.getInstance().getSessionId())
                                .setAcilisTarihi(dateVal);
                        // The call runs asynchronously; the callbacks below update the views when
                        // it completes.
                        MaximobileApplication.get()
                                .getMaximobileService()
                                .fiberRecordList(authHeader, request)
                                .enqueue(new Callback<RecordListResponse>() {
                                    @Override
                                    public void onResponse(Call<RecordListResponse> call, Response<RecordListResponse> response) {

                                        RecordListResponse respObj = response.body();
                                        // WSResponse wraps the request and body and decides
                                        // success. The body's record list is read only after
                                        // isSuccess returns true.
                                        WSResponse resp = new WSResponse (request, respObj);

                                        if (resp.isSuccess()) {
                                            // A successful response with a null or empty record
                                            // list takes the no-record branch below.
                                            if (respObj.getRecordList() != null && respObj.getRecordList().size() > 0) {

                                                // Sorts the list in place by record id read as an
                                                // integer, highest first. For example, ids "12" and
                                                // "9" order as 12, 9, whereas a string compare would
                                                // give 9, 12. If either id does not parse, the pair
                                                // compares as equal.
                                                Collections.sort(respObj.getRecordList(), new Comparator<RecordListResponse.Record>() {
                                                    @Override
                                                    public int compare(RecordListResponse.Record record1, RecordListResponse.Record record2) {
                                                        int record1Id = 0;
                                                        int record2Id = 0;
                                                        try {
                                                            record1Id = Integer.parseInt(record1.getRecordid());
                                                            record2Id = Integer.parseInt(record2.getRecordid());
                                                        } catch (Exception e) {
                                                            return 0;
                                                        }
                                                        if (record1Id > record2Id)
                                                            return -1;
                                                        else if (record1Id == record2Id)
                                                            return 0;
                                                        else
                                                            return 1;
                                                    }
                                                });
                                                // A fresh layout manager and adapter are set on each
                                                // search, so a new search replaces the previous
                                                // result list.
                                                LinearLayoutManager layoutManager = new LinearLayoutManager(FiberSearchActivity.this);
                                                layoutManager
                                                        .setOrientation(LinearLayoutManager.VERTICAL);
                                                recyclerView.setLayoutManager(layoutManager);
                                                recyclerView.setAdapter(new FiberSearchResultAdapter(FiberSearchActivity.this,
                                                        respObj.getRecordList(), respObj.getAttributeName()));
                                                recyclerView.setVisibility(View.VISIBLE);
                                                // Relies on onCreateOptionsMenu having already
                                                // assigned searchAgain.
                                                searchAgain.setVisible(true);
                                                searchLayout.setVisibility(View.GONE);

                                                inputLayout.setVisibility(View.GONE);
                                                // Posting defers the scroll until after the next
                                                // layout pass, so getTop reflects the newly shown
                                                // list and the hidden form.
                                                parentView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        parentView.scrollTo(0, recyclerView.getTop());
                                                    }
                                                });
                                                norecordlay.setVisibility(View.GONE);
                                            } else {
                                                // With no records, the form stays visible and the
                                                // empty-state view is shown below it, scrolled into
                                                // view after layout.
                                                norecordlay.setVisibility(View.VISIBLE);
                                                parentView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        parentView.scrollTo(0, norecordlay.getBottom());
                                                    }
                                                });
                                            }
                                        } else {
                                            // A failed response shows the same empty-state view;
                                            // the error dialog follows once the progress dialog is
                                            // closed.
                                            norecordlay.setVisibility(View.VISIBLE);
                                            parentView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    parentView.scrollTo(0, norecordlay.getBottom());
                                                }
                                            });
                                        }

                                        // The progress dialog is closed on every response path,
                                        // before any error dialog appears.
                                        progressDialog.cancel();

                                        // Only a failed search shows the response's error message;
                                        // a successful one shows its results or the no-record view.
                                        if (!resp.isSuccess()) {
                                            new MaximobileDialog(
                                                    FiberSearchActivity.this,
                                                    false,
                                                    resp.getErrorMessage());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<RecordListResponse> call, Throwable t) {
                                        // Transport-level failures are wrapped in WSResponse, so
                                        // their error message is built the same way as for a
                                        // failed response.
                                        WSResponse resp = new WSResponse (request, t);
                                        progressDialog.cancel();

                                        new MaximobileDialog(
                                                FiberSearchActivity.this,
                                                false,
                                                resp.getErrorMessage());
                                    }
                                });
                    }
                });

        // Empties every form field; the result list and the menu item keep their current state.
        clearBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customerAddress.setText("");
                        customerName.setText("");
                        redFiberId.setText("");
                        statusSpinner.setText("");
                        requestTypeSpinner.setText("");
                        dateText.setText("");
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_fiber, menu);
        // The search-again item stays hidden until a search returns records.
        searchAgain = menu.findItem(R.id.search_again);
        searchAgain.setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case android.R.id.home: // Respond to the action bar's Up/Home
                // button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP removes the activities above the parent, so Up returns to the parent's
                // existing instance instead of stacking a new one.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            // Restores the form and hides the list. This case breaks instead of returning, so the
            // super call below still runs.
            case R.id.search_again: // Show the search form again
                recyclerView.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.VISIBLE);
                searchAgain.setVisible(false);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and shows a single-choice dialog for the field named by type: "status" fills the
     * status field, and any other value fills the request-type field. The status list depends on
     * the current request type. An empty type gives the fiber and radio lists joined (7 + 5 = 12
     * entries), "Fiber" gives the fiber list, and any other text gives the radio list. The dialog
     * is already shown when it is returned.
     */
    private AlertDialog openChoiceDialog(String type) {
        AlertDialog dialog;
        AlertDialog.Builder builderSingle;
        // On Lollipop and later an explicit Material light theme is used; older versions take the
        // builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builderSingle = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            builderSingle = new AlertDialog.Builder(this);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the builder attaches it as the dialog content.
        View dialogView = inflater.inflate(R.layout.fiber_select_dialog, null);
        ListView listView = dialogView.findViewById(R.id.items);
        final Button clearButton = dialogView.findViewById(R.id.clearButton);
        ArrayAdapter arrayAdapter;
        String[] statusChoices = null;
        if("status".equals(type)) {
            String chosenRequestType = requestTypeSpinner.getText().toString();
            if(TextUtils.isEmpty(chosenRequestType)) {
                List<String> statusList = new ArrayList<>(Arrays.asList(statusArrRedFiber));
                statusList.addAll(Arrays.asList(statusArrRedRadio));
                statusChoices = statusList.toArray(new String[0]);
            } else if("Fiber".equals(chosenRequestType)){
                statusChoices = statusArrRedFiber;
            } else {
                statusChoices = statusArrRedRadio;
            }
            arrayAdapter = new ArrayAdapter(FiberSearchActivity.this, R.layout.dialog_single_choice_item, statusChoices);
        } else {
            arrayAdapter = new ArrayAdapter(FiberSearchActivity.this, R.layout.dialog_single_choice_item, requestTypeChoices);
        }
        listView.setAdapter(arrayAdapter);

        // A custom title view gives a centered, bold, 20sp black title. Its margin and padding
        // values are raw pixels.
        TextView titleView = new TextView(this);
        titleView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        param.setMargins(0, 20, 0, 0);
        titleView.setPadding(0, 30, 0, 0);
        titleView.setLayoutParams(param);
        titleView.setText("status".equals(type) ? R.string.status : R.string.request_type);
        titleView.setGravity(Gravity.CENTER);

        builderSingle.setCustomTitle(titleView)
                .setView(dialogView);

        dialog = builderSingle.create();
        // Copied to a final local so the click listener can read it. It stays null for the
        // request-type dialog, where it is never read.
        final String[] finalStatusChoices = statusChoices;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if("status".equals(type)) {
                    statusSpinner.setText(finalStatusChoices[position]);
                } else {
                    String prevRequestType = requestTypeSpinner.getText().toString();
                    // Changing the request type clears the status, because each type offers a
                    // different status list. Picking the same type again keeps the status.
                    if(!prevRequestType.equals(requestTypeChoices[position])) {
                        statusSpinner.setText("");
                    }
                    requestTypeSpinner.setText(requestTypeChoices[position]);
                }
                dialog.dismiss();
            }
        });
        // The clear button empties only the field this dialog edits, then closes the dialog.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("status".equals(type)) {
                    statusSpinner.setText("");
                } else {
                    requestTypeSpinner.setText("");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        // Sizes the shown dialog window to 600 by 800 pixels.
        dialog.getWindow().setLayout(600, 800);
        return dialog;
    }
}
