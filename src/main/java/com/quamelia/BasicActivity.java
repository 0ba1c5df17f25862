/*
 * Provides shared behaviour for the app's screens: on creation it starts a background fetch of
 * client parameters into AppPreferences and initialises OneSignal push handling. Subclasses call
 * setupInitialData to download a resource with a conditional ETag request. A successful request
 * saves the body to a file, hands the resource name to their setupData and stores the new ETag.
 * Failures show a blocking dialog only when hasData reports nothing to show. handleEvent routes a
 * tapped ScreenElement to a web view, a landing screen or a phone-number scrape whose successful
 * result opens LocateMeActivity, and setupBackground loads a per-client background image with
 * Picasso.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;

import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public abstract class BasicActivity extends AppCompatActivity {
    private static final String TAG = "BasicActivity";
    @BindView(R.id.mainLayout)
    LinearLayout mainLayout;
    /**
     * Identifies the phone-number scrape web view when its result comes back in onActivityResult.
     */
    private static final int REQUEST_SCRAP_PHONE_NUMBER = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An AsyncTask runs only once, and this field is created per activity instance, so each
        // new screen fetches the client parameters again.
        clientSettingsFetch.execute();
        // Every screen except HomeActivity shows an up arrow, which onOptionsItemSelected turns
        // into finish().
        if (!(this instanceof HomeActivity)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this activity rather than navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on a worker thread and its returned string is unused; the flag it stores decides which
     * ApiServiceAdapter setupInitialData picks and whether the icon colour is saved.
     */
    private AsyncTask<Void, Void, String> clientSettingsFetch = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... voids) {
            // A body without a colon is ignored. The first field, with newlines stripped, is
            // the update flag and the second is the icon colour; for example "Y\n:blue" gives flag
            // "Y" and colour "blue".
            String content = NetUtils.executeGetRequest(String.format("%sgetclientparams.php?siteid=%s", new NetUtils().getBaseURL(), BuildConfig.CLIENT));
            if (content != null && content.contains(":")) {
                // Because content holds a colon, splitting with limit -1 yields at least two
                // fields, so values[1] exists; trailing empty fields are kept, e.g. "N:" gives
                // colour "".
                String[] values = content.split("\\:", -1);
                String clientUpdatesApp = values[0].replace("\n", "");
                String colorIcon = values[1];

                AppPreferences prefs = new AppPreferences(BasicActivity.this);
                prefs.setClientUpdatesApp(clientUpdatesApp);
                // The colour is saved only for exactly "Y"; otherwise the previously stored colour
                // stays.
                if (clientUpdatesApp.equals("Y")) {
                    prefs.setIconColor(colorIcon);
                }
            }

            return "";
        }
    };

    /**
     * Holds the most recent setup dialog; each showProgressBar call replaces the reference.
     */
    private ProgressDialog pBar;

    private void showProgressBar() {
        pBar = new ProgressDialog(this);
        pBar.setTitle("Setup");
        pBar.setMessage("Please wait...");
        // Not cancelable, so the user waits until the request callback dismisses it.
        pBar.setCancelable(false);
        pBar.setCanceledOnTouchOutside(false);
        pBar.show();
    }

    private void dismissProgressBar() {
        // Does nothing when showProgress was false and no dialog was ever created, or when it
        // already closed.
        if (pBar != null && pBar.isShowing()) {
            pBar.dismiss();
        }
    }

    protected abstract String getBackgroundFileName();

    protected void setupInitialData(final String resource, final boolean showProgress) {
        if (showProgress) {
            showProgressBar();
        }

        AppPreferences prefs = new AppPreferences(this);
        // Reads whatever flag is currently stored, which may come from an earlier run because the
        // fetch started in onCreate runs concurrently.
        ApiServiceAdapter adapter = prefs.getClientUpdatesApp().equals("Y") ? ApiServiceAdapter.getInstance(true) : ApiServiceAdapter.getInstance(false);
        // Sends the ETag stored for this resource so the server can answer 304 when the content is
        // unchanged.
        adapter.getHomePlist(resource, prefs.getEtag(resource), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                AppPreferences prefs = new AppPreferences(BasicActivity.this);
                prefs.setupDone();
                dismissProgressBar();
                Log.i(TAG, "Success: " + response.getBody());
                TypedInput input = response.getBody();
                // The body is saved under the resource name before setupData runs with the same
                // name, and the ETag is stored only after both steps.
                saveResponse(input, resource);
                setupData(resource);
                saveEtag(resource, response2.getHeaders());
            }

            @Override
            public void failure(RetrofitError error) {
                dismissProgressBar();
                try {
                    // A 304 means the cached copy is current, so no dialog appears; any other
                    // status shows it, and if reading the status throws, the catch shows it too.
                    if (error.getResponse().getStatus() != 304) {
                        showErrorDialog();
                    }

                    Log.i(TAG, "Failure: " + error.getMessage() + " " + error.getResponse().getStatus());
                } catch (Exception e) {
                    showErrorDialog();
                }
            }
        });
    }

    protected abstract boolean hasData();

    private void showErrorDialog() {
        // When content already exists the failure stays silent and the screen keeps what it has.
        if (hasData()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Sorry, something went wrong. Please try again later");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes the screen, since there is nothing to show.
                        finish();
                    }
                });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //Verify if user is logged in
    protected boolean isCredentialAvailable() {
        AppPreferences prefs = new AppPreferences(this);
        // Any non-null username, even an empty one, counts as logged in.
        return prefs.getUsername() != null;
    }

    protected abstract void setupData(String resource);

    //Saving API response
    private void saveResponse(TypedInput input, String resource) {
        FileHandler fileHandler = new FileHandler(this);
        fileHandler.saveFile(input, resource);
    }

    protected void handleEvent(ScreenElement element) {
        // The "GPS Coordinates" property is checked first, so it wins over the element's type;
        // types other than url or landing do nothing.
        if (element.getCustomProperty() != null && element.getCustomProperty().equalsIgnoreCase("GPS Coordinates")) {
            openEmergencyContactScreen(element);
        } else if (element.getType().equalsIgnoreCase("url")) {
            launchWebViewWithUrl(element.getTypeExtra(),
                    element.getTitle(), element.isProtected());
        } else if (element.getType().equalsIgnoreCase("landing")) {
            launchLandingActivity(element.getTypeExtra(), element.getTitle());
        }
    }

    protected void launchWebViewWithUrl(String link, String title, boolean isProtected) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", link);
        i.putExtra("protected", isProtected);

        // One exact title skips WebViewActivity and leaves i unused: getPackageInfo succeeds only
        // when the named package is installed, then the app link opens; otherwise the sign-up page
        // opens in a browser.
        if (title.equals("Uber Promo Code")) {
            try {
                PackageManager pm = getPackageManager();
                // Throws if the Uber app is not installed
                pm.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
                Intent uber = new Intent(Intent.ACTION_VIEW);
                uber.setData(Uri.parse("uber://?action=applyPromo&client_id=UBER_CLIENT_ID&promo=UBER_CLIENT_ID"));
                startActivity(uber);
            } catch (PackageManager.NameNotFoundException e) {
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse("https://m.uber.com/sign-up?client_id=UBER_CLIENT_ID"));
                startActivity(browser);
            }
        } else {
            startActivity(i);
        }

    }

    protected void launchWebViewWithUrlToScrapPhoneNumber(String link, String title, boolean isProtected) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", link);
        i.putExtra("protected", isProtected);
        // The "scrap" extra asks WebViewActivity for telephone mode, and starting it for a result
        // lets onActivityResult react.
        i.putExtra("scrap", "telephone");
        startActivityForResult(i, REQUEST_SCRAP_PHONE_NUMBER);
    }

    protected void launchLandingActivity(String value, String title) {
        Intent i = new Intent(this, LandingActivity.class);
        i.putExtra("title", title);
        i.putExtra("landing", value);
        startActivity(i);
    }

    protected void setupBackground() {
        // A null file name means the subclass wants no background image, so the layout is left
        // untouched.
        if (getBackgroundFileName() == null) {
            return;
        }
        if (mainLayout != null) {
            // The base colour shows at once, before the image arrives or if it fails.
            mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable bg = new BitmapDrawable(bitmap);
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mainLayout.setBackgroundDrawable(bg);
                } else {
                    mainLayout.setBackground(bg);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
            }
        };
        // Keep a strong reference to the target so it isn't garbage collected
        mainLayout.setTag(target);
        Picasso picasso = Picasso.with(this);
        picasso.setIndicatorsEnabled(false);
        // Builds base URL + "clients/aoceonline/" + file name, since File.separator is "/" on
        // Android.
        picasso.load(new NetUtils().getBaseURL() + "clients" + File.separator + BuildConfig.CLIENT + File.separator + getBackgroundFileName()).into(target);
    }

    private void saveEtag(String resource, List<Header> headers) {
        // Header names match ignoring case, the first Etag header wins, and with none the stored
        // ETag stays unchanged.
        for (Header header : headers) {
            if (header.getName() != null) {
                if (header.getName().equalsIgnoreCase("Etag")) {
                    String etag = header.getValue();
                    new AppPreferences(this).setEtag(resource, etag);
                    break;
                }
            }
        }
    }

    private void openEmergencyContactScreen(ScreenElement element) {
        launchWebViewWithUrlToScrapPhoneNumber(element.getTypeExtra(), element.getTitle(), element.isProtected());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scrape result opens LocateMeActivity; cancelled results and other
        // request codes do nothing, and data is not read.
        if (requestCode == REQUEST_SCRAP_PHONE_NUMBER && resultCode == RESULT_OK) {
            Intent i = new Intent(this, LocateMeActivity.class);
            startActivity(i);
        }
    }
}
