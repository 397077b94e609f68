/*
 * Shows a full-screen dialog listing Dispute entries: the user taps one, may type a note, and Send
 * hands the id and the note to a callback. It must be built with the three-argument constructor,
 * which stores the list and the callback and creates the Adapter. A row tap writes the chosen id
 * into both the Adapter, which uses it for highlighting, and the dialog, whose copy Send reads.
 * Colours and visible text come from MainActivity.appInfo, so the host activity must be a
 * MainActivity.
 */
package com.teldaza.app

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable

class DisputesDialog() : DialogFragment() {
    /**
     * Holds the layout once it is built; onCreateView inflates and wires it only while this is
     * null, so listeners are never added twice.
     */
    var v: View? = null
    private lateinit var completion: (in_id: Int, msg: String) -> Unit
    var list: List<Dispute> = ArrayList()
    /**
     * Set by Adapter row clicks; while it is null, Send shows an error instead of closing the
     * dialog.
     */
    var selectId: Int? = null
    var isArabic = false

    constructor(isArabic: Boolean, list: List<Dispute>, completion: (in_id: Int, msg: String) -> Unit) : this() {
        this.list = list
        this.completion = completion
        this.isArabic = isArabic
        adapter = Adapter(isArabic, this, list)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(v == null) {
            v = inflater.inflate(R.layout.view_select_dispute, container, false)
            val titleTV = v!!.findViewById<TextView>(R.id.titleTV)
            val closeBTN = v!!.findViewById<ImageView>(R.id.closeButton)
            val recyclerview = v!!.findViewById<RecyclerView>(R.id.recyclerView)
            val textET = v!!.findViewById<EditText>(R.id.textET)
            val sendBTN = v!!.findViewById<Button>(R.id.sendButton)

            titleTV.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            sendBTN.setBackgroundColor((requireActivity() as MainActivity).appInfo.colors.primary)
            titleTV.setTextColor((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
            sendBTN.setTextColor((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)
            closeBTN.imageTintList = ColorStateList.valueOf((requireActivity() as MainActivity).appInfo.colors.textOnPrimary)

            sendBTN.setOnClickListener {
                val msg = textET.text.toString()
                // For example, tap the row with id 4 and type "late": the dialog is dismissed,
                // then completion(4, "late") runs; an empty note is passed as an empty string.
                if(selectId != null) {
                    dismiss()
                    completion(selectId!!, msg)
                }
                else {
                    // The activity is cast to both BaseActivity and MainActivity here, so the host
                    // must be both.
                    val baseActivity = requireActivity() as BaseActivity
                    baseActivity.showErrorAlert((baseActivity as MainActivity).appInfo.strings.getWord("pleaseSelectDisputeType"))
                }
            }

            // Back presses and outside touches cannot close the dialog; only the close icon or a
            // completed Send do.
            isCancelable = false
            closeBTN.setOnClickListener {
                dismiss()
            }
            val appInfo = (requireActivity() as MainActivity).appInfo
            titleTV.setText(appInfo.strings.getWord("dispute"))
            sendBTN.setText(appInfo.strings.getWord("send"))
            textET.hint = appInfo.strings.getWord("moreNotes")

            recyclerview.layoutManager = LinearLayoutManager(context)
            recyclerview.adapter = adapter
        }
        return v
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // A restored instance came through the no-argument constructor without a callback or
        // adapter, so it is dismissed at once.
        if (savedInstanceState != null) dismiss()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // DialogFragment later sets the layout from onCreateView as the dialog content, so this
        // empty RelativeLayout is only the initial content.
        val root: RelativeLayout = RelativeLayout(activity)
        root.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        //creating the full screen dialog
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    lateinit var adapter : Adapter
    class Adapter(val isArabic: Boolean, var dialog: DisputesDialog, var list: List<Dispute>): RecyclerView.Adapter<Adapter.VH>() {
        var selectId: Int? = null
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            var nameTV: TextView = itemView.findViewById(R.id.nameTV)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_dispute, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.nameTV.text = if(isArabic) item.d_text_ar else item.d_text
            // notifyDataSetChanged rebinds every row, so the old highlight clears. Tap id 3 and
            // then id 5, and only rows with id 5 stay tinted; rows that share a duplicate id are
            // tinted together.
            holder.itemView.setOnClickListener {
                dialog.selectId = item.id
                selectId = item.id
                notifyDataSetChanged()
            }
            if(selectId != null && item.id == selectId)
                // Recycled rows keep their old background, so unselected rows are reset to
                // transparent explicitly.
                holder.itemView.setBackgroundColor(adjustAlpha((dialog.requireActivity() as MainActivity).appInfo.colors.primary, 0.5f))
            else
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        }

        override fun getItemCount(): Int {
            return list.size
        }
    }



    /**
     * d_text_ar is shown when isArabic is true and d_text otherwise; id is the value that
     * completion receives.
     */
    data class Dispute(val id: Int, val d_text: String, val d_text_ar: String, val service: String): Serializable
}
