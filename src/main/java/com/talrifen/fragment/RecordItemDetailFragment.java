/*
 * Shows one record's details, or only a prompt to choose a record when the fragment gets no
 * arguments. onCreate reads the record, app, tab and attribute name from the arguments and stores
 * the last record id and attribute name in application-wide state. onCreateView builds, in code, a
 * label/value row for each attribute, then the assignee rows, the document rows, the update or
 * show button and, when the app has a timer, the timer controls. The timer click handler, the
 * listener handed to RecordItemDetailActivity and initTimerResponse all read and change the shared
 * timerStatus and timerStartDate fields. Each timer request goes through saveTimer and is tracked
 * in a CompositeDisposable that onDestroy disposes.
 */
package com.talrifen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talrifen.MaximobileApplication;
import com.talrifen.activity.UpdateRecordActivity;
import com.talrifen.activity.DocChooseActivity;
import com.talrifen.activity.R;
import com.talrifen.activity.RecordItemDetailActivity;
import com.talrifen.model.App;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.RecordListResponse.Record;
import com.talrifen.model.RecordListResponse.Record.Attribute;
import com.talrifen.model.User;
import com.talrifen.model.Utils;
import com.talrifen.service.WSResponse;
import com.talrifen.service.dto.TimerRequestDto;
import com.talrifen.service.dto.TimerResponse;
import com.talrifen.views.MaximobileDialog;
import com.talrifen.views.StartTimerController;
import com.talrifen.views.TimerStatusChangeListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.grantland.widget.AutofitHelper;

public class RecordItemDetailFragment extends Fragment {

    /**
     * Argument key for the Serializable record. Only when this key is present are mRecord,
     * timerStartDate and timerStatus set in onCreate.
     */
    public static final String ARG_RECORD = "item_record";
    /**
     * Request code for both forwardRecord and showRecord. Both call the host activity's
     * startActivityForResult, so the result goes to that activity's onActivityResult, not to this
     * fragment.
     */
    public static final int UPDATE_RECORD = 100;
    /**
     * The record this fragment is presenting.
     */
    private Record mRecord;

    /**
     * Read from the arguments. It is forwarded unchanged to the document screen and the update
     * screen.
     */
    private String attributeName;
    private UpdateRecordActivity updateRecordActivity;

    /**
     * Null or non-null changes what is shown: with no tab, numeric values may get a warning
     * colour; with a tab, the show button can appear. It is also passed to the app's update and
     * route checks.
     */
    private String tab;
    /**
     * onCreateView dereferences this without a null check whenever the record has an attribute
     * list, so the "app" argument must come with such a record.
     */
    private App app;
    TextView timerDate;

    Button timerBtn;
    /**
     * An empty value means no timer is running. Every place that changes it also keeps timerStatus
     * in step with it.
     */
    public String timerStartDate;
    /**
     * Formats local clock times for the timer, using TIMER_FORMAT and the default locale.
     */
    DateFormat dateFormat = new SimpleDateFormat(Utils.AllConstants.TIMER_FORMAT);
    TimerStatusChangeListener timerStatusChangeListener;

