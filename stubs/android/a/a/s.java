/*
 * Stand-in: the background task type of an outside library that the barcode code names by its
 * obfuscated name; the lookups of the barcode library hand one back. It is an AsyncTask.
 */
package android.a.a;

import android.os.AsyncTask;

public abstract class s<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
