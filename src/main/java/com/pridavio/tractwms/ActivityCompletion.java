/*
 * Final review screen for an order before its goods-inwards data is uploaded. It counts lines
 * without a saved change, and when any are incomplete on a real order it shows a warning; Upload
 * stays disabled until a missing-items reason is chosen. Upload saves the reason and notes into
 * OrderInfo, then builds one JSON document from the order, every line and each line's batches, and
 * posts it. Success clears all stored info and returns RESULT_OK. Back either unlocks an already
 * uploaded order or asks whether to upload first.
 */
package com.pridavio.tractwms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCompletion extends CommonMenuActivity {

    static final String ARG_ORDERNO = "orderNo";

    private static final String LOG_TAG = "ActivityCompletion";

    // JSON item keys
    static final String JSON_KEY_ORDER = "order";
    static final String JSON_KEY_LINES = "lines";
    static final String JSON_KEY_BATCHES = "batches";

    static final int MENU_ITEM_UPLOAD = 99990;
    static final int REQUEST_SAVE = 5555;

    private View mGrpWarning;
    private RadioGroup mRadMissing;
    private EditText mValNotes;
    private MenuItem mUpload;

    private int mOrderNo;

    /**
     * The group reports -1 when its check is cleared, as maybeSetWarning does, which disables
     * Upload; any real choice enables it. Nothing happens before onCreateOptionsMenu, since
     * mUpload is null until then.
     */
    private RadioGroup.OnCheckedChangeListener mRadMissingChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            if (mUpload != null) {
                mUpload.setEnabled(i != -1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completion);
        mGrpWarning = findViewById(R.id.grpWarning);
        mRadMissing = findViewById(R.id.radMissing);
        mRadMissing.setOnCheckedChangeListener(mRadMissingChanged);
        mValNotes = findViewById(R.id.valNotes);

        // On recreation the number comes from the saved bundle written by onSaveInstanceState
        // rather than from the intent.
        if (savedInstanceState == null) {
            mOrderNo = getIntent().getIntExtra(ARG_ORDERNO, -1);
        } else {
            mOrderNo = savedInstanceState.getInt(ARG_ORDERNO);
        }

        Order order = Order.get(mOrderNo);
        setTitle(String.format((Locale) null, "%d: %s", order.orderno, order.supcode));

        // Load the order info into the views
        OrderInfo orderInfo = OrderInfo.get(mOrderNo);
        if (orderInfo == null || orderInfo.uploaded_stamp != null) {
            // Shouldn't happen
            finish();
            if (orderInfo == null) {
                return;
            }
        }
        mValNotes.setText(orderInfo.notes);

        // This runs before the menu exists, so mUpload is still null here; the menu methods work
        // out the enabled state from the warning's visibility instead.
        maybeSetWarning();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_ORDERNO, mOrderNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mUpload = menu.add(0, MENU_ITEM_UPLOAD, MENU_ITEM_UPLOAD, R.string.upload);
        mUpload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Upload is enabled unless the warning is visible with no reason checked; for example, a
        // visible warning and nothing checked gives !(true && true) = false.
        mUpload.setEnabled(!(mGrpWarning.getVisibility() == View.VISIBLE && mRadMissing.getCheckedRadioButtonId() == -1));
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        mUpload.setEnabled(!(mGrpWarning.getVisibility() == View.VISIBLE && mRadMissing.getCheckedRadioButtonId() == -1));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_ITEM_UPLOAD:
                maybeUpload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // If the data has not been uploaded, prompt the user before going back
        OrderInfo orderInfo = OrderInfo.get(mOrderNo);
        if (orderInfo == null) {
            return;
        }
        // An uploaded order only needs its lock released; with a null callback, leaving the screen
        // does not wait for the unlock result.
        if (orderInfo.uploaded_stamp != null) {
            OrdersService.get().unlockOrder(this, mOrderNo, null);
            super.onBackPressed();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(R.string.upload_or_cancel)
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.upload,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        maybeUpload();
                    }
                })
            .setNegativeButton(R.string.back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the framework's back handling directly, bypassing this override so
                        // the dialog is not shown again; no unlock request is sent on this path.
                        ActivityCompletion.super.onBackPressed();
                        // User doesn't want to upload
                    }
                });
        builder.create().show();
    }

    private void maybeSetWarning() {
        // A line counts as incomplete when no LineInfo exists for its stockcode or that info has
        // no last_changed_stamp.
        ArrayList<Line> lines = Line.getAll("_id");

        int countInc = 0;

        for (Line line : lines) {
            LineInfo lineInfo = LineInfo.get(line.stockcode);
            if (lineInfo == null || lineInfo.last_changed_stamp == null) {
                countInc++;
            }
        }

        // The warning is shown only for positive order numbers; for example, 3 incomplete lines on
        // order 0 keep it hidden, so no reason is demanded.
        mGrpWarning.setVisibility((countInc > 0 && Order.get(mOrderNo).orderno > 0) ? View.VISIBLE : View.GONE);

        // If any lines are incomplete then switch off the Upload menu item
        // (it is switched on again once the user selects a reason)
        if (mUpload != null)
            mUpload.setEnabled(countInc == 0);

        if (countInc > 0) {
            // Clearing the check forces a fresh reason each time the warning is evaluated; the
            // message gets the total and incomplete counts, for example 10 lines with 3
            // incomplete.
            mRadMissing.clearCheck();
            String message = getString(R.string.order_info_incomplete, lines.size(), countInc);
            ((TextView) findViewById(R.id.labWarning)).setText(message);
        }
    }

    private void maybeUpload() {
        OrderInfo orderInfo = OrderInfo.get(mOrderNo);

        if (mGrpWarning.getVisibility() == View.VISIBLE) {

            if (mRadMissing.getCheckedRadioButtonId() == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("Reason for missing items required")
                    .setPositiveButton(R.string.ok, null);
                builder.create().show();
                return;
            }

            // The checked radio button's tag, not its label, is stored as the missing-line marker,
            // so each button in the layout must carry a String tag.
            orderInfo.missing_line_marker = (String) findViewById(mRadMissing.getCheckedRadioButtonId()).getTag();
        }

        orderInfo.notes = mValNotes.getText().toString();
        // Reason and notes are saved before the upload, so a failed attempt and its retry both
        // read them back from the database.
        orderInfo.insertOrReplace();
        upload();
    }

    // Build the JSON for the order, then upload it
    private void upload() {

        // Null means a JSONException was already logged to Crashlytics; nothing is posted and no
        // message is shown.
        JSONObject json = makeJson();
        if (json == null) {
            return;
        }

        final Context context = this;
        DownloadJSON.get().postJSON(this, "goodsinwards", json, getString(R.string.uploading_order_details), getString(R.string.uploading), null, new DownloadTask.OnCompletion() {
            @Override
            public void onTransferCompleted(DownloadTask.Result result) {
                if (result.isOK()) {

                    Toast.makeText(context, R.string.uploaded, Toast.LENGTH_LONG).show();

                    // Clear the stored info ready for a fresh start
                    DB.sharedInstance.deleteAllInfo();

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Failed to Upload so Alert the user and leave the completion page active so the user can try again
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(R.string.upload_failed).setMessage(result.getError()).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The retry calls upload again, which rebuilds the JSON from
                                    // the database instead of resending the earlier payload.
                                    upload();
                                }
                            });
                    builder.create().show();
                }
            }
        });
    }

    private JSONObject makeJson() {

        Log.d(LOG_TAG, "upload");

        JSONObject json;
        try {
            json = new JSONObject();
            // ORDER info
            OrderInfo orderInfo = OrderInfo.get(mOrderNo);
            // With org.json, putting a null value removes the key, so a missing OrderInfo yields a
            // document with no order entry rather than an explicit null.
            json.put(JSON_KEY_ORDER, orderInfo == null ? null : orderInfo.toJSON());

            // LINE info & LINE BATCHES info
            ArrayList<LineInfo> infos = LineInfo.getAll();
            JSONArray items = new JSONArray();
            // The result has the shape {order: {...}, lines: [{...line fields, batches: [...]},
            // ...]}; every stored LineInfo is included, each with the batches found by its
            // stockcode.
            for (LineInfo info : infos) {
                JSONObject lineJson = info.toJSON();
                ArrayList<BatchInfo> batches = BatchInfo.getAll(info.stockcode);
                JSONArray batchList = new JSONArray();
                for (BatchInfo batch : batches) {
                    batchList.put(batch.toJSON());
                }
                lineJson.put(JSON_KEY_BATCHES, batchList);
                items.put(lineJson);
            }
            json.put(JSON_KEY_LINES, items);

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            return null;
        }
        return json;
    }
}
