package rs.paragraf.android.paragraflex.rest.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import rs.paragraf.android.paragraflex.R;

public class VolleyErrorHelper {
    /**
    * Returns appropriate message which is to be displayed to the user
    * against the specified error object.
    *
    * @param error
    * @param context
    * @return message to display
    */
   public static String getMessage(Object error, Context context) {

       // Timeouts are tested first, so they map to server-unreachable and never to no-internet.
       if (error instanceof TimeoutError) {
           return context.getResources().getString(R.string.error_server_unreachable);
       }else if (isNetworkProblem(error)) {
           return context.getResources().getString(R.string.error_no_internet);
       }
       // Any other error, including null or a non-Volley object, gets the server-unreachable
       // message.
       return context.getResources().getString(R.string.error_server_unreachable);
   }

   /**
    * Determines whether the error is related to network
    */
   private static boolean isNetworkProblem(Object error) {
       return (error instanceof NetworkError) || (error instanceof NoConnectionError);
   }
   /**
    * Determines whether the error is related to server
    */
   private static boolean isServerProblem(Object error) {
       return (error instanceof ServerError) || (error instanceof AuthFailureError);
   }

   /**
    * Determines whether the error is related to specific
    * type of authorization error
    */
   private static boolean isAuthProblem(Object error) {
       return (error instanceof AuthFailureError);
   }
   /**
    * Handles the server error, tries to determine whether to show a stock message or to
    * show a message retrieved from the server.
    */
   private static String handleServerError(Object err, Context context) {
       // The caller must pass a VolleyError, or this cast throws ClassCastException.
       VolleyError error = (VolleyError) err;

       NetworkResponse response = error.networkResponse;

       String message;

       // Statuses 404, 422 and 401 return the exception's own message. Any other status, or no
       // response at all, falls back to the stock string.
       if (response != null) {
           switch (response.statusCode) {
               case 404:
                   message = error.getMessage();
                   break;
               case 422:
                   message = error.getMessage();
                   break;
               case 401:
                   message = error.getMessage();
                   break;
               default:
                   message = context.getResources().getString(R.string.error_server_unreachable);
                   break;
           }
       } else {
           message = context.getResources().getString(R.string.error_server_unreachable);
       }

       return  message;
   }
}
