/*
 * Builds and shows a non-cancelable dialog that lists six permission entries, each with an icon,
 * name and description, in the layout's rows. Its button dismisses the dialog, which runs the
 * caller's listener, and initializes the push SDK. A license link opens the policy page through
 * PolicyDiaglog.OpenURL, while a back control and the back key hide the embedded web panel. The
 * dialog is returned already shown, so the caller can dismiss it later.
 */
package com.quadania.bob.policy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.unity3d.player.R;

import java.util.ArrayList;

public class PermissionsDialog
{
    /**
     * Package-private and empty; callers use the static show.
     */
    PermissionsDialog()
    {
    }

    //==================================================
    // statics
    //==================================================

    public static Dialog show(final Activity activity, final DialogInterface.OnDismissListener onDismissListener)
    {
        // init

        final Dialog dialog = new Dialog(activity, R.style.CheckPermissionDialogTheme);
        // Back presses and outside touches do not dismiss it, so it closes through the button or
        // through code; the key listener below still receives the back key.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.permissions_layout);

        // buttons

        final TextView button = dialog.findViewById(R.id.button);
        final View webView = dialog.findViewById(R.id.web);
        final WebView webDes = webView.findViewById(R.id.webView);

        // listen

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dismissing fires the caller's listener set below. In this dialog only this
                // button initializes PushManager.
                dialog.dismiss();

                PushManager.getInstance().initialize(activity);

            }
        });
        dialog.setOnDismissListener(onDismissListener);


        dialog.findViewById(R.id.license).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PolicyDiaglog.OpenURL(GameConstants.URL_PRIVACY_USERANDSECRET, activity);
            }
        });

        // webview
        dialog.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webView.setVisibility(View.GONE);
            }
        });

        //监听返回
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Consumes back only while the inner WebView is INVISIBLE and then hides its
                // container. Otherwise it returns false, and because the dialog is not cancelable
                // the back key does not close it.
                if (keyCode == KeyEvent.KEYCODE_BACK && webDes.getVisibility() == View.INVISIBLE)
                {
                    webView.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            }
        });

        // items

        ArrayList<Permission> permissions = new ArrayList<>();
        permissions.add(
                new Permission(R.drawable.permission_camera, "相机", "游戏中体验扫\n一扫等功能"));
        permissions.add(
                new Permission(R.drawable.permission_photo, "相册", "游戏中头像、相\n册等玩法中上传\n图片"));
        permissions.add(
                new Permission(R.drawable.permission_device, "设备信息", "了解产品适配性\n，识别异常状态\n以及保障服务和\n网络安全等"));
        permissions.add(
                new Permission(R.drawable.permission_record, "麦克风", "游戏中体验语音\n聊天、上传语音\n签名等功能"));
        permissions.add(
                new Permission(R.drawable.permission_contract, "通讯录", "游戏中好友状态\n查询、邀请好友\n使用服务，向好\n友分享游戏内容"));
        permissions.add(
                new Permission(R.drawable.permission_location, "地理位置", "游戏中添加身边\n的朋友、体验猎\n魔模式等"));

        ViewGroup listView = dialog.findViewById(R.id.items);
        // Rows and entries are matched by index. If the layout has fewer than six rows the extra
        // entries are not shown, and rows beyond six keep their layout content.
        final int count = Math.min(listView.getChildCount(), permissions.size());
        for (int i = 0; i < count; ++i)
        {
            View child = listView.getChildAt(i);
            final Permission permission = permissions.get(i);

            final ImageView iconView = child.findViewById(R.id.icon);
            iconView.setImageResource(permission.icon);

            final TextView deterTextView = child.findViewById(R.id.description);
            deterTextView.setText(permission.description);

            final TextView nameTextView = child.findViewById(R.id.name);
            nameTextView.setText(permission.name);
        }

        // show

        dialog.show();
        // Already shown when returned.
        return dialog;
    }

    //==================================================
    // static classes
    //==================================================

    /** 权限描述项 */
    static class Permission
    {
        /**
         * Drawable resource id set on the row's ImageView.
         */
        int icon;
        String name;
        String description;

        Permission(int icon, String name, String description)
        {
            this.icon = icon;
            this.name = name;
            this.description = description;
        }
    }
}
