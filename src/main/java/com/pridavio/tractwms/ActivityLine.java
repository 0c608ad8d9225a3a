/*
 * Shows one product line and its batches, lets the user add, delete and edit batches, and checks
 * them before leaving. onCreate loads the Line and its LineInfo by product id, creating a LineInfo
 * and one blank batch when none exists, then takes a backup snapshot as the baseline for later
 * comparison. onResume and the batch buttons reload the batch cursor and recompute totals, and
 * totals are written back to LineInfo only when live batches differ from the backup. isChanged
 * compares LineInfo stamps against the snapshot to drive the Save item and the unsaved-changes
 * prompt, which offers save (through maybeSave validation), discard (restore from backup) or
 * cancel.
 */
package com.pridavio.tractwms;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityLine extends CommonMenuActivity {

    private static final String LOG_TAG = "ActivityLine";

    /**
     * Key for the product id in the launching intent and the saved-state bundle; also passed on to
     * ActivityProductInfo.
     */
    static final String ARG_PRODUCTID = "productId";
    static final int BLOCKS_MIN = 1, BLOCKS_MAX = 9999;
    static final double CASES_MIN = 0, CASES_MAX = 10000;

    private TextView mValBatchesTotal, mLabBatchesTitle;

    private Line mLine;
    /**
     * mLineInfo is the live record; mBackupInfo is the backup variant read back after each
     * snapshot, compared only by last_changed_stamp.
     */
    private LineInfo mLineInfo, mBackupInfo;

    private BatchViewAdapter mBatchAdapter;

    /**
     * Used both as the Save item's id and as its menu order value.
     */
    static final int MENU_ITEM_SAVE = 99990;

    private MenuItem mSave;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mFinishOn.add(WappieMessagingService.Directive.UNLOCK);

        setContentView(R.layout.activity_line);

        mLabBatchesTitle = findViewById(R.id.labBatches);
        mValBatchesTotal = findViewById(R.id.valBatchesTotal);

        int productId;
        // First launch reads the id from the intent; after recreation it comes from the bundle
        // written by onSaveInstanceState, which stores mLine.stockcode.
        if (savedInstanceState == null) {
            // -1 should not match anything
            productId = getIntent().getIntExtra(ARG_PRODUCTID, -1);
        } else
            productId = savedInstanceState.getInt(ARG_PRODUCTID);

        String caption = String.valueOf(productId);
        // An unknown product finishes the activity and returns early with nothing else set up, so
        // onResume leaves at isFinishing before updateAll could use null fields.
        if ((mLine = Line.get(productId)) == null) {
            Log.d(LOG_TAG, caption);
            finish();
            return;
        }

        // On first visit a LineInfo is stored and a single blank batch added, so the list never
        // opens empty.
        if ((mLineInfo = LineInfo.get(productId)) == null) {
            mLineInfo = new LineInfo(productId);
            mLineInfo.insertOrReplace();
            addBatch();
        }

        // Snapshot is taken after any creation above, so a freshly created record is the baseline
        // rather than an unsaved change.
        backupInfo();

        setTitle(caption);

        // Adapter starts without a cursor; updateAll in onResume supplies the first one.
        mBatchAdapter = new BatchViewAdapter(null);

        createRecyclerView(R.id.listBatches, mBatchAdapter);

        ((TextView) findViewById(R.id.labPickDesc)).setText(mLine.products_name);
        TextView labSupCode = findViewById(R.id.labSupCode);
        // GONE removes the supplier code line from the layout entirely when the code is empty.
        labSupCode.setVisibility(mLine.supplierscode.isEmpty() ? View.GONE : View.VISIBLE);
        labSupCode.setText(mLine.supplierscode);
        ((TextView) findViewById(R.id.valCaseDesc)).setText(mLine.products_case);
        ((TextView) findViewById(R.id.valCasesExpected)).setText(mLine.fmtQuantity());
        numCasesPer(R.id.labCL, R.id.valCL, mLine.cases_per_layer);
        numCasesPer(R.id.labCP, R.id.valCP, mLine.cases_per_pallet);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        updateAll();
    }


    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        // mSave stays null until the menu exists, which is why backupInfo and onBatchesChanged
        // check it before updating its enabled state.
        mSave = menu.add(Menu.NONE, MENU_ITEM_SAVE,
                MENU_ITEM_SAVE,
                        R.string.menu_item_save);
        mSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mSave.setEnabled(isChanged());

        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_ITEM_SAVE) {
            return super.onOptionsItemSelected(item);
        }

        maybeSave();
        return true;
    }


    /**
     * Counters are per category, so each message is added once however many batches fail it;
     * problems block leaving, warnings can be accepted.
     */
    private void maybeSave() {
        int missingCases = 0,
                missingBBF = 0,
                missingProdCode = 0,
                missingBlocks = 0,
                missingColdstore = 0,
                missingBay = 0;

        double cases = 0;
        ArrayList<String> problems = new ArrayList<>();
        ArrayList<String> warnings = new ArrayList<>();

        List<BatchInfo> batches = BatchInfo.getAll(mLine.stockcode);
        for (BatchInfo batch : batches) {
            if (batch.cases == null) {
                ++missingCases;
            } else {
                cases += batch.cases;
            }

            if (batch.bbf == null) {
                ++missingBBF;
            }

            // Production code is required only when force_prodcode is set; an empty string counts
            // as missing.
            if (mLine.force_prodcode
                && (batch.prodcode == null || batch.prodcode.isEmpty())) {
                ++missingProdCode;
            }

            // TODO (when needed): check for following conditions
            if (mLine.byweight && batch.cases != null
                && ((batch.cases % 1) != 0)) {
                // Cases not integer
            }

            // A block count of zero counts as missing, and the weight check runs only when blocks
            // are nonzero, so it never divides by zero.
            if (mLine.byblock) {
                // Missing block count
                if (batch.blocks == 0) {
                    ++missingBlocks;
                }

                // Last, check block weight
                else if (batch.cases != null && batch.cases > 0
                        && mLine.blockweight > 0 && mLine.blockvariance > 0) {
                    // cases / blocks  -> weight per block
                    // *100            -> as a percentage of 100%
                    // /blockweight    -> normalised
                    double blockWeightPercent = (batch.cases / batch.blocks) * 100.0 / mLine.blockweight;
                    // Example: 50 cases over 10 blocks is 5 per block; with blockweight 4 that is
                    // 125 percent, and with blockvariance 20 the gap of 25 exceeds it, giving a
                    // "high" warning.
                    if (Math.abs(blockWeightPercent - 100) > mLine.blockvariance) {
                        warnings.add(getString(R.string.activityLine_Block_Size,
                                Utils.fmtNum(batch.cases),
                                String.valueOf(batch.blocks),
                                getString(blockWeightPercent > 100 ? R.string.high : R.string.low)));
                    }
                }
            }

            // Each batch's store must name a coldstore of the logged-in depot; bays are looked up
            // only for coldstores with validate_bays set.
            String store = Utils.ifnull(batch.store);
            Depot depot = LoginService.get().getDepot();
            Coldstore coldstore = Coldstore.get(depot.num, store);
            if (coldstore == null) {
                ++missingColdstore;
            } else if (coldstore.validate_bays){
                String bay = Utils.ifnull(batch.bay);
                if (Bay.get(depot.num, coldstore.code, bay) == null) {
                    ++missingBay;
                }
            }
        }

        if (missingCases > 0) {
            problems.add(getString(R.string.activityLine_Batches_Need_Cases));
        }

        if (missingBBF > 0) {
            problems.add(getString(R.string.activityLine_BBF_Unset));
        }

        if (missingProdCode > 0) {
            problems.add(getString(R.string.activityLine_ProdCode_Unset));
        }

        if (missingBlocks > 0) {
            problems.add(getString(R.string.activityLine_Batches_Need_Blocks));
        }

        if (missingColdstore > 0) {
            // TODO: tell user which batches have invalid coldstore
            problems.add(getString(R.string.coldstore_unrecognised));
        }

        if (missingBay > 0) {
            // TODO: tell user which batches have invalid bay
            problems.add(getString(R.string.bay_unrecognised));
        }

        // The total check uses exact double equality and is skipped when the expected quantity is
        // zero or less.
        if (cases != mLine.quantity && mLine.quantity > 0) {
            warnings.add(getString(R.string.activityLine_Total_Unexpected, Utils.fmtNum(cases), Utils.fmtNum(mLine.quantity)));
        }

        // Nothing to report: snapshot, then call the base back handling directly so this class's
        // unsaved-changes prompt is not shown.
        if (problems.isEmpty() && warnings.isEmpty()) {
            backupInfo();
            super.onBackPressed();
            return;
        }

        // Problems and warnings are each joined with "; " and the two groups separated by ". ",
        // e.g. two problems and one warning give "P1; P2. W1".
        String message = "";
        if (!problems.isEmpty()) {
            message = TextUtils.join("; ", problems);
        }
        if (!warnings.isEmpty()) {
            if (!message.isEmpty()) {
                message += ". ";
            }
            message += TextUtils.join("; ", warnings);
        }

        // With any problem the dialog is an error whose only button just closes it, keeping the
        // user here; with warnings only, Accept snapshots and finishes and Cancel stays.
        final boolean acceptable = problems.isEmpty();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(acceptable ? R.string.warning : R.string.error)
        .setMessage(message)
                .setPositiveButton(acceptable ? R.string.accept : R.string.ok, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 if (acceptable) {
                     backupInfo();
                     finish();
                 }
             }});

        if (acceptable) {
            builder.setNegativeButton(R.string.cancel, null);
        }

        builder.create().show();
    }


    /**
     * True when no backup snapshot was read back, or when the live record's stamp is newer than
     * the snapshot's.
     */
    private boolean isChanged() {
        return mBackupInfo == null 
            || mBackupInfo.last_changed_stamp < mLineInfo.last_changed_stamp;
    }


    @Override
    public void onBackPressed() {
        if (!isChanged()) {
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.warning)
        .setMessage(R.string.unsaved_changes)
        .setNeutralButton(R.string.cancel, null)
        .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discard restores the line from its backup, then leaves through the base class so
                // this override is not entered again.
                LineInfo.restore(mLine.stockcode);
                ActivityLine.super.onBackPressed();
            }
        })
        .setPositiveButton(R.string.menu_item_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving goes through the same validation, so problems still keep the user on this
                // screen.
                maybeSave();
            }
        });

        builder.create().show();
    }


    /**
     * The backup is read back after writing it, so mBackupInfo holds the stored snapshot used by
     * isChanged.
     */
    private void backupInfo() {
        mLineInfo.backup();
        mBackupInfo = LineInfo.get(mLine.stockcode, DBThing.Variant.backup);
        if (mSave != null) {
            mSave.setEnabled(isChanged());
        }
    }


    private void updateAll() {
        // Swapping the cursor reloads the list; totals are recomputed from the database
        // afterwards.
        mBatchAdapter.changeCursor(BatchInfo.getAllCursor(mLine.stockcode));
        updateBatchesTotal();
    }


    private void numCasesPer(int lab, int val, double cases) {
        TextView labcp = findViewById(lab),
                valcp = findViewById(val);
        // Written as !(cases > 0) so zero, negatives and NaN all hide; INVISIBLE keeps the space
        // in the layout.
        boolean hidden = !(cases > 0);
        labcp.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        valcp.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        if (!hidden) {
            valcp.setText(Utils.fmtNum(cases));
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        savedInstanceState.putInt(ARG_PRODUCTID, mLine.stockcode);

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Recomputes totals and refreshes the Save item after batch edits.
     */
    void onBatchesChanged() {
        Log.d(LOG_TAG, "onBatchesChanged");

        updateBatchesTotal();
        if (mSave != null) {
            mSave.setEnabled(isChanged());
        }
    }


    /**
     * Live and backup batches are keyed by id; a new, edited or deleted batch, or totals differing
     * from LineInfo, marks the line changed, and only then is LineInfo written.
     */
    private void updateBatchesTotal() {
        double total_cases = 0;
        int total_blocks = 0;

        boolean changed = false;
        Map<Integer, BatchInfo> currentBatches = new HashMap<>(),
                backupBatches = new HashMap<>();

        for (BatchInfo batch : BatchInfo.getAll(mLine.stockcode, DBThing.Variant.live)) {
            currentBatches.put(batch.id, batch);
        }

        for (BatchInfo batch : BatchInfo.getAll(mLine.stockcode, DBThing.Variant.backup)) {
            backupBatches.put(batch.id, batch);
        }

        for (BatchInfo currentBatch : currentBatches.values()) {
            BatchInfo backupBatch = backupBatches.get(currentBatch.id);

            total_cases += (currentBatch.cases == null) ? 0 : currentBatch.cases;
            total_blocks += currentBatch.blocks;

            if (backupBatch == null) {
                // New Batch
                changed = true;
                continue;
            }

            // Totals are summed before this check, so once changed is set the remaining batches
            // still count toward the totals while the equals comparison is skipped.
            if (!changed && currentBatch.equals(backupBatch)) {
                continue;
            }
            changed = true;
        }

        // Check for deleted batches
        for (BatchInfo backupBatch : backupBatches.values()) {
            BatchInfo currentBatch = currentBatches.get(backupBatch.id);
            if (currentBatch == null) {
                // Deleted Batch
                changed = true;
            }
        }

        // Also, check for changes to the total
        changed = changed || (mLineInfo.total_cases != total_cases || mLineInfo.total_blocks != total_blocks);

        if (changed) {
            mLineInfo.total_cases = total_cases;
            mLineInfo.total_blocks = total_blocks;
            mLineInfo.insertOrReplace();
        }

        // Set text display
        mValBatchesTotal.setText(mLine.fmtQuantity(mLineInfo.total_cases, mLineInfo.total_blocks));
        // Highlights any difference from the expected quantity, including a nonzero total when the
        // quantity is zero, which maybeSave does not warn about.
        mValBatchesTotal.setBackgroundColor(mLineInfo.total_cases != mLine.quantity
                ? Color.YELLOW
                : Color.TRANSPARENT);

        String labBatchesText = getString(R.string.labBatches);
        // A count is appended only for two or more batches, e.g. three batches add " (3)".
        if (currentBatches.size() > 1) {
            labBatchesText += " (" + currentBatches.size() + ")";
        }
        mLabBatchesTitle.setText(labBatchesText);
    }


    @SuppressWarnings("UnusedParameters")
    public void btnProductInfo(View view) {
        Log.d(LOG_TAG, "btnProductInfo");

        Intent intent = new Intent(this, ActivityProductInfo.class);
        intent.putExtra(ActivityLine.ARG_PRODUCTID, mLine.stockcode);
        startActivity(intent);
    }


    /**
     * Stores a new batch built from this line; callers refresh the display themselves when needed.
     */
    private void addBatch() {
        (new BatchInfo(mLine)).insertOrReplace();
    }


    /**
     * Blocks adding a batch while any existing one lacks cases, a BBF or a required production
     * code; once a flag is true it stays true. Block, coldstore and bay checks are left to
     * maybeSave.
     */
    @SuppressWarnings("UnusedParameters")
    public void btnAddBatch(View view) {
        // Make sure existing batches are completed before adding another
        boolean anyMissingCases = false;
        boolean anyMissingBBF = false;
        boolean anyMissingProdCode = false;

        List<BatchInfo> batches = BatchInfo.getAll(mLine.stockcode);
        for (BatchInfo batch : batches) {
            if (anyMissingCases
                || batch.cases == null) {
                anyMissingCases = true;
            }

            if (anyMissingBBF
                || batch.bbf == null) {
                anyMissingBBF = true;
            }

            if (mLine.force_prodcode && (
                anyMissingProdCode
                || (batch.prodcode == null || batch.prodcode.isEmpty()))) {
                anyMissingProdCode = true;
            }
        }

        ArrayList<String> problems = new ArrayList<>();

        if (anyMissingCases) {
            problems.add(getString(R.string.activityLine_Batches_Need_Cases));
        }

        if (anyMissingBBF) {
            problems.add(getString(R.string.activityLine_BBF_Unset));
        }

        if (anyMissingProdCode) {
            problems.add(getString(R.string.activityLine_ProdCode_Unset));
        }

        if (!problems.isEmpty()) {
            String message = TextUtils.join("; ", problems);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show();

            return;
        }


        // Reload after inserting so the new batch shows and the totals are recomputed.
        addBatch();
        updateAll();
    }


    /**
     * A null id is ignored, and an id with no stored batch leaves the display untouched.
     */
    void btnDelBatch(Integer batchID) {
        if (batchID == null) {
            return;
        }

        BatchInfo batch = BatchInfo.get(batchID);
        if (batch != null) {
            batch.delete();
            updateAll();
        }
    }
}
