/*
 * Holds the LiveData that MainActivity reads and fills. Each holder is created lazily on first
 * access and starts with no value, which MainActivity's accessors treat as not yet loaded.
 */
package com.teldaza.app

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng

class MainViewModel : ViewModel(), LifecycleObserver {
    val polygonItemList by lazy {
        MutableLiveData<List<PolygonItem>>()
    }
    val selectedAddress  by lazy {
         MutableLiveData<AddressModel>()
    }
    val sm  by lazy {
         MutableLiveData<SM>()
    }
    val appInfo  by lazy {
        MutableLiveData<AppInfo>()
    }
    val lastLocation by lazy {
        MutableLiveData<LatLng>()
    }
}
