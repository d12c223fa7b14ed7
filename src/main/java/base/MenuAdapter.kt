/*
 * Shows each title as one simple text row and reports clicks to a ServerMenuListener with the row
 * view and its position.
 */
package base

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MenuAdapter(private val titles: Array<String>, private val listener: ServerMenuListener) :
    RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = titles[position]
        /**
         * adapterPosition is read at click time, so a moved row reports its current place, and -1
         * (NO_POSITION) while the row is being removed.
         */
        holder.title.setOnClickListener { listener.onMenuClick(it, holder.adapterPosition) }
    }

    override fun getItemCount() = titles.size
}
