/*
 * Unity calls ChannelBuyMoney with a pipe-separated order. The order is split and handed to
 * DoSinglePay, which starts the channel billing call and relays its callback to the activity
 * through SendPayResult. onCreate has to run first, since it stores the context used for billing
 * and the activity that receives results.
 */
package com.quadania.bob.pay;

import android.content.Context;
import android.content.Intent;

import com.channel.billing.ChannelBilling;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Bridge between the Unity activity and channel payment. The lifecycle hooks have no body;
 * DoSinglePay asks the channel's billing and sends its answer to Unity as "code|productId|message".
 */
public class PayHandler {
    private UnityPlayerActivity unityPlayer;
    private Context contextNow;

    public void onCreate(Context context, UnityPlayerActivity unityPlayerActivity)
    {
        contextNow =  context;
        unityPlayer = unityPlayerActivity;
        
    }
    
    public void onDestroy()
    {
       
    }

    public void onResume()
    {
       
    }

    public void onPause()
    {
       
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
    }

    private void DoSinglePay(int sdkType, final String productId, String productName, String price, String exchangeRate, String priceCurrencyCode, String serverId, String extension, String roleName)
    {
        // Only productId, price and currency code reach billing; code 0 for product p1 yields
        // "0|p1|" followed by the message.
        ChannelBilling.pay(contextNow, productId, price, priceCurrencyCode, new ChannelBilling.PayCallback()
        {
            @Override
            public void onPayResult(int code, String message)
            {
                SendPayResult(code + "|" + productId + "|" + message);
            }
        });
    }

    public void SendPayResult(String result)
    {
        // Before onCreate the activity is null and the result is dropped.
        if ( unityPlayer != null )
        {
            unityPlayer.SendPayResult(result);
        }
    }
    
    public void ChannelBuyMoney(String data, String extension)
    {
        // split drops trailing empty fields, so "a|b||" yields two. With fewer than eight fields
        // there is no pay call and no result. Extra fields are ignored, the eighth goes in as
        // extension and the extension argument as roleName, and a non-numeric first field makes
        // parseInt throw.
        String[] strArray = data.split("\\|");
        if ( strArray.length < 8 )
        {
            return;
        }

        DoSinglePay(Integer.parseInt(strArray[0]),strArray[1],strArray[2],strArray[3],strArray[4],strArray[5],strArray[6],strArray[7],extension);
    }
}
