/*
 * Holds the counters for one restore run and renders them as rows in a TableLayout. Counts are
 * raised one by one through the increment methods, while restored and invalid counts and the
 * invalid lists are inherited. Partial results from several runs can be folded together with
 * addRestoreResult before display. In the table, a clickable VIEW span on the invalid row opens an
 * activity for invalid calls or messages, chosen by backupMode, with this result passed as an
 * extra.
 */
package com.mirazo.SMSBackupRestore.models

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.activities.InvalidCallsActivity
import com.mirazo.SMSBackupRestore.activities.InvalidMessagesActivity
import java.util.Locale

class RestoreResult(backupMode: String?) : BackupRestoreOperationResult(backupMode) {
    var draftsRestored: Boolean = false

    var duplicates: Int = 0

    /**
     * Private, so it changes only through incrementRecordsProcessed or merging, unlike the other
     * counters, which callers can also set directly.
     */
    private var recordsProcessed = 0

    var totalRecords: Int = 0

    /**
     * Rows are added in a fixed order: bold title, total, processed, restored, duplicates, then
     * invalid only if any exist.
     */
    fun addResultToTable(context: Context, tableLayout: TableLayout, title: String) {
        val inflater = LayoutInflater.from(context)

        val titleView = TextView(context)
        titleView.text = title
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.textSize = 16f

        tableLayout.addView(titleView)

        addRowToTable(
            inflater, tableLayout, context.getString(R.string.records_in_backup),
            SpannableString.valueOf("" + this.totalRecords)
        )
        addRowToTable(
            inflater, tableLayout, context.getString(R.string.processed),
            SpannableString.valueOf("" + this.recordsProcessed)
        )
        addRowToTable(
            inflater, tableLayout, context.getString(R.string.restored),
            SpannableString.valueOf("" + this.successfulCount)
        )
        addRowToTable(
            inflater,
            tableLayout,
            context.getString(R.string.duplicates_skipped),
            SpannableString.valueOf("" + this.duplicates)
        )

        // With zero invalid records the row is left out entirely rather than shown as 0.
        if (this.invalidCount > 0) {
            // Add invalid messages clickable
            val view = context.getString(R.string.button_view).uppercase(Locale.getDefault())
            val builder = SpannableStringBuilder()
            // Example: invalidCount 3 and a view label of "View" give "3  VIEW"; start is 3, so
            // the span covers indices 3 to 7.
            builder.append("" + this.invalidCount).append("  ")

            var start = builder.length
            builder.append(view)
            // EXCLUSIVE_EXCLUSIVE means text later inserted at either edge of the label is not
            // clickable.
            builder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent: Intent?
                        if ("calls" == this@RestoreResult.backupMode) {
                            intent = Intent(context, InvalidCallsActivity::class.java)
                        } else if ("sms" == this@RestoreResult.backupMode) {
                            intent = Intent(context, InvalidMessagesActivity::class.java)
                        } else {
                            // This should never happen!
                            return
                        }

                        // The whole result travels to the activity under this key, including the
                        // inherited invalid lists it displays.
                        intent.putExtra(
                            "BackupRestoreOperationResult",
                            this@RestoreResult
                        )
                        context.startActivity(intent)
                    }
                },
                start, start + view.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            addRowToTable(
                inflater,
                tableLayout,
                context.getString(R.string.invalid),
                SpannableString.valueOf(builder)
            )
        }
    }

    /**
     * Counts are summed, e.g. totals 10 and 5 become 15, and invalid entries are appended.
     */
    fun addRestoreResult(restoreResult: RestoreResult) {
        this.successfulCount += restoreResult.successfulCount
        this.invalidCount += restoreResult.invalidCount
        this.totalRecords += restoreResult.totalRecords
        this.duplicates += restoreResult.duplicates
        this.recordsProcessed += restoreResult.recordsProcessed

        // Sticky flag: once any merged part restored drafts it stays true, and a false part never
        // clears it.
        if (restoreResult.draftsRestored) {
            this.draftsRestored = true
        }

        this.invalidCalls.addAll(restoreResult.invalidCalls)
        this.invalidMessages.addAll(restoreResult.invalidMessages)
    }

    fun incrementDuplicates() {
        this.duplicates++
    }

    fun incrementRecordsProcessed() {
        this.recordsProcessed++
    }

    fun incrementTotalRecords() {
        this.totalRecords++
    }

    @SuppressLint("InflateParams")
    private fun addRowToTable(
        inflater: LayoutInflater, tableLayout: TableLayout,
        title: String?, value: Spannable
    ) {
        // Inflated with no parent, which the lint suppression covers; layout parameters from the
        // row layout's root are therefore not applied until the row is added.
        val rowView = inflater.inflate(R.layout.operation_result_table_row, null)
        val titleTextView = rowView.findViewById<TextView>(R.id.operation_result_row_category_text)
        titleTextView.text = title

        val valueTextView = rowView.findViewById<TextView>(R.id.operation_result_row_category_value)
        valueTextView.setText(value)
        valueTextView.linksClickable = true
        // A LinkMovementMethod is needed for the ClickableSpan on the invalid row to receive taps.
        valueTextView.movementMethod = LinkMovementMethod.getInstance()

        rowView.visibility = View.VISIBLE

        tableLayout.addView(rowView)
    }

    override fun toString(): String {
        // Plain-text form of the same counts as the table, without the drafts flag.
        return "In backup: " + this.totalRecords + "\n" +
                "Processed: " + this.recordsProcessed + "\n" +
                "Restored: " + this.successfulCount + "\n" +
                "Duplicates: " + this.duplicates + "\n" +
                "Invalid: " + this.invalidCount
    }
}
