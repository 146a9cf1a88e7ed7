/*
 * Shows one past order: its id is read from the host activity's intent, and two loaders start once
 * the activity exists. The profile loader yields the pharmacy data whose config, together with the
 * order id, is sent as an order-history request while a progress snackbar is shown. The order
 * loader yields an Order that fills the date, total, status, item rows and delivery panel. Views
 * are bound in onCreateView and the application context is stored in onAttach, and both must be
 * ready before any loader callback arrives.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import com.google.android.material.snackbar.Snackbar;
import com.pocketrx.family_drug20160922095111.R;

import api.JsonRequest;
import api.OrderHistoryRequest;
import api.RequestQueueManager;

import app.analytics.events.Page;
import app.model.Account2;
import app.model.CartItem;
import app.model.Order;
import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.orders.OrderDetailView;
import app.orders.OrderHistoryUtils;
import app.telemetry.AnalyticsTracker;
import app.transition.BaseFragment;
import androidx.fragment.app.FragmentActivity;
import app.ui.AppUtils;
import app.ui.DialogUtils;

import loaders.OrderLoader;
import loaders.ProfileLoader;

import com.android.volley.VolleyError;

public class OrderHistoryDetailsFragment extends BaseFragment {

  /**
   * Application context from onAttach, used for strings and loader construction so loaders do not
   * hold the activity.
   */
  private Context appContext;
  private TextView orderedDate, orderTotal, orderStatus,
      orderStatusDetails, orderDeliveryLocation, orderDeliveryPhoneNumber,
      orderDeliveryLocationAddress1, orderDeliveryLocationAddress2,
      orderDeliveryLocationCityStateZip, addressNotFoundDeliveryType;
  private LinearLayout orderItemsLinearLayout, orderDeliveryMethodLinearLayout, addressNotAvailableLinearLayout;
  private Snackbar snackbar;
  /**
   * Set in onCreate from the intent extra and may be null; reorder then does nothing, while
   * OrderLoader still receives the null as is.
   */
  private String orderId;
  /**
   * Config from the profile loader, kept after being passed to reorder.
   */
  private Account2 orderInfo;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View coordinatorLayout = inflater.inflate(R.layout.fragment_order_history_details, container, false);
    bindViews(coordinatorLayout);
    return coordinatorLayout;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    appContext = context.getApplicationContext();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreate runs before onActivityCreated, so the id is set before either loader's
    // onCreateLoader reads it.
    orderId = getOrderIdFromIntent();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The two loaders use different ids (0 and 15) on the same LoaderManager; if they shared one,
    // initLoader would return the first loader and the second callbacks would get the wrong data
    // type.
    loadDeliveryAddress();
    loadOrderDetails();
  }

  private void bindViews(View view) {
    orderedDate = (TextView) view.findViewById(R.id.orderedDate);
    orderDeliveryPhoneNumber = (TextView) view.findViewById(R.id.orderDeliveryPhoneNumber);
    orderTotal = (TextView) view.findViewById(R.id.orderTotal);
    orderStatus = (TextView) view.findViewById(R.id.orderStatus);
    orderStatusDetails = (TextView) view.findViewById(R.id.orderStatusDetails);
    orderItemsLinearLayout = (LinearLayout) view.findViewById(R.id.orderItemsLinearLayout);
    orderDeliveryMethodLinearLayout = (LinearLayout) view.findViewById(R.id.orderDeliveryMethodLinearLayout);
    orderDeliveryLocation = (TextView) view.findViewById(R.id.orderDeliveryLocation);
    orderDeliveryLocationAddress1 = (TextView) view.findViewById(R.id.orderDeliveryLocationAddress1);
    orderDeliveryLocationAddress2 = (TextView) view.findViewById(R.id.orderDeliveryLocationAddress2);
    orderDeliveryLocationCityStateZip = (TextView) view.findViewById(R.id.orderDeliveryLocationCityStateZip);
    addressNotAvailableLinearLayout = (LinearLayout) view.findViewById(R.id.addressNotAvailableLinearLayout);
    addressNotFoundDeliveryType = (TextView) view.findViewById(R.id.addressNotFoundDeliveryType);
  }

  private String getOrderIdFromIntent() {
    Activity host = getActivity();
    if (host != null) {
      Intent intent = host.getIntent();
      if (intent != null) {
        // Returns null when the host intent lacks this extra.
        return intent.getStringExtra("OrderHistoryIdIntent");
      }
    }
    return null;
  }

  /**
   * Label for the panel shown when no address applies; for example id 2 gives the delivery text,
   * while a null or unmatched id such as 5 gives an empty string.
   */
  private String getDeliveryMethodLabel(Order order) {
    String deliveryLabel = "";
    if (order.deliveryMethodId == null) {
      return deliveryLabel;
    }

    switch (order.deliveryMethodId) {
      case 0: {
        deliveryLabel = appContext.getString(R.string.order_summary_delivery_address_not_provided_pick_up);
        break;
      }
      case 1:
      case 2: {
        deliveryLabel = appContext.getString(R.string.order_summary_delivery_address_not_provided_delivery);
        break;
      }
      case 3: {
        deliveryLabel = appContext.getString(R.string.kiosk);
        break;
      }
      case 4: {
        deliveryLabel = appContext.getString(R.string.curbside);
        break;
      }
    }
    return deliveryLabel;
  }

  /**
   * Treats the literal string "null" like an empty value, so an address line "null" is hidden
   * rather than printed.
   */
  private int visibilityForText(String valueForField) {
    if (TextUtils.isEmpty(valueForField)) {
      return View.GONE;
    } else {
      return valueForField.equals("null") ? View.GONE : View.VISIBLE;
    }
  }

  /**
   * Sends one order-history request for this order id. It returns early on a missing config or id,
   * a detached fragment, or a progress snackbar that is still shown or queued, so a second load
   * cannot start a request while one is in progress.
   */
  private void reorder(final Account2 config, String orderId) {
    if (config == null || TextUtils.isEmpty(orderId)) {
      return;
    }

    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    if (snackbar != null && snackbar.isShownOrQueued()) {
      return;
    }

    showProgress(true);

    JsonRequest.ResponseListener<Void> listener = new JsonRequest.ResponseListener<Void>() {
      @Override
      public void onError(VolleyError error) {
        showProgress(false);
        // A failure hides the progress and shows a server-error dialog; success only hides the
        // progress.
        DialogUtils.showMessage(activity, R.string.order_history_server_error);
      }

      @Override
      public void onResponse(Void response) {
        showProgress(false);
      }
    };

    OrderHistoryRequest request =
        new OrderHistoryRequest(activity, config, orderId, listener);
    // Queued with the application context, so the request does not depend on this fragment's view
    // still existing.
    RequestQueueManager.getInstance().addRequest(appContext, request);
  }

  private void loadOrderDetails() {
    LoaderManager lm = getLoaderManager();
    // initLoader reuses an existing loader with id 15, so after a configuration change
    // onLoadFinished can be delivered again with the cached Order.
    lm.initLoader(15, null,
        new LoaderManager.LoaderCallbacks<Order>() {
          @Override
          public androidx.loader.content.Loader<Order> onCreateLoader(int id, Bundle args) {
            return new OrderLoader(appContext, orderId);
          }

          @Override
          public void onLoadFinished(androidx.loader.content.Loader<Order> loader, Order order) {
            showOrder(order);
          }

          @Override
          public void onLoaderReset(androidx.loader.content.Loader<Order> loader) {

          }
        });
  }

  private void loadDeliveryAddress() {
    LoaderManager lm = getLoaderManager();
    lm.initLoader(0, null,
        new LoaderManager.LoaderCallbacks<PharmacyData>() {
          @Override
          public androidx.loader.content.Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
            return new ProfileLoader(appContext);
          }

          @Override
          public void onLoadFinished(androidx.loader.content.Loader<PharmacyData> loader, PharmacyData data) {
            // The config is stored and the request sent on each finished load; reorder itself
            // ignores a null config or an empty order id.
            orderInfo = data.getConfig();
            reorder(orderInfo, orderId);
          }

          @Override
          public void onLoaderReset(androidx.loader.content.Loader<PharmacyData> loader) {

          }
        });
  }

  /**
   * The address comes from getDeliveryAddress: a null address switches to the not-available panel
   * with only a method label, otherwise the method line, phone and address lines are filled.
   */
  private void showDeliveryInfo(Order order) {
    PharmacyLocation deliveryAddress = getDeliveryAddress(order);
    if (deliveryAddress == null) {
      orderDeliveryMethodLinearLayout.setVisibility(View.GONE);
      addressNotAvailableLinearLayout.setVisibility(View.VISIBLE);
      addressNotFoundDeliveryType.setText(getDeliveryMethodLabel(order));
    } else {
      orderDeliveryMethodLinearLayout.setVisibility(View.VISIBLE);
      addressNotAvailableLinearLayout.setVisibility(View.GONE);
      if (order.deliveryMethodId != null) {
        String pharmacyName = "";
        // An empty pharmacy name or the string "null" becomes an empty string before it is
        // formatted into the method text.
        if (!TextUtils.isEmpty(order.pharmacyName) && !order.pharmacyName.equals("null")) {
          pharmacyName = order.pharmacyName;
        }
        switch (order.deliveryMethodId) {
          case 0: {
            orderDeliveryLocation.setText(appContext.getString(R.string.order_summary_delivery_method_pick_up, pharmacyName));
            break;
          }
          case 1:
          case 2: {
            orderDeliveryLocation.setText(appContext.getString(R.string.order_summary_delivery_method_deliver_to));
            break;
          }
          case 3: {
            orderDeliveryLocation.setText(appContext.getString(R.string.order_summary_delivery_method_kiosk, pharmacyName));
            break;
          }
          case 4: {
            orderDeliveryLocation.setText(appContext.getString(R.string.order_summary_delivery_method_curbside, pharmacyName));
            break;
          }
          default: {
            orderDeliveryLocation.setText("");
            break;
          }
        }
      }

      // The phone line checks only for empty text, unlike the address lines, which also hide
      // "null".
      int phoneVisibility = TextUtils.isEmpty(deliveryAddress.getPhoneNumber()) ? View.GONE : View.VISIBLE;
      int addressLine1Visibility = visibilityForText(deliveryAddress.getAddressLine1());
      int addressLine2Visibility = visibilityForText(deliveryAddress.getAddressLine2());

      orderDeliveryPhoneNumber.setVisibility(phoneVisibility);
      orderDeliveryPhoneNumber.setText(deliveryAddress.getPhoneNumber());

      orderDeliveryLocationAddress1.setVisibility(addressLine1Visibility);
      // Text is set only when the line is non-empty, so the view hidden for an empty value keeps
      // whatever text it had before.
      if (!TextUtils.isEmpty(deliveryAddress.getAddressLine1())) {
        orderDeliveryLocationAddress1.setText(deliveryAddress.getAddressLine1());
      }

      orderDeliveryLocationAddress2.setVisibility(addressLine2Visibility);
      if (!TextUtils.isEmpty(deliveryAddress.getAddressLine2())) {
        orderDeliveryLocationAddress2.setText(deliveryAddress.getAddressLine2());
      }

      // City, state and ZIP are always formatted and shown, with no visibility check.
      orderDeliveryLocationCityStateZip.setText(appContext.getString(R.string.city_state_zip,
          deliveryAddress.getCity(),
          deliveryAddress.getState(),
          deliveryAddress.getZipCode()));
    }
  }

  private void showItems(Order order) {
    // Clears rows from an earlier delivery so a repeated onLoadFinished does not duplicate items.
    if (orderItemsLinearLayout.getChildCount() > 0) {
      orderItemsLinearLayout.removeAllViews();
    }

    // A null or empty group list leaves the item area blank.
    if (AppUtils.isEmptyCollection(order.itemGroups)) {
      return;
    }

    OrderDetailView view;

    for (CartItem.CartItemGroup group : order.itemGroups) {
      // One OrderDetailView per item group, added in list order.
      view = new OrderDetailView(getContext());
      view.showOrder(group);
      orderItemsLinearLayout.addView(view);
    }
  }

  private void showTotal(Order order) {
    // A total of 0 or less hides the line, but its text is still set below.
    int visibility = order.orderTotal > 0 ? View.VISIBLE : View.GONE;
    int totalItems = order.getItemCount();
    String text;
    orderTotal.setVisibility(visibility);
    // Only counts above 1 use the plural string; for example 3 items gives the multiple-items
    // text, and 1 or 0 the single-item text.
    if (totalItems > 1) {
      text = appContext.getString(R.string.order_summary_order_total_multiple_items, order.orderTotal, totalItems);
    } else {
      text = appContext.getString(R.string.order_summary_order_total_single_item, order.orderTotal, totalItems);
    }
    // The string resources contain HTML markup, which is rendered into styled text here.
    Spanned spanned = Html.fromHtml(text);
    orderTotal.setText(spanned);
  }

  private void showOrder(Order order) {
    // A null Order from the loader leaves the previous contents in place.
    if (order == null) {
      return;
    }

    // bindStatus needs the activity, so nothing is bound while the fragment is detached.
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }

    orderedDate.setText(appContext.getString(R.string.order_summary_ordered_date,
        AppUtils.formatOrderDate(appContext, order.createdDateMillis)));

    showTotal(order);
    OrderHistoryUtils.setStatus(order.orderStatusCode, orderStatus, appContext);
    OrderHistoryUtils.bindStatus(order, orderStatusDetails, activity);
    showItems(order);
    showDeliveryInfo(order);
  }

  private void showProgress(boolean show) {
    // The helper returns the snackbar to keep, and storing it is what lets reorder's
    // shown-or-queued check see the current progress.
    snackbar =
        DialogUtils.updateProgressSnackbar(getActivity(), orderItemsLinearLayout, R.string.updating, snackbar, show);
  }

  @Nullable
  private PharmacyLocation getDeliveryAddress(Order order) {
    if (order.deliveryMethodId == null) {
      return null;
    }

    switch (order.deliveryMethodId) {
      case 0:
      case 3:
      case 4:
        return order.pharmacyAddress;
      case 1:
      case 2:
        return order.deliveryAddress;
      default:
        return null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Records a page view on every resume, not only on first display.
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ORDER_HISTORY_DETAILS);
  }
}
