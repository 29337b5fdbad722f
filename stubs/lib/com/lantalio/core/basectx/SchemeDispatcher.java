// Stand-in for the host app's scheme router (not on any registry): a url goes out as an
// ACTION_VIEW intent, which the host (or whichever app owns the scheme) handles.
package com.lantalio.core.basectx;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SchemeDispatcher {

    public static Intent createIntent(String url, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void sendScheme(Context context, String url) {
        Intent intent = createIntent(url, null);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    public static void sendScheme(Activity activity, String url, Bundle extras) {
        start(activity, createIntent(url, extras));
    }

    public static void sendScheme(Fragment fragment, String url) {
        start(fragment.getActivity(), createIntent(url, null));
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("SchemeDispatcher", "no handler for " + intent.getData());
        }
    }
}
