/*
 * Supplies list rows for a fixed list of account records, one row per record, with the item id
 * equal to the position. Each inflated row keeps its looked-up child views in a holder stored in
 * its tag, and recycled rows reuse that holder. Only the row at position 0 shows the selected
 * indicator. An avatar is loaded from its URL unless it is null, empty or ends with the default
 * head photo name, in which case a local default image is used.
 */
package com.valmelor.gamesdk.plugin.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.gamesdk.plugin.base.data.AccountRecord
import com.valmelor.gamesdk.plugin.base.ktx.loadFormUrl

class AccountRecordsAdapter(
    private val accountRecords: List<AccountRecord>
) : BaseAdapter() {

    override fun getCount() = accountRecords.size

    override fun getItem(position: Int) = accountRecords[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val convertView = if (convertView == null) {
            // attachToRoot is false because the list view attaches the returned row itself; the
            // parent is passed only so the row's layout params are resolved.
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_account_record,
                parent,
                false
            )
            viewHolder = ViewHolder(view)

            view.also { it.tag = viewHolder }
        } else {
            // The tag cast relies on every recycled row having been inflated by this adapter,
            // which sets the tag right after inflating.
            viewHolder = convertView.tag as ViewHolder

            convertView
        }

        val accountRecord = accountRecords[position]

        viewHolder.username.text = accountRecord.username
        // The indicator is set on every bind because a recycled row may still show it from
        // position 0. INVISIBLE keeps its space, so rows stay aligned.
        viewHolder.selectedIndicator.visibility = if (0 == position) View.VISIBLE else View.INVISIBLE
        viewHolder.lastLoginAppName.text = String.format("最近登录：%s", accountRecord.app)

        accountRecord.avatar.let {
            // Both branches replace the image, so a recycled row never keeps the avatar of an
            // earlier record.
            if (it.isNullOrEmpty() || it.endsWith("default_head_photo.png")) {
                viewHolder.avatar.setImageResource(R.drawable.ic_default_avatar)
            } else {
                viewHolder.avatar.loadFormUrl(accountRecord.avatar)
            }
        }

        return convertView
    }

    /**
     * Holds the four child views found once per inflated row, so later binds of that row skip the
     * findViewById lookups.
     */
    private class ViewHolder(view: View) {

        val selectedIndicator = view.findViewById<View>(R.id.selected_indicator)

        val username = view.findViewById<TextView>(R.id.username)

        val avatar = view.findViewById<ImageView>(R.id.avatar)

        val lastLoginAppName = view.findViewById<TextView>(R.id.last_login_app_name)
    }
}
