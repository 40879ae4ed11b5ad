/*
 * Runs one runtime-permission request through a headless fragment and reports the outcome to a
 * callback. requestPermission stores the callback in a static field, then adds the fragment to the
 * activity's back stack. onCreate either asks the system or, if a don't-ask-again flag was stored
 * earlier, shows a denied dialog. onRequestPermissionsResult may show a rationale dialog that asks
 * again; otherwise finishWithResult calls the callback and pops the fragment. A new request
 * replaces the stored callback, so only the latest one is tracked.
 */
package com.syledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Adds runtime permission handling
 */
public class PermissionFragment extends Fragment
{
    interface PermissionCallback
    {
        void onResult(int status);
    }

    private final static String TAG = PermissionFragment.class.getSimpleName();

    /**
     * Static and shared by every instance; each requestPermission call overwrites it, and
     * finishWithResult reads it.
     */
    private static PermissionCallback callback;

    private SharedPreferences prefs;

    private static PermissionFragment newInstance(final String permission)
    {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        // The permission travels in the arguments so onCreate can read it; onCreate expects the
        // arguments to be present.
        args.putString("ARG_PERMISSION", permission);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Check if permission granted
     */
    static boolean hasPermission(final Context context, final String permission)
    {
        // Before API 23 permissions are granted at install time, so this always reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request missing permission
     */
    static void requestPermission(final Context context, final String permission, final PermissionCallback permissionCallback)
    {
        callback = permissionCallback;

        // Only an Activity supplies the fragment manager needed here; any other context reports
        // denial at once without prompting.
        if (context instanceof Activity)
        {
            final Activity activity = (Activity) context;
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(PermissionFragment.newInstance(permission), TAG);
            transaction.addToBackStack(TAG);
            transaction.commit();
        }
        else if (callback != null)
        {
            callback.onResult(PackageManager.PERMISSION_DENIED);
        }
    }

    private void askPermission(final String permission)
    {
        // Below API 23, or with an empty permission, nothing is requested and the callback gets no
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(permission))
        {
            // Request code 0 is not checked in onRequestPermissionsResult, which reads only the
            // first entry of each array.
            requestPermissions(new String[]{permission}, 0);
        }
    }

    /**
     * Show dialog with explanation about permission
     */
    private void showRationale(final String permission, final int result)
    {
        final Activity activity = getActivity();
        if (activity == null) return;
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        // The dialog cannot be cancelled, so the user must choose: OK asks again, and Cancel ends
        // with the original denial code.
        alert.setCancelable(false)
             .setTitle(R.string.bkd_camera_permission_rationale_title)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     askPermission(permission);
                 }
             })
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                     finishWithResult(result);
                 }
             })
             .show();
    }

    private void showPermissionDeniedDialog()
    {
        final Activity activity = getActivity();
        if (activity == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Shown instead of a system prompt when the don't-ask-again flag is stored; Close reports
        // denial.
        builder.setTitle(R.string.bkd_camera_permission_warning)
               .setCancelable(false)
               .setNegativeButton(R.string.bkd_btn_close, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       finishWithResult(PackageManager.PERMISSION_DENIED);
                   }
               })
               .show();
    }

    private void finishWithResult(final int result)
    {
        // The callback runs before the back stack is popped, and popping removes this fragment
        // because requestPermission added it with addToBackStack.
        if (callback != null)
        {
            callback.onResult(result);
        }
        final Activity activity = getActivity();
        if (activity != null)
        {
            activity.getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        final String permission = bundle.getString("ARG_PERMISSION");
        // Preferences file name is the app package name plus "_syledex", shared by every
        // permission key.
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_syledex", Context.MODE_PRIVATE);
        // The key is the permission name plus _dont_ask_again and defaults to false, so a first
        // request goes to the system prompt.
        final boolean dontAskAgain = prefs.getBoolean(permission + "_dont_ask_again", false);
        if (dontAskAgain)
        {
            showPermissionDeniedDialog();
        }
        else
        {
            askPermission(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An interrupted request gives empty arrays, which counts as a denial.
        if (grantResults.length == 0)
        {
            finishWithResult(PackageManager.PERMISSION_DENIED);
            return;
        }
        final Activity activity = getActivity();
        // Only denials on API 23 and up with an attached activity get rationale handling; grants
        // and every other case fall through and report grantResults[0] directly.
        if (activity != null && grantResults[0] != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // True means the user denied without choosing never to be asked again, so an
            // explanation is shown first and the result waits for the dialog.
            if (activity.shouldShowRequestPermissionRationale(permissions[0]))
            {
                showRationale(permissions[0], grantResults[0]);
                return;
            }
            else
            {
                // A denial with no rationale is treated as permanent, so later requests skip the
                // system prompt and show the denied dialog.
                prefs.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
            }
        }
        finishWithResult(grantResults[0]);
    }
}
