/*
 * Binds a fixed list of panel apps into RecyclerView rows, showing each app's name, optional
 * description, icon and a status label, and passes row taps to the supplied callback. setOpening
 * records the id of the app being opened and rebinds every row. The row with that id shows the
 * "opening" label, and all rows ignore taps until the id is cleared with null.
 */
package cn.jaltavio.link.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cn.jaltavio.link.R
import cn.jaltavio.link.data.PanelModel
import cn.jaltavio.link.databinding.ItemAppBinding

/** 面板应用列表适配器 */
class AppAdapter(
    private val apps: List<PanelModel.PanelApp>,
    private val onClick: (PanelModel.PanelApp) -> Unit
) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    /**
     * Id of the app currently being opened, or null; while it is non-null, taps on every row are
     * ignored.
     */
    private var openingId: String? = null

    fun setOpening(id: String?) {
        openingId = id
        // Rebinds every row, because the old row, the new row and the click gating of all rows
        // depend on this value.
        notifyDataSetChanged()
    }

    class ViewHolder(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemAppBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        val ctx = holder.binding.root.context

        holder.binding.name.text = app.name

        // 描述（窄屏隐藏）
        holder.binding.desc.text = app.desc
        // Narrow means a screen width under 340 dp: 1080 px at density 3.0 is 360 dp, so the
        // description shows, while 900 px at density 3.0 is 300 dp, so it is hidden.
        val isNarrow = ctx.resources.displayMetrics.widthPixels < 340 * ctx.resources.displayMetrics.density
        holder.binding.desc.visibility = if (app.desc.isBlank() || isNarrow) View.GONE else View.VISIBLE

        holder.binding.icon.setImageResource(iconFor(app.id))

        // 状态文本
        val isFailed = app.status == "failed"
        // The branch order matters: the opening label overrides a failed status, and any unknown
        // status falls through to the plain open label. The red colour below still follows the
        // failed status even while the row shows opening.
        val statusStr = when {
            openingId == app.id -> ctx.getString(R.string.panel_opening)
            isFailed -> ctx.getString(R.string.panel_open_failed)
            app.status == "initializing" -> ctx.getString(R.string.panel_preparing)
            app.status == "pending" -> ctx.getString(R.string.panel_start)
            else -> ctx.getString(R.string.open)
        }
        holder.binding.statusText.text = statusStr
        holder.binding.statusText.setTextColor(
            ctx.getColor(if (isFailed) R.color.panel_danger else R.color.panel_link)
        )

        holder.binding.root.setOnClickListener {
            if (openingId != null) return@setOnClickListener
            onClick(app)
        }
    }

    override fun getItemCount() = apps.size

    /**
     * Any id other than the two listed falls back to the generic icon.
     */
    private fun iconFor(id: String): Int = when (id) {
        "pi" -> R.drawable.app_pi
        "omp" -> R.drawable.app_omp
        else -> R.drawable.ic_app_generic
    }
}
