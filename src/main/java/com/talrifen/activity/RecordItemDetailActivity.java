package com.talrifen.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talrifen.fragment.RecordItemDetailFragment;
import com.talrifen.views.TimerStatusChangeListener;

/**
 * One record's details: hosts RecordItemDetailFragment with this screen's extras (item_record,
 * app, tab and attributeName) as its arguments. It answers RESULT_OK to the list when a form
 * saved or routed the record, or when the timer changed, so the list reloads.
 */
public class RecordItemDetailActivity extends AppCompatActivity {

    private boolean isRoute;
    private TimerStatusChangeListener timerStatusChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            RecordItemDetailFragment fragment = new RecordItemDetailFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * A form that saved or routed the record closes this screen too, since its details are now
     * out of date; the list shows the record's new state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The fragment reports whether the record can be routed from its tab; no action on this
     * screen depends on it.
     */
    public void setIsRoute(boolean isRoute) {
        this.isRoute = isRoute;
    }

    /**
     * The fragment's hook for timer changes made on another screen; the forms started from here
     * report none, so it is only kept.
     */
    public void setTimerStatusChangedListener(TimerStatusChangeListener timerStatusChangeListener) {
        this.timerStatusChangeListener = timerStatusChangeListener;
    }

    public void setTimerChanged(boolean timerChanged) {
        if (timerChanged) {
            setResult(RESULT_OK);
        }
    }
}