    /**
     * "STARTTIMER" means no timer is running, so the button will start one. "STOPTIMER" means a
     * timer is running. It is assigned in onCreate only when the record argument is present.
     */
    private String timerStatus;
    /**
     * True when the arguments are missing or empty. onCreateView then returns a single prompt
     * TextView and builds nothing else.
     */
    private boolean noRecord;
    /**
     * Holds the timer network subscriptions so onDestroy can cancel any that are still pending.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * The framework recreates fragments through a public no-argument constructor, so all inputs
     * come from the arguments bundle.
     */
    public RecordItemDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any non-empty bundle clears noRecord, even a bundle that lacks ARG_RECORD.
        if(getArguments() != null && getArguments().size() != 0) {
            noRecord = false;
            if (getArguments().containsKey(ARG_RECORD)) {

                mRecord = (Record) getArguments().getSerializable(ARG_RECORD);

                timerStartDate = mRecord.getTimerStartDate();
                // The status follows the start date. An empty or null start date gives
                // "STARTTIMER"; any non-empty string gives "STOPTIMER", so the screen opens with a
                // running timer shown.
                timerStatus = TextUtils.isEmpty(mRecord.getTimerStartDate()) ? "STARTTIMER" : "STOPTIMER";

                // Remembers the record id application-wide, next to the attribute name stored
                // below.
                MaximobileApplication.get().setLastRecordId(mRecord.getRecordId());
            }

            if (getArguments().containsKey("app")) {

                app = (App) getArguments().getSerializable("app");
            }
            if (getArguments().containsKey("tab")) {
                tab = getArguments().getString("tab");
            }

            if (getArguments().containsKey("attributeName")) {
                attributeName = getArguments().getString("attributeName");
                MaximobileApplication.get().setLastAttributeName(attributeName);
            }
        }else{
            noRecord = true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The prompt is created in code, taking its context from the container, and no layout is
        // inflated.
        if(noRecord)
        {
            TextView chooseRecordTextView = new TextView(container.getContext());
            chooseRecordTextView.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Bold.ttf"));
            chooseRecordTextView.setText(getString(R.string.choose_record_item));
            chooseRecordTextView.setTextSize(20);
            chooseRecordTextView.setGravity(Gravity.CENTER);
            return chooseRecordTextView;
        }else {
            // Inflate the layout containing a title and body text.
            final View rootView = inflater
                    .inflate(R.layout.fragment_demanditem_detail, container, false);

            TextView titleRd = rootView.findViewById(R.id.title_rd);

            TextView titleAssignedText = rootView.findViewById(R.id.title_assigned);
            titleRd.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
            titleAssignedText.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
            // The title reads as the record_no string followed by " #" and the record id.
            titleRd.setText(getString(R.string.record_no) + " #" + mRecord.getRecordid());
            // Setup the main table,with all the attributes. An empty list gives no rows but still
            // gets the assignees, documents, buttons and timer below.
            if (mRecord.getAttributeList() != null) {
                // Each attribute becomes one horizontal row with a label and a value, followed by
                // a 1dp gray divider. Rows appear in list order.
                int rowCount = mRecord.getAttributeList().size();
                LinearLayout labelsLinearLayout = rootView.findViewById(R.id.label_cont);
                for (int i = 0; i < rowCount; i++) {
                    Attribute attribute = mRecord.getAttributeList().get(i);
                    LinearLayout rowLinearLayout = new LinearLayout(labelsLinearLayout.getContext());
                    LayoutParams linearLayoutParams = new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    rowLinearLayout.setLayoutParams(linearLayoutParams);
                    rowLinearLayout.setPadding(0, Utils.dpToPx(4, getContext()), 0, Utils.dpToPx(4, getContext()));

                    TextView label = new TextView(labelsLinearLayout.getContext());

                    String labelText = attribute.getLabel();
                    label.setText(labelText);
                    label.setTextSize(14);
                    label.setTextColor(getResources().getColor(R.color.black));
                    label.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
                    // Width 0 with weight 1 here, against weight 2 on the value, gives the label
                    // one third of the row and the value two thirds.
                    LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                    labelParam.leftMargin = Utils.dpToPx(10, getActivity());
                    labelParam.topMargin = Utils.dpToPx(5, getActivity());
                    labelParam.bottomMargin = Utils.dpToPx(5, getActivity());
                    label.setLayoutParams(labelParam);

                    label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    label.setMaxLines(2);
                    rowLinearLayout.addView(label);
                    // AutofitHelper shrinks the label's text size so the text fits within its
                    // two-line limit.
                    AutofitHelper.create(label);
                    TextView valueView = new TextView(labelsLinearLayout.getContext());
                    String fieldType = attribute.getDataType();

                    String value = attribute.getAttributeValue();
                    // For YORN fields only the string "1" shows as yes. Anything else, null
                    // included, shows as no.
                    if ("YORN".equals(fieldType)) {

                        valueView.setText(getString("1".equals(value) ? R.string.yes : R.string.no));
                    } else if ("DATE".equals(fieldType)) {
                        String dateStr = "";
                        if (!TextUtils.isEmpty(value)) {
                            // Keeps the first ten characters, the yyyy-MM-dd part of a value such
                            // as yyyy-MM-ddTHH:mm:ss. A non-empty value must therefore be at least
                            // ten characters long.
                            dateStr = value.substring(0, 10);
                        }
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            // An empty value leaves dateStr as "". That fails to parse, so the
                            // catch below shows an empty cell.
                            Date dateinput = sdf.parse(dateStr);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                            // A parsed date is shown in the "d MMM yyyy" pattern, with the month
                            // name taken from the default locale.
                            valueView.setText(dateFormat.format(dateinput));
                        } catch (ParseException ex) {
                            valueView.setText(dateStr);
                        }
                    } else if (fieldType.equals("DATETIME")) {
                        valueView.setText(value);

                    } else if (fieldType.equals("TIME") || fieldType.equals("DURATION")) {
                        valueView.setText(value);


                    } else {
                        valueView.setText(value);
                    }

                    valueView.setTextSize(14);
                    valueView.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
                    // This colour rule applies only when no tab is set. A value that parses as an
                    // integer above 54 is drawn in progresscolor, but only when the label equals
                    // the exact literal below. For example, "60" under that label is highlighted,
                    // while "54" stays blue.
                    if (tab == null) {
                        try {
                            int numericValue = Integer.parseInt(value);
                            if (numericValue > 54 && "S\u00fcre".equals(labelText)) {
                                valueView.setTextColor(getResources().getColor(R.color.progresscolor));
                            } else {
                                valueView.setTextColor(getResources().getColor(R.color.detailvalblue));
                            }
                        } catch (Exception ex) {
                            valueView.setTextColor(getResources().getColor(R.color.detailvalblue));
                        }
                    } else {
                        valueView.setTextColor(getResources().getColor(R.color.detailvalblue));
                    }
                    LinearLayout.LayoutParams attributeParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
                    attributeParam.rightMargin = Utils.dpToPx(10, getActivity());
                    attributeParam.topMargin = Utils.dpToPx(5, getActivity());
                    attributeParam.bottomMargin = Utils.dpToPx(10, getActivity());
                    valueView.setLayoutParams(attributeParam);

                    // The length is measured on the text actually shown, after YORN or DATE
                    // formatting. A 41-character value is left-aligned; 40 characters or fewer are
                    // right-aligned.
                    if (valueView.getText().toString().length() > 40) {
                        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else {
                        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }
                    valueView.setMaxLines(2);
                    // Lets the value text shrink to fit its two lines, the same way the label
                    // does.
                    AutofitHelper.create(valueView);
                    rowLinearLayout.addView(valueView);
                    labelsLinearLayout.addView(rowLinearLayout);

                    View divider = new View(labelsLinearLayout.getContext());
                    LinearLayout.LayoutParams divLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(1, getActivity()));
                    divider.setLayoutParams(divLayoutParams);
                    divider.setBackgroundColor(getResources().getColor(R.color.graybg));
                    labelsLinearLayout.addView(divider);
                }
                // The assignees section is built only inside the attribute-list branch. An empty
                // or missing assignee list hides the "assigned" heading instead.
                if (Utils.isNotEmpty(mRecord.getAssignList())) {
                    LinearLayout labelsAssignedLinearLayout = rootView.findViewById(R.id.label_assigned_cont);
                    for (String label : mRecord.getAssignList()) {

                        // Each assignee row has a fixed height of 44dp, the same as each document
                        // row below.
                        RelativeLayout.LayoutParams assignLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(44, getActivity()));

                        TextView assigned = new TextView(labelsLinearLayout.getContext());
                        assigned.setText(label);
                        assigned.setTextSize(14);
                        assigned.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
                        assigned.setTextColor(getResources().getColor(R.color.black));
                        assigned.setPadding(Utils.dpToPx(10, getActivity()), Utils.dpToPx(5, getActivity()), 0, Utils.dpToPx(5, getActivity()));
                        assigned.setLayoutParams(assignLayoutParam);
                        assigned.setGravity(Gravity.CENTER_VERTICAL);

                        labelsAssignedLinearLayout.addView(assigned);

                        View divider = new View(labelsLinearLayout.getContext());
                        LinearLayout.LayoutParams divLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(1, getActivity()));
                        divider.setLayoutParams(divLayoutParams);
                        divider.setBackgroundColor(getResources().getColor(R.color.graybg));
                        labelsAssignedLinearLayout.addView(divider);
                    }
                } else {
                    titleAssignedText.setVisibility(View.GONE);
                }

