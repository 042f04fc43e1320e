/*
 * Lets the user choose the weather data source and buy the subscription that unlocks extra
 * sources. onCreatePreferences copies the source and the bought flag from the activity-scoped
 * ConfigPreferencesViewModel, starts an asynchronous BillingClient connection with this fragment
 * as purchase listener, and fills the source list from the locked or unlocked arrays. A click on
 * the unlock entry queries the subscription's product details and launches the billing flow, whose
 * outcome arrives in onPurchasesUpdated. There each purchased, unacknowledged matching item is
 * acknowledged, and a successful acknowledgement calls registerInAppPurchaseDone to switch the
 * screen to its unlocked state.
 */
package be.allavik.rainwidget_lib.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.util.WeatherConstants;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherProviderViewModelData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import androidx.lifecycle.viewmodel.CreationExtras;

public class ConfigPreferencesWeatherProviderFragment extends PreferenceFragmentCompat
    implements PurchasesUpdatedListener {

  private static final String TAG = "CPWPF";

  /**
   * Created in onCreatePreferences and shared by the unlock click handler and the acknowledgement
   * in onPurchasesUpdated, so it must be built before either can run.
   */
  private BillingClient mBillingClient;

  private ConfigPreferencesViewModel model;

  /**
   * Decides both whether the unlock entry is enabled and which entries and values arrays the
   * source list shows.
   */
  private boolean prefBoughtForecastIO;
  /**
   * Source id as an int; the ListPreference holds it as a string, so the value 2 is stored as "2"
   * and parsed back on change.
   */
  private int prefWeatherDataSource;

  /**
   * Used both as the subscription product id to query and as the id looked for in purchase
   * results.
   */
  public static final String SKU_FORECASTIO_MONTHS3 =
      "weather_provider_forecastio_sub_months3";

  /**
   * Runs from the acknowledgement callback after a successful acknowledgement. The flag is set
   * first because the summary and both ternaries read it, so here they resolve to the unlocked
   * text and arrays; disabling the entry keeps the user from starting a second purchase from it.
   */
  private void registerInAppPurchaseDone() {

    prefBoughtForecastIO = true;

    Preference unlockForecastioPref = findPreference("unlockForecastIO");
    unlockForecastioPref.setSummary(getUnlockForecastIOSummary());
    unlockForecastioPref.setEnabled(!prefBoughtForecastIO);

    ListPreference dataSourcePref = (ListPreference) findPreference("weatherDataSource");

    dataSourcePref.setEntries(
        prefBoughtForecastIO ? R.array.dataEntriesUnlocked : R.array.dataEntriesDefault);
    dataSourcePref.setEntryValues(
        prefBoughtForecastIO ? R.array.dataValuesUnlocked : R.array.dataValuesDefault);
  }

  /**
   * Returns empty extras instead of the fragment's defaults, so a view model factory using this
   * fragment as owner gets no arguments or saved-state handle; the model below is scoped to the
   * activity instead.
   */
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  public String getUnlockForecastIOSummary() {
    if (prefBoughtForecastIO) {
      return (getActivity().getString(R.string.unlocked_forecastio));
    } else {
      return (getActivity().getString(R.string.unlock_forecastio));
    }
  }

  @Override
  public void onCreatePreferences(@Nullable final Bundle savedInstanceState, final String rootKey) {
    setPreferencesFromResource(R.xml.widget_preferences_weatherprovider, rootKey);

    // Scoping to requireActivity() shares one model instance across the fragments of the host
    // activity, so values written here are seen by the other screens that read it.
    model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);

    // getValue() reads the current value without observing, so the provider data must already be
    // set when the preferences are created.
    final WeatherProviderViewModelData item = model.getWeatherProviderData().getValue();

    prefBoughtForecastIO = item.isPrefBoughtForecastIO();
    prefWeatherDataSource = item.getPrefWeatherDataSource();

    // Build BC for in-App purchases
    mBillingClient = BillingClient.newBuilder(getContext())
        .enablePendingPurchases()
        .setListener(this)
        .build();

    // setListener(this) above routes purchase results, including those from the flow launched by
    // the unlock click, to onPurchasesUpdated. The connection completes asynchronously and its
    // callbacks only log, so nothing here waits for or records readiness.
    Log.d(TAG, "onCreatePreferences: BillingClient - starting connection");
    // Start setup. This is asynchronous and the specified listener will be called
    // once setup completes.
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getDebugMessage());
        // The billing client is ready.
        if (billingResult.getResponseCode() ==
            BillingClient.BillingResponseCode.OK) {
          Log.d(TAG, "onBillingSetupFinished:  OK; returning");
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected: disconnected...");
      }
    });

    ListPreference dataSourcePref = (ListPreference) findPreference("weatherDataSource");

    dataSourcePref.setEntries(
        !prefBoughtForecastIO ? R.array.dataEntriesDefault : R.array.dataEntriesUnlocked);
    dataSourcePref.setEntryValues(
        !prefBoughtForecastIO ? R.array.dataValuesDefault : R.array.dataValuesUnlocked);

    // Selects the current source by its string form, e.g. 2 becomes "2", which has to appear in
    // the chosen values array for the list to show it selected.
    dataSourcePref.setValue("" + prefWeatherDataSource);
    dataSourcePref.setSummary(
        WeatherConstants.getDataSourceSummary(getContext(), prefWeatherDataSource));
    // Returning true lets the ListPreference store the new value; before that the listener updates
    // the summary and copies the source into three places in the shared model.
    dataSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = (String) newValue;

        // Integer.parseInt relies on every entry value being a decimal integer string; anything
        // else throws NumberFormatException.
        prefWeatherDataSource = Integer.parseInt(value);

        preference.setSummary(
            WeatherConstants.getDataSourceSummary(getContext(), prefWeatherDataSource));

        // The provider data is changed in place and then passed back through
        // setWeatherProviderData, whereas the title and advanced data below are only mutated
        // through getValue().
        final WeatherProviderViewModelData item = model.getWeatherProviderData().getValue();
        item.setPrefWeatherDataSource(prefWeatherDataSource);
        model.setWeatherProviderData(item);
        // the title and advanced screens gate their entries on the source
        model.getTitleData().getValue().setWeatherModel(prefWeatherDataSource);
        model.getAdvancedData().getValue().setPrefWeatherDataSource(prefWeatherDataSource);

        return true;
      }
    });

    final Preference unlockForecastioPref = findPreference("unlockForecastIO");

    unlockForecastioPref.setEnabled(!prefBoughtForecastIO);
    unlockForecastioPref.setSummary(getUnlockForecastIOSummary());
    unlockForecastioPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        String sku = SKU_FORECASTIO_MONTHS3;

        try {

          Log.d(TAG, "onPreferenceClick: here");

          List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

          productList.add(
              QueryProductDetailsParams.Product.newBuilder()
                  .setProductId(sku)
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build());

          QueryProductDetailsParams queryProductDetailsParams =
              QueryProductDetailsParams.newBuilder()
                  .setProductList(productList)
                  .build();

          mBillingClient.queryProductDetailsAsync(
              queryProductDetailsParams,
              new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult,
                                                     List<ProductDetails> productDetailsList) {
                  Log.d(TAG, "onPreferenceClick: onSkuDetailsResponse");
                  Log.d(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
                  Log.d(TAG, "onProductDetailsResponse: " + billingResult.getDebugMessage());

                  // A non-OK response ends the flow with only a log line, so the user sees nothing
                  // happen.
                  if (billingResult.getResponseCode() !=
                      BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onProductDetailsResponse: returning");
                    return;
                  }

                  // Only one product was requested, so the first element is the subscription for
                  // SKU_FORECASTIO_MONTHS3.
                  ProductDetails productDetails = productDetailsList.get(0);

                  Log.d(TAG, "onProductDetailsResponse: building purchaseParams");
                  Log.d(TAG, "onProductDetailsResponse: " + productDetails.getName());

                  // Subscriptions need an offer token in the flow parameters; taking the first
                  // offer decides which offer of the subscription is bought.
                  BillingFlowParams.ProductDetailsParams productDetailsParams =
                      BillingFlowParams.ProductDetailsParams.newBuilder()
                          .setProductDetails(productDetails)
                          .setOfferToken(productDetails
                              .getSubscriptionOfferDetails().get(0)
                              .getOfferToken()) // offer token of the first offer
                          .build();

                  Log.d(TAG, "onProductDetailsResponse: creating productDetailsParamsList");
                  List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                      new ArrayList<>();
                  productDetailsParamsList.add(productDetailsParams);

                  Log.d(TAG, "onProductDetailsResponse: building billingFlowParams");
                  BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                      .setProductDetailsParamsList(
                          productDetailsParamsList)
                      .build();

                  Log.d(TAG, "onProductDetailsResponse: launching billing flow");
                  // The result of this flow is not returned here; it arrives in onPurchasesUpdated
                  // through the listener set on the client.
                  mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                }
              });

        } catch (IllegalStateException ise) {
          // most probably no Google account logged in...
          Toast.makeText(getContext(), "Are you logged in with your Google account?",
              Toast.LENGTH_LONG).show();
        }
        return true;
      }
    });
  }

  /**
   * Implement PurchasesUpdatedListener
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    // Any non-OK result, such as the user cancelling the flow, leaves the screen unchanged.
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      return;
    }

    // One listener serves every acknowledgement started in the loop; registerInAppPurchaseDone
    // sets the same state each time, so several successful acknowledgements give the same result
    // as one.
    AcknowledgePurchaseResponseListener acknowledgeListener =
        new AcknowledgePurchaseResponseListener() {
          @Override
          public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(TAG, "onAcknowledgePurchaseResponse");
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              return;
            }
            registerInAppPurchaseDone();
          }
        };

    Log.d(TAG, "onPurchasesUpdated: trying to ack");

    for (int i = 0; i < list.size(); i++) {
      Purchase p = list.get(i);

      if (p.getSkus().contains(SKU_FORECASTIO_MONTHS3.toLowerCase())) {
        Log.d(TAG, "onPurchasesUpdated: found expected sku");
        // Pending purchases are skipped here; only a completed purchase is acknowledged.
        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          Log.d(TAG, "onPurchasesUpdated: purchased item");
          // An already acknowledged purchase is not acknowledged again, and so this path does not
          // call registerInAppPurchaseDone for it.
          if (!p.isAcknowledged()) {
            Log.d(TAG, "onPurchasesUpdated: not purchased yet");
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(p.getPurchaseToken())
                    .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
          }
        }
      }
    }
  }
}
