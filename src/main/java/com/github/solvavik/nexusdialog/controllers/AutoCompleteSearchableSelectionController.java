package com.github.solvavik.nexusdialog.controllers;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice field whose list comes from the server as the user types: each search text runs
 * the task function in the background, and only the answer for the latest text is shown.
 */
public class AutoCompleteSearchableSelectionController extends SearchableSelectionController {

    private final ServiceLoadTask.TaskFunction taskFunction;
    /**
     * The latest search text. Answers for any other text are dropped.
     */
    private String searchText = "";

    public AutoCompleteSearchableSelectionController(Context context, String name, String labelText, boolean isRequired,
                                                     boolean isEnabled, String placeholder, ServiceLoadTask.TaskFunction taskFunction) {
        super(context, name, labelText, isRequired, isEnabled, placeholder, null);
        this.taskFunction = taskFunction;
    }

    @Override
    protected void search(String text) {
        searchText = text;
        // An empty text clears the list without calling the server, so the dialog opens empty.
        if (text.isEmpty()) {
            showItems(new ArrayList<String>(), new ArrayList<String>());
        } else {
            new ServiceLoadTask(this, text).execute();
        }
    }

    private void loaded(String text, List<String> values) {
        // Drops stale answers, e.g. the answer for "ab" arriving after the user has typed "abc".
        if (text.equals(searchText)) {
            showItems(values, new ArrayList<String>());
        }
    }

    /**
     * Runs the field's task function for one search text. Tasks run one after another, so the
     * function's search text is that of the running task.
     */
    public static class ServiceLoadTask extends AsyncTask<Void, Void, List<String>> {

        private final AutoCompleteSearchableSelectionController controller;
        private final String searchText;

        ServiceLoadTask(AutoCompleteSearchableSelectionController controller, String searchText) {
            this.controller = controller;
            this.searchText = searchText;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Written into the shared function right before the call, so the function must read
            // getSearchText inside doItOnBackground.
            controller.taskFunction.searchText = searchText;
            return controller.taskFunction.doItOnBackground();
        }

        @Override
        protected void onPostExecute(List<String> values) {
            controller.loaded(searchText, values);
        }

        /**
         * The lookup itself: it reads the typed text with getSearchText and returns the values
         * to offer.
         */
        public abstract static class TaskFunction {

            private String searchText;

            public String getSearchText() {
                return searchText;
            }

            public abstract List<String> doItOnBackground();
        }
    }
}
