package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the backup file (or the files of one backup set) chosen for restoring one type of data,
 * "calls" or "sms", with a switch to include that type in the restore and an action to choose
 * other files. Both are reported to the hosting activity, which must implement
 * IRestoreSelectionHandler.
 */
public class SelectedFileView extends RelativeLayout {
    private final List<BackupFile> mFiles = new ArrayList<>();
    private String mBackupMode;
    private IRestoreSelectionHandler mRestoreSelectionHandler;
    private CompoundButton mSwitch;
    private TextView mFileTextView;
    private TextView mDateTextView;
    private TextView mDetailsTextView;

    public SelectedFileView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public SelectedFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public SelectedFileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * Empty when the type is switched off, so only checked types are restored.
     */
    public List<BackupFile> getFilesIfChecked() {
        if (!isChecked()) {
            return new ArrayList<>();
        }

        return new ArrayList<>(mFiles);
    }

    public boolean hasFiles() {
        return !mFiles.isEmpty();
    }

    /**
     * Sets the type of data this view selects files for: "calls" or "sms".
     */
    public void initialize(String backupMode) {
        mBackupMode = backupMode;

        // The hosting activity may be wrapped, e.g. by a theme overlay of the layout.
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof IRestoreSelectionHandler)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof IRestoreSelectionHandler) {
            mRestoreSelectionHandler = (IRestoreSelectionHandler) context;
        }

        mSwitch.setText("calls".equals(backupMode) ? R.string.calls : R.string.messages);
        updateFileDetails();
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    /**
     * A null file clears the selection.
     */
    public void setFile(BackupFile file) {
        mFiles.clear();
        if (file != null) {
            mFiles.add(file);
        }

        setSelection();
    }

    /**
     * The files of one backup set, restored together.
     */
    public void setFiles(List<BackupFile> files) {
        mFiles.clear();
        if (files != null) {
            mFiles.addAll(files);
        }

        setSelection();
    }

    public void setNoFilesFound() {
        mFiles.clear();

        setSelection();
    }

    /**
     * The two views of a restore screen hold children with the same ids, so the children's state
     * is not saved by id (one view would get the other's switch). The selection is set again by
     * the host.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.selected_file_view, this, true);

        mSwitch = findViewById(R.id.selected_file_view_switch);
        mFileTextView = findViewById(R.id.selected_file_view_file_textView);
        mDateTextView = findViewById(R.id.selected_file_view_date_textView);
        mDetailsTextView = findViewById(R.id.selected_file_view_details_textView);

        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mRestoreSelectionHandler != null) {
                mRestoreSelectionHandler.handleSelectionChange(mBackupMode, isChecked);
            }
        });

        findViewById(R.id.selected_file_view_action_textView).setOnClickListener(v -> {
            if (mRestoreSelectionHandler != null) {
                mRestoreSelectionHandler.startFileSelection(mBackupMode, new ArrayList<>(mFiles));
            }
        });
    }

    /**
     * A type with files is switched on, a type without files off. The handler hears about the
     * change even when the switch already had that state, so it can update the restore options.
     */
    private void setSelection() {
        boolean checked = !mFiles.isEmpty();

        if (mSwitch.isChecked() == checked) {
            if (mRestoreSelectionHandler != null) {
                mRestoreSelectionHandler.handleSelectionChange(mBackupMode, checked);
            }
        } else {
            mSwitch.setChecked(checked);
        }

        updateFileDetails();
    }

    private void updateFileDetails() {
        Context context = getContext();

        if (mFiles.isEmpty()) {
            mFileTextView.setText(R.string.select_a_backup);
            mDateTextView.setVisibility(View.GONE);
            mDetailsTextView.setVisibility(View.GONE);
            return;
        }

        // A backup set shows its number of files, the newest date and the records of all files.
        BackupFile newestFile = mFiles.get(0);
        int recordCount = 0;
        for (BackupFile file : mFiles) {
            if (file.getBackupDate() > newestFile.getBackupDate()) {
                newestFile = file;
            }
            recordCount += Math.max(file.getRecordCount(), 0);
        }

        Resources resources = context.getResources();
        if (mFiles.size() == 1) {
            mFileTextView.setText(newestFile.getFileName());
        } else {
            mFileTextView.setText(resources.getQuantityString(R.plurals.number_of_files, mFiles.size(), mFiles.size()));
        }

        mDateTextView.setText(Common.getDateTimeFormattedForDisplay(context, newestFile.getBackupDate()));
        mDateTextView.setVisibility(View.VISIBLE);

        // The record count is only known once the file details were read; cloud files are marked
        // with their location.
        String records = null;
        if (recordCount > 0) {
            records = resources.getQuantityString("calls".equals(mBackupMode) ? R.plurals.number_of_calls
                    : R.plurals.number_of_messages, recordCount, recordCount);
        }

        String location = newestFile.isLocal() ? null
                : Common.getBackupLocationNameForDisplay(context, newestFile.getBackupLocation());

        String details;
        if (records != null && location != null) {
            details = context.getString(R.string.one_dash_two, records, location);
        } else {
            details = records != null ? records : location;
        }

        if (TextUtils.isEmpty(details)) {
            mDetailsTextView.setVisibility(View.GONE);
        } else {
            mDetailsTextView.setText(details);
            mDetailsTextView.setVisibility(View.VISIBLE);
        }
    }

    public interface IRestoreSelectionHandler {
        void handleSelectionChange(String backupMode, boolean isChecked);

        void startFileSelection(String backupMode, List<BackupFile> allBackupFiles);
    }
}
