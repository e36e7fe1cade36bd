/*
 * Bridges the AMap location and POI search SDK to the Unity object named Main Camera. Init creates
 * a one-shot, high-accuracy location client. GetGPS and GetPoiSearch both start a location, and
 * the isPoiSearch and isTips flags they leave set decide what the callback does. onLocationChanged
 * sends the fix to Unity as a pipe-separated string and, in POI mode, starts an asynchronous
 * search around it. onPoiSearched appends that search's results to posResultStr and sends them to
 * Unity. GetPoiSearch must store page, count and types before the search runs.
 */
package com.quadania.bob;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AmapLocation implements AMapLocationListener, PoiSearch.OnPoiSearchListener {
    /**
     * Stays null if construction fails in Init, and becomes null after onDestroy; either way the
     * start calls do nothing.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    private Context currContext;
    /**
     * Set by GetGPS. When true, a failed fix shows the settings dialog without a retry button.
     */
    private boolean isTips = false;

    private boolean isPoiSearch = false;
    private int getPage;
    private int getNum;
    private String getTypes;
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private PoiResult poiResult; // poi返回的结果
    private List<PoiItem> poiItems;// poi数据
    private LatLonPoint lp = null;
    /**
     * Built up across the location and search callbacks, and reset at each fix in POI mode.
     */
    private String posResultStr = "";

    /***
     * 初始化定位
     */
    public void Init(Context act) {

        currContext = act;

        // Privacy display and consent are recorded before the client is built. The constructor's
        // exception is swallowed, which leaves mLocationClient null.
        AMapLocationClient.updatePrivacyShow(act, true, true);
        AMapLocationClient.updatePrivacyAgree(currContext, true);


        try {

            mLocationClient = new AMapLocationClient(currContext);
            //设置定位回调监听
            mLocationClient.setLocationListener(this);

        } catch (Exception e) {
        }

        InitLocationOption();
    }

    /**
     * 获取GPS
     *
     * @param type 为1时定位失败弹出提示
     */
    public void GetGPS(int type) {
        // Only a type of 1 turns on the failure dialog. Clearing isPoiSearch makes the next fix
        // report GPS only.
        isTips = type == 1;
        isPoiSearch = false;

        if (mLocationClient != null)
            mLocationClient.startLocation();
    }

    /**
     * 获取POI
     *
     * @param tmpPage      第几页的poi，页码从1开始，1获取第1页数据
     * @param tmpNum       每页多少条数据
     * @param tmpTypes     类型
     */
    public void GetPoiSearch(int tmpPage, int tmpNum, String tmpTypes) {
        // Stored one lower, so a first-page request of 1 becomes 0. onLocationChanged treats 0 as
        // the page that gets the province prefix, and onPoiSearch passes the value to setPageNum
        // as is.
        getPage = tmpPage - 1;
        getNum = tmpNum;
        getTypes = tmpTypes;
        refreshPoiSearch();
    }

    /**
     * 重新定位以进行POI搜索
     */
    private void refreshPoiSearch() {
        isPoiSearch = true;

        if (mLocationClient != null) {
            mLocationClient.startLocation();
        }
    }

    /***
     * 根据需求初始化定位参数
     */
    private void InitLocationOption() {
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置只定位一次
        mLocationOption.setOnceLocation(true);

        // Without a client the option is built but never applied.
        if (null != mLocationClient) {
            mLocationClient.setLocationOption(mLocationOption);
        }
    }

    /***
     * 设置定位结果
     * @param aMapLocation
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                // Ten fields in a fixed order joined by |: type, latitude, longitude, country,
                // province, city, city code, district, street, ad code.
                String gpsInfo = aMapLocation.getLocationType() + "|" +
                        aMapLocation.getLatitude() + "|" +
                        aMapLocation.getLongitude() + "|" +
                        aMapLocation.getCountry() + "|" +
                        aMapLocation.getProvince() + "|" +
                        aMapLocation.getCity() + "|" +
                        aMapLocation.getCityCode() + "|" +
                        aMapLocation.getDistrict() + "|" +
                        aMapLocation.getStreet() + "|" +
                        aMapLocation.getAdCode();

                try {
                    UnityPlayer.UnitySendMessage("Main Camera", "SetGPS", gpsInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("amapLocation ", gpsInfo);

                if (isPoiSearch) {

                    // Each fix in POI mode restarts the result string. Only the first page starts
                    // with the province followed by *|, and the items are appended after that
                    // separator.
                    posResultStr = "";
                    if (getPage == 0) {
                        posResultStr += aMapLocation.getProvince() + "*|";
                    }
                    lp = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    onPoiSearch();
                }

            } else {
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                // In POI or tips mode, a failed fix also shows the location-settings dialog. Unity
                // receives GetGPSError whether or not the dialog appears.
                if (isPoiSearch || isTips) {
                    openAlertDialog();
                }

                try {
                    UnityPlayer.UnitySendMessage("Main Camera", "GetGPSError", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The client is stopped after every callback, even for a null location, so the next start
        // call asks for a fresh fix.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    /***
     * 销毁定位
     */
    public void onDestroy() {
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            // Nulling the client makes later GetGPS and GetPoiSearch calls do nothing until Init
            // runs again.
            mLocationClient = null;
        }
    }


    /**
     * 开始进行poi搜索
     */
    public void onPoiSearch() {

        int currentPage = getPage;// 要搜索的页码


        if (query != null) {
            query = null;
        }
        if (poiSearch != null) {
            poiSearch = null;
        }
        query = new PoiSearch.Query("", getTypes, "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型
        query.setPageSize(getNum);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查询页码

        // No search starts until a fix in POI mode has set lp. Exceptions from the SDK are
        // swallowed here.
        if (lp != null) {
            try {
                poiSearch = new PoiSearch(currContext, query);
                poiSearch.setOnPoiSearchListener(this);
                poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000, true));// 设置搜索区域为以lp点为圆心，其周围2000米范围
                poiSearch.searchPOIAsyn();// 异步搜索
            } catch (Exception e) {

            }
        }
    }

    private void openAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(currContext);
        builder.setTitle("GPS设置");
        builder.setMessage("请在手机设置中开启定位服务以看到附近位置");

        builder.setNegativeButton("取消", null);

        // The retry button exists only when isTips is false, so its RefreshGPS message always
        // carries "false".
        if (!isTips) {
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UnityPlayer.UnitySendMessage("Main Camera", "RefreshGPS", String.valueOf(isTips));
                }
            });
        }

        builder.show();
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {

    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        // Code 1000 is treated as success. Codes 27 and 32 get network and authorization messages,
        // and any other code is shown as a number.
        if (rcode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                poiResult = result;
                poiItems = poiResult.getPois();// 取得当前页的poiitem数据
                List<SuggestionCity> suggestionCities = poiResult
                        .getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息

                // Each item appends title*snippet|, then the trailing | is cut. Example: province
                // P on page 0 with items A (snippet a) and B (snippet b) gives P*|A*a|B*b.
                if (poiItems != null && poiItems.size() > 0) {
                    for (int i = 0; i < poiItems.size(); i++) {
                        posResultStr += poiItems.get(i).getTitle() + "*"
                                + poiItems.get(i).getSnippet() + "|";
                    }

                    if (posResultStr.length() != 0)
                        posResultStr = posResultStr.substring(0,
                                posResultStr.length() - 1);
                    Log.d("result", posResultStr);

                    UnityPlayer.UnitySendMessage("Main Camera", "SetPoiSearch", posResultStr);
                } else if (suggestionCities != null
                        && suggestionCities.size() > 0) {
                } else {
                    ToastShow("没有结果");
                }
            } else {
                ToastShow("没有结果");
            }
        } else if (rcode == 27) {
            ToastShow("网络状况不好");
        } else if (rcode == 32) {
            ToastShow("错误的授权");
        } else {
            ToastShow("错误码: " + rcode);
        }

        // Cleared after every result, whatever its code, so each search builds a new query and
        // PoiSearch.
        query = null;
        poiSearch = null;
    }

    public void ToastShow(String show) {
        // Uses the context stored by Init, so Init must have run first.
        Toast.makeText(currContext, show, Toast.LENGTH_LONG).show();
    }
}
