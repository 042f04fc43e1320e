/*
 * Lets the user pick a widget's weather data source and buy the subscription that unlocks more
 * sources, working on copies of two values handed in by the caller. onCreate reads the extras,
 * builds a Play Billing client with this activity as purchase listener, starts its connection, and
 * wires up the list and unlock preferences. A click on the unlock entry queries the product
 * details and then launches the billing flow. The outcome arrives in onPurchasesUpdated, which
 * acknowledges the purchase and, on success, sets the purchase flag and redraws both preferences
 * through showPurchaseState. onBackPressed returns the current source and flag as the activity
 * result.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.WeatherConstants;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Weather provider. The source and the purchase flag arrive as launch extras and go back on Back
 * under the same keys. Source 1 is offered only once purchased; the unlock entry buys the
 * subscription through Play Billing, and the flag turns true only for an acknowledged purchase.
 */
public class ConfigWeatherProviderActivity extends AppCompatPreferenceActivity
        implements PurchasesUpdatedListener {

    /**
     * Tag for the Log.d lines that trace billing setup, product queries and disconnections.
     */
    private static final String TAG = "CWPA";

    /**
     * Each key names a preference in the XML and is also the extra name in both the launch intent
     * and the result intent, so the caller must use these same strings.
     */
    public static final String KEY_PREF_WEATHER_DATA_SOURCE = "weatherDataSource";
    public static final String KEY_PREF_UNLOCK = "unlockForecastIO";

    /**
     * Built in onCreate; every billing call here goes through it, and purchase results come back
     * to onPurchasesUpdated because this activity is its listener.
     */
    private BillingClient mBillingClient;

    /**
     * Seeded from the launch extra and set to true only after an acknowledgement succeeds; no code
     * here sets it back to false.
     */
    private boolean prefBoughtForecastIO;
    /**
     * Seeded from the extra (0 when absent) and updated by the list's change listener; this is the
     * value handed back on Back.
     */
    private int prefWeatherDataSource;

    /**
     * Brings both preferences in line with the purchase flag. Once the subscription is bought, the
     * unlock entry shows the unlocked text and is disabled, so it cannot start a second purchase.
     * Called from onCreate and again after a successful acknowledgement.
     */
    private void showPurchaseState() {
        Preference unlockForecastioPref = findPreference(KEY_PREF_UNLOCK);
        unlockForecastioPref.setSummary(prefBoughtForecastIO ? R.string.unlocked_forecastio : R.string.unlock_forecastio);
        unlockForecastioPref.setEnabled(!prefBoughtForecastIO);

        ListPreference dataSourcePref = (ListPreference) findPreference(KEY_PREF_WEATHER_DATA_SOURCE);
        // Entries and values are switched together, so each label stays paired with its value.
        dataSourcePref.setEntries(prefBoughtForecastIO ? R.array.dataEntriesUnlocked : R.array.dataEntriesDefault);
        dataSourcePref.setEntryValues(prefBoughtForecastIO ? R.array.dataValuesUnlocked : R.array.dataValuesDefault);
    }

    /**
     * setResult has to run before super.onBackPressed, which finishes the activity and delivers
     * the result to the caller.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(KEY_PREF_WEATHER_DATA_SOURCE, prefWeatherDataSource);
        data.putExtra(KEY_PREF_UNLOCK, prefBoughtForecastIO);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.common_settings);
        // Inflating must come before any findPreference call below or in showPurchaseState, since
        // those look up keys from this XML.
        addPreferencesFromResource(R.xml.widget_config_weatherprovider_preferences);

        // Missing extras mean not purchased and source 0.
        prefBoughtForecastIO = getIntent().getBooleanExtra(KEY_PREF_UNLOCK, false);
        prefWeatherDataSource = getIntent().getIntExtra(KEY_PREF_WEATHER_DATA_SOURCE, 0);

        // enablePendingPurchases lets purchases that complete later be delivered, and setListener
        // routes every purchase update to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection starts asynchronously and both outcomes are only logged; no field records
        // whether the client is connected.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });

        // Switches the entry arrays before setValue, so the incoming source is matched against the
        // value list that fits the purchase state.
        showPurchaseState();
        ListPreference dataSourcePref = (ListPreference) findPreference(KEY_PREF_WEATHER_DATA_SOURCE);
        // ListPreference values are strings, so the int is turned into its decimal text; for
        // example, 2 becomes "2".
        dataSourcePref.setValue("" + prefWeatherDataSource);
        // The summary comes from the full list in WeatherConstants, so it has a name even for a
        // source that the current entries do not offer.
        dataSourcePref.setSummary(WeatherConstants.getDataSourceSummary(this, prefWeatherDataSource));
        dataSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the chosen entry value as text; for example, "2" is parsed to 2.
                // Returning true lets the preference accept the change.
                prefWeatherDataSource = Integer.parseInt((String) newValue);
                preference.setSummary(WeatherConstants.getDataSourceSummary(ConfigWeatherProviderActivity.this, prefWeatherDataSource));
                return true;
            }
        });

        findPreference(KEY_PREF_UNLOCK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Asks for a single product, the subscription named by the fragment's SKU
                    // constant, with type SUBS so that offer details come back.
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(ConfigPreferencesWeatherProviderFragment.SKU_FORECASTIO_MONTHS3)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                    // The answer arrives on a callback. A response that is not OK ends the
                    // attempt, leaving only the log line.
                    mBillingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                    Log.d(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        return;
                                    }
                                    // Takes the first product returned and its first subscription
                                    // offer, whose token Play Billing needs in order to launch a
                                    // subscription purchase.
                                    ProductDetails productDetails = productDetailsList.get(0);
                                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                            .build());
                                    // Opens the purchase screen; the outcome is not returned here
                                    // but arrives in onPurchasesUpdated.
                                    mBillingClient.launchBillingFlow(ConfigWeatherProviderActivity.this,
                                            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
                                }
                            });
                } catch (IllegalStateException ise) {
                    // most probably no Google account logged in...
                    Toast.makeText(ConfigWeatherProviderActivity.this, "Are you logged in with your Google account?", Toast.LENGTH_LONG).show();
                }
                // The click counts as handled whether or not the query started.
                return true;
            }
        });
    }

    /**
     * A purchased, not yet acknowledged subscription is acknowledged; once that succeeds the
     * paid source is offered.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A code that is not OK, such as the user cancelling, leaves the flag and the preferences
        // unchanged.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        // One listener serves every acknowledgement sent from this call. It only sets the flag to
        // true, so several successes have the same effect as one.
        AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    prefBoughtForecastIO = true;
                    showPurchaseState();
                }
            }
        };
        // Only purchases of the subscription SKU that are fully PURCHASED and not yet acknowledged
        // get acknowledged. A pending or already acknowledged purchase does not change the flag
        // here.
        for (Purchase p : list) {
            if (p.getSkus().contains(ConfigPreferencesWeatherProviderFragment.SKU_FORECASTIO_MONTHS3)
                    && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()) {
                // The purchase token tells Play Billing which purchase to acknowledge.
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken()).build(), acknowledgeListener);
            }
        }
    }
}
