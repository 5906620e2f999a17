/*
 * Base of the scanner's background tasks: an AsyncTask that its starter runs on the executor it
 * chooses (executeOnExecutor), so scans do not queue behind the app's other AsyncTasks.
 */
package com.lantavia.scanner;

import android.os.AsyncTask;

public abstract class CustomizableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
