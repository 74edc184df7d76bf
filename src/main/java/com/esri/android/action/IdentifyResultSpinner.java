package com.esri.android.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.core.tasks.identify.IdentifyResult;

import java.util.List;

/**
 * The extension of the android.widget.Spinner class which allows users to display detailed identify results in popup windows.
 */
public class IdentifyResultSpinner extends Spinner {

  /**
   * Creates a new IdentifyResultSpinner instance with a given identify results.<br>
   * The list of identify results forms a list from which users can choose which identify result is to be displayed in full detail.<br>
   * @param context context of calling activity or application.
   * @param identifyResults identify results.  
   */
  public IdentifyResultSpinner(Context context, List<IdentifyResult> identifyResults) {
    // The prompt appears as the title of the popup list the spinner opens when tapped.
    super(context);
    setPrompt("Results List");

    // The adapter keeps the list itself, and the details task later reads entries back from it by
    // the chosen position.
    IdentifyResultSpinnerAdapter adapter = new IdentifyResultSpinnerAdapter(context, identifyResults);
    setAdapter(adapter);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A tap on an entry opens a details dialog for that position rather than only changing the
    // selection.
    super.onClick(dialog, which);
    new IdentifyResultSpinner.LoadDetailsTask().execute(new Integer[] { new Integer(which) });
  }

  /**
   * Shows a "Loading details..." dialog while the result view is built, then swaps it for the
   * details dialog.
   */
  private class LoadDetailsTask extends AsyncTask<Integer, Void, Void> {
    AlertDialog detailsDialog;
    AlertDialog loadingDialog;
    Integer position;
    ScrollView scrollView;

    private LoadDetailsTask() {
    }

    @Override
    protected Void doInBackground(Integer... integers)
    {
      return loadDetails(integers);
    }

    protected Void loadDetails(Integer[] integers)
    {
      // The position must be a valid index into the adapter's results, or the get below throws.
      this.position = integers[0];
      this.scrollView = new ScrollView(IdentifyResultSpinner.this.getContext());
      HorizontalScrollView horizontalScrollView = new HorizontalScrollView(IdentifyResultSpinner.this.getContext());
      IdentifyResultView resultView = new IdentifyResultView(IdentifyResultSpinner.this.getContext(), ((IdentifyResultSpinnerAdapter)IdentifyResultSpinner.this.getAdapter()).results.get(this.position.intValue()));
      horizontalScrollView.addView(resultView);
      this.scrollView.addView(horizontalScrollView);
      // The details dialog must already exist here; onPreExecute creates it before this runs.
      this.detailsDialog.setView(this.scrollView);
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      showDetails(result);
    }

    @Override
    protected void onPreExecute()
    {
      // Both dialogs are created here, before the background step, so loadDetails can set a view
      // on detailsDialog.
      AlertDialog.Builder loadingBuilder = new AlertDialog.Builder(IdentifyResultSpinner.this.getContext());
      loadingBuilder.setTitle("Details");
      this.loadingDialog = loadingBuilder.create();
      TextView loadingView = new TextView(IdentifyResultSpinner.this.getContext());
      loadingView.setText("Loading details...");
      this.loadingDialog.setView(loadingView);
      this.loadingDialog.show();
      AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(IdentifyResultSpinner.this.getContext());
      detailsBuilder.setTitle("Details");
      this.detailsDialog = detailsBuilder.create();
    }

    protected void showDetails(Void result)
    {
      // The details dialog is shown before the loading dialog is dismissed, so a dialog stays on
      // screen throughout.
      this.detailsDialog.show();
      this.loadingDialog.dismiss();
    }
  }
}
