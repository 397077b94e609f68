/*
 * Hosts a bottom navigation bar linked to a child NavHostFragment, so tapping an item switches
 * destinations. The view is inflated once and kept in v. Later onCreateView calls return that same
 * view and skip setup, including the colouring and the location permission request.
 * enableUserLocation hands off to MainActivity's continuous location updates.
 */
package com.teldaza.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainFragment : BaseFragment() {
    var v: View? = null
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var navHostFragment: NavHostFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Because of this check, the bar is wired to the nav controller only once per fragment
        // instance. This avoids binding it again each time the view is requested.
        if(v==null){
            v = inflater.inflate(R.layout.fragment_main, container, false)
            bottomNavigationView = v!!.findViewById(R.id.bttm_nav)
            navHostFragment = childFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            NavigationUI.setupWithNavController(bottomNavigationView, navHostFragment.navController)
            bottomNavigationView.setBackgroundColor(appInfo.colors.primary)
            // ColorStateList uses the first matching state set, so state_checked must come before
            // its negation. Checked icons get textOnPrimary; unchecked icons get it with
            // adjustAlpha's 0.4 factor.
            bottomNavigationView.itemIconTintList = ColorStateList(
                                arrayOf(
                                    intArrayOf(android.R.attr.state_checked),
                                    intArrayOf(-android.R.attr.state_checked) // unchecked
                                ),
                                intArrayOf(
                                    appInfo.colors.textOnPrimary,
                                    adjustAlpha(appInfo.colors.textOnPrimary, 0.4f)
                                )
                            )
            requestLocationPermission()

        }
        return v
    }
    /**
     * Casts baseActivity to MainActivity, so this fragment throws if it is hosted by any other
     * activity.
     */
    override fun enableUserLocation() {
        (baseActivity as MainActivity).startGetLocationUpdate()
    }
}