                // Each document becomes a 44dp row with its name aligned left and a chevron icon
                // aligned right, followed by a divider.
                if (Utils.isNotEmpty(app.getDocs())) {
                    LinearLayout docsLinearLayout = rootView.findViewById(R.id.docs_cont);
                    for (DocChooseModel doc : app.getDocs()) {

                        RelativeLayout rowLinearLayout = new RelativeLayout(docsLinearLayout.getContext());
                        RelativeLayout.LayoutParams linearLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(44, getActivity()));
                        rowLinearLayout.setLayoutParams(linearLayoutParam);
                        rowLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

                        TextView label = new TextView(labelsLinearLayout.getContext());
                        label.setText(doc.getDocName());
                        label.setTextSize(14);
                        label.setTextColor(getResources().getColor(R.color.black));
                        label.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
                        RelativeLayout.LayoutParams labelLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        // -1 is RelativeLayout.TRUE, which pins the label to the parent's left
                        // edge.
                        labelLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        labelLayoutParam.leftMargin = Utils.dpToPx(10, getActivity());
                        labelLayoutParam.topMargin = Utils.dpToPx(5, getActivity());
                        labelLayoutParam.bottomMargin = Utils.dpToPx(5, getActivity());
                        label.setLayoutParams(labelLayoutParam);
                        rowLinearLayout.addView(label);

                        ImageView icon = new ImageView(labelsLinearLayout.getContext());
                        icon.setBackgroundResource(R.drawable.ic_chevron_right_black_24dp);

                        RelativeLayout.LayoutParams iconLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        // Pins the chevron to the right edge, opposite the document name.
                        iconLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        iconLayoutParam.rightMargin = Utils.dpToPx(10, getActivity());
                        iconLayoutParam.topMargin = Utils.dpToPx(5, getActivity());
                        iconLayoutParam.bottomMargin = Utils.dpToPx(10, getActivity());
                        icon.setLayoutParams(iconLayoutParam);

                        rowLinearLayout.addView(icon);
                        docsLinearLayout.addView(rowLinearLayout);

                        View divider = new View(labelsLinearLayout.getContext());
                        LinearLayout.LayoutParams divLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(1, getActivity()));
                        divider.setLayoutParams(divLayoutParams);
                        divider.setBackgroundColor(getResources().getColor(R.color.graybg));
                        docsLinearLayout.addView(divider);

