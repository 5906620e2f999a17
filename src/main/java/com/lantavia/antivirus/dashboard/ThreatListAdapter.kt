/*
 * Shows detected malware entries in a RecyclerView, one row per entry with the app name, threat
 * type, an icon and info and remove buttons whose taps go to a ThreatClickListener. Rows are bound
 * from the current list, which updateDataSet replaces as a whole before redrawing.
 */
package com.lantavia.antivirus.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bd.android.shared.ui.Utils
import app.ui.binding.ThreatEntryBinding
import app.scan.db.MalwareEntry
import app.scanner.ThreatResources

class ThreatListAdapter(private var dataSet: List<MalwareEntry>, private val threatClickListener: ThreatClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates this adapter's ViewHolder, so the cast holds.
        val viewHolder = holder as ViewHolder
        val packageData = dataSet[position]

        // Without a context the row is left as it was.
        val context = viewHolder.getThreatIcon().context ?: return

        viewHolder.getThreatName().text = packageData.appName
        viewHolder.getThreatType().text = context.getString(ThreatResources.getThreatNameId(packageData.threatName))
        // Listeners are set again on each bind so a recycled row reports its current entry, not an
        // earlier one.
        viewHolder.getInfoButton().setOnClickListener { threatClickListener.onInfoClicked(packageData) }
        viewHolder.getRemoveButton().setOnClickListener { threatClickListener.onRemoveClicked(packageData) }

        // An entry with a file path gets its icon from ThreatResources and falls back to the
        // default app icon; otherwise the icon is found by package name, and a resource id of 0
        // means no icon, so the default is used and Remove is hidden.
        if (packageData.filePath != null) {
            // Remove visibility is set in every branch because a recycled row may still carry GONE
            // from an earlier entry.
            viewHolder.getRemoveButton().visibility = View.VISIBLE
            val threatIcon = ThreatResources.getAppIcon(packageData, context)
            if (threatIcon != null) {
                viewHolder.getThreatIcon().setImageBitmap(threatIcon)
            } else {
                viewHolder.getThreatIcon().setImageResource(android.R.drawable.sym_def_app_icon)
            }
        } else {
            // Without an icon resource the Remove button is hidden
            when (val resourceId = Utils.getResourceId(context, packageData.packageName)) {
                0 -> {
                    viewHolder.getThreatIcon().setImageResource(android.R.drawable.sym_def_app_icon)
                    viewHolder.getRemoveButton().visibility = View.GONE
                }
                else -> {
                    Utils.setAppIconToImageView(
                        context,
                        packageData.packageName, resourceId,
                        viewHolder.getThreatIcon()
                    )
                    viewHolder.getRemoveButton().visibility = View.VISIBLE
                }
            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val activityBinding = ThreatEntryBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
        return ViewHolder(activityBinding)
    }

    override fun getItemCount() = dataSet.size

    fun updateDataSet(newDataSet: List<MalwareEntry>) {
        dataSet = newDataSet
        // Rebinds every row, since no per-item difference is computed.
        notifyDataSetChanged()
    }

    interface ThreatClickListener {
        fun onInfoClicked(packageData: MalwareEntry)
        fun onRemoveClicked(packageData: MalwareEntry)
    }

    /**
     * Caches the binding's views once per row so each bind reuses them.
     */
    inner class ViewHolder(binding: ThreatEntryBinding) : RecyclerView.ViewHolder(binding.root) {
        private val threatIcon: ImageView = binding.threatIcon
        private val threatName: TextView = binding.threatName
        private val threatType: TextView = binding.threatType
        private val infoButton: ImageView = binding.infoButton
        private val removeButton: ImageView = binding.removeButton

        fun getInfoButton(): ImageView {
            return infoButton
        }

        fun getRemoveButton(): ImageView {
            return removeButton
        }

        fun getThreatIcon(): ImageView {
            return threatIcon
        }

        fun getThreatName(): TextView {
            return threatName
        }

        fun getThreatType(): TextView {
            return threatType
        }
    }
}
