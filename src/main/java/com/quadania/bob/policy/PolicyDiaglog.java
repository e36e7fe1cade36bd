/*
 * Shows the non-cancelable policy dialog. "No" finishes the activity, "yes" dismisses the dialog
 * so the caller's listener runs, and the license link opens the policy page. OpenURL, also used by
 * PermissionsDialog, hands the address to whatever app views it.
 */
package com.quadania.bob.policy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.R;

public class PolicyDiaglog
{
    /**
     * Package-private; an ACTION_VIEW intent with no app to handle it makes startActivity throw
     * ActivityNotFoundException.
     */
    static void OpenURL(String url, Activity activity){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        activity.startActivity(intent);
    }

    public static Dialog show(final Activity activity, final DialogInterface.OnDismissListener onDismissListener)
    {
        // init

        final Dialog dialog = new Dialog(activity, R.style.CheckPermissionDialogTheme);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.policy_layout);

        // buttons

        final TextView no = dialog.findViewById(R.id.no);
        final TextView yes = dialog.findViewById(R.id.yes);

        // listen

        no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Finishing does not dismiss the dialog here; the caller's onDestroy does that.
                activity.finish();
            }
        });

        yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dismissal runs the listener set below, the only route from this dialog to the
                // caller.
                dialog.dismiss();
            }
        });


        dialog.setOnDismissListener(onDismissListener);

        dialog.findViewById(R.id.license).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                OpenURL(GameConstants.URL_PRIVACY_USERANDSECRET, activity);
            }
        });

        // show

        dialog.show();
        return dialog;
    }
}