                        // The click handler captures this loop's doc. Tapping the row opens
                        // DocChooseActivity read-only for that document, together with the
                        // attribute name and record id.
                        rowLinearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intent = new Intent(getActivity(), DocChooseActivity.class);
                                intent.putExtra("doc", doc);
                                intent.putExtra("readOnly", true);
                                intent.putExtra("attributeName", attributeName);
                                intent.putExtra("recordId", mRecord.getRecordid());
                                startActivity(intent);
                            }
                        });

                    }

                }

                ((RecordItemDetailActivity) getActivity()).setIsRoute(false);

                Button updateButton = rootView.findViewById(R.id.rtupdate);


                // The update button's visibility comes from app.getUpdateStatus for this record
                // and tab. The show-button logic below also depends on it.
                updateButton.setVisibility(app.getUpdateStatus(mRecord, tab) ? View.VISIBLE : View.GONE);

                // Overrides the false route flag set just before with the app's real route status
                // for this record and tab.
                boolean route = app.getRouteStatus(mRecord, tab);
                ((RecordItemDetailActivity) getActivity()).setIsRoute(route);
                // These views are looked up before addTimer runs because addTimer, its listener
                // and initTimerResponse all write to them.
                timerDate = rootView.findViewById(R.id.rtTimerDate);
                timerBtn = rootView.findViewById(R.id.rtTimer);
                if (app.getHasTimer()) {
                    addTimer();
                }

                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        forwardRecord();
                    }
                });

                updateButton.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
                updateButton.setTextSize(20);
                Button showButton = rootView.findViewById(R.id.show);

                // The read-only show button appears only when a tab is set and the update button
                // is hidden. This way at most one of the two buttons is visible.
                if (tab != null) {
                    if (updateButton.getVisibility() == View.GONE) {
                        showButton.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
                        showButton.setTextSize(20);
                        showButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showRecord();
                            }
                        });
                        showButton.setVisibility(View.VISIBLE);
                    } else {
                        showButton.setVisibility(View.GONE);
                    }

                } else {
                    showButton.setVisibility(View.GONE);
                }
            }
            return rootView;
        }
    }

    /**
     * Opens UpdateRecordActivity in edit mode. It passes the current timer start date and also
     * stores the app and tab as the application's current ones.
     */
    public void forwardRecord() {
        Intent intent = new Intent(getActivity(), UpdateRecordActivity.class);
        intent.putExtra("isCreateRecord", false);
        intent.putExtra("app", app);
        MaximobileApplication.get().setCurrentApp(app);
        MaximobileApplication.get().setCurrentTab(tab);

        intent.putExtra("recordId", mRecord.getRecordid());
        intent.putExtra("timerStartDate", timerStartDate);
        intent.putExtra("attributeName", attributeName);
        getActivity().startActivityForResult(intent, UPDATE_RECORD);
    }

    /**
     * Does the same as forwardRecord but marks the screen read-only and passes no timer start
     * date.
     */
    public void showRecord() {
        Intent intent = new Intent(getActivity(), UpdateRecordActivity.class);
        intent.putExtra("isCreateRecord", false);
        intent.putExtra("app", app);
        intent.putExtra("readOnly", Boolean.TRUE);
        MaximobileApplication.get().setCurrentApp(app);
        MaximobileApplication.get().setCurrentTab(tab);

        intent.putExtra("recordId", mRecord.getRecordid());

        intent.putExtra("attributeName", attributeName);
        getActivity().startActivityForResult(intent, UPDATE_RECORD);
    }

    /**
     * Sets up the timer controls from timerStatus. It registers a listener so
     * RecordItemDetailActivity can push a new start date, and wires the button to send start or
     * stop requests. It runs only when the app has a timer.
     */
    private void addTimer() {
        timerDate.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
        timerDate.setAllCaps(false);
        timerDate.setTag("startTimerDate");
        // A stopped timer hides the date. A running timer shows its start date.
        timerDate.setVisibility(timerStatus.equals("STARTTIMER") ? View.GONE : View.VISIBLE);
        timerDate.setText(!timerStatus.equals("STARTTIMER") ? timerStartDate : "");
        timerBtn.setTag("startTimer");
        timerBtn.setTextSize(20);
        timerBtn.setVisibility(View.VISIBLE);
        timerBtn.setText(getString(timerStatus.equals("STARTTIMER") ? R.string.start_timer : R.string.stop_timer));
        timerBtn.setTypeface(Utils.loadFontTypeface(getActivity(), "fonts/Roboto-Light.ttf"));
        timerBtn.setAllCaps(false);
        timerBtn.setEnabled(true);
        // The button's colour shows the state: buttonColor while stopped, timer_date_color while
        // running.
        timerBtn.setBackgroundColor(timerStatus.equals("STARTTIMER") ? getContext().getResources().getColor(R.color.buttonColor) : getContext().getResources().getColor(R.color.timer_date_color));


        // Turns a null start date into "" and derives the status again. For example,
        // onStatusChanged(null) gives STARTTIMER, the start text, buttonColor and a hidden date. A
        // non-empty date gives STOPTIMER and shows that date.
        timerStatusChangeListener = new TimerStatusChangeListener() {
            @Override
            public void onStatusChanged(String timerStartDate) {
                RecordItemDetailFragment.this.timerStartDate = timerStartDate;
                RecordItemDetailFragment.this.timerStartDate = RecordItemDetailFragment.this.timerStartDate != null ? RecordItemDetailFragment.this.timerStartDate : "";
                timerStatus = TextUtils.isEmpty(RecordItemDetailFragment.this.timerStartDate) ? "STARTTIMER" : "STOPTIMER";

                timerBtn.setText(getString(timerStatus.equals("STARTTIMER") ? R.string.start_timer : R.string.stop_timer));

                timerBtn.setBackgroundColor(timerStatus.equals("STARTTIMER") ? getContext().getResources().getColor(R.color.buttonColor) : getContext().getResources().getColor(R.color.timer_date_color));

                timerDate.setVisibility(timerStatus.equals("STARTTIMER") ? View.GONE : View.VISIBLE);
                timerDate.setText(!timerStatus.equals("STARTTIMER") ? RecordItemDetailFragment.this.timerStartDate : "");

            }
        };
        ((RecordItemDetailActivity) getActivity()).setTimerStatusChangedListener(timerStatusChangeListener);

        // Every click builds a request with the app, the record id, and the current user and
        // session. Only timerRequestDto is passed on to saveTimer.
        timerBtn.setOnClickListener(v -> {
            final TimerRequestDto timerRequestDto = new TimerRequestDto();
            final TimerRequestDto finishTimerRequestDto = new TimerRequestDto();
            timerRequestDto.setApp(app.getApp());
            timerRequestDto.setRecordId(mRecord.getRecordId());
            timerRequestDto.setUserId(User.getInstance().getUserid());
            timerRequestDto.setSessionId(User.getInstance().getSessionId());
            // Removes line breaks so the header value is a single line.
            final String authDigest = Utils.getAuthHeaderVal().replace("\n", "").replace("\r", "");
            if (timerStatus.equals("STOPTIMER")) {
                // For a running timer, the controller is opened with the current start date. A
                // request is sent only when the finish listener returns both a non-empty start
                // date and a non-empty end date; otherwise nothing happens.
                StartTimerController startTimerController = new StartTimerController(getContext(), getFragmentManager(), timerStartDate);
                startTimerController.setFinishTimerListener((startDate, endDate) -> {

                    if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {


                        timerRequestDto.setOperation("STOPTIMER");
                        timerRequestDto.setStartDate(startDate);
                        timerRequestDto.setEndDate(endDate);



                        finishTimerRequestDto.setOperation("STOPTIMER");

                        saveTimer(timerRequestDto, authDigest);
                    }
                });

            } else {
                // The start request carries no dates. The local start time is recorded in
                // initTimerResponse only after the server reports success.
                timerRequestDto.setOperation("STARTTIMER");
                finishTimerRequestDto.setOperation("STOPTIMER");
                finishTimerRequestDto.setStartDate(dateFormat.format(Calendar.getInstance().getTime()));

                saveTimer(timerRequestDto, authDigest);


            }


        });


    }

    /**
     * Starting and stopping both use the startTimer service call, with the operation field telling
     * them apart. The call runs on the io scheduler and its result is handled on the main thread.
     * Failures show a dialog with the message WSResponse builds from the request and the
     * throwable.
     */
    private void saveTimer(TimerRequestDto timerRequestDto, String authDigest) {
        disposable.add(MaximobileApplication.get().getMaximobileServiceRx().startTimer(
                authDigest,
                timerRequestDto)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerResponse -> initTimerResponse(timerResponse, timerRequestDto),
                        throwable -> {
                            new MaximobileDialog(getContext(), false, new WSResponse(timerRequestDto, throwable).getErrorMessage());
                        }));

    }

    /**
     * On response code "2000" the state flips based on the current timerStatus, not on the
     * request's operation, and the activity is then told that the timer changed. Any other code
     * shows a dialog with the message WSResponse builds from the request and response.
     */
    private void initTimerResponse(TimerResponse timerResponse, TimerRequestDto request) {


        if (timerResponse.getResponseCode().equals("2000")) {
            if (timerStatus.equals("STARTTIMER")) {
                timerStatus = "STOPTIMER";
                // The start date is the device clock at the moment the response arrives, formatted
                // with TIMER_FORMAT. It is not a value returned by the server.
                timerStartDate = dateFormat.format(Calendar.getInstance().getTime());


                timerDate.setText(dateFormat.format(Calendar.getInstance().getTime()));
                timerDate.setVisibility(View.VISIBLE);
                timerBtn.setText(getString(R.string.stop_timer));
                timerBtn.setBackgroundColor(getContext().getResources().getColor(R.color.timer_date_color));


            } else {
                // Clearing the start date keeps it consistent with STARTTIMER, which is the same
                // rule the status listener follows.
                timerStartDate = "";
                timerStatus = "STARTTIMER";


                timerDate.setVisibility(View.GONE);
                timerBtn.setText(getString(R.string.start_timer));
                timerBtn.setBackgroundColor(getContext().getResources().getColor(R.color.buttonColor));
            }


            ((RecordItemDetailActivity) getActivity()).setTimerChanged(true);

        } else {
            // On failure the timer state and button are left unchanged, so the user can try again.
            new MaximobileDialog(getContext(), false, new WSResponse(request, timerResponse).getErrorMessage());
        }

    }

    /**
     * Only calls super; nothing is refreshed when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A timer reply that comes after the screen is gone is dropped, as it would update views
        // of a detached fragment.
        disposable.dispose();
        super.onDestroy();
    }
}
