/*
 * Finds the user's current city name and keeps it in memory for the process. startLocation first
 * uses the last known fix of any enabled provider; if no provider has one, it asks the first
 * enabled provider for a single new fix on the main looper. Either fix goes to geocode, which
 * resolves it on a new background thread and stores the locality without a trailing 市. Until that
 * succeeds, getLocation returns LOCATING, and isLocationDes tells whether a city string is still
 * that placeholder.
 */
package com.lantalio.atom.train.common.manager;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.lantalio.atom.train.common.utils.ui.UIUtil;

import java.io.IOException;
import java.util.List;

/**
 * 定位当前城市：取系统定位（最近一次的或新的一次），用Geocoder转为城市名
 */
public class LocationManager {
    /** 还没有城市时的文字 */
    public static final String LOCATING = "定位中";
    private static LocationManager sInstance;

    /**
     * volatile because the geocoding thread writes it while UI code reads it through getLocation.
     */
    private volatile String mCity;

    public static synchronized LocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocationManager();
        }
        return sInstance;
    }

    public void startLocation() {
        final android.location.LocationManager service = (android.location.LocationManager)
                UIUtil.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (service == null) {
            return;
        }
        try {
            // Only enabled providers are listed; their order decides whose last fix is used and
            // which provider is asked for a new one.
            List<String> providers = service.getProviders(true);
            for (String provider : providers) {
                Location last = service.getLastKnownLocation(provider);
                if (last != null) {
                    geocode(last);
                    return;
                }
            }
            // With no enabled provider no fix can be requested, so the city stays the placeholder.
            if (providers.isEmpty()) {
                return;
            }
            service.requestSingleUpdate(providers.get(0), new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    geocode(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // 没有定位权限：城市保持"定位中"
        }
    }

    /** Geocoder会访问网络，在后台线程中取城市名 */
    private void geocode(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(UIUtil.getAppContext())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        String city = addresses.get(0).getLocality();
                        if (!TextUtils.isEmpty(city)) {
                            // For example "北京市" is stored as "北京", while a name without the suffix
                            // is stored unchanged.
                            mCity = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
                        }
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // 取不到城市名：保持"定位中"
                }
            }
        }).start();
    }

    /** 定位到的城市，还没有时为"定位中" */
    public String getLocation() {
        return mCity != null ? mCity : LOCATING;
    }

    public boolean isLocationDes(String city) {
        return LOCATING.equals(city);
    }
}
