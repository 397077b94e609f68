/*
 * Builds a settings screen as a two-column grid of tappable cards, each pairing a localized label
 * and icon with an action, plus a logout button. The root view is inflated once and cached in v,
 * so later onCreateView calls return the same hierarchy instead of rebuilding it. Each card's
 * action navigates through the grandparent fragment's NavController, and the account card first
 * fetches a country list to pass along. Logout asks for confirmation, then fetches the messaging
 * token, posts it, clears the stored token and returns to onboarding.
 */
package com.teldaza.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder

class ProfileFragment : BaseFragment() {
    /**
     * Cached root view, null until the first onCreateView; every later call reuses it.
     */
    var v: View? = null
    lateinit var recyclerView: RecyclerView
    /**
     * completion is the action run when this item's card is tapped.
     */
    data class Item(val name: String, val image: Int, val completion: ()->Unit)
    /**
     * Binds one card per Item in list order, so the item count always equals the list size.
     */
    class Adapter(val isArabic: Boolean, private val list: List<Item>): RecyclerView.Adapter<Adapter.VH>() {
        class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.textView)
            val iv: ImageView = itemView.findViewById(R.id.iv)
            val card: MaterialCardView = itemView.findViewById(R.id.card)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.cell_profile, parent, false))
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.textView.text = list[position].name
            holder.iv.setImageResource(list[position].image)
            // Casts the item's context to MainActivity, so this adapter only works inside that
            // activity; colours are read on each bind.
            val theme = (holder.itemView.context as MainActivity).appInfo.colors
            holder.card.setCardBackgroundColor(theme.primary)
            holder.iv.imageTintList = ColorStateList.valueOf(theme.textOnPrimary)
            holder.textView.setTextColor(theme.textOnPrimary)
            // The click handler uses the position given at bind time, and list never changes, so
            // each card keeps calling its own Item's completion.
            holder.itemView.setOnClickListener { list[position].completion() }
        }

        override fun getItemCount() = list.size

    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The null check means the list, adapter and listeners are built only once per fragment
        // instance, even when the view is requested again.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_profile, container, false)
            v!!.setNavTitle(super.appInfo.strings.getWord("settingsPageTitle"))
            recyclerView = v!!.findViewById(R.id.recyclerView)
            // Two columns, so the five items below fill three rows, the last holding a single
            // card.
            recyclerView.layoutManager = GridLayoutManager(baseActivity, 2)
            val list = listOf<Item>(
                Item(super.appInfo.strings.getWord("EditAccount"), R.drawable.outline_person_24){ pPostReq("user/countries", mapOf("salt_key" to "MQ=="), true, true){ res ->
                    if (res.err != null) return@pPostReq
                    // Reached only when res.err is null; a null or empty resArr leaves countries
                    // empty, and navigation still proceeds with that empty list.
                    val countries = mutableListOf<OnboardingFragment.CountryResponseData.Country>()
                    res.resArr?.let {
                        val length = it.length()
                        if (length > 0) {
                            for (i in 0 until length) {
                                // Each array element is turned back into a JSON string and parsed
                                // by Gson into a Country.
                                countries.add(
                                    GsonBuilder().create().fromJson(
                                        it.getJSONObject(i).toString(), OnboardingFragment.CountryResponseData.Country::class.java
                                    )
                                )
                            }
                        }
                    }
                    (parentFragment?.parentFragment)?.findNavController()?.let {
                        // Navigation goes through the grandparent fragment's controller; if there
                        // is no grandparent, the safe calls skip navigation silently.
                        it.customNavigate(this@ProfileFragment, R.id.action_mainFragment_to_editProfileFragment, bundleOf("list" to OnboardingFragment.CountryResponseData(countries)))
                    }
                } },
                Item(super.appInfo.strings.getWord("Addresses"), R.drawable.ic_baseline_location_on_24){
                    (parentFragment?.parentFragment)?.findNavController()?.let {
                        it.customNavigate(this, R.id.action_mainFragment_to_addressesFragment)
                    }
                },
                Item(super.appInfo.strings.getWord("Language"), R.drawable.ic_baseline_language_24){
                    (parentFragment?.parentFragment)?.findNavController()?.let {
                        it.customNavigate(this, R.id.action_mainFragment_to_languagesFragment2)
                    }
                },
                Item(super.appInfo.strings.getWord("support"), R.drawable.ic_baseline_support_agent_24){
                    (parentFragment?.parentFragment)?.findNavController()?.let {
                        it.customNavigate(this, R.id.action_mainFragment_to_supportFragment)
                    }
                },
                Item(super.appInfo.strings.getWord("PrivacyPolicy"), R.drawable.ic_baseline_privacy_tip_24){
                    (parentFragment?.parentFragment)?.findNavController()?.let {
                        it.customNavigate(this, R.id.action_mainFragment_to_privacyPolicyFragment)
                    }
                }
            )
            recyclerView.adapter = Adapter(isArabic, list)
            v!!.findViewById<ImageView>(R.id.logoutIV).visibility = View.VISIBLE
            v!!.findViewById<ImageView>(R.id.logoutIV).imageTintList = ColorStateList.valueOf(appInfo.colors.textOnPrimary)
            v!!.findViewById<ImageView>(R.id.logoutIV).setOnClickListener {
                showConfirmAlert(super.appInfo.strings.getWord("AreYouSure")) {
                    // The token arrives asynchronously, so the logout request is sent only after
                    // the token task completes.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        pPostReq("user/logout", mapOf("device_token" to task.result), true, true) {
                            // Runs in the request callback, so the saved token is cleared only
                            // after the server call returns.
                            DefaultUtils.setToken(baseActivity, null)
                            (parentFragment?.parentFragment)?.let {
                                // popUpTo mainFragment, inclusive, removes the main screen from
                                // the back stack, so pressing back after logout cannot return to
                                // it.
                                it.findNavController().navigate(
                                    R.id.action_mainFragment_to_onboardingFragment,
                                    null,
                                    NavOptions.Builder().setPopUpTo(R.id.mainFragment, true).build()
                                )
                            }
                        }
                    }
                }
            }
        }
        // On repeat calls this returns the cached view unchanged.
        return v
    }

}
