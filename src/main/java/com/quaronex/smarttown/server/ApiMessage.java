/*
 * Turns numeric error codes (HTTP statuses, negative client-side codes and four-digit server
 * codes) into localized messages and shows them in an alert dialog that has only an OK button.
 * Both showDialog overloads parse the string code, ask getMessage for the text and build a dialog
 * the user cannot cancel. The second overload also calls a caller-supplied listener once OK is
 * pressed. The most recent context and builder are kept in static fields that every call
 * overwrites.
 */
package com.quaronex.smarttown.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.quaronex.smarttown.R;

import java.util.Locale;

public class ApiMessage {
    /**
     * Negative, so these codes cannot collide with the HTTP statuses or the four-digit server
     * codes that getMessage also switches on.
     */
    public static final int ERROR_CONNECT_SERVER_EXCEPTION = -997;
    public static final int ERROR_CONNECTION_TIME_OUT = -998;
    public static final int ERROR_NO_NETWORKCONNECTIVITY = -999;

    /**
     * Static and shared by every caller; each showDialog replaces the builder, and each showDialog
     * or getMessage replaces the context.
     */
    static AlertDialog.Builder mDialog;
    static Context mContext;

    /**
     * The code must be null or a decimal integer string, because Integer.valueOf throws
     * NumberFormatException on anything else; a null code shows a dialog with no message text,
     * only the OK button.
     */
    public static void showDialog(Context cx, String code, boolean isLoginScreen) {
        Log.d("ApiMessage", "showDialog code:" + code);
        mContext = cx;
        mDialog = new AlertDialog.Builder(cx);
        if (code != null)
            mDialog.setMessage(getMessage(cx, Integer.valueOf(code), isLoginScreen));
        // Back press and outside touches do not close the dialog, so the OK button is the only way
        // to dismiss it.
        mDialog.setCancelable(false);
        mDialog.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * The listener must not be null: it runs right after the dialog is dismissed, and a null
     * listener would throw when OK is pressed.
     */
    public static void showDialog(Context cx, String code, boolean isLoginScreen,
                                  final OnClickListener onClickListener) {
        Log.d("ApiMessage", "showDialog code:" + code);
        mContext = cx;
        mDialog = new AlertDialog.Builder(cx);
        if (code != null)
            mDialog.setMessage(getMessage(cx, Integer.valueOf(code), isLoginScreen));
        mDialog.setCancelable(false);
        mDialog.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onClickListener.onClick();
            }
        });
        mDialog.show();
    }

    /**
     * Picks one string resource per code through the switch and never returns null; codes with no
     * case fall to the generic error text. Example: 401 on the login screen yields loginFailed,
     * and elsewhere yields userAuthFail.
     */
    public static String getMessage(Context cx, int code, boolean isLoginScreen) {
        mContext = cx;
        String msg = "";
        switch (code) {

            // HTTP response code
            case HttpStatus.SC_NO_CONTENT:
                msg = mContext.getString(R.string.serverNoContent);
                break;

            case HttpStatus.SC_BAD_REQUEST:
                msg = mContext.getString(R.string.badRequest);
                break;

            case HttpStatus.SC_UNAUTHORIZED:
                if (isLoginScreen)
                    msg = mContext.getString(R.string.loginFailed);
                else
                    msg = mContext.getString(R.string.userAuthFail);
                break;

            // Several distinct statuses and codes below share the networkConnectionTimeout text,
            // so one message can cover many causes.
            case HttpStatus.SC_FORBIDDEN:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            case HttpStatus.SC_NOT_FOUND:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            // Self-defined code
            case ERROR_CONNECTION_TIME_OUT:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            case ERROR_CONNECT_SERVER_EXCEPTION:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            case ERROR_NO_NETWORKCONNECTIVITY:
                msg = mContext.getString(R.string.noNetworkConnectivity);
                break;


            // Server codes 1400 through 1407 all map to the same timeout text.
            case 1400:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1401:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1402:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1403:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1404:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1405:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1406:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;
            case 1407:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            // For 1411, 1416, 1420 and 1425 the text depends on isLoginScreen: on the login screen
            // they show noAccountFound or loginFailed, and elsewhere the specific reason.
            case 1411:
                if (isLoginScreen)
                    msg = mContext.getString(R.string.noAccountFound);
                else
                    msg = mContext.getString(R.string.cannotRetrieveUsereInfo);
                break;
            case 1412:
                msg = mContext.getString(R.string.cannotCreateUser);
                break;

            case 1239:
                msg = mContext.getString(R.string.emailValidated);
                break;

            case 1421:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            case 1422:
                msg = mContext.getString(R.string.networkConnectionTimeout);
                break;

            case 1415:
                msg = mContext.getString(R.string.loginFailed);
                break;
            case 1416:
                if (isLoginScreen)
                    msg = mContext.getString(R.string.loginFailed);
                else
                    msg = mContext.getString(R.string.emailNotExist);
                break;
            case 1420:
                if (isLoginScreen)
                    msg = mContext.getString(R.string.loginFailed);
                else
                    msg = mContext.getString(R.string.usernameNotExist);
                break;
            case 1425:
                if (isLoginScreen)
                    msg = mContext.getString(R.string.loginFailed);
                else
                    msg = mContext.getString(R.string.emailNotVerified);
                break;


            case 1218:
                msg = mContext.getString(R.string.usernameExisted);
                break;
            case 1217:
                msg = mContext.getString(R.string.emailExisted);
                break;

            case 1215:
                msg = mContext.getString(R.string.userExisted);
                break;

            default:
                msg = mContext.getString(R.string.error);
                break;
        }
        // Formatting with a single %s returns the text of msg unchanged.
        return String.format(Locale.getDefault(), "%s", msg);
    }

    /**
     * Callback used by the second showDialog overload, called after the dialog closes.
     */
    public interface OnClickListener {
        void onClick();
    }

}
